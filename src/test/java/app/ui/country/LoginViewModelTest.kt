/*
 * Tests LoginViewModel against the harness backend. Each login first creates an OTP session
 * through the data manager, whose OTP is read from backend Auth. It then calls login and waits on
 * the login result LiveData for the first non-LOADING value, whose data is the screen to open
 * next. The tests check that destination, the actions on the base view's action LiveData, and the
 * session fields the data manager stored.
 */
package app.ui.country

import app.ui.base.BaseViewModel.Companion.UiAction
import app.ui.base.Resource
import app.utils.AppConstants
import backend.Auth
import co.shield.kyvjj.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest : AppTest() {
    private val vm by lazy { component.loginViewModel() }
    private val data by lazy { component.dataManager() }

    /** An OTP session for the mobile number, and its OTP. */
    private fun otpSession(mobile: String): Pair<Long, String> {
        // blockingGet runs the request synchronously, so the session id is known before login is
        // called.
        val request = JsonObject().apply { addProperty("countryExt", "91"); addProperty("mobile", mobile); addProperty("orgId", 42) }
        val sessionId = data.generateOtpRequest(request).blockingGet().data!!.sessionId
        return sessionId to Auth.otp(sessionId)!!
    }

    private fun login(mobile: String, wrongOtp: Boolean = false): Resource<LoginDestination> {
        val (sessionId, otp) = otpSession(mobile)
        // Prefixing "x" guarantees an OTP different from the real one.
        vm.login(AppConstants.UserType.PARENT.value, null, "91", mobile, null, if (wrongOtp) "x$otp" else otp, sessionId)
        return vm.getLoginResult().await { it.status != Resource.Status.LOADING }
    }

    @Test
    fun theRightOtpStoresTheDetailsByRoleAndOpensHome() {
        // A parent login stores the mobile with "+" and the country code ("+91" + "9800000003"),
        // the parent id 301, and 201 as the selected student.
        assertEquals(LoginDestination.OPEN_HOME, login("9800000003").data)
        assertEquals(AppConstants.UserType.PARENT.value, data.userType)
        assertEquals("+919800000003", data.userMobile)
        assertEquals(301, data.parentId)
        assertEquals(201, data.currentStudentId)
        assertTrue(data.accessToken!!.isNotEmpty())
    }

    @Test
    fun aWrongOtpGoesBackToOtpEntryWithTheInvalidOtpMessage() {
        val actions = mutableListOf<UiAction>()
        vm.baseView.getActionLiveDataView().observeForever { actions.add(it) }
        // A wrong OTP sends the user back to OTP entry and emits exactly one action, the
        // invalid-OTP message.
        assertEquals(LoginDestination.OPEN_OTP, login("9800000003", wrongOtp = true).data)
        assertEquals(app.getString(R.string.invalid_otp_try_again), (actions.single() as UiAction.ShowMessage).message)
    }

    @Test
    fun anyOtherFailureIsAnErrorWithARetry() {
        val actions = mutableListOf<UiAction>()
        vm.baseView.getActionLiveDataView().observeForever { actions.add(it) }
        // An unknown number is neither success nor a wrong OTP, so the result is ERROR and the
        // only action is RetryRequest.
        assertEquals(Resource.Status.ERROR, login("9800000099").status)
        assertTrue(actions.single() is UiAction.RetryRequest)
    }

    @Test
    fun theRequestCarriesTheGuestTokenOnlyWhenOneIsStored() {
        // orgId 42 is added though no argument carries it, and the mobile sits inside a "contact"
        // object. guestToken appears only once a guest id is stored.
        val request = vm.buildLoginRequest(2, "Ravi", "91", "9800000002", null, "1234", 1000)
        assertEquals(42, request.get("orgId").asInt)
        assertEquals("9800000002", request.getAsJsonObject("contact").get("mobile").asString)
        assertFalse(request.has("guestToken"))
        data.guestId = "guest-1"
        assertEquals("guest-1", vm.buildLoginRequest(2, "Ravi", "91", "9800000002", null, "1234", 1000).get("guestToken").asString)
    }

    @Test
    fun emailsAreValidated() {
        assertTrue(vm.isValidEmail("ravi@valmera.example"))
        assertFalse(vm.isValidEmail("ravi@"))
        // A null address is answered with false rather than an exception.
        assertFalse(vm.isValidEmail(null))
    }
}
