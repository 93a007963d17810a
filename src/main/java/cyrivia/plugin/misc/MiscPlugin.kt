/*
 * Handles calls from the web page to native code for timers, settings checks, opening URLs,
 * dialing, SMS and picking contacts, and pushes network changes back to the page. execute picks a
 * branch by action name, decodes the JSON arguments with Gson and answers through a
 * CallbackContext. The context is also kept in a field, so replies that come later from dialogs,
 * activity results, openExternal and handleException reach the caller. Timers stay in timerMap,
 * keyed by the caller's id, until they are stopped one at a time, all at once, or in onDestroy.
 * The network listener is registered in initialize and removed in onDestroy, and each change
 * reaches the page through onNetworkChanged.
 */
package cyrivia.plugin.misc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Browser
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.extension.launchSafety
import inswave.cyrivia.utils.WLog
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CoreInterface
import inswave.cyrivia.view.core.CoreWebView
import java.io.File
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Each execute call overwrites the callbackContext field, and any reply that does not use the
 * execute parameter goes through that field. A pending dialog or contact pick therefore answers
 * the caller of the most recent action.
 */
class MiscPlugin : CyriViaPlugin() {

    companion object {
        /**
         * Log tag taken from the class's simple name; WLog uses it in onDestroy and in the contact
         * result.
         */
        private val TAG = MiscPlugin::class.java.simpleName

        /**
         * Action names that the page passes to execute. A name that matches no branch sends no
         * callback, and execute still returns true.
         */
        private object Action {
            const val START_TIMER = "startTimer"
            const val STOP_TIMER = "stopTimer"
            const val SETTING_STATUS = "settingStatus"
            const val OPEN_BROWSER = "openBrowser"
            const val STOP_TIMER_ALL = "stopTimerAll"
            const val SEND_CALL = "sendCall"
            const val GET_CONTACTS = "getContacts"
            const val SEND_SMS = "sendSMS"
        }

        /**
         * Value of TimerData.mode that selects fixed-rate repetition. Any other value, or a
         * missing one, runs the timer once.
         */
        const val TIMER_MODE_REPEAT: String = "repeat"
        const val TIMER_MODE_ONCE: String = "once"
        // Contact 정보 획득
        const val GET_CONTACT_ITEM = 7201

        /**
         * Accepted values of SettingStatus.type. checkSettingStatus answers INVALID_PARAM_TYPE for
         * anything else, including null.
         */
        const val SETTING_WIFI = "wifi"
        const val SETTING_DATA = "data"
        const val SETTING_GPS = "gps"
    }

    /**
     * Callback Instance
     */
    private var callbackContext: CallbackContext? = null
    /**
     * Built in pluginInitialize, so it is null before then. The settings flow calls it with ?. and
     * shows no dialog while it is still null.
     */
    private var alertDialog: MiscDialog? = null

    /**
     * Running timers keyed by the caller's id. It is a ConcurrentHashMap, so unregisterTimerAll
     * can walk its keys while entries are added or removed without a
     * ConcurrentModificationException.
     */
    val timerMap = ConcurrentHashMap<String, Timer>()

    /**
     * Network listening starts here and is torn down in onDestroy.
     */
    override fun initialize(wCoreInterface: CoreInterface?, coreWebView: CoreWebView?) {
        this.setNetworkChangeListener()

        super.initialize(wCoreInterface, coreWebView)
    }

    /**
     * Creates the settings dialog once for each plugin, from the activity and the coroutine scope;
     * checkSettingStatus reuses it for every prompt.
     */
    override fun pluginInitialize() {
        super.pluginInitialize()

        alertDialog = MiscDialog(
            MaterialAlertDialogBuilder(pluginActivity),
            cyriViaScope
        )
    }

