package co.valmera.app.ui.common.loginV2

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.signups.CountryResponse

/**
 * What a registration screen starts from: the verified contact (type 0 a mobile number, 1 an email
 * address) with its OTP session, the user the lookup found and the countries to choose from.
 */
class RegistrationData(
    val mobileOrEmail: String,
    val otp: String,
    val sessionId: Long,
    val type: Int,
    val isEmailRequired: Boolean,
    var user: UserBaseModel? = null,
    var countryResponse: ArrayList<CountryResponse>? = null
)
