/*
 * Sends an authenticated HTTPS GET: params become a URL-encoded query string, the api's
 * authorization supplies the headers, and the response body is returned as text. Failures leave as
 * ApiWrapperException with the HTTP status when the connection can report one, otherwise UNKKNOWN,
 * and once opened the connection is disconnected in finally on every path.
 */
package me.wildfire.apiwrapper

import android.util.Log

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import javax.net.ssl.HttpsURLConnection

internal class Get {
    val TAG: String = Get::class.java.simpleName
    val api: Api
    constructor(api: Api) {
        this.api = api
    }

    @Throws(ApiWrapperException::class)
    fun get(url: String, params: HashMap<String, String>): String {
        var urlConnection: HttpsURLConnection? = null
        val builder: StringBuilder = StringBuilder(url)
        var index = 0
        for ((key, value) in params) {
            if (index == 0) {
                builder.append("?")
            } else {
                builder.append("&")
            }
            builder.append(key)
            builder.append("=")
            builder.append(URLEncoder.encode(value, "UTF-8"))
            index++
        }
        // The URL is built before the try, so a malformed url throws MalformedURLException without
        // being wrapped.
        val url = URL(builder.toString())
        try {
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.readTimeout = api.readTimeout
            urlConnection.connectTimeout = api.connectTimeout
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Content-Type", "application/json")
            val info = api.authorization.createHeaderInfo()
            urlConnection.setRequestProperty("Authorization", info.authHeader)
            urlConnection.setRequestProperty("X-WF-DateTime", info.time)
            urlConnection.setRequestProperty("User-Agent", "Caldetro Sdk for Android,60.0.0.0,debug")
            urlConnection.connect()
            //wait for reponse
            val inputStream : InputStream = urlConnection.inputStream
            // With the standard HttpURLConnection, inputStream throws IOException for statuses of
            // 400 and up, so those reach the generic catch before the checks below.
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
            // Rethrown as is so the generic handler below does not wrap it again.
            throw e
        } catch (e: Exception) {
            if (urlConnection != null) {
                // With no connection the status can't be read, and a missing or non-JSON error
                // body keeps the original message.
                val status = try { urlConnection.responseCode } catch (x: Exception) { ApiWrapperException.UNKKNOWN }
                val message = try { urlConnection.errorStream.readErrorMessage() } catch (x: Exception) { e.message }
                throw ApiWrapperException(status, message)
            }
            throw ApiWrapperException(ApiWrapperException.UNKKNOWN, e.message)
        } finally {
            urlConnection?.disconnect()
        }
    }

    /**
     * Logs the status and all response headers at debug level.
     */
    private fun logConnection(httpConnection: HttpURLConnection) {
        val status = httpConnection.getResponseCode()
        Log.d(TAG, "status: " + status)
        val headers = httpConnection.getHeaderFields()
        for ((key, value) in headers) {
            Log.d(TAG, "$key=$value")
        }
    }
}
