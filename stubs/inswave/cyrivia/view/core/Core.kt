// Stand-in for the host framework's core types: the framework is served by no registry.
package inswave.cyrivia.view.core

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebView
import inswave.cyrivia.base.plugin.CyriViaPlugin
import org.json.JSONObject

/** What the host does for its plug-ins. */
interface CoreInterface {
    /** Starts the activity and hands its result to [plugin]'s onActivityResult. */
    fun startActivityForResult(plugin: CyriViaPlugin, intent: Intent, requestCode: Int)
}

/** The page's WebView. */
class CoreWebView(context: Context) : WebView(context) {
    val resourceApi: ResourceApi? = ResourceApi(context.contentResolver)
}

class ResourceApi(private val contentResolver: ContentResolver) {
    /** The MIME type of a content URI from its provider, of any other from its extension. */
    fun getMimeType(uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) contentResolver.getType(uri)
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
}

enum class CallbackMsg { Fail }

data class CallbackStatusModel(val code: Int, val msg: CallbackMsg)

enum class CallbackStatus(val statusModel: CallbackStatusModel, val errorMsg: String) {
    UNKNOWN(CallbackStatusModel(1000, CallbackMsg.Fail), "Unknown error."),
    JSON_PARSING_FAILED(CallbackStatusModel(1001, CallbackMsg.Fail), "Failed to parse the arguments."),
    INVALID_PARAM(CallbackStatusModel(1002, CallbackMsg.Fail), "Invalid parameter."),
    INVALID_PARAM_TYPE(CallbackStatusModel(1003, CallbackMsg.Fail), "Invalid parameter type."),
    EXCEPTION(CallbackStatusModel(1004, CallbackMsg.Fail), "An exception occurred.")
}

/** Hands the result of one call from the page to whoever made it. */
class CallbackContext(
    private val onSuccess: (JSONObject?) -> Unit,
    private val onError: (CallbackStatusModel, String) -> Unit
) {
    fun success() = onSuccess(null)

    fun success(result: JSONObject) = onSuccess(result)

    fun error(statusModel: CallbackStatusModel, message: String) = onError(statusModel, message)

    fun error(status: CallbackStatus, message: String) = onError(status.statusModel, message)
}
