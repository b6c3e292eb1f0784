/*
 * Mutable holder for a URL and its content parts, both null until set.
 */
package me.wildfire.apiwrapper.public_models

class Content {
  var url: String?=null
  var contentPart: List<String>?=null
}
