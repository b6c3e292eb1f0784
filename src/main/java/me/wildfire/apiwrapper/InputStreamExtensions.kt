/*
 * Reads a body as text and closes it, or pulls a message from a JSON error body. The Int overload
 * throws that message instead of returning it.
 */
package me.wildfire.apiwrapper

import android.text.TextUtils
import android.util.Log

import java.io.InputStream
import java.nio.charset.Charset

import org.json.JSONObject

/**
 * use closes the stream even if readText fails.
 */
fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
    return this.bufferedReader(charset).use {
        it.readText()
    }
}

/**
 * Needs a JSON object with a string ErrorMessage; any other text or a missing key throws
 * JSONException.
 */
@Throws(Exception::class)
fun InputStream.readErrorMessage(charset: Charset = Charsets.UTF_8): String {
    return this.bufferedReader(charset).use {
        val text = it.readText()
        var errorJson = JSONObject(text)
        var errorMessage = errorJson.getString("ErrorMessage")
        errorMessage
    }
}

fun InputStream.readErrorMessage(statusCode: Int, charset: Charset = Charsets.UTF_8) : ApiWrapperException {
    // always decoded as UTF-8, whatever charset is passed
    val errorMessage = this.bufferedReader().use {
        it.readText()
    }
    if (errorMessage == null) {
        throw ApiWrapperException(statusCode,"Unknown error")
    }
    Log.d("InputStream", "errorMessage=" + errorMessage)
    try {
        if (TextUtils.isEmpty(errorMessage))
            ApiWrapperException(statusCode, errorMessage)
        var errorJson = JSONObject(errorMessage)
        // Uses the lowercase message key: status 400 with {"message":"bad token"} throws (400,
        // "bad token"), and {} gives "Unknown error".
        if (errorJson.has("message")) {
            throw  ApiWrapperException(statusCode, errorJson.getString("message"))
        }
        throw ApiWrapperException(statusCode, "Unknown error")
    } catch (e: ApiWrapperException) {
        throw e
    } catch (e: Exception) {
        // Non-JSON text, such as an HTML page, becomes the message unchanged.
        throw ApiWrapperException(statusCode, errorMessage)
    }
}
