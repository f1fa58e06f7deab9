/*
 * The accounts of one safe, as the filtered account list gives them.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

class GetResourceResponse {
    @SerializedName("value")
    List<AccountObject> accounts
}
