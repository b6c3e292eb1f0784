/*
 * Builds the per-request authorization header: it signs the current UTC time and the device token
 * with HMAC-SHA256, keyed by the secret, and then joins appId, the hex signature and the token. It
 * reads credentials and the device from the Api it was given, so the header reflects whatever is
 * set there at call time.
 */
package me.wildfire.apiwrapper

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Authorization {
    var api: Api
    var appId = ""
    var secret = ""

    constructor(api: Api) {
        this.api = api
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeyException::class)
    fun createSha256Hmac(dataToHash: String, clientSecret: String?): String {
        val sha256_HMAC = Mac.getInstance("HmacSHA256")

        sha256_HMAC.init(SecretKeySpec(clientSecret?.toByteArray(charset("UTF-8")), "HmacSHA256"))
        val mac = sha256_HMAC.doFinal(dataToHash.toByteArray(charset("UTF-8")))
        val result = StringBuffer()
        // Each byte becomes two lower-case hex digits, and a negative byte such as -1 formats as
        // ff, so the 32-byte MAC gives 64 characters.
        for (b in mac) result.append(String.format("%02x", b))
        return result.toString()
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun createHeaderInfo(): HeaderInfo {
        // The literal Z is accurate only because the zone is set to UTC; Locale.US keeps the
        // digits ASCII.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        val time = timeFormat.format(Date())


        var deviceToken: String? = api.getDevice()?.deviceToken
        if (deviceToken == null) {
            deviceToken = ""
        }

        // The signing string is time, newline, token, newline, newline; with no device the token
        // is empty, so only the time and three newlines are signed.
        var signingString = ""
        signingString += time
        signingString += "\n"
        signingString += deviceToken
        signingString += "\n"
        signingString += "\n"

        val sha256Hmac = createSha256Hmac(signingString, api.secret)

        // The result has the form WFAV1 appId:signature:token: with a trailing colon; with no
        // token it ends in two colons.
        var authHeader = "WFAV1 "
        authHeader += api.appId
        authHeader += ":"
        authHeader += sha256Hmac
        authHeader += ":"
        authHeader += deviceToken
        authHeader += ":"

        val headerInfo = HeaderInfo()
        headerInfo.time = time
        headerInfo.authHeader = authHeader

        return headerInfo
    }


}
