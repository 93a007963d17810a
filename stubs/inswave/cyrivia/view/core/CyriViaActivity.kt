// Stand-in for the host's activity: the host framework is served by no registry.
package inswave.cyrivia.view.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import inswave.cyrivia.base.plugin.CyriViaPlugin

/** Shows the page's WebView, loads plug-ins into it and passes them the page's calls. */
class CyriViaActivity : Activity(), CoreInterface {
    lateinit var coreWebView: CoreWebView
    private val plugins = LinkedHashMap<String, CyriViaPlugin>()
    private val resultPlugins = HashMap<Int, CyriViaPlugin>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        coreWebView = CoreWebView(this)
        setContentView(coreWebView)
    }

    /** The plug-in of that class, created, handed this activity and initialized on first use. */
    fun loadPlugin(className: String): CyriViaPlugin = plugins.getOrPut(className) {
        (Class.forName(className).getDeclaredConstructor().newInstance() as CyriViaPlugin).also {
            it.pluginActivity = this
            it.initialize(this, coreWebView)
        }
    }

    /** Passes a call from the page to the plug-in of that class. */
    fun exec(className: String, action: String, rawArgs: String, callbackContext: CallbackContext) =
        loadPlugin(className).execute(action, rawArgs, callbackContext)

    override fun startActivityForResult(plugin: CyriViaPlugin, intent: Intent, requestCode: Int) {
        resultPlugins[requestCode] = plugin
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultPlugins.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        plugins.values.forEach { it.onDestroy() }
        plugins.clear()
        super.onDestroy()
    }
}
