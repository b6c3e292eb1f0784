/*
 * Wraps the remote API behind one class: each public call checks that appId and secret are set,
 * builds a JSON body or a query map, sends it through a Post or Get built with this instance, and
 * turns the reply into a public model. Credentials live in the shared Authorization, so that
 * object and this class always read the same values. createDevice or setDevice must run before
 * createVanity, setDeviceXid and nlpAnalyze, which refuse to run without a device. An
 * ApiWrapperException is rethrown as is; any other exception becomes one with code UNKKNOWN and
 * the original message.
 */
package me.wildfire.apiwrapper

import android.os.Build
import android.text.TextUtils
import android.util.Log
import java.util.ArrayList
import java.util.HashMap
import me.wildfire.apiwrapper.public_models.Concepts
import me.wildfire.apiwrapper.public_models.Content
import me.wildfire.apiwrapper.public_models.Device
import me.wildfire.apiwrapper.public_models.Vanity
import me.wildfire.apiwrapper.public_models.XidResponse
import org.json.JSONArray
import org.json.JSONObject

class Api {
    private val TAG = Api::class.java.simpleName
    private var device: Device? = null
    var readTimeout = 150000
    var connectTimeout = 15000
    private var logLevel = 1

    /**
     * ApiWrapper.setRuntimeEnvironment replaces this value; each request URL is baseUrl followed
     * by a path that starts with a slash.
     */
    var baseUrl = "https://dev-api.wfi.re"

    private var hasLocalDb = false

    /**
     * Holds the credentials; appId and secret below only delegate to it, so a value set on either
     * side is seen by both.
     */
    var authorization : Authorization =  Authorization(this)

    var appId: String
        get() = authorization.appId
        set(value) {
            authorization.appId = value
        }

    var secret: String
        get() = authorization.secret
        set(value) {
            authorization.secret = value
        }

    fun getDevice(): Device? {
        return device
    }

    fun setDevice(device: Device) {
        this.device = device
    }

    fun setLogLevel(logLevel: Int) {
        this.logLevel = logLevel
    }


    /**
     * Registers this device and returns the raw response text, which also becomes the stored
     * Device and replaces any earlier one.
     */
    fun createDevice(): String {

        if (TextUtils.isEmpty(authorization.appId)) {
            throw ApiWrapperException(
                ApiWrapperException.APP_ID_NULL,
                "appId must be set " + Api::class.java.simpleName +
                        ".setAppId(xyz), please contact support for your unique appId"
            )
        }
        if (TextUtils.isEmpty(authorization.secret)) {
            throw ApiWrapperException(
                ApiWrapperException.SECRET_NULL,
                "secret must be set " + Api::class.java.simpleName +
                        ".setSecret(xyz), please contact support for your unique secret"
            )
        }
        // The OS text ends up as, for example, "Android <name> man M model X version 30
        // versionRelease 11", with the result of getDeviceName() placed before the build fields.
        var os = ""
        os += "man " + Build.MANUFACTURER
        os += " model " + Build.MODEL
        os += " version " + Build.VERSION.SDK_INT
        os += " versionRelease " + Build.VERSION.RELEASE

        os = "Android " + getDeviceName() + " " + os

        // The body is built by string concatenation; a token is sent only when a device set
        // earlier carries one, giving {"OS":"...","DeviceToken":"..."}, otherwise just
        // {"OS":"..."}.
        var json: String? = "{\"OS\":\"" + os

        if (TextUtils.isEmpty(device?.deviceToken)) {
            json += "\"}"
        } else {
            json += "\",\"DeviceToken\":\""
            json += device?.deviceToken + "\"}"
        }

        val p = Post(this)
        try {
            val response = p.post(baseUrl +  "/v2/device", json)
            // Storing the device here is what lets the device-only calls pass their check, and it
            // lets Authorization put the token into later headers.
            device = Device(response)
            return response

        } catch (rx: ApiWrapperException) {
            throw rx
        } catch (ex: Exception) {
            throw ApiWrapperException(ApiWrapperException.UNKKNOWN, ex.message)
        }
    }

