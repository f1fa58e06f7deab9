/*
 * A new account as createAccount posts it, and as the vault sends it back.
 */
package com.bradaria.storage.plugin.cyberark

class CreateResponse {
    String name
    String secret
    String secretType
    String platformId
    String safeName
    String address
    String userName
}
