/*
 * Timer task that hops to the main looper, where WebView calls must run, and runs expireFunction
 * as JavaScript.
 */
package cyrivia.plugin.misc

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.TimerTask

class TimerExecutor(private val webView: WebView?, private val expireFunction: String?) : TimerTask() {
    override fun run() {
        Handler(Looper.getMainLooper()).post {
            webView?.loadUrl("javascript:" + expireFunction)
        }
    }
}