    /**
     *
     * WebView -> Native Action으로 처리하기 위한 핸들러
     *
     * @param action 호출된 Action Name
     * @param rawArgs 호출 시 입력받은 JSON 형태의 인자값
     * @param callbackContext 결과를 전달할 콜백
     * @return 항상 true
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {

        // Stored so that replies produced after this call returns can still reach the current
        // caller: dialog buttons, onActivityResult, openExternal and handleException.
        this.callbackContext = callbackContext

        when (action) {
            // The argument {"id":"aa","period":1000,"mode":"repeat"} runs at 0, 1000 and 2000 ms,
            // and so on. With mode once, or no mode, it runs a single time after 1000 ms.
            // java.util.Timer throws IllegalArgumentException inside the scheduled block for a
            // repeat period of zero or less, or a negative once delay, before anything is stored
            // in timerMap.
            Action.START_TIMER -> {
                // Gson decoding is wrapped so that malformed JSON becomes an error reply instead
                // of an exception thrown out of execute.
                runCatching {
                    Gson().fromJson(rawArgs, TimerData::class.java)
                }.onSuccess { timerData ->
                    cyriViaScope.launchSafety(
                        schedule = {
                            val mode = timerData.mode ?: TIMER_MODE_ONCE
                            val id = timerData.id!!
                            val timer = Timer()
                            // { "id":"aa", "period": 1000, "expireFunction": "", "mode": "repeat" }
                            if (mode == TIMER_MODE_REPEAT)
                                timer.scheduleAtFixedRate(
                                    TimerExecutor(
                                        webView,
                                        timerData.expireFunction
                                    ), 0, timerData.period.toLong()
                                )
                            else
                                timer.schedule(
                                    TimerExecutor(
                                        webView,
                                        timerData.expireFunction
                                    ), timerData.period.toLong()
                                )

                            // A timer already running under this id is cancelled, not left untracked.
                            timerMap.put(id, timer)?.cancel()
                            val jsonObject = JSONObject()
                            jsonObject.put("Timer id", id)
                            jsonObject.put("Timer Mode", mode)

                            callbackContext.success(jsonObject)
                        }, onException = {
                            this.handleException(it)
                        })
                }.onFailure {
                    // Every decoding error, whatever its cause, gets the same JSON_PARSING_FAILED
                    // status; the original exception is dropped.
                    handleException(
                        MiscPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED
                        )
                    )
                }
            }

            // Decodes type, open and message, then hands them to checkSettingStatus, which replies
            // through the stored callback field rather than this call's parameter.
            Action.SETTING_STATUS -> {
                runCatching {
                    Gson().fromJson(
                        rawArgs,
                        SettingStatus::class.java
                    )
                }.onSuccess { settingStatusData ->
                    this.checkSettingStatus(settingStatusData)
                }.onFailure {
                    handleException(
                        MiscPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED
                        )
                    )
                }
            }
            // Only the url field is used. openExternal reports both success and failure itself.
            Action.OPEN_BROWSER -> {
                runCatching {
                    Gson().fromJson(
                        rawArgs,
                        OpenBrowser::class.java
                    )
                }.onSuccess { openBrowserData ->
                    this.openExternal(openBrowserData.url)
                }.onFailure {
                    handleException(
                        MiscPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED
                        )
                    )
                }
            }

            // Runs at once without reading rawArgs, so it succeeds even when no timer exists.
            Action.STOP_TIMER_ALL -> {
                this.unregisterTimerAll()
                callbackContext.success()
            }
            // ACTION_DIAL opens the dialer with the number filled in and places no call. Success
            // here means only that the dialer was launched.
            Action.SEND_CALL -> {
                runCatching {
                    Gson().fromJson(rawArgs, DataSendCall::class.java)
                }.onSuccess { callData ->
                    try {
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse("tel:" + callData.number)
                        this.pluginActivity.startActivity(intent)
                        callbackContext.success()
                    } catch (e: Exception) {
                        // If no activity can handle the intent, startActivity throws;
                        // handleException sends that as CallbackStatus.UNKNOWN with the exception
                        // text.
                        this.handleException(e)
                    }
                }.onFailure {
                    handleException(
                        MiscPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED
                        )
                    )
                }
            }

            // Nothing is answered here. The pick result arrives in onActivityResult under request
            // code GET_CONTACT_ITEM, which replies through the callbackContext field set above.
            Action.GET_CONTACTS -> {
                val intent = Intent(
                    Intent.ACTION_PICK
                ).apply {
                    // The phone content type makes the picker return a phone-number row, so the
                    // later query can read both the display name and the NUMBER column.
                    type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                }

                cyriViaCore.startActivityForResult(this, intent, GET_CONTACT_ITEM)
            }

            // A once-mode timer stays in timerMap after it fires, so stopping it later still finds
            // it and succeeds.
            Action.STOP_TIMER -> {
                runCatching {
                    Gson().fromJson(rawArgs, TimerData::class.java)
                }.onSuccess { timerData ->

                    cyriViaScope.launchSafety(
                        schedule = {
                            when (val timer = timerMap[timerData.id]) {
                                null -> {
                                    // Thrown rather than answered directly; for id "aa" the
                                    // message is "aa is not started."
                                    throw MiscPluginException(
                                        callbackStatus = CallbackStatus.INVALID_PARAM,
                                        errMsg = "${timerData.id} is not started."
                                    )
                                }

                                else -> {
                                    // cancel stops future runs and purge removes cancelled tasks
                                    // from the timer's queue; the entry is then removed and its id
                                    // echoed back.
                                    timer.cancel()
                                    timer.purge()

                                    timerMap.remove(key = timerData.id)

                                    callbackContext.success(
                                        JSONObject()
                                            .put("Timer id", "${timerData.id}")
                                    )
                                }
                            }
                        },
                        onException = {
                            this.handleException(it)
                        }
                    )
                }.onFailure {
                    handleException(
                        MiscPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED
                        )
                    )
                }
            }
            // ACTION_SENDTO with an sms: URI opens a messaging app addressed to the number, and
            // the sms_body extra fills in the text. The user still has to send it, so success only
            // confirms the launch.
            Action.SEND_SMS -> {
                runCatching {
                    Gson().fromJson(rawArgs, DataSendSMS::class.java)
                }.onSuccess { smsData ->
                    try {
                        val intent =
                            Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + smsData.number))
                        intent.putExtra("sms_body", smsData.message)
                        this.pluginActivity.startActivity(intent)
                        callbackContext.success()
                    } catch (e: Exception) {
                        handleException(e)
                    }

                }.onFailure {
                    handleException(
                        MiscPluginException(
                            callbackStatus = CallbackStatus.JSON_PARSING_FAILED
                        )
                    )
                }
            }
        }
        // Returns true for every action, including unknown ones and failures, because results and
        // errors go through the callback.
        return true
    }

    /**
     * Stops every timer, then removes whichever network listener setNetworkChangeListener
     * registered for this SDK level.
     */
    override fun onDestroy() {

        this.unregisterTimerAll()

        WLog.d(TAG, "Misc Plugin onDestroy")
        // Only one of the receiver and the callback is ever set, depending on the SDK branch taken
        // at registration, so each is unregistered only when it is present.
        if(null != networkBroadcastReceiver){
            this.pluginActivity.unregisterReceiver(this.networkBroadcastReceiver)
        }
        networkCallback?.let {
            (pluginActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }

        super.onDestroy()
    }

    /**
     * 생성한 모든 타이머 강제 취소 및 기능 제거
     */
    private fun unregisterTimerAll(){
        // Each value lookup uses ?. because an entry can be removed between reading its key and
        // reading its value.
        timerMap.keys().asSequence().forEach { k->
            timerMap[k].let {
                it?.cancel()
                it?.purge()
            }
        }
        this.timerMap.clear()
    }

    /**
     * 외부 URL 호출
     *
     * @param url 새로 호출할 URL
     */
    private fun openExternal(url: String?) {
        try {

            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            // Only file: URIs get special handling. Every other scheme, such as https, goes
            // straight into ACTION_VIEW.
            if (ContentResolver.SCHEME_FILE == uri.scheme) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val file = uri.path?.let { File(it) }
                    val contentUri = FileProvider.getUriForFile(
                        this.pluginActivity,
                        this.pluginActivity.applicationContext.packageName + ".provider",
                        file!!
                    )
                    val type = this.coreWebView.resourceApi?.getMimeType(contentUri)
                    intent.setDataAndType(contentUri, type)
                    // Assigning flags replaces all others, so the receiving app gets only read
                    // permission on the content URI.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } else {
                    val type = this.coreWebView.resourceApi?.getMimeType(uri)
                    intent.setDataAndType(uri, type)
                }
            } else {
                intent.data = uri
            }
            // EXTRA_APPLICATION_ID tells a browser which app opened the link, so it can reuse one
            // window for later links from this package.
            intent.putExtra(
                Browser.EXTRA_APPLICATION_ID,
                this.pluginActivity.packageName
            )
            this.pluginActivity.startActivity(intent)

            this.callbackContext?.success()
        } catch (e: Exception) {
            // Any failure becomes CallbackStatus.EXCEPTION with the exception text. This includes
            // a missing handler activity or a FileProvider error for a path outside its configured
            // roots.
            this.handleException(
                MiscPluginException(
                    callbackStatus = CallbackStatus.EXCEPTION,
                    errMsg = "OpenBrowser Error. (Reason = $e)"
                )
            )
        }
    }

    /**
     * 특정(GPS,WIFI,DATA) 설정 세팅 확인 및 실행시키기
     *
     * @param settingStatus 확인할 세팅값
     */
    private fun checkSettingStatus(settingStatus: SettingStatus) {
        // All three branches keep one rule. If the setting is already on, the answer is success.
        // If it is off and open is true, a confirm dialog is shown. If it is off and open is false
        // or missing, the answer is TURN_ON_SETTING_FAIL.
        when (settingStatus.type) {
            SETTING_GPS -> {
                val locationManager =
                    pluginActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                when {
                    isGpsEnable -> callbackContext?.success()
                    !isGpsEnable && settingStatus.open == true -> {
                        // The message defaults to the action_setting string resource formatted
                        // with the setting name, such as "GPS". The positive button answers
                        // success before opening location settings, so success means the user
                        // agreed to go there, not that GPS is now on.
                        alertDialog?.show(
                            dataModel = MiscDialogModel(
                                message = settingStatus.message ?: String.format(
                                    pluginActivity.resources.getString(
                                        getResourceID(
                                            "action_setting",
                                            "string"
                                        )
                                    ),
                                    "GPS"
                                ),
                                positiveButtonText = pluginActivity.getString(android.R.string.ok),
                                negativeButtonText = pluginActivity.getString(android.R.string.cancel)
                            ),
                            negativeEvent = {
                                handleException(
                                    MiscPluginException(
                                        pluginError = MiscPluginError.TURN_ON_SETTING_FAIL,
                                        errMsg = "GPS"
                                    )
                                )
                            },
                            positiveEvent = {
                                callbackContext?.success()
                                pluginActivity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }
                        )
                    }
                    else -> {
                        handleException(
                            MiscPluginException(
                                pluginError = MiscPluginError.TURN_ON_SETTING_FAIL,
                                errMsg = "GPS. open option is false."
                            )
                        )
                    }
                }
            }
            SETTING_DATA -> {
                // Reads the mobile_data value with a default of 0 when it is absent; only the
                // value 1 counts as enabled.
                val isDataConnected =
                    Settings.Secure.getInt(pluginActivity.contentResolver, "mobile_data", 0) == 1
                when {
                    isDataConnected -> callbackContext?.success()
                    !isDataConnected && settingStatus.open == true -> {
                        alertDialog?.show(
                            dataModel = MiscDialogModel(
                                message = settingStatus.message ?: String.format(
                                    pluginActivity.resources.getString(
                                        getResourceID(
                                            "action_setting",
                                            "string"
                                        )
                                    ),
                                    "Data"
                                ),
                                positiveButtonText = pluginActivity.getString(android.R.string.ok),
                                negativeButtonText = pluginActivity.getString(android.R.string.cancel)
                            ),
                            negativeEvent = {
                                handleException(
                                    MiscPluginException(
                                        pluginError = MiscPluginError.TURN_ON_SETTING_FAIL,
                                        errMsg = "mobile data"
                                    )
                                )
                            },
                            positiveEvent = {
                                callbackContext?.success()
                                pluginActivity.startActivity(Intent(Settings.ACTION_DATA_USAGE_SETTINGS))
                            }
                        )
                    }
                    else -> {
                        handleException(
                            MiscPluginException(
                                pluginError = MiscPluginError.TURN_ON_SETTING_FAIL,
                                errMsg = "mobile data. open option is false."
                            )
                        )
                    }
                }
            }
            // WifiManager comes from the application context. A null manager is reported as
            // TURN_ON_SETTING_FAIL instead of showing a dialog.
            SETTING_WIFI -> {
                val wifiManager =
                    pluginActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

                wifiManager?.let { wm ->
                    when {
                        wm.isWifiEnabled -> callbackContext?.success()
                        !wm.isWifiEnabled && settingStatus.open == true -> {
                            alertDialog?.show(
                                dataModel = MiscDialogModel(
                                    message = settingStatus.message ?: String.format(
                                        pluginActivity.resources.getString(
                                            getResourceID(
                                                "action_setting",
                                                "string"
                                            )
                                        ),
                                        "WIFI",
                                    ),
                                    positiveButtonText = pluginActivity.getString(android.R.string.ok),
                                    negativeButtonText = pluginActivity.getString(android.R.string.cancel)
                                ),
                                negativeEvent = {
                                    handleException(
                                        MiscPluginException(
                                            pluginError = MiscPluginError.TURN_ON_SETTING_FAIL,
                                            errMsg = "WIFI"
                                        )
                                    )
                                },
                                positiveEvent = {
                                    callbackContext?.success()
                                    pluginActivity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                }
                            )
                        }
                        else -> {
                            handleException(
                                MiscPluginException(
                                    pluginError = MiscPluginError.TURN_ON_SETTING_FAIL,
                                    errMsg = "WIFI. open option is false."
                                )
                            )
                        }
                    }
                } ?: run {
                    handleException(
                        MiscPluginException(
                            pluginError = MiscPluginError.TURN_ON_SETTING_FAIL,
                            errMsg = "WIFI. wifiManager is null"
                        )
                    )
                }
            }
            else -> {
                // A null or unknown type ends up here; for example, type "bluetooth" answers
                // "bluetooth Invalid".
                handleException(
                    MiscPluginException(
                        callbackStatus = CallbackStatus.INVALID_PARAM_TYPE,
                        errMsg = "${settingStatus.type} Invalid"
                    )
                )
            }
        }
    }

    /**
     * Only GET_CONTACT_ITEM is handled; other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            GET_CONTACT_ITEM -> {
                // Any result other than RESULT_OK, including the user backing out, answers
                // GET_CONTACT_INFO_FAIL.
                if (resultCode == Activity.RESULT_OK) {
                    intent?.let {
                        val projection = arrayOf(
                            ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        )

                        // Queries the picked row's URI for only the display name and number. apply
                        // returns the cursor itself, so the ?: branch runs only when query returns
                        // null, not when the cursor is empty.
                        pluginActivity.contentResolver.query(
                            it.data!!, projection, null, null, null
                        )?.apply {
                            let { cursor ->
                                if (cursor.moveToFirst()) {
                                    // Only the first row is read, and getColumnIndex finds both
                                    // columns because both are in the projection.
                                    val name = cursor.getString(
                                        cursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME
                                        )
                                    )
                                    val number = cursor.getString(
                                        cursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER
                                        )
                                    )

                                    val returnObj = JSONObject()
                                    returnObj.put("name", name)
                                    returnObj.put("phoneNumber", number)
                                    WLog.d(TAG, "name = $name, number = $number")
                                    callbackContext?.success(returnObj)
                                }
                                // The cursor is closed after reading, whether or not a row was
                                // found.
                                cursor.close()
                            }
                        } ?: handleException(
                            MiscPluginException(
                                pluginError = MiscPluginError.GET_CONTACT_INFO_FAIL,
                                errMsg = "cursor is null."
                            )
                        )
                    }
                } else {
                    handleException(
                        MiscPluginException(
                            pluginError = MiscPluginError.GET_CONTACT_INFO_FAIL,
                            errMsg = "Canceled by user."
                        )
                    )
                }
            }
        }
    }

    /**
     * Holds whichever listener was registered so onDestroy can remove it; only one of the two is
     * set on a given device.
     */
    private var networkBroadcastReceiver: BroadcastReceiver? = null
    private var networkCallback: NetworkCallback? = null

    /**
     * 단말의 네트워크 연결 정보 변경 리스너 등록
     * 변경 시 $h.misc.onNetworkChanged 호출
     */
    @SuppressLint("DEPRECATION")
    private fun setNetworkChangeListener() {
        (pluginActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.let { connectivityManager ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N, the default-network callback reports changes to the network the
                // app uses. onAvailable reads the capabilities of activeNetwork rather than the
                // network argument.
                connectivityManager.registerDefaultNetworkCallback(object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        val networkCapabilities =
                            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        networkCapabilities?.let {
                            val type = when {
                                // Wi-Fi is checked before cellular, so a network with both
                                // transports reports "wifi". Anything else, such as ethernet,
                                // reports "none" while isConnect is still true.
                                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                                else -> "none"
                            }

                            JSONObject().apply {
                                put("type", type)
                                put("isConnect", true)
                            }.also(this@MiscPlugin::onNetworkChanged)

                        }
                    }

                    // A lost network sends only isConnect false, with no type.
                    override fun onLost(network: Network) {
                        JSONObject().apply {
                            put("isConnect", false)
                        }.also(this@MiscPlugin::onNetworkChanged)
                    }
                }.also { networkCallback = it })
            } else {
                // Before N, the deprecated CONNECTIVITY_ACTION broadcast is used instead, which is
                // why the DEPRECATION warning is suppressed.
                val filter = IntentFilter()
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                // The ?: keeps an existing receiver. The also block runs only on a newly built one
                // and stores it before registration.
                networkBroadcastReceiver ?: object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        val action = intent?.action ?: ""
                        if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                            // Here type comes from NetworkInfo.typeName, such as "WIFI" or
                            // "MOBILE", so it is spelled differently from the lowercase values in
                            // the callback branch. It is sent only when connected.
                            val isConnected = connectivityManager.activeNetworkInfo?.isConnected ?: false

                            val type = connectivityManager.activeNetworkInfo?.typeName

                            JSONObject().apply {
                                put("isConnect", isConnected)
                                if (isConnected) put("type", type)
                            }.also(this@MiscPlugin::onNetworkChanged)

                        }
                    }
                }.also {
                    networkBroadcastReceiver = it
                }

                pluginActivity.registerReceiver(networkBroadcastReceiver, filter)
            }
        }
    }

    fun onNetworkChanged(result: JSONObject) {
        // ${'$'} writes a literal $ inside the raw string, and the typeof guard skips the call
        // when the page has no $h object. For {"isConnect":false} the page runs
        // $h.misc.onNetworkChanged({"isConnect":false}).
        val javascript = """javascript:if(typeof ${'$'}h !== 'undefined'){
        ${'$'}h.misc.onNetworkChanged($result);    
    }"""
        loadPostUrl(javascript)
    }

    /**
     * A MiscPluginException supplies its own status and message. Any other throwable is printed
     * and sent as UNKNOWN with its toString. When no callback has been stored yet, nothing is
     * sent.
     */
    private fun handleException(caughtEx: Throwable) {
        if (caughtEx is MiscPluginException) {
            callbackContext?.error(caughtEx.getStatusModel(), caughtEx.errorMessage())
        } else {
            caughtEx.printStackTrace()
            callbackContext?.error(CallbackStatus.UNKNOWN, caughtEx.toString())
        }
    }

    /**************************
     * 이 아래로는 Data Structure
     **************************/

    /**
     * 타이머 데이터
     */
    data class TimerData(
        /** 타이머 아이디 */
        @SerializedName("id") val id: String?,
        /** 생성 모드 */
        @SerializedName("mode") val mode: String?,
        /** 동작 시간 */
        @SerializedName("period") val period: Int,
        /** 실행 펑션 */
        @SerializedName("expireFunction") val expireFunction: String?
    )

    /**
     * 어플리케이션 외부 브라우저로 열기
     */
    data class OpenBrowser(
        /** 열기 대상 URL */
        @SerializedName("url") val url:String?
    )

    /**
     * Arguments of settingStatus. type picks gps, data or wifi; open asks for a dialog when the
     * setting is off; message replaces the default dialog text.
     */
    data class SettingStatus(
        /** 설정 정보 */
        @SerializedName("type") val type: String?,
        /** 미설정 시 설정화면 오픈 여부 */
        @SerializedName("open") val open: Boolean?,
        /** Alert 메세지 지정 옵션 */
        @SerializedName("message") val message: String?
    )

    /**
     * Call Plugin Argument Data Structure
     */
    data class DataSendCall(
        /** 호출 할 번호 */
        @SerializedName("number") val number: String?
    )

    /**
     * SMS Plugin Argument Data Structure
     */
    data class DataSendSMS(
        /** 호출 할 번호 */
        @SerializedName("number") val number: String?,
        /** 전송 메세지 */
        @SerializedName("message") val message: String?
    )

}
