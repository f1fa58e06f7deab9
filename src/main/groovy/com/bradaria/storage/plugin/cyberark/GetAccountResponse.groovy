/*
 * The credential provider's answer for one account: its secret.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

class GetAccountResponse {
    @SerializedName("Content")
    String content
}
