/*
 * Drives an OTP login. generateOtp and resendOtp build a request with createOtpRequest, send it
 * through dataManager on the io scheduler, and post loading, then success or error, to
 * generateOtpLiveData on the ui scheduler. loginWithOtp hands guests to guestLoginViewModel. For
 * everyone else it looks the user up and, from the result, saves the returned details and reports
 * LoginSuccess, calls registerUser, or emits RegisterUser with lazily built registration data. The
 * countryExt and otpHash fields carry state from OTP generation into verification, so the mobile
 * verify request uses whatever extension the last generate or resend stored. Navigator overrides
 * and save methods forward to base, and every subscription is held in compositeDisposable.
 */
package app.ui.login.otp

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.DataManager
import app.ui.base.AuthNavigator
import app.ui.base.BaseViewModel
import app.ui.base.GuestLoginViewModel
import app.ui.base.Resource
import app.ui.common.utils.StringUtils
import app.utils.AppConstants
import app.utils.rx.SchedulerProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.loginV2.RegistrationData
import co.shield.kyvjj.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

class OtpLoginViewModel @Inject constructor(
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider,
    private val base: BaseViewModel,
    private val application: Application,
    private val dataManager: DataManager,
    private val guestLoginViewModel: GuestLoginViewModel,
) : ViewModel(), AuthNavigator {

    init {
        // Registers this object as base's navigator; the overrides below only forward to base, so
        // navigator calls made by base end in base's own handlers.
        base.setNavigator(this)
    }

    fun isUserLoggedIn(): Boolean {
        // True only when the stored login mode equals MODE_LOGGED_IN's type; any other stored mode
        // gives false.
        return dataManager.getLoggedInMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type
    }

    /**
     * Sent with every generate and resend request while non-null; it changes only through
     * setOtpHash and persists across calls.
     */
    private var otpHash: String? = null

    // The country extension of the mobile number the last OTP was sent to.
    private var countryExt: String = "91"

    /**
     * Shared by generateOtp and resendOtp: each call posts loading first, then success with the
     * response's data or error(null).
     */
    private val generateOtpLiveData = MutableLiveData<Resource<GenerateOtp.GenerateOtpResponse>>()
    /**
     * Every non-guest loginWithOtp call returns this same LiveData, so observers see the states of
     * whichever attempt posted last.
     */
    private val loginLiveData = MutableLiveData<Resource<OtpUiAction>>()

    override fun isParent(): Boolean {
        return base.isParent()
    }

    override fun isStudent(): Boolean {
        return base.isStudent()
    }

    override fun handleError(error: RetrofitException?, extras: Bundle?, exceptionFrom: String?) {
        base.handleError(error, extras, exceptionFrom)
    }

    override fun retry(extras: Bundle?, tag: String?) {
        base.retry(extras, tag)
    }

    override fun isGuest(): Boolean {
        return base.isGuest()
    }

    fun saveLoginDetails(data: UserLoginDetails?) {
        base.saveLoginDetails(data)
    }

    fun saveUserDetails(data: UserLoginDetails?) {
        base.saveUserDetails(data)
    }

    fun saveParentLoginDetails(data: ParentLoginDetails?) {
        base.saveParentLoginDetails(data)
    }

    fun saveStudentLoginDetails(data: StudentLoginDetails?) {
        base.saveStudentLoginDetails(data)
    }

    fun saveTutorLoginDetails(data: TutorLoginDetails?) {
        base.saveTutorLoginDetails(data)
    }

    fun getBase(): BaseViewModel {
        return base
    }

    /**
     * Parses the org settings JSON cached in dataManager with a new Gson on each call, so each
     * call returns a fresh object; returns null when the stored string fails
     * StringUtils.isValidString.
     */
    fun getCachedOrgSettings(): OrgSettingsResponse? {
        val response = dataManager.getOrgSettingsJson()
        return if (StringUtils.isValidString(response))
            Gson().fromJson(response, OrgSettingsResponse::class.java) else null
    }

    /**
     * Builds the body for both generate and resend. Type 0 adds countryExt, mobile and viaSms=1,
     * type 1 adds email and viaEmail=1, and any other type adds neither contact field. orgId is
     * always added and otpHash only when non-null. Example: type 1, resend false and a null hash
     * give {email, viaEmail:1, orgId}.
     */
    fun createOtpRequest(mobileOrEmail: String?, countryExt: String?, orgId: Int, type: Int, resend: Boolean, retryVoice: Boolean, otpHash: String?): JsonObject {
        val request = JsonObject()

        // 0: mobile number, 1: email
        when (type) {
            0 -> {
                request.addProperty("countryExt", countryExt)
                request.addProperty("mobile", mobileOrEmail)
                request.addProperty("viaSms", 1)
            }

            1 -> {
                request.addProperty("email", mobileOrEmail)
                request.addProperty("viaEmail", 1)
            }
        }

        // generateOtp passes resend=false, so retryVoice reaches the server only from resendOtp.
        if (resend) {
            request.addProperty("retryVoice", retryVoice)
        }
        request.addProperty("orgId", orgId)

        if (otpHash != null) request.addProperty("otpHash", otpHash)

        return request
    }

    /**
     * Nests the contact fields under "contact" and takes orgId from base rather than from a
     * parameter; guestToken is added only when dataManager returns a non-null token.
     */
    fun createRegistrationRequest(type: Int, name: String?, countryExt: String?, mobile: String?, email: String?, otp: String?, sessionId: Long): JsonObject {
        val request = JsonObject()
        request.addProperty("type", type)
        request.addProperty("name", name)

        val contact = JsonObject()
        contact.addProperty("countryExt", countryExt)
        contact.addProperty("mobile", mobile)
        contact.addProperty("email", email)
        request.add("contact", contact)

        request.addProperty("otp", otp)
        request.addProperty("sessionId", sessionId)

        request.addProperty("orgId", base.getOrgId())

        dataManager.getGuestToken()?.let {
            request.addProperty("guestToken", it)
        }

        return request
    }

    fun getGenerateOtpLiveData(): LiveData<Resource<GenerateOtp.GenerateOtpResponse>> {
        return generateOtpLiveData
    }

    /**
     * Sends the request from createRegistrationRequest and reuses the login handlers:
     * handleLoginResponse saves details and posts LoginSuccess, and handleLoginError posts error.
     * onUserLookupSuccess calls it for a user who exists but has not signed up.
     */
    fun registerUser(type: Int, name: String?, countryExt: String?, mobile: String?, email: String?, otp: String?, sessionId: Long) {
        compositeDisposable.add(
            dataManager.registerUser(
                createRegistrationRequest(type, name, countryExt, mobile, email, otp, sessionId)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    handleLoginResponse(it)
                }, {
                    handleLoginError(it)
                })
        )
    }

    /**
     * Body for the lookup step of loginWithOtp. countryExt is the field stored by the last
     * generateOtp or resendOtp, not a parameter, so it keeps its initial value if neither ran on
     * this instance.
     */
    fun createVerifyRequest(mobileOrEmail: String?, otp: String?, type: Int, sessionId: Long, orgId: Int): JsonObject {
        val request = JsonObject()
        request.addProperty("otp", otp)
        request.addProperty("sessionId", sessionId)
        request.addProperty("orgId", orgId)
        // Every type other than 0 is treated as email here, and the mobile branch sends the
        // country extension the OTP was sent with.
        if (type == 0) {
            request.addProperty("countryExt", countryExt)
            request.addProperty("mobile", mobileOrEmail)
        } else {
            request.addProperty("email", mobileOrEmail)
        }

        return request
    }

    fun getDataManager(): DataManager {
        return dataManager
    }

    /**
     * Returns a new LiveData and bridges dataManager's settings LiveData into it through
     * OrgSettingsObserver. observeForever has no lifecycle owner, so the observer stays attached
     * to the source until removeObserver is called on it.
     */
    fun fetchOrgSettings(
        countryCode: String,
        timeZone: String,
        orgId: Int = base.getOrgId(),
        orgCode: String = base.getOrgCode()
    ): LiveData<Resource<OrgSettingsResponse>> {
        val liveData = MutableLiveData<Resource<OrgSettingsResponse>>()
        // Set synchronously before any result arrives, so an observer attached to the returned
        // LiveData sees the empty state first.
        liveData.value = Resource.empty(null)
        val orgSettingsLiveData =
            dataManager.getOrgSettings(countryCode, timeZone, orgId, orgCode)
        val observer = OrgSettingsObserver(orgSettingsLiveData, liveData)
        orgSettingsLiveData.observeForever(observer)
        return liveData
    }

    /**
     * Takes effect on the next generateOtp or resendOtp, which read otpHash when they build the
     * request.
     */
    fun setOtpHash(newHash: String?) {
        otpHash = newHash
    }

    /**
     * Stores countryExtension first so that a later verify request uses the same extension, then
     * posts loading and sends the request with resend=false.
     */
    fun generateOtp(enteredMobileNumberOrEmail: String,
                    countryExtension: String,
                    orgId: Int,
                    selectedOptionIndex: Int,
                    retryVoice: Boolean) {
        countryExt = countryExtension
        generateOtpLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.generateOtpRequest(createOtpRequest(
                enteredMobileNumberOrEmail,
                countryExtension,
                orgId,
                selectedOptionIndex,
                false,
                retryVoice,
                otpHash
            ))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    generateOtpLiveData.value = Resource.success(it.data)
                }, {
                    generateOtpLiveData.value = Resource.error(null)
                    // A throwable that is not a RetrofitException reaches handleError as null.
                    handleError(it as? RetrofitException, null, null)
                }
            )
        )
    }

    /**
     * Same as generateOtp but goes through resendOtpRequest with resend=true, so retryVoice is
     * included. Outcomes go through onResendOtpSuccess and onResendOtpError.
     */
    fun resendOtp(enteredMobileNumberOrEmail: String,
                  countryExtension: String,
                  orgId: Int,
                  selectedOptionIndex: Int,
                  retryVoice: Boolean) {
        countryExt = countryExtension
        generateOtpLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.resendOtpRequest(createOtpRequest(
                enteredMobileNumberOrEmail,
                countryExtension,
                orgId,
                selectedOptionIndex,
                true,
                retryVoice,
                otpHash
            ))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    onResendOtpSuccess(it)
                }, {
                    onResendOtpError(it)
                }
            )
        )
    }

    /**
     * Guests are verified by guestLoginViewModel, which gets the stored countryExt and
     * getCachedOrgSettings as a callback, and that object's LiveData is returned instead of
     * loginLiveData. Otherwise the method posts loading, starts the lookup and returns
     * loginLiveData, which the lookup handlers fill later.
     */
    fun loginWithOtp(enteredMobileNumberOrEmail: String,
                     otp: String,
                     type: Int,
                     sessionId: Long,
                     orgId: Int): LiveData<Resource<OtpUiAction>> {

        if (isGuest()) {
            return guestLoginViewModel.verifyGuestOtp(enteredMobileNumberOrEmail, countryExt, otp, type, sessionId, orgId, this::getCachedOrgSettings)
        }

        // Guest not present
        loginLiveData.value = Resource.loading()
        // Lazy, so RegistrationData is built only when a path reads registrationData.value, and
        // then only once, shared by both lookup handlers of this call.
        val registrationData = lazy {
            registrationDataInitializer(enteredMobileNumberOrEmail, otp, sessionId, this, type)
        }
        compositeDisposable.add(
            dataManager.lookupUser(createVerifyRequest(enteredMobileNumberOrEmail, otp, type, sessionId, orgId))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({

                    onUserLookupSuccess(otp, sessionId, registrationData, it)

                }, {
                    onUserLookupError(registrationData, it)
                }
                ))
        return loginLiveData
    }

    private fun onResendOtpError(it: Throwable) {
        generateOtpLiveData.value = Resource.error(null)
        handleError(it as? RetrofitException, null, null)
    }

    private fun onResendOtpSuccess(it: GenerateOtp) {
        generateOtpLiveData.value = Resource.success(it.data)
    }

    /**
     * Logs in a user who exists and has signed up; otherwise either registers the user
     * directly or asks for the registration details.
     */
    private fun onUserLookupSuccess(otp: String, sessionId: Long, registrationData: Lazy<RegistrationData>, json: JsonObject) {
        // Copying the parsed user or country list into registrationData forces it to be built even
        // on the login path.
        val user = UserLoginDetails.parseUser(json)
        if (user != null) {
            registrationData.value.user = user
        }
        val countryList = UserLoginDetails.parseCountryList(json)
        if (countryList != null) {
            registrationData.value.countryResponse = countryList
        }
        // Three outcomes. exists=YES and signed up leads to saving details and LoginSuccess, or to
        // error if the details fail to parse. exists=YES but not signed up leads to the form or to
        // registerUser. No user, or exists not YES, leads to the RegisterUser form.
        if (user != null && user.exists == AppConstants.YesNo.YES.value) {
            if (StringUtils.isYes(user.signedUp)) {
                val details = UserLoginDetails.parseUserDetailsV2(json)
                if (details == null) {
                    base.showMessage(ValmeraApplication.instance.getString(R.string.error_logging_in))
                    loginLiveData.value = Resource.error(null)
                    return
                }
                saveUserDetails(details)
                saveLoginDetails(details)
                // Each type-specific save casts details to the subclass matching user.type; a type
                // matching none of the three gets only the generic user and login saves.
                if (details.user.type == AppConstants.UserType.TUTOR.value) {
                    saveTutorLoginDetails(details as TutorLoginDetails)
                } else if (details.user.type == AppConstants.UserType.STUDENT.value) {
                    saveStudentLoginDetails(details as StudentLoginDetails)
                } else if (details.user.type == AppConstants.UserType.PARENT.value) {
                    saveParentLoginDetails(details as ParentLoginDetails)
                }
                loginLiveData.value = Resource.success(OtpUiAction.LoginSuccess(details.token))
            } else {
                // The form is shown unless StringUtils.isNo reports the setting as no or the user
                // already has a valid email. Otherwise registration goes straight to registerUser
                // with the lookup's name, mobile and email and the stored countryExt.
                val isEmailRequired = getCachedOrgSettings()?.data?.isEmailRequired()
                if (!StringUtils.isNo(isEmailRequired) && !StringUtils.isValidString(user.email)) {
                    loginLiveData.value = Resource.success(OtpUiAction.RegisterUser(registrationData.value))
                } else {
                    registerUser(user.type, user.name, countryExt, user.mobile, user.email, otp, sessionId)
                }
            }
        } else {
            loginLiveData.value = Resource.success(OtpUiAction.RegisterUser(registrationData.value))
        }
    }

    /**
     * Only a RetrofitException with HTTP 404 opens the registration form. Any other failure posts
     * error and goes to handleError, with null passed for non-Retrofit throwables.
     */
    private fun onUserLookupError(registrationData: Lazy<RegistrationData>, throwable: Throwable) {
        val error = throwable as? RetrofitException
        if (error != null && error.httpCode() == 404) {
            // No such user exists, so ask for the registration details
            loginLiveData.value = Resource.success(OtpUiAction.RegisterUser(registrationData.value))
        } else {
            loginLiveData.value = Resource.error(null)
            handleError(error, null, null)
        }
    }

    /**
     * Success path of registerUser. It saves in the same order as the signed-up branch of
     * onUserLookupSuccess (user details, login details, then the type-specific save) before
     * posting LoginSuccess with the token.
     */
    private fun handleLoginResponse(json: JsonObject) {
        val details = UserLoginDetails.parseUserDetailsV2(json)
        // Shows a message and ends in the error state before any details are saved.
        if (details == null) {
            base.showMessage(ValmeraApplication.instance.getString(R.string.error_logging_in))
            loginLiveData.value = Resource.error(null)
            return
        }

        saveUserDetails(details)
        saveLoginDetails(details)
        if (details.user.type == AppConstants.UserType.TUTOR.value) {
            saveTutorLoginDetails(details as TutorLoginDetails)
        } else if (details.user.type == AppConstants.UserType.STUDENT.value) {
            saveStudentLoginDetails(details as StudentLoginDetails)
        } else if (details.user.type == AppConstants.UserType.PARENT.value) {
            saveParentLoginDetails(details as ParentLoginDetails)
        }
        loginLiveData.value = Resource.success(OtpUiAction.LoginSuccess(details.token))
    }

    /**
     * Posts error first. An HTTP 400 that the exception marks as an API error then becomes an
     * invalid-OTP message published through base, and anything else goes to handleError.
     */
    private fun handleLoginError(throwable: Throwable) {
        val error = throwable as? RetrofitException
        loginLiveData.value = Resource.error(null)
        if (error != null && error.httpCode() == 400 && error.isApiError) {
            base.publishAction(
                BaseViewModel.Companion.UiAction.ShowMessage(
                    ValmeraApplication.instance.getString(R.string.invalid_otp_try_again)
                )
            )
        } else
            handleError(error, null, null)
    }

}
