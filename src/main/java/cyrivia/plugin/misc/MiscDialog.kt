/*
 * Shows an alert dialog described by a MiscDialogModel and passes the clicked button's
 * DialogInterface to the caller's callbacks. The one builder given to the constructor is reused on
 * every call, so each call sets the title, message, buttons and cancelability again before
 * showing.
 */
package cyrivia.plugin.misc

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MiscDialog(
    private val dialogBuilder: MaterialAlertDialogBuilder,
    private val cyriViaScope: CoroutineScope
) {

    fun show(dataModel: MiscDialogModel, negativeEvent: (dialog: DialogInterface) -> Unit, positiveEvent: (dialog: DialogInterface) -> Unit) {
        // Dialog work must run on the UI thread, so show may be called from any thread.
        cyriViaScope.launch(Dispatchers.Main) {
            dialogBuilder
                .setTitle(dataModel.title)
                .setMessage(dataModel.message)
                .setPositiveButton(dataModel.positiveButtonText) { dialog, _ -> positiveEvent(dialog) }

            // A null negativeButtonText leaves the dialog with only the positive button, also when
            // the shared builder had a negative button from an earlier call.
            dialogBuilder.setNegativeButton(dataModel.negativeButtonText) { dialog, _ -> negativeEvent(dialog) }

            // With the model's default of false, only a button press closes the dialog.
            dialogBuilder.setCancelable(dataModel.isCancelable)

            dialogBuilder.show()?.also {
                it.getButton(AlertDialog.BUTTON_NEGATIVE)?.clearFocus()
            }
        }
    }

}
