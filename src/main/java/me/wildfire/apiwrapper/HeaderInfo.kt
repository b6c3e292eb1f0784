/*
 * Carries the Authorization and X-WF-DateTime values that Get and Post send.
 */
package me.wildfire.apiwrapper

class HeaderInfo {
    var authHeader : String? = null
    var time : String? = null
}
