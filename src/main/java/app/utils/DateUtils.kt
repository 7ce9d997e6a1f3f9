package app.utils

object DateUtils {

    /**
     * A mobile number as digits, without leading zeros; a 10-digit number gets the country code's
     * digits in front (so "098765 43210" with "+91" gives "919876543210"). Null gives "".
     */
    fun formatMobileNumber(number: String?, countryCode: String?): String {
        val digits = number?.filter { it.isDigit() }?.trimStart('0') ?: return ""
        return if (digits.length == 10) countryCode.orEmpty().filter { it.isDigit() } + digits else digits
    }
}
