/*
 * Handles a broadcast that carries a candidate URL, a concept, client info and extra query params,
 * and turns it into either a share sheet or a Chrome launch. onReceive checks the extras and hands
 * off to createVanityLinkAsync. That method runs ApiWrapper.createVanity on a one-shot
 * HandlerThread and posts the outcome as a Message to a handler on the main looper. On success the
 * handler wraps the vanity URL in MutableDestinationUrls, passes it to MobileCashbackAlert.onData,
 * then calls launchIntent. launchIntent appends params through appendParamsToUrl and starts the
 * activity that matches the action.
 */
package me.wildfire.mobilecashbackalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.Toast

import java.net.URI
import java.net.URISyntaxException

import me.wildfire.apiwrapper.ApiWrapper
import me.wildfire.apiwrapper.ApiWrapperException
import me.wildfire.apiwrapper.public_models.Vanity

class CbBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        var concept = intent.getParcelableExtra<Concept>("concept")
        var candidate = intent.getStringExtra("candidate")
        var clientInfo = intent.getParcelableExtra<ClientInfo>("clientInfo")
        var verbose = intent.getBooleanExtra("verbose", false)
        // Unlike the three extras checked below, params is cast to a non-null Map, so the
        // broadcast has to carry it for onReceive to get past this line.
        var params: Map<*, *> = intent.getSerializableExtra("params") as Map<*, *>
        if (verbose) {
            Log.d(TAG, "onReceive in CbBroadcastReceiver")
            Log.d(TAG, "action=" + intent.action)
            Log.d(TAG, "concept=" + concept?.domain)
        }
        // When any required extra is missing the broadcast is dropped silently, with no network
        // call and no response.
        if (clientInfo == null || candidate == null || concept == null) {
            return
        }
        val action = intent.action
        // The action string is only compared later, in launchIntent; a value other than "share" or
        // "activate" still triggers the network request but launches nothing.
        if (action != null) {
            Log.d(TAG, "createVanityLinkAsync")
            // The application context is used because the context is still needed after onReceive
            // returns, on the main looper, to start activities and show a Toast.
            val appContext = context.applicationContext
            createVanityLinkAsync(appContext, clientInfo, action, candidate, verbose, concept, params)
        }
    }

    private fun createVanityLinkAsync(context: Context, ci: ClientInfo, action: String, url: String, verbose: Boolean,
                                      concept: Concept, params: Map<*, *>) {

        // Each broadcast gets its own thread, which the posted Runnable quits once its single
        // request is finished.
        var handlerThread = HandlerThread("NetworkOperation1")
        handlerThread.start()
        if (verbose) {
            Log.d(TAG, "concept=" + concept.domain + " " + concept.merchant.name)
            Log.d(TAG, "requesthandler started new thread ")
        }
        val requestHandler = Handler(handlerThread.looper)
        // Runs on the main thread; arg1 carries VANITY_SUCCESS or VANITY_ERROR and obj carries a
        // VanityData or an error String to match.
        val responseHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val status = msg.arg1
                if (status == MobileCashbackAlert.VANITY_SUCCESS) {
                    if (verbose) {
                        Log.d(TAG, "response message")
                    }
                    val vanityData = msg.obj as VanityData
                    val i = Intent("intentKey")
                    Log.d("verbose", "vanityData=" + vanityData.vanity.originalUrl)
                    i.putExtra("vanityData", vanityData)
                    i.putExtra("concept", concept)
                    val dom = concept.domain
                    Log.d("verbose", "vanityData.DOMAIN=" + dom)
                    Log.d("verbose", "vanityData.ID=" + concept.ID)
                    Log.d("verbose", "vanityData.DefaultRate=" + concept.merchant.defaultRate)

                    // Both destinations start as the vanity URL. launchIntent reads this holder
                    // only after onData has received it, so any change onData makes to its fields
                    // decides what gets shared or opened. The !! holds because the worker sends
                    // VANITY_SUCCESS only after checking that vanityUrl is not null.
                    val mutableDestinationUrls = MutableDestinationUrls(vanityData.vanity.vanityUrl!!, vanityData.vanity.vanityUrl!!)
                    Log.d("verbose", "caling mutable destinationUrl")
                    MobileCashbackAlert.onData(concept, mutableDestinationUrls)
                    Log.d("verbose", "after calling onData")
                    if (verbose) {
                        Log.d(TAG, "x sending broadcast to our MobileCashbackAlert class")
                    }
                    Log.d("verbose", "calling launch intent")
                    launchIntent(verbose, action, context, ci,  mutableDestinationUrls, vanityData.vanity, params )
                } else if (status == MobileCashbackAlert.VANITY_ERROR) {
                    val data = msg.obj as String
                    if (verbose) {
                        Log.d(TAG, "response error " + data)
                    }
                }

            }
        }
        requestHandler.post(object : Runnable {
            // runs in new thread. handles network request
            override fun run() {
                try {
                    var newUrl = "" + url
                    if (!url.startsWith("http")) {
                        newUrl = "https://" + url
                    }
                    var vanity: Vanity? = null
                    try {
                        if (verbose) {
                            Log.d(TAG, "original URL is " + newUrl)
                        }
                        vanity = ApiWrapper.createVanity(newUrl)

                    } catch (ae: ApiWrapperException) {
                        val msg = Message()
                        msg.arg1 = MobileCashbackAlert.VANITY_ERROR
                        val err = ae.statusCode.toString() + " " + ae.message
                        msg.obj = "Error creating vanity " + err
                        responseHandler.sendMessage(msg)
                    }
                    // The message starts out as a success and is switched to VANITY_ERROR when the
                    // result is null or has no vanity URL.
                    val msg = Message()
                    msg.arg1 = MobileCashbackAlert.VANITY_SUCCESS
                    if (vanity != null) {
                        if (vanity.vanityUrl != null) {
                            val vanityData = VanityData(vanity, concept, newUrl)
                            msg.obj = vanityData
                            responseHandler.sendMessage(msg)
                        } else {
                            msg.arg1 = MobileCashbackAlert.VANITY_ERROR
                            msg.obj = "Error creating vanity vanityUrl is empty for " + vanity.originalUrl
                            responseHandler.sendMessage(msg)
                        }
                    } else {
                        msg.arg1 = MobileCashbackAlert.VANITY_ERROR
                        msg.obj = "Error creating vanity is null"
                        responseHandler.sendMessage(msg)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // one request per thread; the reply goes to the main looper
                handlerThread.quitSafely()
            }
        })

    }

    @Throws(URISyntaxException::class)
    fun appendParamsToUrl(url: String, parameters: Map<*, *>): String {
        val uri = URI(url)
        val oldQuery = uri.query

        val newQuery = if (oldQuery == null) StringBuffer() else StringBuffer(oldQuery)

        val i = parameters.entries.iterator()
        while (i.hasNext()) {
            val e = i.next()
            val key = e.key
            val value = e.value
            val keyValue = key as String + "=" + value
            // A separator goes in only when the query already has content, so a URL with no query
            // gets "?y=2" rather than "?&y=2".
            if (!newQuery.toString().isEmpty()) {
                newQuery.append("&")
            }
            newQuery.append(keyValue)
        }

        // The multi-argument URI constructor quotes characters that are illegal in each component,
        // such as spaces, when rebuilding the string.
        val newUri = URI(uri.scheme, uri.authority, uri.path, newQuery.toString(), uri.fragment)

        return newUri.toString()

    }

    /**
     * "share" sends the share URL plus params as plain text through a chooser. "activate" opens
     * the activate URL plus params in the Chrome package and, when the client info carries a
     * cashback-activated message, shows it as a short Toast.
     */
    internal fun launchIntent(verbose: Boolean, action: String, context: Context,
                              clientInfo: ClientInfo,
                              mutableDestinationUrls: MutableDestinationUrls,
                              vanity: Vanity,
                              params: Map<*, *>) {
        if (verbose) {
            Log.d(TAG, "action=$action")
            Log.d(TAG, "verbose=$verbose")
            Log.d(TAG, "createNotification")
            Log.d(TAG, "originalUrl=" + vanity.originalUrl)
            Log.d(TAG, "vanityUrl=" + vanity.vanityUrl)
            Log.d(TAG, "userSplit=" + clientInfo.userSplit)
            Log.d(TAG, "mutableDestinationUrls.shareUrl=" + mutableDestinationUrls.shareUrl)
            Log.d(TAG, "mutableDestinationUrls.activateUrl=" + mutableDestinationUrls.activateUrl)
        }

        //shareUrl:   will be used as a text in the sharesheet
        //activateUrl will be used to launch chrome.
        if (verbose) {
            Log.d(TAG, "action=$action")
        }
        when (action) {
            "share" -> {
                if (verbose) {
                    Log.d(TAG, "share with sharesheet")
                }
                var data = appendParamsToUrl(mutableDestinationUrls.shareUrl, params)

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, data)
                sendIntent.type = "text/*"
                // The chooser is created with no title.
                val shareIntent = Intent.createChooser(sendIntent, null)
                // FLAG_ACTIVITY_NEW_TASK is required because the context here is the application
                // context and not an Activity.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(shareIntent)
                if (verbose) {
                    Log.d(TAG, "data=$data")
                }
            }
            "activate" -> {

                if (verbose) {
                    Log.d(TAG, "activate with google chrome")
                }
                var data = appendParamsToUrl(mutableDestinationUrls.activateUrl, params)

                val query = Uri.parse(data)
                val intent = Intent(Intent.ACTION_VIEW, query)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // setPackage limits resolution to Chrome, so no other browser is offered for the
                // view intent.
                intent.setPackage("com.android.chrome")
                context.startActivity(intent)
                if (verbose) {
                    Log.d(TAG, "data=$data")
                }
                val notificationData = clientInfo.notificationData
                if (notificationData != null) {
                    val msg = notificationData.cashbackActivatedMessage
                    if (msg != null) {
                        val applicationContext = context.applicationContext
                        val toast = Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }

    }

    companion object {
        val TAG = CbBroadcastReceiver::class.java.simpleName
    }
}
