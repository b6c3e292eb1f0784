package me.wildfire.mobilecashbackalert

import java.io.Serializable

import me.wildfire.apiwrapper.public_models.Vanity

/**
 * A vanity link from the API together with the concept and the URL it was made for.
 */
class VanityData(val vanity: Vanity, val concept: Concept, val newUrl: String) : Serializable
