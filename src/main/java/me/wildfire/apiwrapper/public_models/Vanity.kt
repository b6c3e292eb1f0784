/*
 * Pairs an original URL with an optional vanity URL that defaults to null.
 */
package me.wildfire.apiwrapper.public_models

data class Vanity(
    val originalUrl: String,
    val vanityUrl: String? = null

)
