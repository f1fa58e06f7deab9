/*
 * The safe list; each item is read by its safeName.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

class SafesResponse {
    @SerializedName("value")
    List<Map<String, Object>> safes
}
