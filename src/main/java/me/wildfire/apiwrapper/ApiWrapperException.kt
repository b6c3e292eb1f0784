/*
 * Carries a numeric statusCode beside the message, so callers can tell missing setup, a missing
 * device and other failures apart.
 */
package me.wildfire.apiwrapper

class ApiWrapperException(var statusCode: Int, message: String?) :
    java.lang.Exception(message) {
    companion object {
        const val SETUP_NOT_COMPLETED = -2
        const val APP_ID_NULL = -3
        const val SECRET_NULL = 4
        const val DEVICE_NOT_CREATED = -4
        const val UNKKNOWN = -1
        const val IO_EXCEPTION = -5
        const val SERVER_ERROR = -6
    }
}
