/*
 * Downloads a list of cashback domains, turns it into a map from domain to Concept, and matches
 * browser URLs against that map. Each async method starts a HandlerThread and posts a Runnable
 * that does the network or SharedPreferences work there. It then sends a Message to a main-looper
 * Handler, with arg1 set to SUCCESS or ERROR, and that Handler calls the Listener. Parsed JSON and
 * a download timestamp are stored under "key_eligibleDomains", "key_last_concept_download" and
 * "key_has_eligible_domains", and failed downloads fall back to that saved JSON. downloadConcepts
 * uses the timestamp to choose between reading the saved JSON and downloading again. The remaining
 * methods format commission text for notification templates and remember domains whose URLs
 * carried affiliate parameters.
 */
package me.wildfire.mobilecashbackalert

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import android.util.Patterns

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.security.InvalidParameterException
import java.util.Calendar
import java.util.concurrent.TimeUnit

import me.wildfire.apiwrapper.ApiWrapper
import me.wildfire.apiwrapper.ApiWrapperException
import me.wildfire.apiwrapper.public_models.Device

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds one piece of mutable state, affiliateCache; everything else lives in SharedPreferences or
 * in the maps handed back to listeners.
 */
class Api {

    companion object {
        var TAG: String = Api::class.java.simpleName
        /**
         * Message codes carried in Message.arg1 from the worker runnables to the main-thread
         * handlers; handlers ignore any other value.
         */
        var SUCCESS = 100
        var ERROR = 200
        /**
         * Concept requests go to "$baseConceptsUrl/data/$clientId/active-domain/1", built the same
         * way in getConcepts and getDomainsAsync.
         */
        var baseConceptsUrl = "https://www.caldetro.me"
    }

    /**
     * onData gets a map keyed by domain string, as filled by buildConcepts; onError gets a message
     * text.
     */
    interface Listener {
        fun onData(map: HashMap<String, Concept>)
        fun onError(error: String)
    }

    interface ConceptsLoader {
        fun onData(map: HashMap<String, Concept>)
    }

    /**
     * Domains already judged affiliated by isAffiliated; entries are only added, never removed,
     * and live as long as this Api instance.
     */
    private var affiliateCache = HashMap<String, Concept>()


