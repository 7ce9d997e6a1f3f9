package co.valmera.app.data.model.login_signup_otp

class GenerateOtp(val data: GenerateOtpResponse? = null) {
    /** The OTP session to verify against, and what the server says of the OTP it sent. */
    class GenerateOtpResponse(val sessionId: Long = 0, val message: String? = null)
}
