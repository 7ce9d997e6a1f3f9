package app.utils

import android.content.Context
import app.ui.common.utils.StringUtils
import co.shield.kyvjj.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    /**
     * A mobile number as digits, without leading zeros; a 10-digit number gets the country code's
     * digits in front (so "098765 43210" with "+91" gives "919876543210"). Null gives "".
     */
    fun formatMobileNumber(number: String?, countryCode: String?): String {
        val digits = number?.filter { it.isDigit() }?.trimStart('0') ?: return ""
        return if (digits.length == 10) countryCode.orEmpty().filter { it.isDigit() } + digits else digits
    }

    /** The date the text gives in the pattern, or null. */
    fun parse(text: String, pattern: String): Date? = try {
        SimpleDateFormat(pattern, Locale.US).parse(text)
    } catch (e: ParseException) {
        null
    }

    /** A number as at least two digits: "5" gives "05". */
    fun pad(number: String): String = number.padStart(2, '0')

    /** A GMT date from one pattern in another, in this device's time zone; text that does not parse is given back. */
    fun formatDate(date: String?, fromPattern: String, toPattern: String): CharSequence {
        val from = SimpleDateFormat(fromPattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        return try {
            SimpleDateFormat(toPattern, Locale.getDefault()).format(from.parse(date.orEmpty())!!)
        } catch (e: ParseException) {
            date.orEmpty()
        }
    }

    /** The video id of a YouTube link (watch?v=, youtu.be/ or embed/), or null. */
    fun extractVideoId(url: String?): String? =
        url?.let { Regex("(?:v=|youtu\\.be/|embed/)([\\w-]{11})").find(it)?.groupValues?.get(1) }

    fun getYoutubeVideoId(url: String?): String? = extractVideoId(url)

    fun isTextNotEmpty(text: CharSequence?): Boolean = StringUtils.isNotEmpty(text)

    /** "3 batches selected" */
    fun getBatchesCountText(context: Context, count: Int): CharSequence =
        context.resources.getQuantityString(R.plurals.batches_selected, count, count)

    /** "3 courses selected" */
    fun getCoursesCountText(context: Context, count: Int): CharSequence =
        context.resources.getQuantityString(R.plurals.courses_selected, count, count)
}
