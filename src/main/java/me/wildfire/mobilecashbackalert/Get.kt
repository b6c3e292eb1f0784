/*
 * Performs HTTPS GET requests, with or without signed headers, against a URL built from a base and
 * query parameters, taking timeouts and authorization from the Api object. get encodes the
 * parameters, opens the connection, reads the body as UTF-8 and turns status failures or I/O
 * errors into ApiWrapperException, logging only when verbose is set. Any connection that was
 * opened is disconnected in finally.
 */
package me.wildfire.mobilecashbackalert

import android.util.Log
import me.wildfire.apiwrapper.Api
import me.wildfire.apiwrapper.ApiWrapperException
import me.wildfire.apiwrapper.readErrorMessage
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets

class Get(val verbose: Boolean, val api: Api) {
    val TAG = Get::class.java.simpleName

    /**
     * The query string follows the HashMap's iteration order: the first pair gets ? and later
     * pairs get &, so {a=1, b=x y} yields url?a=1&b=x+y. Only the values are URL-encoded; the keys
     * are appended as given.
     */
    fun get(authorize: Boolean = true, url: String, params: HashMap<String, String>): String {
        val urlStrBuilder = StringBuilder(url)
        params.toList().withIndex().forEach { (i, pair) ->
            if (i == 0) {
                urlStrBuilder.append("?")
            } else {
                urlStrBuilder.append("&")
            }
            urlStrBuilder.append(pair.first).append("=").append(URLEncoder.encode(pair.second, "UTF-8"))
        }
        val destinationUrl = URL(urlStrBuilder.toString())
        var conn: HttpsURLConnection? = null

        try {
            // The cast assumes an https URL; an http URL fails the cast and lands in the generic
            // Exception branch with conn still null.
            conn = destinationUrl.openConnection() as HttpsURLConnection
            conn.readTimeout = api.readTimeout
            conn.connectTimeout = api.connectTimeout
            conn.requestMethod = "GET"
            conn.setRequestProperty("Content-Type", "application/json")

            if (authorize) {
                // The Authorization header and its timestamp come from the same createHeaderInfo
                // call, so they stay paired.
                val authInfo = api.authorization.createHeaderInfo()
                conn.setRequestProperty("Authorization", authInfo.authHeader)
                conn.setRequestProperty("X-WF-DateTime", authInfo.time)
            }
            conn.setRequestProperty("User-Agent", "Caldetro Sdk for Android,60.0.0.0,debug")
            conn.connect()

            val input = conn.inputStream
            val content = BufferedReader(
                InputStreamReader(input, Charsets.UTF_8)
            ).use { it.readText() }
            if (verbose) {
                Log.d(TAG, "httpUrlConnection" + conn.responseCode)
            }
            // Forbidden and unauthorized statuses become authentication errors; any other status
            // above 307 carries the server's error body.
            if (conn.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw ApiWrapperException(conn.responseCode, "${HttpURLConnection.HTTP_FORBIDDEN} cannot authenticate")
            }
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw ApiWrapperException(conn.responseCode, "${HttpURLConnection.HTTP_FORBIDDEN} cannot authenticate")
            }
            if (conn.responseCode > 307) {
                throw ApiWrapperException(conn.responseCode, conn.errorStream.readErrorMessage())
            }

            return content
        } catch (e: ApiWrapperException) {
            if (verbose) {
                Log.d(TAG, "ApiWrapperException " + e.statusCode + ", " + e.message)
            }
            throw e
        } catch (e: Exception) {
            if (verbose) {
                Log.d(TAG, "Exception=" + e.message)
            }

            if (conn != null) {
                // With no connection the status can't be read, and a missing or non-JSON error
                // body keeps the original message.
                val status = try { conn.responseCode } catch (x: Exception) { ApiWrapperException.UNKKNOWN }
                val message = try { conn.errorStream.readErrorMessage() } catch (x: Exception) { e.message }
                throw ApiWrapperException(status, message)
            } else {
                // The connection was never opened (a failed cast or openConnection call), so only
                // the original message is kept, with an unknown status.
                throw ApiWrapperException(ApiWrapperException.UNKKNOWN, e.message)
            }

        } finally {
            conn?.disconnect()
        }
    }

    private fun logConnection(httpConnection: HttpURLConnection) {
        val responseCode = httpConnection.responseCode
        Log.d(TAG, "status: $responseCode")
        val headerFields = httpConnection.headerFields
        for (headerName in headerFields.keys) {
            Log.d(TAG, headerName + "=" + headerFields[headerName]!!)

        }
    }
}