    /**
     * minRank of -1 omits min_rank, while limit is always sent. A non-null kind becomes the path
     * segment /v2/concept/<kind>. The last page comes back with a null nextCursor.
     */
    fun getConcept(
        kind: String? = null,
        q: String? = null,
        limit: Int = 1000,
        minRank: Int = -1,
        cursor: String?,
        sortBy: ApiWrapper.SORT = ApiWrapper.SORT.date
    ): Concepts? {
        if (TextUtils.isEmpty(authorization.appId)) {
            throw ApiWrapperException(
                ApiWrapperException.APP_ID_NULL,
                "appId must be set " + Api::class.java.simpleName +".setAppId(xyz), please contact support for your unique appId"
            )
        }

        if (TextUtils.isEmpty(authorization.secret)) {
            throw ApiWrapperException(
                ApiWrapperException.SECRET_NULL,
                "secret must be set " + Api::class.java.simpleName +
                        ".setSecret(xyz), please contact support for your unique secret"
            )
        }

        // Worked case: kind "people", q null, limit 50, minRank -1, cursor null and sortBy rank
        // give the path /v2/concept/people with params limit=50 and sort_by=rank.
        val params = HashMap<String, String>()
        if(!(q == null)) {
            params["q"] = q
        }
        params["limit"] = limit.toString()
        if(minRank !=-1) {
            params["min_rank"] = minRank.toString()
        }

        val getUrl = StringBuffer("/v2/concept")
        if(!(kind == null)) {
            getUrl.append("/")
            getUrl.append(kind)
        }

        // To continue, pass the nextCursor of the previous page here; a null cursor sends no
        // cursor key at all.
        if(!(cursor == null)) {
            params["cursor"] = cursor
        }

        // Each of the two SORT values maps to its own lower-case name, so sort_by is always sent.
        if (sortBy == ApiWrapper.SORT.date) {
            params["sort_by"] = "date"
        }
        if (sortBy == ApiWrapper.SORT.rank) {
            params["sort_by"] = "rank"
        }
        val g = Get(this)
        val obj: String
        val concepts: Concepts
        try {
            // Any exception other than ApiWrapperException, thrown while fetching or building
            // Concepts, surfaces as code UNKKNOWN.
            obj = g.get(baseUrl + getUrl, params)
            concepts = Concepts(obj)
            return concepts
        } catch (rx: ApiWrapperException) {
            throw rx
        } catch (ex: Exception) {
            throw ApiWrapperException(ApiWrapperException.UNKKNOWN, ex.message)
        }
    }


    /**
     * Requires a created device; it sends {"URL":...} and reads both URL fields back from the
     * reply.
     */
    fun createVanity(url: String): Vanity {
        if (TextUtils.isEmpty(authorization.appId)) {
            throw ApiWrapperException(
                ApiWrapperException.APP_ID_NULL,
                "appId must be set " + Api::class.java.simpleName +
                        ".setAppId(xyz), please contact support for your unique appId"
            )
        }
        if (TextUtils.isEmpty(authorization.secret)) {
            throw ApiWrapperException(
                ApiWrapperException.SECRET_NULL,
                "secret must be set " + Api::class.java.simpleName +
                        ".setSecret(xyz), please contact support for your unique secret"
            )
        }
        if (device == null) {
            throw ApiWrapperException(
                ApiWrapperException.DEVICE_NOT_CREATED,
                "device must be created before calling this method " + Api::class.java.simpleName +
                        ".createDevice()"
            )
        }
        // JSONObject.quote escapes the text and adds the surrounding quotes, so a URL that
        // contains quotes or backslashes still yields valid JSON.
        var json: String = "{\"URL\":" + JSONObject.quote(url) + "}"
        val p = Post(this)
        var response: String
        try {
            response = p.post(baseUrl +  "/v2/vanity", json)
            val jObj = JSONObject(response)
            // getString throws JSONException when a key is missing, and the catch below turns that
            // into code UNKKNOWN.
            val originalURL = jObj.getString("OriginalURL")
            val vanityURL = jObj.getString("VanityURL")
            val vanity = Vanity(originalURL, vanityURL)
            return vanity
        } catch (rx: ApiWrapperException) {
            throw rx
        } catch (ex: Exception) {
            throw ApiWrapperException(ApiWrapperException.UNKKNOWN, ex.message)
        }
    }

