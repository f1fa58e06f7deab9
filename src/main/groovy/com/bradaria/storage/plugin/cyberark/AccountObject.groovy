/*
 * One account of a safe: its name and whether its secret is a "password" or a "key".
 */
package com.bradaria.storage.plugin.cyberark

class AccountObject {
    String name
    String secretType
}
