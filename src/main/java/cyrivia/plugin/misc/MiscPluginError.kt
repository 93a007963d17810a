/*
 * Pairs each misc plugin failure with a callback status and a message template whose %s takes the
 * detail text.
 */
package cyrivia.plugin.misc

import inswave.cyrivia.view.core.CallbackMsg
import inswave.cyrivia.view.core.CallbackStatusModel

enum class MiscPluginError(
    val statusModel: CallbackStatusModel,
    val errorMsg: String
) {
    TURN_ON_SETTING_FAIL(CallbackStatusModel(2070, CallbackMsg.Fail), "Turn on Setting is canceled. setting: %s"),
    GET_CONTACT_INFO_FAIL(CallbackStatusModel(2071, CallbackMsg.Fail), "Failed to get contact info. (Reason = %s)")
}
