/*
 * Keeps a title, a preset date, optional bounds and a callback in fields that must be set before
 * the dialog is created. onCreateDialog then builds a DatePickerDialog from them and hands the
 * chosen year, month and day to the callback.
 */
package client.app.core.ui.student.common.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** A date picker dialog: a title, a preset date, the range allowed and what to do with the date set. */
class DatePickerFragment : DialogFragment() {
    private var title: String? = null
    /**
     * Without setDate, the picker opens on 1 January 1970 (month 0).
     */
    private var date = Triple(1970, 0, 1)
    /**
     * The bounds are epoch milliseconds; a null bound leaves the picker's own limit in place.
     */
    private var minDate: Long? = null
    private var maxDate: Long? = null
    /**
     * With no listener set, picking a date does nothing.
     */
    private var onDateSet: ((year: Int, month: Int, dayOfMonth: Int) -> Unit)? = null

    fun setTitle(title: String) {
        this.title = title
    }

    /** month counts from 0, as Calendar's does. */
    fun setDate(year: Int, month: Int, day: Int) {
        date = Triple(year, month, day)
    }

    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setMaxDate(millis: Long) {
        maxDate = millis
    }

    fun setOnDateSetListener(listener: (year: Int, month: Int, dayOfMonth: Int) -> Unit) {
        onDateSet = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, year, month, day -> onDateSet?.invoke(year, month, day) }, date.first, date.second, date.third).apply {
            setTitle(title)
            minDate?.let { datePicker.minDate = it }
            maxDate?.let { datePicker.maxDate = it }
        }

    companion object {
        const val TAG = "DatePickerFragment"
    }
}