    /**
     * Downloads and parses concepts on a new HandlerThread, saving the JSON on success. Failures
     * fall back to the saved JSON, and the listener always hears through onData, with an empty map
     * when nothing is saved. The thread is returned still running; this method never quits its
     * looper.
     */
    fun getConcepts(verbose:Boolean, clientId:String, sharedPreferences:SharedPreferences,  listener:Listener):HandlerThread {

        val thread1 = HandlerThread("NetworkOperation1")
        thread1.start()

        val handler = Handler(thread1.looper)

        // Bound to the main looper, so listener calls run on the main thread. An ERROR message
        // still ends in onData with an empty map; this method never calls onError.
        val responseHandler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val code = msg.arg1
                if (code == SUCCESS) {
                    // Relies on the runnable putting a HashMap in obj whenever arg1 is SUCCESS.
                    val conceptData = msg.obj as HashMap<String, Concept>
                    listener.onData(conceptData)
                } else if (code == ERROR) {
                    val error = msg.obj as String
                    Log.d(TAG, "error loading concepts=$error")
                    Log.d("refresh", "error loading concepts=$error")
                    listener.onData(HashMap())
                }
            }
        }

            // Runs on thread1's looper, so the blocking request stays off the main thread.
            val myRunnable = Runnable {
                try {
                    val headers = HashMap<String, String>()
                    val url = "$baseConceptsUrl/data/$clientId/active-domain/1"
                    val get = Get(verbose, ApiWrapper.api)
                    if (verbose) {
                        Log.d(TAG, "calling url=$url")
                    }
                    val data = get.get(false, url, headers)
                    if (verbose) {
                        Log.d(TAG, "data $data")
                    }
                    val conceptData = HashMap<String, Concept>()
                    if (verbose) {
                        Log.d(TAG, "data" + data.toString())
                    }
                    // Throws JSONException if the body is not a JSON array; the generic catch
                    // below then falls back to the saved JSON.
                    val json = JSONArray(data)
                    // Saving here also refreshes key_last_concept_download, which decides the next
                    // cache-or-network choice in downloadConcepts.
                    buildConceptsAndSaveToPrefs(sharedPreferences, json, verbose, conceptData)
                    if (verbose) {
                        Log.d(TAG, "completed loading concepts")
                    }

                    val message = Message()
                    message.arg1 = SUCCESS
                    message.obj = conceptData
                    responseHandler.sendMessage(message)
                } catch (e:ApiWrapperException) {
                    if (verbose) {
                        Log.d(TAG, "Exception loading concepts=${e.statusCode}, message=${e.message}")
                    }
                    // Rebuilds from the last saved JSON without saving, so the old download time
                    // is kept and the next refresh check still sees it as stale.
                    val eligibleDomains = sharedPreferences.getString("key_eligibleDomains", null)
                    if (eligibleDomains != null) {
                        val conceptData = HashMap<String, Concept>()
                        val eligibleDomainsJson = JSONArray(eligibleDomains)
                        buildConcepts(sharedPreferences, eligibleDomainsJson, verbose, conceptData)
                        val message = Message()
                        message.arg1 = SUCCESS
                        message.obj = conceptData
                        responseHandler.sendMessage(message)
                    } else {
                        val message = Message()
                        message.arg1 = ERROR
                        message.obj = "No prefs"
                        responseHandler.sendMessage(message)
                    }

                } catch (e:Exception) {
                    // Same fallback as the ApiWrapperException branch, reached by any other
                    // failure such as a JSON parse error or a bad array element.
                    val eligibleDomains = sharedPreferences.getString("key_eligibleDomains", null)
                    if (eligibleDomains != null) {
                        val conceptData = HashMap<String, Concept>()
                        val eligibleDomainsJson = JSONArray(eligibleDomains)
                        buildConcepts(sharedPreferences, eligibleDomainsJson, verbose, conceptData)
                        val message = Message()
                        message.arg1 = SUCCESS
                        message.obj = conceptData
                        responseHandler.sendMessage(message)
                    } else {
                        val message = Message()
                        message.arg1 = ERROR
                        message.obj = "No prefs"
                        responseHandler.sendMessage(message)
                    }

                }
            }

            handler.post(myRunnable)
        return thread1
    }

     /**
      * Parses the saved domain JSON synchronously on the caller's thread and returns an empty map
      * when nothing was saved. With save set to true, the same JSON is written back and the
      * download time is reset to now.
      */
     @Throws(JSONException::class)
     fun loadConceptsFromCache(prefs: SharedPreferences, save:Boolean):HashMap<String, Concept> {
         // builds the concepts from the cached eligible domains json
         val eligibleDomains = prefs.getString("key_eligibleDomains", null)
         if (eligibleDomains != null) {
             Log.d("refresh", "loading domains from storage")
             val json = JSONArray(eligibleDomains)
             val conceptData = HashMap<String, Concept>()
             buildConcepts(prefs, json, false, conceptData, save)
             Log.d("refresh", "elligibleDomains size=" + conceptData.size)
             Log.d("refresh", "elligibleDomains size=" + conceptData.size)
             return conceptData
         } else {
             return HashMap<String, Concept>()
         }
     }

    /**
     * Parses and persists in one call: the same as buildConcepts with save forced to true.
     */
    @Throws(JSONException::class)
    fun buildConceptsAndSaveToPrefs(prefs: SharedPreferences, json:JSONArray, verbose:Boolean, concepts: HashMap<String, Concept>){
        buildConcepts(prefs, json, verbose, concepts, true)
    }

    /**
     * JSONObject.has alone is true for an explicit JSON null, so both checks are needed to treat
     * "X": null as missing.
     */
    fun hasKey(key:String, obj:JSONObject):Boolean {
        return obj.has(key) && !obj.isNull(key)
    }

    /**
     * Fills the caller's map in place, keyed by Domain; existing entries are not cleared, and a
     * later element with the same domain overwrites an earlier one. An element is skipped if it
     * lacks ID, Domain or Merchant, lacks a Merchant ID or Name, or has none of the three rates. A
     * non-object element or a non-numeric ID throws JSONException out of the loop.
     */
    @Throws(JSONException::class)
    fun buildConcepts(prefs: SharedPreferences, json: JSONArray, verbose: Boolean, concepts: HashMap<String, Concept>, save:Boolean = false) {
        if (verbose) {
            Log.d(TAG, "loading json ")
        }
        for (i in 0 until json.length()) {
            val data = json.getJSONObject(i)
            if (verbose) {
                Log.d(TAG, "i=$i, json=$data")
            }
            if (!hasKey("ID", data) || !hasKey("Domain", data) || !hasKey("Merchant", data)) {
                continue
            }
            val id = data.getLong("ID")
            val domain = data.getString("Domain")
            val merchant = data.getJSONObject("Merchant")
            if (!hasKey("ID", merchant)) {
                if (verbose) {
                    Log.d(TAG, "skipping Merchant ID null" + data.toString())
                }
                continue
            }
            if (!hasKey("Name", merchant)) {
                if (verbose) {
                    Log.d(TAG, "skipping Merchant Name null" + data.toString())
                }
                continue
            }

                val merchantId = merchant.getLong("ID")
                val merchantName = merchant.getString("Name")

                // optJSONObject yields null when MaxRate is present but not an object, so such a
                // value counts as no rate.
                val maxRateData: JSONObject? = if (hasKey("MaxRate", merchant)) merchant.optJSONObject("MaxRate") else null

                // A rate needs both Kind and Amount, and Currency is optional. Amount stays a
                // string until buildCommissionString parses it.
                val maxRate = if (maxRateData != null && hasKey("Kind", maxRateData) && hasKey("Amount", maxRateData)) {
                    val kind =maxRateData.getString("Kind")
                        val amount = maxRateData.getString("Amount")
                        var currency:String? = null
                        if (hasKey("Currency", maxRateData)) {
                            currency = maxRateData.getString("Currency")
                        }
                    Rate(kind, amount, currency)
                } else {
                    null
                }
                // Default rate follows the same Kind/Amount/Currency rules as the max rate.
                val defaultRateData = if (hasKey("DefaultRate", merchant)) merchant.optJSONObject("DefaultRate") else null
                val defaultRate = if (defaultRateData != null && hasKey("Kind", defaultRateData) && hasKey("Amount", defaultRateData)) {
                    val kind =defaultRateData.getString("Kind")
                    val amount = defaultRateData.getString("Amount")
                    var currency:String? = null
                    if (hasKey("Currency", defaultRateData)) {
                        currency = defaultRateData.getString("Currency")
                    }
                    Rate(kind, amount, currency)
                } else {
                    null
                }
                // Derived rate follows the same rules again.
                val derivedRateData = if (hasKey("DerivedRate", merchant)) merchant.optJSONObject("DerivedRate") else null
                val derivedRate = if (derivedRateData != null && hasKey("Kind", derivedRateData) && hasKey("Amount", derivedRateData)) {
                    val kind =derivedRateData.getString("Kind")
                    val amount = derivedRateData.getString("Amount")
                    var currency:String? = null
                    if (hasKey("Currency", derivedRateData)) {
                        currency = derivedRateData.getString("Currency")
                    }
                    Rate(kind, amount, currency)
                } else {
                    null
                }


               // One usable rate is enough to keep the merchant; only a merchant with all three
               // missing is dropped.
               if (defaultRate == null && derivedRate == null && maxRate == null) {
                   if (verbose) {
                       Log.d(TAG, "skipping missing defaultRate, derivedRate and maxRate ")
                   }
                   continue
               }

                val theMerchant = Merchant(merchantId, merchantName, defaultRate, derivedRate, maxRate)
                val concept = Concept(id, domain, theMerchant)
            concepts[domain] = concept

        }
        // persistent storage

        if (save) {
            // Stores the whole input array, including elements skipped above, so a later
            // loadConceptsFromCache re-parses and re-filters them. An empty array still sets
            // key_has_eligible_domains to true.
            val editor = prefs.edit()
            val calendar:Calendar = Calendar.getInstance()
            val currentDate:Long = calendar.timeInMillis
            if (verbose) {
                Log.d("refresh", "writing to prefs last download time=$currentDate")
                Log.d(TAG, "writing to prefs last download time=$currentDate")
            }
            editor.putLong("key_last_concept_download", currentDate)
            editor.putString("key_eligibleDomains", json.toString())
            editor.putBoolean("key_has_eligible_domains", true)
            // commit writes synchronously, so the values are on disk before the runnable posts
            // SUCCESS.
            editor.commit()
        }
    }

    /**
     * Formats userSplit times the rate amount, rounded half-even to two decimals. Percentages drop
     * trailing zeros and get "%", and flat amounts get "$", "€" or "£". Example: split 0.5,
     * percentage amount "7" gives 3.5, then "3.50", then "3.5", and returns "3.5%". Split 0.5,
     * flat amount "10" with no currency gives "5.00" and returns "$5". A non-numeric amount throws
     * NumberFormatException.
     */
    fun buildCommissionString(rate: Rate, theClientInfo: ClientInfo):String {

        val split = theClientInfo.userSplit
        val product = split * rate.amount.toDouble()
        if (theClientInfo.verbose) {
            Log.d(TAG, "split=$split")
            Log.d(TAG, "amount=" + rate.amount.toDouble())
            Log.d(TAG, "split*amount=$product")
        }
        var commission = BigDecimal(product).setScale(2, RoundingMode.HALF_EVEN).toString()

        if (rate.kind.lowercase() == "percentage") {
            // Example: "10.00" becomes "10.0" and "3.50" becomes "3.5", so a percentage never
            // reaches the "00" branch below.
            commission = commission.toDouble().toString() // this will round off the 00 on the end
        }

        // Both the two-place BigDecimal text and Double.toString contain a decimal point, so index
        // 1 exists.
        val dividedAmount = commission.split(".")
        var suffix = ""
        var prefix = "$"
        if (rate.kind.lowercase() == "percentage") {
            prefix = ""
            suffix = "%"
        } else {
            if (rate.currency != null) {
                // Any currency other than EUR or GBP, and a null currency, keep the "$" prefix.
                if (rate.currency == "EUR") {
                    prefix = "€"
                } else if (rate.currency == "GBP") {
                    prefix = "£"
                }
            }
        }
        // Only flat amounts end in "00" here; their suffix is empty, so dropping it loses nothing.
        if (dividedAmount[1] == "00") {
            if (theClientInfo.verbose) {
                Log.d(TAG, "1,commission=$prefix${dividedAmount[0]}")
            }
            return prefix + dividedAmount[0]

        } else if (dividedAmount[1] == "0") {
            val displayValue = "${dividedAmount[0]}$suffix"
            if (theClientInfo.verbose) {
                Log.d(TAG, "2,commission=$displayValue")
            }
            return prefix + displayValue

        } else {
            // Covers values such as "$5.50" and "3.5%", shown with every digit kept.
            val displayValue = prefix + commission + suffix
            if (theClientInfo.verbose) {
                Log.d(TAG, "3,commission=$displayValue")
            }
            return displayValue
        }
    }

    /**
     * Returns the URL's host followed by each parent domain down to two labels, most specific
     * first, or an empty list when the text fails Patterns.WEB_URL. Example: "shop.a.b.com" gives
     * [shop.a.b.com, a.b.com, b.com]; "b.com" gives [b.com]. A null url becomes the text "null"
     * through string concatenation before the scheme check.
     */
    fun getDomains(url:String?):List<String> {
        // prepend http if the string has no scheme
        Log.d("domain", "input url=$url")
        var useurl = url + ""
        // startsWith("http") already covers "https", so any text beginning with "http" is left as
        // it is.
        if (!useurl.startsWith("http") && !useurl.startsWith("https")) {
            useurl = "http://$url"
        }

        val domains = ArrayList<String>()

        val pattern = Patterns.WEB_URL
        val isValidUrl = pattern.matcher(useurl).matches()
        if (!isValidUrl) {
            return domains
        }

        val urlBuilder = URL(useurl)

        val split = urlBuilder.host.split(".")
        if (split.size >= 3) { // if the domain is two levels deep lookt for base and subdomain for a match ie a.b.com
            // dot tracks the position of each "." in the full host; the text after it is the next
            // parent domain tried.
            var dot= urlBuilder.host.indexOf(".")
            Log.d("domains", "adding urlBuilder.host=${urlBuilder.host}")
            domains.add(urlBuilder.host)
            Log.d("domains", "looping through data")
            while (dot >= 0) {
                val domain = urlBuilder.host.substring(dot + 1)
                Log.d("domain", "adding domain=$domain to domains")
                domains.add(domain)
                val domainSplit = domain.split(".")
                // Stops once the candidate has two labels, so a bare suffix such as "com" is never
                // added.
                if (domainSplit.size >= 3) {
                    dot = urlBuilder.host.indexOf(".", dot+1)
                    Log.d(TAG, "domain=$domain")
                } else {
                    break
                }
            }
         } else {
            domains.add(urlBuilder.host)
        }
        Log.d("domain", "ending returning domains=" + domains.toString() )
         return domains
    }



    /**
     * Tries the domains from getDomains in order, so a concept for "a.b.com" wins over one for
     * "b.com" when the URL is "shop.a.b.com". Returns null when none match.
     */
    fun getMatchingConcept(verbose:Boolean, url:String?, concepts: Map<String, Concept>):Concept? {
        val domains = this.getDomains(url)
        for (x in domains) {
            if (concepts.containsKey(x)) {
                if (verbose) {
                    Log.d(TAG, "domain found in concepts $x")
                }
                return concepts[x]
            }
        }
        return null
    }

    /**
     * Fills the {defaultCommissionRate}, {maxCommissionRate} and {merchantName} placeholders in
     * the title and body templates and returns them as (title, body). A placeholder whose rate is
     * null stays in the text unchanged. When notificationData is null, the flags default to true
     * but both texts are empty, so the result is two empty strings.
     */
    fun getNotificationTitle( concept: Concept, clientInfo: ClientInfo):Pair<String, String> {
        var title = clientInfo.notificationData?.titleText ?: ""
        var body = clientInfo.notificationData?.largeViewLine1Text ?: ""
        // The contains checks only skip replace calls that would find no match; the result is the
        // same either way.
        val replaceDefault = clientInfo.notificationData?.titleText?.contains("{defaultCommissionRate}") ?: true
        if (replaceDefault) {
            val defaultRate = concept.merchant.defaultRate
            if (defaultRate != null) {
                // Commission text comes from MobileCashbackAlert.api's buildCommissionString with
                // this clientInfo's split and verbose flag.
                val commission = MobileCashbackAlert.api.buildCommissionString(defaultRate, clientInfo)
                title = title.replace("{defaultCommissionRate}", commission, false)
            }
        }

        val replaceMax = clientInfo.notificationData?.titleText?.contains("{maxCommissionRate}") ?: true
        if (replaceMax) {
            val maxRate = concept.merchant.maxRate
            if (maxRate != null) {
                val commission = MobileCashbackAlert.api.buildCommissionString(maxRate, clientInfo)
                title = title.replace("{maxCommissionRate}", commission, false)
            }
        }

        val replaceName = clientInfo.notificationData?.titleText?.contains("{merchantName}") ?: true
        if (replaceName) {
            title = title.replace("{merchantName}", concept.merchant.name, false)
        }


        // Body flags are computed from largeViewLine1Text on their own, independent of what the
        // title contained.
        val replaceBodyDefault = clientInfo.notificationData?.largeViewLine1Text?.contains("{defaultCommissionRate}") ?: true
        val replaceBodyMax = clientInfo.notificationData?.largeViewLine1Text?.contains("{maxCommissionRate}") ?: true
        val replaceBodyName = clientInfo.notificationData?.largeViewLine1Text?.contains("{merchantName}") ?: true

        if (replaceBodyDefault) {
            val defaultRate = concept.merchant.defaultRate
            if (defaultRate != null) {
                val commission = MobileCashbackAlert.api.buildCommissionString(defaultRate, clientInfo)
                body = body.replace("{defaultCommissionRate}", commission, false)
            }
        }
        if (replaceBodyMax) {
            val maxRate = concept.merchant.maxRate
            if (maxRate != null) {
                val commission = MobileCashbackAlert.api.buildCommissionString(maxRate, clientInfo)
                body = body.replace("{maxCommissionRate}", commission, false)
            }
        }
        if (replaceBodyName) {
            body = body.replace("{merchantName}", concept.merchant.name, false)
        }
        return Pair(title, body)
    }

    /**
     * Makes sure a device is set up, then downloads concepts the same way getConcepts does, on a
     * new HandlerThread. Any failure in the runnable falls back to the saved JSON; only when none
     * is saved does the listener get onError. Returns null only if creating the thread or handlers
     * throws.
     */
    @Throws(InvalidParameterException::class, Exception::class)
    fun getDomainsAsync(context:Context, verbose:Boolean, preferences: SharedPreferences,  clientId:String,
                        listener:Listener): HandlerThread? {

        try {
            Log.d(TAG, "getDomainsAsync()")
            if (verbose) {
                Log.d("refresh", "getDomainsAsync() creating thread to download db")
                Log.d(TAG, "getDomainsAsync() creating thread to download db")
            }

            Log.d(TAG, "starting thread")
            val thread1 = HandlerThread("NetworkOperation")
            thread1.start()
            Log.d(TAG, "")
            val handler = Handler(thread1.looper)



            // Main-looper handler: SUCCESS goes to onData and ERROR to onError, both on the main
            // thread.
            val responseHandler = @SuppressLint("HandlerLeak")
            object : Handler(Looper.getMainLooper()) {
                @SuppressLint("HandlerLeak")
                override fun handleMessage(msg: Message) {
                    if (verbose) {
                        Log.d("refresh", "response message" + msg.obj)
                        Log.d(TAG, "response message" + msg.obj)
                    }
                    val code = msg.arg1
                    if (code == SUCCESS) {
                        Log.d("refresh", "SUCCESS returnd in handleMessage")
                        Log.d(TAG, "SUCCESS returnd in handleMessage")
                        val conceptData: HashMap<String, Concept> = msg.obj as HashMap<String, Concept>
                        listener.onData(conceptData)
                    } else if (code == ERROR) {
                        Log.d("refresh", "SUCCESS returnd in handleMessage")
                        Log.d(TAG, "SUCCESS returnd in handleMessage")
                        listener.onError(msg.obj as String)
                    }
                }
            }

            val myRunnable = Runnable {
                   try {
                       Log.d("verbose", "myRunnable")
                       Log.d(TAG, "myRunnable ")
                       if (verbose) {
                           Log.d("refresh", "runnable getting deviceJson")
                           Log.d(TAG, "runnable getting deviceJson")
                       }
                       Log.d("verbose", "deviceJson")
                       // "device" holds the device JSON; when it is absent, a device is created
                       // and its JSON saved before the download.
                       val deviceJson = preferences.getString("device", null)
                       if (deviceJson == null) {
                           Log.d("verbose", "deviceJson IS NULL")
                       }
                       if (verbose) {
                           Log.d(TAG, "device is present in SDK $deviceJson")
                       }
                       if (deviceJson == null) {
                           if (verbose) {
                               Log.d(TAG, "create new device")
                           }
                           // When createDevice returns null, nothing is saved or broadcast and the
                           // download still goes ahead.
                           val did = ApiWrapper.createDevice()
                           if (did != null) {
                               val editor = preferences.edit()
                               editor.putString("device", did)
                               editor.commit()
                               // broadcastDevice parses did as device JSON; a parse failure throws
                               // into this runnable's catch and cancels the download.
                               broadcastDevice(context, verbose, did)
                           }
                       } else {
                           // The saved device is handed to ApiWrapper before the download is
                           // requested.
                           ApiWrapper.setDevice(Device(deviceJson))
                           broadcastDevice(context, verbose, deviceJson)
                       }
                       val headers = HashMap<String, String>()
                       val url = "$baseConceptsUrl/data/$clientId/active-domain/1"
                       Log.d("refresh", url)
                       val get = Get(verbose, ApiWrapper.api)
                       if (verbose) {
                           Log.d(TAG, "calling url=$url")
                       }
                       val data = get.get(false, url, headers)
                       if (verbose) {
                           Log.d(TAG, "data $data")
                       }
                       val conceptData = HashMap<String, Concept>()
                       if (verbose) {
                           Log.d(TAG, "data" + data.toString())
                       }
                       val json = JSONArray(data)
                       // A successful parse saves the JSON and a new timestamp, as in getConcepts.
                       buildConceptsAndSaveToPrefs(preferences, json, verbose, conceptData)
                       if (verbose) {
                           Log.d(TAG, "completed loading concepts")
                       }

                       val message = Message()
                       message.arg1 = SUCCESS
                       message.obj = conceptData
                       responseHandler.sendMessage(message)
                   } catch (e:Exception) {
                       if (verbose) {
                           Log.d("refresh", "error runnable err=" + e.message)
                           Log.d(TAG, "error runnable err=" + e.message)
                       }
                       // Any failure here, including device setup or the download, falls back to
                       // the saved domains, as getConcepts does. With none saved, onError gets it.
                       val message = Message()
                       // Reads the saved JSON without saving, so the download time stays old and
                       // downloadConcepts will try the network again next time.
                       if (preferences.getString("key_eligibleDomains", null) != null) {
                           message.arg1 = SUCCESS
                           message.obj = loadConceptsFromCache(preferences, false)
                       } else {
                           message.arg1 = ERROR
                           message.obj = e.message.toString()
                       }
                       responseHandler.sendMessage(message)

                   }
            }
            Log.d("verbose", "post runnable")
            handler.post(myRunnable)

            Log.d("verbose", "after post runnable")
            // The thread keeps running after the message is sent; quitting it is left to whoever
            // holds this return value.
            return thread1

        } catch (e:Exception) {
            // Only exceptions thrown while setting up the thread and handlers land here; failures
            // in the runnable happen later on the worker thread.
            Log.d("verbose", "exception=" + e.message)
            Log.d(TAG, "exception=" + e.message)
            return null
        }
    }

    /**
     * Reads the saved domains on a worker thread and reports through the listener on the main
     * thread. Nothing saved still yields SUCCESS with an empty map; only a parse failure yields
     * ERROR.
     */
    @Throws(InvalidParameterException::class, Exception::class)
    fun getConceptsFromCacheAsync(verbose: Boolean, preferences: SharedPreferences,  listener:Listener):HandlerThread? {

        val thread1 = HandlerThread("NetworkOperation")
        thread1.start()

        val handler = Handler(thread1.looper)

        val responseHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (verbose) {
                    Log.d(TAG, "response message" + msg.obj)
                }
                val code = msg.arg1
                if (code == SUCCESS) {
                    val conceptData = msg.obj as HashMap<String, Concept>
                    listener.onData(conceptData)
                } else if (code == ERROR) {
                    listener.onError(msg.obj as String)
                }
            }
        }

        val myRunnable = Runnable {
               try {
                   // save is false, so reading the cache never changes the download time.
                   val conceptData = loadConceptsFromCache(preferences, false)
                   val message = Message()
                   message.obj = conceptData
                   message.arg1 = SUCCESS
                   responseHandler.sendMessage(message)
               } catch (e:Exception) {
                   val message = Message()
                   message.arg1 = ERROR
                   message.obj = e.message
                   responseHandler.sendMessage(message)
               }
        }

        handler.post(myRunnable)
        return thread1
    }


    @Throws(JSONException::class)
    private fun broadcastDevice(applicationContext: Context, verbose: Boolean, deviceJson: String) {
        // A JSONException from parsing the device JSON is thrown here, outside the try. In
        // getDomainsAsync it ends in the runnable's catch, which falls back to the saved domains.
        val device = Device(deviceJson)
        // Broadcasts only when all three fields are non-null; otherwise action_set_device_failed
        // carries the reason.
        if (device.deviceId != null && device.deviceKey != null && device.deviceToken != null) {
            try {
                val intent = Intent()
                intent.action = "action_device_created"
                // The null checks above are what the !! operators depend on.
                val cbDevice = CbDevice(device.deviceId!!, device.deviceKey!!, device.deviceToken!!)
                intent.putExtra("key_device", cbDevice)
                if (verbose) {
                    Log.d(TAG, "sending intent with ACTION_DEVICE_CREATED")
                }
                // LocalBroadcastManager delivers the intent only to receivers registered in this
                // app's process.
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            } catch (e: Exception) {
                val errMessage = e.message
                if (errMessage != null) {
                    sendError(applicationContext, errMessage)
                } else {
                    sendError(applicationContext, "Exception without message")
                }
            }
        } else {
            sendError(applicationContext, "one of deviceKey or deviceToken or deviceId was null")
        }
    }

    /**
     * Broadcasts "action_set_device_failed" with the message under the "error" extra; used only by
     * broadcastDevice.
     */
    private fun sendError(context: Context, message: String) {
        val intent = Intent()
        intent.action = "action_set_device_failed"
        intent.putExtra("error", message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Uses the saved domains when a previous download exists and is at most key_refresh_rate_hours
     * old (default 24); otherwise downloads through getDomainsAsync. Example: last download 30
     * hours ago with a rate of 24 goes to the network. A missing timestamp reads as 0, so the age
     * is huge and the network is used.
     */
    fun downloadConcepts(context: Context, verbose: Boolean, prefs: SharedPreferences, clientId: String, listener:Listener):HandlerThread? {
        val lastConceptDownload = prefs.getLong("key_last_concept_download", 0)
        val refreshRateHours = prefs.getInt("key_refresh_rate_hours", 24);
        val calendar:Calendar = Calendar.getInstance()
        val currentDate:Long = calendar.timeInMillis
        // toHours truncates, so an age of 24h59m counts as 24 and still passes the <= check at a
        // rate of 24.
        val hours = TimeUnit.MILLISECONDS.toHours(currentDate - lastConceptDownload)
        val hasCachedDomains = prefs.getBoolean("key_has_eligible_domains", false)
        Log.d("refresh", "hasCachedDomains=$hasCachedDomains")
        Log.d("refresh", "hours=$hours, refreshRateHours=$refreshRateHours")
        // Both conditions are needed: a recent timestamp alone does not use the cache unless
        // key_has_eligible_domains was set by a save.
        if (hours <= refreshRateHours && hasCachedDomains) {
            // load from cache
            return getConceptsFromCacheAsync(verbose, prefs, object :
                Listener {
                override fun onData(map: HashMap<String, Concept>) {
                    listener.onData(map)
                }

                override fun onError(error: String) {
                    listener.onError(error)
                }

            })
        } else {
            if (!hasCachedDomains) {
                if (verbose) {
                    Log.d(
                        "refresh",
                        "there is currently no eligible domains in cache, going ehead to download fresh concepts"
                    )
                    Log.d(
                        TAG,
                        "there is currently no eligible domains in cache, going ehead to download fresh concepts"
                    )
                }
            } else {
                if (verbose) {
                    Log.d("refresh", "downloading concepts refresh rate > 24 hours")
                    Log.d(TAG, "downloading concepts refresh rate > 24 hours")
                }
            }
            return getDomainsAsync(context, verbose, prefs, clientId, object : Listener {

                override fun onData(map: HashMap<String, Concept>) {
                    if (verbose) {
                        Log.d("refresh", "onData() map.size=" + map.size)
                        Log.d(TAG, "onData() map.size=" + map.size)
                    }
                    listener.onData(map)
                }

                override fun onError(error: String) {
                    if (verbose) {
                        Log.d("refresh", "onError() error=" + error)
                        Log.d(TAG, "onError() error=" + error)
                    }
                    listener.onError(error)
                }

            })
        }
    }

    fun isAffiliated(verbose:Boolean, browserUrl:String, concept:Concept):Boolean {

        if (verbose) {
            Log.d("verbose", CbBroadcastReceiver.TAG + " isAffiliated browserUrl=" + browserUrl)
            Log.d(CbBroadcastReceiver.TAG, " isAffiliated browserUrl=" + browserUrl)
        }

        // Checked before the cache, so an empty URL returns false even for a cached domain.
        if (browserUrl.isEmpty()) {
            return false
        }
        if (affiliateCache.containsKey(concept.domain)) {
            if (verbose) {
                Log.d("verbose", CbBroadcastReceiver.TAG + " returning affiliate in Cache true")
                Log.d(CbBroadcastReceiver.TAG, " returning affiliate in Cache true")
            }
            return true
        }

        val parsedUrl = Uri.parse(browserUrl)
        val parameterNames: Set<String> = parsedUrl.getQueryParameterNames()
        if (verbose) {
            Log.d("verbose", CbBroadcastReceiver.TAG + " parameternames=" + parameterNames.toString())
            Log.d(CbBroadcastReceiver.TAG, " parameternames=" + parameterNames.toString())
        }
        val afSrcValue = parsedUrl.getQueryParameter("afsrc")
        val affSourceValue = parsedUrl.getQueryParameter("affsource")
        // Values must equal "1" exactly; foid only has to be present, even with an empty value.
        if (!parameterNames.contains("foid") && (afSrcValue == null || afSrcValue != "1") && (affSourceValue == null || affSourceValue != "1")) {
            if (verbose) {
                Log.d("verbose", CbBroadcastReceiver.TAG + " NOT and affiliate")
                Log.d(CbBroadcastReceiver.TAG, "  NOT an affliate")
            }
            return false
        } else {
            if (verbose) {
                Log.d("verbose", CbBroadcastReceiver.TAG + " one of foid afsrc or affsourceValue is 1")
                Log.d(CbBroadcastReceiver.TAG, "one of foid afsrc or affsourceValue is 1")
            }
            // Keyed by concept.domain, not by the URL's host, so any URL later matched to this
            // concept counts as affiliated.
            affiliateCache[concept.domain] = concept
            if (verbose) {
                Log.d("verbose", CbBroadcastReceiver.TAG + " returning affiliate true found parameter")
                Log.d(CbBroadcastReceiver.TAG, " returning affiliate true found parameter")
            }
            return true
        }
    }

}
