/*
 * Holds a mutable pair of activate and share URL strings.
 */
package me.wildfire.mobilecashbackalert

data class MutableDestinationUrls(
    var activateUrl: String,
    var shareUrl: String
)