    fun setDeviceXid(source: String, value: String): XidResponse {
        if (TextUtils.isEmpty(authorization.appId)) {
            throw ApiWrapperException(
                ApiWrapperException.APP_ID_NULL,
                "appId must be set " + Api::class.java.simpleName +
                        ".setAppId(xyz), please contact support for your unique appId"
            )
        }
        if (TextUtils.isEmpty(authorization.secret)) {
            throw ApiWrapperException(
                ApiWrapperException.SECRET_NULL,
                "secret must be set " + Api::class.java.simpleName +
                        ".setSecret(xyz), please contact support for your unique secret"
            )
        }
        if (device == null) {
            throw ApiWrapperException(
                ApiWrapperException.DEVICE_NOT_CREATED,
                "device must be created before calling this method " + Api::class.java.simpleName +
                        ".createDevice()"
            )
        }
        // Example: source "s" and value "v" give {"Source":"s", "Value":"v"}; JSONObject.quote
        // quotes both parts.
        var json: String? = "{\"Source\":" + JSONObject.quote(source)
        json += ", \"Value\":"
        json += JSONObject.quote(value)
        json += "}"

        val p = Post(this)
        try {

            val res = p.post(baseUrl + "/v2/device/xid", json)

            val jObj = JSONObject(res)
            // Only RowsAffected is read; it must be present and numeric, or the call fails with
            // UNKKNOWN.
            val rowsAffected = jObj.getInt("RowsAffected")
            val resp = XidResponse()
            resp.rowsAffected = rowsAffected

            return resp
        } catch (rx: ApiWrapperException) {
            throw rx
        } catch (ex: Exception) {
            throw ApiWrapperException(ApiWrapperException.UNKKNOWN, ex.message)
        }
    }

    /**
     * Sends the text as {"Content":...} and expects a top-level JSON array of objects, each of
     * which becomes one Content.
     */
    fun nlpAnalyze(input: String): List<Content> {
        if (TextUtils.isEmpty(authorization.appId)) {
            throw ApiWrapperException(
                ApiWrapperException.APP_ID_NULL,
                "appId must be set " + Api::class.java.simpleName +
                        ".setAppId(xyz), please contact support for your unique appId"
            )
        }
        if (TextUtils.isEmpty(authorization.secret)) {
            throw ApiWrapperException(
                ApiWrapperException.SECRET_NULL,
                "secret must be set " + Api::class.java.simpleName +
                        ".setSecret(xyz), please contact support for your unique secret"
            )
        }
        if (device == null) {
            // Only this call also logs the missing device before it throws.
            Log.d(TAG, "device not created")

            throw ApiWrapperException(
                ApiWrapperException.DEVICE_NOT_CREATED,
                "device must be created before calling this method " + Api::class.java.simpleName +
                        ".createDevice()"
            )
        }


        val p = Post(this)
        var contents: MutableList<Content> = ArrayList()

        try {
            var json: String? = "{\"Content\":" + JSONObject.quote(input)
            json += "}"

            var res = p.post(baseUrl + "/v2/nlp/analyze", json)

            // JSONArray throws if the reply is not an array, and the call then ends with code
            // UNKKNOWN.
            val jArray = JSONArray(res)
            if (jArray.length() == 0) {
                return contents
            }
            for (i in 0..jArray.length() - 1) {
                val content = Content()
                var parts: MutableList<String>? = null
                // An element that is not an object fails this cast and aborts the whole call
                // instead of being skipped.
                val cObj = jArray.get(i) as JSONObject
                // An element without ContentPart is still added, with contentPart left as a new
                // Content sets it.
                if (cObj.has("ContentPart")) {
                    val partsArray = cObj.getJSONArray("ContentPart")
                    // entries with an empty part list are skipped entirely
                    if (partsArray.length() == 0) {
                        continue
                    }
                    for (j in 0..partsArray.length() - 1) {
                        val part = partsArray.getString(j)
                        // The list is created lazily, but because empty arrays were skipped above,
                        // it is always created before the first add.
                        if (parts == null) {
                            parts = ArrayList()
                        }
                        parts.add(part)
                    }
                    content.contentPart = parts
                }

                // Worked case: [{"ContentPart":["a","b"],"URL":"u"},{"ContentPart":[]}] yields one
                // Content with parts [a, b] and url u.
                if (cObj.has("URL")) {
                    val url = cObj.getString("URL")
                    content.url = url
                }

                contents.add(content)

            }
        } catch (rx: ApiWrapperException) {
            throw rx
        } catch (ex: Exception) {
            throw ApiWrapperException(ApiWrapperException.UNKKNOWN, ex.message)
        }

        return contents
    }


}
