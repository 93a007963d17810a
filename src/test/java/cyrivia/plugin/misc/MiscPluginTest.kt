/*
 * Drives MiscPlugin through MiscSession lines and compares the lines each one reports. Each test
 * starts from its own session, so a timer, dialog or network callback from one test cannot reach
 * another. Timer tests wait in real time, so they filter out or count WebView loads instead of
 * expecting an exact sequence. The dialog test builds MiscDialog directly rather than going
 * through the plug-in.
 */
package cyrivia.plugin.misc

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MiscPlugin loaded by the stand-in host, driven by the lines of the example's sessions. */
@RunWith(RobolectricTestRunner::class)
class MiscPluginTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own activity and plug-in.
     */
    private val session = MiscSession()

    private fun run(line: String) = session.run(line)

    @Test
    fun startTimerOnceLoadsTheExpireFunctionOnce() {
        assertEquals(
            listOf("""success {"Timer id":"a","Timer Mode":"once"}"""),
            run("""startTimer {"id":"a","period":100,"expireFunction":"done()","mode":"once"}""")
        )
        // In once mode with a 100 ms period, a 400 ms wait gives exactly one load.
        assertEquals(listOf("webview javascript:done()"), run("wait 400"))
    }

    @Test
    fun startTimerRepeatLoadsUntilStopTimer() {
        // Starting an id again replaces its timer; a timer with no id is refused and never runs.
        repeat(2) { run("""startTimer {"id":"r","period":100,"expireFunction":"tick()","mode":"repeat"}""") }
        // r runs first at 0 ms on its own thread, so its loads may come back beside an answer.
        assertEquals(
            listOf("error 1000 java.lang.NullPointerException"),
            run("""startTimer {"period":100,"expireFunction":"tick()","mode":"repeat"}""")
                .filterNot { it.startsWith("webview") }
        )
        val loads = run("wait 350")
        // Period 100 over 350 ms would give about three loads; at least two are required, to allow
        // for scheduling delays.
        assertTrue(loads.toString(), loads.size >= 2 && loads.all { it == "webview javascript:tick()" })
        assertEquals(
            listOf("""success {"Timer id":"r"}"""),
            run("""stopTimer {"id":"r"}""").filterNot { it.startsWith("webview") }
        )
        // After stopTimer, no load may arrive in 300 ms.
        assertEquals(emptyList<String>(), run("wait 300"))
    }

    @Test
    fun stopTimerAllCancelsEveryTimer() {
        run("""startTimer {"id":"a","period":100,"expireFunction":"a()"}""")
        run("""startTimer {"id":"b","period":100,"expireFunction":"b()","mode":"repeat"}""")
        // Only the first line is checked, because loads from the timers may follow it.
        assertEquals("success", run("stopTimerAll")[0])
        assertEquals(emptyList<String>(), run("wait 300"))
        // After stopTimerAll the id is unknown, which is the 1002 error.
        assertEquals(listOf("error 1002 a is not started."), run("""stopTimer {"id":"a"}"""))
    }

    @Test
    fun settingStatusOnSucceedsAndOffOpensTheSettingsAfterOk() {
        run("gps on")
        assertEquals(listOf("success"), run("""settingStatus {"type":"gps","open":true}"""))
        run("gps off")
        // With no "message" given, the dialog shows the plug-in's own GPS text, and nothing is
        // answered until a button is pressed.
        assertEquals(
            listOf("dialog \"GPS is turned off. Open the settings to turn it on?\" [OK] [Cancel]"),
            run("""settingStatus {"type":"gps","open":true}""")
        )
        // The success comes first because the callback fires during the click, and report() adds
        // the started activities only afterwards.
        assertEquals(
            listOf("success", "started android.settings.LOCATION_SOURCE_SETTINGS data=null type=null extras=null flags=0"),
            run("press ok")
        )
    }

    @Test
    fun settingStatusFailures() {
        run("wifi off")
        assertEquals(
            listOf("dialog \"Turn it on\" [OK] [Cancel]"),
            run("""settingStatus {"type":"wifi","open":true,"message":"Turn it on"}""")
        )
        assertEquals(listOf("error 2070 Turn on Setting is canceled. setting: WIFI"), run("press cancel"))
        run("data off")
        // Without "open", the call fails at once with no dialog, and its message says so.
        assertEquals(
            listOf("error 2070 Turn on Setting is canceled. setting: mobile data. open option is false."),
            run("""settingStatus {"type":"data"}""")
        )
        // A setting type the plug-in does not know gives 1003.
        assertEquals(listOf("error 1003 nfc Invalid"), run("""settingStatus {"type":"nfc","open":true}"""))
    }

    @Test
    fun openBrowserStartsTheViewerAndGivesFilesThroughTheProvider() {
        // An http URL is opened as given, with the app's package as the browser application id.
        assertEquals(
            listOf(
                "success",
                "started android.intent.action.VIEW data=http://example.com type=null " +
                    "extras={com.android.browser.application_id=cyrivia.plugin.misc} flags=0"
            ),
            run("""openBrowser {"url":"http://example.com"}""")
        )
        // A file under filesDir is handed over as a content URI of the "<package>.provider"
        // authority, with its type taken from the extension and flags=1, the read-permission
        // grant.
        assertEquals(
            listOf(
                "success",
                "started android.intent.action.VIEW data=content://cyrivia.plugin.misc.provider/files/a.html " +
                    "type=text/html extras={com.android.browser.application_id=cyrivia.plugin.misc} flags=1"
            ),
            run("""openBrowser {"url":"file://{files}/a.html"}""")
        )
        // A path outside the provider's roots makes FileProvider throw, and that is reported as
        // 1004 with the reason.
        assertEquals(
            listOf("error 1004 OpenBrowser Error. (Reason = java.lang.IllegalArgumentException: " +
                "Failed to find configured root that contains /etc/a.html)"),
            run("""openBrowser {"url":"file:///etc/a.html"}""")
        )
    }

    @Test
    fun sendCallStartsTheDialer() {
        assertEquals(
            listOf("success", "started android.intent.action.DIAL data=tel:123 type=null extras=null flags=0"),
            run("""sendCall {"number":"123"}""")
        )
    }

    @Test
    fun sendSmsStartsTheMessenger() {
        assertEquals(
            listOf("success", "started android.intent.action.SENDTO data=sms:123 type=null extras={sms_body=hi} flags=0"),
            run("""sendSMS {"number":"123","message":"hi"}""")
        )
    }

    @Test
    fun getContactsGivesThePickedContactOrFailsWhenCancelled() {
        run("getContacts")
        // The picked row's name and number come back as JSON.
        assertEquals(listOf("""success {"name":"Kim Ana","phoneNumber":"0101"}"""), run("pick Kim Ana 0101"))
        run("getContacts")
        assertEquals(listOf("error 2071 Failed to get contact info. (Reason = Canceled by user.)"), run("pick cancel"))
    }

    @Test
    fun networkChangesReachThePage() {
        // Each change reaches the page as a single onNetworkChanged load.
        assertTrue(run("network wifi").single().contains("""onNetworkChanged({"type":"wifi","isConnect":true})"""))
        assertTrue(run("network lost").single().contains("""onNetworkChanged({"isConnect":false})"""))
    }

    @Test
    fun onDestroyCancelsTheTimers() {
        run("""startTimer {"id":"a","period":200,"expireFunction":"a()"}""")
        run("destroy")
        assertEquals(emptyList<String>(), run("wait 400"))
        val connectivity = session.activity.getSystemService(ConnectivityManager::class.java)
        // Destroying the activity must also unregister every network callback the plug-in
        // registered.
        assertEquals(emptySet<Any>(), shadowOf(connectivity).networkCallbacks)
    }

    @Test
    fun aDialogWithoutCancelDropsTheCancelButtonOfAnEarlierOne() {
        val dialog = MiscDialog(MaterialAlertDialogBuilder(session.activity), MainScope())
        dialog.show(MiscDialogModel(positiveButtonText = "OK", negativeButtonText = "Cancel"), {}, {})
        // The same MiscDialog is shown again, this time with no cancel text.
        dialog.show(MiscDialogModel(positiveButtonText = "OK", negativeButtonText = null), {}, {})
        // Runs the dialog work posted to the main scope.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = ShadowDialog.getLatestDialog() as AlertDialog
        // The earlier dialog's cancel button must not stay visible.
        assertEquals(View.GONE, shown.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun unparsableJsonFailsEveryAction() {
        for (action in listOf("startTimer", "stopTimer", "settingStatus", "openBrowser", "sendCall", "sendSMS")) {
            // The action name is the assertion message, so a failure names the action that did not
            // give 1001.
            assertEquals(action, listOf("error 1001 Failed to parse the arguments."), run("$action {"))
        }
    }
}
