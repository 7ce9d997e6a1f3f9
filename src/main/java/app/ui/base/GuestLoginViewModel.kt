/*
 * Builds the guest OTP request, sends it on the io scheduler and handles the answer on the ui
 * scheduler. A parsed login is saved through BaseViewModel before LoginSuccess is emitted.
 * Otherwise RegisterUser carries the data the registration form needs.
 */
package app.ui.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.DataManager
import app.ui.common.utils.StringUtils
import app.ui.login.otp.OtpUiAction
import app.utils.AppConstants
import app.utils.rx.SchedulerProvider
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.common.loginV2.RegistrationData
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Verifies the OTP of a guest (a user browsing with a guest token) who logs in: a contact that has
 * signed up logs in, anyone else is asked for the registration details.
 */
class GuestLoginViewModel @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val base: BaseViewModel
) : ViewModel() {

    /**
     * The returned LiveData starts as LOADING. Later values are set on the ui scheduler, which is
     * why value is assigned directly.
     */
    fun verifyGuestOtp(
        mobileOrEmail: String,
        countryExt: String,
        otp: String,
        type: Int,
        sessionId: Long,
        orgId: Int,
        orgSettings: () -> OrgSettingsResponse?
    ): LiveData<Resource<OtpUiAction>> {
        val result = MutableLiveData<Resource<OtpUiAction>>(Resource.loading())
        val request = JsonObject().apply {
            addProperty("otp", otp)
            addProperty("sessionId", sessionId)
            addProperty("orgId", orgId)
            // Type 0 sends a mobile number with its country code. Any other type sends the contact
            // as an email.
            if (type == 0) {
                addProperty("countryExt", countryExt)
                addProperty("mobile", mobileOrEmail)
            } else {
                addProperty("email", mobileOrEmail)
            }
            // The guest token is sent so the backend can link the guest to the account being
            // verified.
            addProperty("guestToken", dataManager.getGuestToken())
        }
        compositeDisposable.add(
            dataManager.verifyGuestOtp(request)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ json ->
                    val details = UserLoginDetails.parseUserDetailsV2(json)
                    // When parseUserDetailsV2 yields details, the contact already has an account.
                    // A null result means it must register.
                    result.value = if (details != null) {
                        saveDetails(details)
                        Resource.success(OtpUiAction.LoginSuccess(details.token))
                    } else {
                        // orgSettings is only called on this branch, so the settings are read at
                        // the time of the response.
                        val isEmailRequired = StringUtils.isYes(orgSettings()?.data?.isEmailRequired())
                        Resource.success(OtpUiAction.RegisterUser(RegistrationData(
                            mobileOrEmail, otp, sessionId, type, isEmailRequired,
                            UserLoginDetails.parseUser(json), UserLoginDetails.parseCountryList(json)
                        )))
                    }
                }, {
                    // The error is passed on as it is, with no data.
                    result.value = Resource.error(it)
                })
        )
        return result
    }

    /**
     * Common details are saved first, then the ones for the user's type. Any type other than
     * tutor, student or parent gets only the common saves.
     */
    private fun saveDetails(details: UserLoginDetails) {
        base.saveUserDetails(details)
        base.saveLoginDetails(details)
        when (details.user.type) {
            // The cast relies on the parser returning the subclass that matches the type. A
            // mismatch throws ClassCastException.
            AppConstants.UserType.TUTOR.value -> base.saveTutorLoginDetails(details as TutorLoginDetails)
            AppConstants.UserType.STUDENT.value -> base.saveStudentLoginDetails(details as StudentLoginDetails)
            AppConstants.UserType.PARENT.value -> base.saveParentLoginDetails(details as ParentLoginDetails)
        }
    }
}
