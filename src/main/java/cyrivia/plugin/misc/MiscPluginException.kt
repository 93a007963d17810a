package cyrivia.plugin.misc

import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel

class MiscPluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: MiscPluginError? = null,
    errMsg: String? = null
) : Exception(errMsg) {

    /**
     * callbackStatus takes precedence over pluginError; with neither set, UNKNOWN is reported.
     */
    fun getStatusModel(): CallbackStatusModel = callbackStatus?.statusModel ?: pluginError?.statusModel
        ?: CallbackStatus.UNKNOWN.statusModel

    /**
     * An explicit message wins, filled into pluginError's template when there is one; an empty
     * string is returned if nothing is set.
     */
    fun errorMessage() = message?.let { pluginError?.errorMsg?.format(it) ?: it } ?: callbackStatus?.errorMsg
        ?: pluginError?.errorMsg ?: ""
}
