/*
 * Mutable holder for a count of affected rows, starting at zero.
 */
package me.wildfire.apiwrapper.public_models

class XidResponse {
  var rowsAffected: Int = 0
}
