package app.core.main.ui.screens.dialogs.success

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.DrawableRes

/**
 * Tells the user something succeeded: an icon, a title, a message and a primary button (and a
 * secondary, Cancel, button when asked for). Both buttons tell the callback, with the description.
 */
class SuccessDialog(
    context: Context,
    /** The kind of success shown (the course screen shows kind 1). */
    val type: Int,
    @DrawableRes icon: Int,
    title: String,
    message: String,
    primaryText: String,
    callback: SuccessCallback,
    showSecondaryCta: Boolean,
    description: String
) : AlertDialog(context) {

    interface SuccessCallback {
        fun onPrimaryCtaClick(description: String?)

        fun onSecondaryCtaClick(description: String?)
    }

    init {
        setIcon(icon)
        setTitle(title)
        setMessage(message)
        setButton(DialogInterface.BUTTON_POSITIVE, primaryText) { _, _ -> callback.onPrimaryCtaClick(description) }
        if (showSecondaryCta) {
            setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> callback.onSecondaryCtaClick(description) }
        }
    }
}
