package cyrivia.plugin.misc

import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel

class MiscPluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: MiscPluginError? = null,
    message: String? = null
) : Exception(message) {

    /**
     * callbackStatus takes precedence over pluginError; with neither set, UNKNOWN is reported.
     */
    fun getStatusModel(): CallbackStatusModel = callbackStatus?.statusModel ?: pluginError?.statusModel
        ?: CallbackStatus.UNKNOWN.statusModel

    /**
     * An explicit message wins; an empty string is returned if nothing is set.
     */
    fun errorMessage() = message ?: callbackStatus?.errorMsg ?: pluginError?.errorMsg ?: ""
}
