/*
 * Gson fills these fields from the serialized names. Both button texts lack defaults and may be
 * null.
 */
package cyrivia.plugin.misc

import com.google.gson.annotations.SerializedName

data class MiscDialogModel(
    @SerializedName("title")
    val title: String = "",
    @SerializedName("message")
    val message: String = "",
    @SerializedName("positiveButtonText")
    val positiveButtonText: String?,
    @SerializedName("negativeButtonText")
    val negativeButtonText: String?,
    @SerializedName("isCancelable")
    val isCancelable: Boolean = false
)
