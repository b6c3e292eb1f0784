/*
 * Holds one parsed concept entry as ID, kind and value strings.
 */
package me.wildfire.apiwrapper.public_models

data class Concept(
  val ID: String,
  val Kind: String,
  val Value: String
)
