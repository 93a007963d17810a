// The start: plays the host's part under Robolectric and runs a session of typed lines (see README).
package cyrivia.plugin.misc

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Contactables
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CyriViaActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's activity with MiscPlugin loaded into it, and the device and person around it. */
class MiscSession {
    /**
     * setup() takes the activity through create, start and resume, so onCreate has built
     * coreWebView before the plug-in is loaded; the controller is kept so "destroy" can end the
     * activity later.
     */
    private val host = Robolectric.buildActivity(CyriViaActivity::class.java).setup()
    val activity: CyriViaActivity = host.get()
    /**
     * Collects every line reported during one run call; run hands back a copy and clears it, so
     * each call shows only what happened since the call before.
     */
    private val out = mutableListOf<String>()
    /**
     * A success with no result prints just "success", because trim drops the trailing space; an
     * error prints its status code and message, as in "error 1002 a is not started.".
     */
    private val callback = CallbackContext(
        { out += "success ${it ?: ""}".trim() },
        { status, message -> out += "error ${status.code} $message" }
    )
    /**
     * The last dialog already reported, so report() reports a dialog once and not again on every
     * later line.
     */
    private var dialogSeen: Dialog? = null

    init {
        // With this set, the shadow WebView runs the client's page callbacks on each loadUrl, so
        // the client below sees every URL the plug-in loads.
        shadowOf(activity.coreWebView).performSuccessfulPageLoadClientCallbacks()
        activity.coreWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Each load becomes a line such as "webview javascript:done()".
                out += "webview $url"
            }
        }
        // network() calls the network callbacks itself, once a change.
        shadowOf(service<ConnectivityManager>(Context.CONNECTIVITY_SERVICE)).setNetworkCallbacksEnabled(false)
        // Loaded only after the WebView and the connectivity shadow are set up; idling afterwards
        // runs main-thread work posted while the plug-in initializes.
        activity.loadPlugin(MiscPlugin::class.java.name)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs one line of a session and gives back what came of it. */
    fun run(line: String): List<String> {
        // "{files}" becomes the activity's files directory before the split, and limit 2 keeps the
        // argument whole: "pick Kim Ana 0101" gives "pick" and "Kim Ana 0101".
        val words = line.replace("{files}", activity.filesDir.path).trim().split(Regex("\\s+"), limit = 2)
        val arg = words.getOrElse(1) { "" }
        // A blank line splits to a single empty word, so it is skipped together with lines
        // starting with "#".
        if (words[0].isEmpty() || words[0].startsWith("#")) return emptyList()
        when (words[0]) {
            "wait" -> {
                // Waits in real time, idling the main looper every 5 ms, so work that timer
                // threads post to the main thread runs during the wait; a non-numeric argument
                // throws.
                val end = System.currentTimeMillis() + arg.toLong()
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(5)
                }
            }
            "press" -> (ShadowDialog.getLatestDialog() as AlertDialog)
                .getButton(if (arg == "ok") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            "pick" -> pick(arg)
            "gps" -> shadowOf(service<LocationManager>(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, arg == "on")
            "wifi" -> service<WifiManager>(Context.WIFI_SERVICE).setWifiEnabled(arg == "on")
            "data" -> Settings.Secure.putInt(activity.contentResolver, "mobile_data", if (arg == "on") 1 else 0)
            "network" -> network(arg)
            "destroy" -> host.destroy()
            else -> activity.exec(MiscPlugin::class.java.name, words[0], arg, callback)
        }
        // Runs the main-thread work the command posted, such as WebView loads and dialogs, before
        // the report is taken.
        shadowOf(Looper.getMainLooper()).idle()
        report()
        return out.toList().also { out.clear() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> service(name: String) = activity.getSystemService(name) as T

    /** The picker started for result returns "NAME NUMBER" from the device's contacts, or "cancel". */
    private fun pick(arg: String) {
        // Takes the pending activity started for result; if none is pending this throws, so "pick"
        // has to follow "getContacts".
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        if (arg == "cancel") return shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        val uri = Uri.parse("content://com.android.contacts/data/1")
        shadowOf(activity.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(Contactables.DISPLAY_NAME, Phone.NUMBER))
            // The name is everything before the last space and the number everything after it:
            // "Kim Ana 0101" gives "Kim Ana" and "0101"; with no space, both get the whole
            // argument.
            setResults(arrayOf(arrayOf(arg.substringBeforeLast(' '), arg.substringAfterLast(' '))))
        })
        // Goes through the activity's onActivityResult, which passes it to the plug-in that asked
        // for the result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The device's default network becomes "wifi" or "cellular", or is "lost". */
    private fun network(arg: String) {
        val manager = service<ConnectivityManager>(Context.CONNECTIVITY_SERVICE)
        val network = manager.activeNetwork!!
        // Only a gained network carries capabilities; a loss only announces the network.
        if (arg != "lost") {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(
                if (arg == "wifi") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR
            )
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
        }
        // Automatic callbacks were turned off in init, so each registered callback gets exactly
        // one call per "network" line.
        shadowOf(manager).networkCallbacks.forEach { if (arg == "lost") it.onLost(network) else it.onAvailable(network) }
    }

    /** Adds the activities started and a dialog newly shown. */
    private fun report() {
        while (true) {
            // nextStartedActivity removes each intent as it reads it, so every started activity is
            // reported once, in order.
            val intent = shadowOf(activity).nextStartedActivity ?: break
            // Extras become a key-to-value map so they print as {key=value}; an intent with no
            // extras prints null.
            val extras = intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } }
            out += "started ${intent.action} data=${intent.data} type=${intent.type} extras=$extras flags=${intent.flags}"
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        if (dialog != null && dialog != dialogSeen && dialog.isShowing) {
            // A dialog is reported only when it is new and still showing.
            dialogSeen = dialog
            out += "dialog \"${dialog.findViewById<TextView>(android.R.id.message)?.text}\" " +
                "[${dialog.getButton(AlertDialog.BUTTON_POSITIVE).text}] [${dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.text}]"
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MiscExample {
    @Test
    fun session() {
        val session = MiscSession()
        // The session file comes from the "session" system property, otherwise example/session.txt
        // relative to the working directory.
        File(System.getProperty("session") ?: "example/session.txt").forEachLine { line ->
            println("> $line")
            session.run(line).forEach { println("  $it") }
        }
    }
}
