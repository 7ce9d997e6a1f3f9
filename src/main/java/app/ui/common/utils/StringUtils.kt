package app.ui.common.utils

import app.utils.AppConstants

object StringUtils {

    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    fun isGreaterThan(value: Int, than: Int): Boolean = value > than

    fun isValidString(text: String?): Boolean = !text.isNullOrBlank()

    fun isYes(flag: Int?): Boolean = flag == AppConstants.YesNo.YES.value

    fun isNo(flag: Int?): Boolean = flag == AppConstants.YesNo.NO.value
}
