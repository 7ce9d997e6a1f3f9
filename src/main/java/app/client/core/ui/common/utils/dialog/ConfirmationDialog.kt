package app.client.core.ui.common.utils.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** Asks the user to confirm: a message (and a title, if any) with a negative and a positive button. */
class ConfirmationDialog : DialogFragment() {

    /** Told which button the user pressed. */
    interface Callback {
        fun onPositiveClick()

        fun onNegativeClick() {}
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setNegativeButton(args.getString(ARG_NEGATIVE)) { _, _ -> callback?.onNegativeClick() }
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ -> callback?.onPositiveClick() }
            .create()
    }

    companion object {
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_MESSAGE = "message"
        private const val ARG_TITLE = "title"

        fun newInstance(negativeText: String, positiveText: String, message: String, title: String?) = ConfirmationDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_NEGATIVE, negativeText)
                putString(ARG_POSITIVE, positiveText)
                putString(ARG_MESSAGE, message)
                putString(ARG_TITLE, title)
            }
        }
    }
}
