package app.ui.common.utils

import android.util.Base64
import app.utils.AppConstants

object StringUtils {

    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    fun isNotNullOrEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    fun isGreaterThan(value: Int, than: Int): Boolean = value > than

    fun isValidString(text: String?): Boolean = !text.isNullOrBlank()

    fun isYes(flag: Int?): Boolean = flag == AppConstants.YesNo.YES.value

    fun isNo(flag: Int?): Boolean = flag == AppConstants.YesNo.NO.value

    fun isValid(text: String?): Boolean = !text.isNullOrBlank()

    fun isValidId(id: Int): Boolean = id > 0

    /** The text in URL-safe Base64, as share links carry ids. */
    fun encode(text: String?): String? =
        text?.let { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
}
