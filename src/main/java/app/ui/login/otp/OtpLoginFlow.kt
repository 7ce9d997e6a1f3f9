package app.ui.login.otp

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.ui.base.Resource
import app.ui.common.utils.StringUtils
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.common.loginV2.RegistrationData

/** Where the OTP login sends the user next. */
sealed class OtpUiAction {
    class LoginSuccess(val token: String?) : OtpUiAction()
    class RegisterUser(val registrationData: RegistrationData) : OtpUiAction()
}

/** The registration data of a verified contact; the org's cached settings say whether an email is required. */
fun registrationDataInitializer(mobileOrEmail: String, otp: String, sessionId: Long, viewModel: OtpLoginViewModel, type: Int) =
    RegistrationData(mobileOrEmail, otp, sessionId, type, StringUtils.isYes(viewModel.getCachedOrgSettings()?.data?.isEmailRequired()))

/** Hands the org settings request's states on to the screen's LiveData, and stops once they have arrived. */
class OrgSettingsObserver(
    private val source: LiveData<Resource<OrgSettingsResponse>>,
    private val target: MutableLiveData<Resource<OrgSettingsResponse>>
) : Observer<Resource<OrgSettingsResponse>> {
    override fun onChanged(value: Resource<OrgSettingsResponse>) {
        target.value = value
        if (value.status != Resource.Status.LOADING) source.removeObserver(this)
    }
}
