/*
 * Sends an authenticated HTTPS POST with a JSON string body and returns the response text. Headers
 * are set and the connection is opened, the body is streamed in chunks, and then a non-null error
 * stream is thrown as an error before the normal body is read. Timeouts map to 408, other I/O
 * errors to IO_EXCEPTION, and the remaining failures to the reported status or UNKKNOWN.
 */
package me.wildfire.apiwrapper

import android.util.Log

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class Post {
    val TAG: String = Post::class.java.simpleName
    val api: Api
    constructor(api: Api) {
        this.api = api
    }

    @Throws(ApiWrapperException::class)
    fun post(url: String, json: String): String {
        var urlConnection: HttpsURLConnection? = null
        val url = URL(url)
        try {
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.readTimeout = api.readTimeout
            urlConnection.connectTimeout = api.connectTimeout
            urlConnection.doInput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/json")
            val info = api.authorization.createHeaderInfo()
            urlConnection.setRequestProperty("Authorization", info.authHeader)
            urlConnection.setRequestProperty("X-WF-DateTime", info.time)
            urlConnection.setRequestProperty("User-Agent","Caldetro Sdk for Android,60.0.0.0,debug")
            urlConnection.doOutput = true
            urlConnection.allowUserInteraction = true
            urlConnection.doInput = true
            // A chunk length of 0 means the default size, so no Content-Length is needed.
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.connect()

            // Closing the writer ends the chunked body, after which the response can be read.
            val outputStream = BufferedOutputStream(urlConnection.outputStream)
            val writer = OutputStreamWriter(outputStream)
            writer.write(json)
            writer.flush()
            writer.close()
            //wait for reponse
            var errorStream : InputStream? = urlConnection.errorStream
            // errorStream is non-null only for an error status that has a body. Status 400 with
            // {"message":"x"} throws (400, "x") here without reading inputStream.
            if (errorStream != null) {
                throw errorStream.readErrorMessage(urlConnection.responseCode)
            }
            val inputStream : InputStream = urlConnection.inputStream
            val responseText = inputStream.readTextAndClose()
            if (urlConnection.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw ApiWrapperException(urlConnection.responseCode,"${HttpURLConnection.HTTP_FORBIDDEN} cannot authenticate")
            }
            if (urlConnection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw ApiWrapperException(urlConnection.responseCode, "${HttpURLConnection.HTTP_FORBIDDEN} cannot authenticate")
            }
            if (urlConnection.responseCode >= 200) {
                //ok
            }
            if (urlConnection.responseCode > 301) {
                //error
                throw ApiWrapperException(urlConnection.responseCode, urlConnection.errorStream.readErrorMessage())
            }
            return responseText
        } catch (e: ApiWrapperException) {
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this clause must stay above the next
            // one. Timeouts report 408, not a server status.
            throw ApiWrapperException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, e.message)
        } catch (e: IOException) {
            // Other I/O failures, such as a refused connection, keep the original message.
            throw ApiWrapperException(ApiWrapperException.IO_EXCEPTION, e.message)
        } catch (e: Exception) {
            if (urlConnection != null) {
                // Non-I/O failures after the connection exists, such as a JSONException from the
                // error body, are rebuilt from the status and the error body's ErrorMessage.
                throw ApiWrapperException(urlConnection.responseCode, urlConnection.errorStream.readErrorMessage())
            }
            throw ApiWrapperException(ApiWrapperException.UNKKNOWN, e.message)
        } finally {
            urlConnection?.disconnect()
        }
    }

    /**
     * Logs the status and headers at debug level.
     */
    private fun logConnection(httpConnection: HttpURLConnection) {
        val status = httpConnection.responseCode
        Log.d(TAG, "status: " + status)
        val headers = httpConnection.headerFields
        for ((key, value) in headers) {
            Log.d(TAG, "$key=$value")
        }
    }
}
