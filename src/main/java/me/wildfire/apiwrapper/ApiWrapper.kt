/*
 * Exposes the Api as one process-wide object: every setter writes into the single shared api
 * instance and returns the object, so configuration calls can be chained, and every other call
 * delegates straight to it. Because there is only one instance, settings such as appId or the
 * environment apply to all callers, and only to requests made after the change.
 */
package me.wildfire.apiwrapper

import me.wildfire.apiwrapper.public_models.Concepts
import me.wildfire.apiwrapper.public_models.Content
import me.wildfire.apiwrapper.public_models.Device
import me.wildfire.apiwrapper.public_models.Vanity
import me.wildfire.apiwrapper.public_models.XidResponse

object ApiWrapper {
    private var runtimeEnvironment = RuntimeEnvironment.dev
    val TAG = ApiWrapper::class.java.simpleName
    var api: Api = Api()

    enum class RuntimeEnvironment {
        dev,
        prod
    }

    /**
     * dev selects the development base URL; any other value selects the production one.
     */
    fun setRuntimeEnvironment(runtimeEnvironment: RuntimeEnvironment): ApiWrapper {
        this.runtimeEnvironment = runtimeEnvironment
        if (runtimeEnvironment == RuntimeEnvironment.dev) {
            api.baseUrl = "https://dev-api.wfi.re"
        } else {
            api.baseUrl = "https://api.wfi.re"
        }
        return this
    }


    fun setLogLevel(level: Int): ApiWrapper {
        api.setLogLevel(level)
        return this
    }

    fun setAppId(appId: String): ApiWrapper {
        api.appId = appId
        return this
    }

    fun setSecret(secret: String): ApiWrapper {
        api.secret = secret
        return this
    }

    fun setReadTimeout(readTimeout: Int = 150000): ApiWrapper {
        api.readTimeout = readTimeout
        return this
    }

    fun setConnectTimeout(connectTimeout: Int = 150000): ApiWrapper {
        api.connectTimeout = connectTimeout
        return this
    }

    @Throws(ApiWrapperException::class)
    fun createDevice(): String? {
        return api.createDevice()
    }

    fun setDevice(device: Device) {
        api.setDevice(device)
    }

    fun getDevice(): Device? {
        return api.getDevice()
    }

    @Throws(ApiWrapperException::class)
    fun createVanity(fullUrl: String): Vanity {
        return api.createVanity(fullUrl)
    }

    @Throws(ApiWrapperException::class)
    fun setDeviceXid(source: String, value: String): XidResponse {
        return api.setDeviceXid(source, value)
    }

    enum class SORT {
        date,
        rank
    }

    /**
     * Unlike Api.getConcept, minRank defaults to 1 here, so min_rank=1 is sent unless the caller
     * passes -1; this overload leaves kind null and therefore queries /v2/concept.
     */
    @Throws(ApiWrapperException::class)
    fun getConcept(
            q: String? = null,
            limit: Int = 1000,
            minRank: Int = 1,
            cursor: String? = null,
            sortBy: SORT = ApiWrapper.SORT.date
    ): Concepts? {
        return api.getConcept(null, q, limit, minRank, cursor, sortBy)
    }

    /**
     * Same as the overload above, but kind is added as a path segment.
     */
    @Throws(ApiWrapperException::class)
    fun getConcept(
            kind: String,
            q: String? = null,
            limit: Int = 1000,
            minRank: Int = 1,
            cursor: String? = null,
            sortBy: SORT = ApiWrapper.SORT.date
    ): Concepts? {
        return api.getConcept(kind, q, limit, minRank, cursor, sortBy)
    }

    @Throws(ApiWrapperException::class)
    fun nlpAnalyze(input: String): List<Content> {
        return api.nlpAnalyze(input)
    }

}
