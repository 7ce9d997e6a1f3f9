package app.ui.common.utils

import android.util.Base64
import android.view.View
import app.utils.AppConstants

object StringUtils {

    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    fun isNotNullOrEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    fun hasText(text: CharSequence?): Boolean = isNotEmpty(text)

    fun isGreaterThan(value: Int, than: Int): Boolean = value > than

    fun isValidString(text: String?): Boolean = !text.isNullOrBlank()

    /** True when the flag is set: YesNo.YES (1), or true where a model gives the flag as a Boolean. */
    fun isYes(flag: Any?): Boolean = flag == AppConstants.YesNo.YES.value || flag == true

    fun isEnabled(flag: Any?): Boolean = isYes(flag)

    fun isTrue(flag: Any?): Boolean = isYes(flag)

    fun isEligible(flag: Any?): Boolean = isYes(flag)

    fun isFlagSet(flag: Any?): Boolean = isYes(flag)

    /** A set showSignUp state: the user must log in or sign up first. */
    fun requiresLogin(state: Int): Boolean = isYes(state)

    fun isNo(flag: Int?): Boolean = flag == AppConstants.YesNo.NO.value

    fun isValid(text: String?): Boolean = !text.isNullOrBlank()

    fun isValidId(id: Int): Boolean = id > 0

    /** True when the id is not set: null or -1. */
    fun isNotSet(id: Int?): Boolean = id == null || id == -1

    fun isUnset(id: Int?): Boolean = isNotSet(id)

    fun isValid(id: Int?): Boolean = !isNotSet(id)

    fun isSubjective(typeOfTest: Any?): Boolean = typeOfTest == AppConstants.TestType.Subjective.value

    /** VISIBLE when shown, else GONE. */
    fun getVisibility(shown: Boolean): Int = if (shown) View.VISIBLE else View.GONE

    fun visibilityOf(shown: Boolean): Int = getVisibility(shown)

    fun toVisibility(shown: Boolean): Int = getVisibility(shown)

    /** The text in URL-safe Base64, as share links carry ids. */
    fun encode(text: String?): String? =
        text?.let { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
}
