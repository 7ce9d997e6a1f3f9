/*
 * Runs an OTP login and reports where the screen should go next through a LiveData of
 * Resource<LoginDestination>. login marks the result as loading, sends the JSON from
 * buildLoginRequest through DataManager on the io scheduler and handles the outcome on the ui
 * scheduler. A parsed reply is saved through the shared BaseViewModel, first as general user and
 * login details and then by user type. An unreadable reply or a failure is turned into a message
 * and an error state. The ViewModel registers itself as the navigator of the injected
 * BaseViewModel and passes its AuthNavigator calls back to it.
 */
package app.ui.country

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.DataManager
import app.ui.base.AuthNavigator
import app.ui.base.BaseViewModel
import app.ui.base.Resource
import app.utils.AppConstants
import app.utils.rx.SchedulerProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.shield.kyvjj.R
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

class LoginViewModel @Inject constructor(
    private val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider,
    base: BaseViewModel
) : ViewModel(), AuthNavigator {

    val baseView = base

    /**
     * This runs in the constructor, so the BaseViewModel has a navigator before any login call.
     */
    init {
        base.setNavigator(this)
    }

    private val loginResult = MutableLiveData<Resource<LoginDestination>>()

    fun login(
        loginType: Int,
        name: String?,
        countryExtension: String?,
        mobile: String?,
        email: String?,
        otp: String?,
        sessionId: Long
    ) {
        // Observers see loading before the request starts, and exactly one success or error
        // follows for each call.
        loginResult.value = Resource.loading()

        // The subscription is kept in compositeDisposable, so clearing that container drops a
        // pending result.
        compositeDisposable.add(
            dataManager.loginWithOtp(buildLoginRequest(loginType, name, countryExtension, mobile, email, otp, sessionId))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // When parsing gives null, an error message is shown and loginResult ends in
                    // the error state.
                    val userLoginDetails = UserLoginDetails.parseUserDetailsV2(it)
                    if (userLoginDetails != null) {
                        storeUserDetails(userLoginDetails)
                        saveLoginDetails(userLoginDetails)
                        val userType = userLoginDetails.user.type
                        // A type matching none of the three branches skips the role-specific save
                        // but still ends in OPEN_HOME. Each cast relies on the parser returning
                        // the subclass for that type.
                        when {
                            userType == AppConstants.UserType.TUTOR.value -> storeTutorDetails(
                                userLoginDetails as TutorLoginDetails
                            )
                            userType == AppConstants.UserType.STUDENT.value -> storeStudentDetails(
                                userLoginDetails as StudentLoginDetails
                            )
                            userType == AppConstants.UserType.PARENT.value -> storeParentDetails(
                                userLoginDetails as ParentLoginDetails
                            )
                        }
                        loginResult.value = Resource.success(LoginDestination.OPEN_HOME)
                    } else {
                        baseView.showErrorMessage(ValmeraApplication.context.getString(R.string.error_logging_in))
                        loginResult.value = Resource.error(null)
                    }
                }, {
                    // Any failure other than RetrofitException becomes null here, so it always
                    // takes the else branch with a null throwable.
                    val errorObject = it as? RetrofitException
                    // An HTTP 400 carrying an error body is treated as a wrong OTP. It reports
                    // success with OPEN_OTP, not error, so the screen goes back to OTP entry.
                    if (errorObject?.code() == 400 && errorObject.isErrorResponse()) {
                        baseView.publishAction(BaseViewModel.Companion.UiAction.ShowMessage(ValmeraApplication.context
                            .getString(R.string.invalid_otp_try_again)))
                        loginResult.value = Resource.success(LoginDestination.OPEN_OTP)
                    } else {
                        handleApiError(errorObject, null, null)
                        loginResult.value = Resource.error(null)
                    }
                })
        )

    }

    fun getLoginResult(): LiveData<Resource<LoginDestination>> = loginResult

    /**
     * Builds, for example,
     * {"type":1,"name":…,"contact":{"countryExt":…,"mobile":…,"email":…},"otp":…,"sessionId":…,"orgId":…,"guestToken":…}.
     * Gson writes null string arguments as JSON null, so those keys are always present.
     */
    fun buildLoginRequest(
        loginType: Int,
        name: String?,
        countryExtension: String?,
        mobile: String?,
        email: String?,
        otp: String?,
        sessionId: Long
    ): JsonObject {
        return JsonObject().apply {
            addProperty("type", loginType)
            addProperty("name", name)
            add("contact", JsonObject().apply {
                addProperty("countryExt", countryExtension)
                addProperty("mobile", mobile)
                addProperty("email", email)
            })
            addProperty("otp", otp)
            addProperty("sessionId", sessionId)
            addProperty("orgId", baseView.getOrgId())
            // guestToken is added only when DataManager returns a non-null token. Otherwise the
            // key is left out entirely.
            dataManager.getGuestToken()?.apply {
                addProperty("guestToken", this)
            }
        }
    }

    /**
     * A null or empty value returns false before the regex runs.
     */
    fun isValidEmail(email: String?): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    override fun isNetworkConnected() = baseView.isNetworkConnected()

    override fun isDataLoading() = baseView.isDataLoading()

    override fun handleApiError(throwable: RetrofitException?, data: Bundle?, key: String?) =
            baseView.handleApiError(throwable, data, key)

    override fun showMessage(data: Bundle?, key: String?) =
            baseView.showMessage(data, key)

    /**
     * These save methods only delegate to BaseViewModel. login calls the user and login saves
     * before the type-specific one.
     */
    fun saveLoginDetails(userLoginDetails: UserLoginDetails) = baseView.saveLoginDetails(userLoginDetails)

    fun storeUserDetails(userLoginDetails: UserLoginDetails) = baseView.saveUserDetails(userLoginDetails)

    fun storeParentDetails(userLoginDetails: ParentLoginDetails) =
        baseView.saveParentLoginDetails(userLoginDetails)

    fun storeStudentDetails(userLoginDetails: StudentLoginDetails) =
        baseView.saveStudentLoginDetails(userLoginDetails)

    fun storeTutorDetails(userLoginDetails: TutorLoginDetails) =
        baseView.saveTutorLoginDetails(userLoginDetails)

}
