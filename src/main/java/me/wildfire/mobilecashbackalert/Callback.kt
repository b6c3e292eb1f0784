package me.wildfire.mobilecashbackalert

import java.util.HashMap

/**
 * concept is nullable, so implementations must handle null.
 */
interface Callback {
  /** Returns the parameters to use for the given event type and concept. */
  fun getParams(type: MobileCashbackAlert.Type, concept: Concept?):HashMap<String,String>
}
