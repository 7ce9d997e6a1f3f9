package app.ui.common.utils

object StringUtils {

    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    fun isGreaterThan(value: Int, than: Int): Boolean = value > than
}
