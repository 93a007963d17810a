// Stand-in for the host framework's plug-in base class: the framework is served by no registry.
package inswave.cyrivia.base.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CoreInterface
import inswave.cyrivia.view.core.CoreWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The host sets [pluginActivity], then [initialize] hands over its core and WebView and runs
 * [pluginInitialize]. Calls from the page reach [execute].
 */
abstract class CyriViaPlugin {
    lateinit var pluginActivity: Activity
    lateinit var cyriViaCore: CoreInterface
    lateinit var coreWebView: CoreWebView

    /** The WebView the page runs in. */
    val webView: WebView? get() = coreWebView

    /** Runs its work on the main thread; cancelled in [onDestroy]. */
    val cyriViaScope: CoroutineScope = MainScope()

    open fun initialize(wCoreInterface: CoreInterface?, coreWebView: CoreWebView?) {
        cyriViaCore = requireNotNull(wCoreInterface)
        this.coreWebView = requireNotNull(coreWebView)
        pluginInitialize()
    }

    open fun pluginInitialize() {}

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    open fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {}

    open fun onDestroy() {
        cyriViaScope.cancel()
    }

    /** The id of the app's resource of that name and type, 0 if there is none. */
    fun getResourceID(name: String, type: String): Int =
        pluginActivity.resources.getIdentifier(name, type, pluginActivity.packageName)

    /** Loads the URL in the WebView on the main thread. */
    fun loadPostUrl(url: String) {
        cyriViaScope.launch { webView?.loadUrl(url) }
    }
}
