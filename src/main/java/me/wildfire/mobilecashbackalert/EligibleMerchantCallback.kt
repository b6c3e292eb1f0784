/*
 * Receives a matched Concept together with its destination URLs.
 */
package me.wildfire.mobilecashbackalert

interface EligibleMerchantCallback {
    fun onData(concept: Concept, destinationUrls: MutableDestinationUrls)
}
