/*
 * The vault's REST calls, made into a proxy by Retrofit against the base URL. The PasswordVault
 * calls carry the logon token that CyberarkClient adds; getAccount asks the credential provider
 * for one account's secret.
 */
package com.bradaria.storage.plugin.cyberark

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CyberArkApiCalls {
    @GET("PasswordVault/API/Safes")
    Call<SafesResponse> getSafes()

    @GET("PasswordVault/API/Accounts")
    Call<GetResourceResponse> getResourcesForSafe(@Query("filter") String filter)

    @GET("AIMWebService/api/Accounts")
    Call<GetAccountResponse> getAccount(@Query("AppID") String appId, @Query("Safe") String safe, @Query("Object") String name)

    @POST("PasswordVault/API/Accounts")
    Call<CreateResponse> createAccount(@Body CreateResponse request)
}
