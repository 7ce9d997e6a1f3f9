/*
 * Tests the OTP login view model end to end against the harness backend. generate() requests an
 * OTP, waits for SUCCESS on the generate LiveData and returns the session id. login() generates a
 * session, reads its OTP from backend Auth, calls loginWithOtp and waits for the first non-LOADING
 * value. That value's OtpUiAction is either LoginSuccess with the session stored, or RegisterUser
 * carrying what the registration screen needs. fetchOrgSettings loads the org settings for India,
 * which the direct-registration and email-required cases read.
 */
package app.ui.login.otp

import app.ui.base.BaseViewModel.Companion.UiAction
import app.ui.base.Resource
import app.utils.AppConstants
import backend.Accounts
import backend.Auth
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class OtpLoginViewModelTest : AppTest() {
    private val vm by lazy { component.otpLoginViewModel() }
    private val data by lazy { component.dataManager() }

    private fun generate(mobile: String, countryExt: String = "91"): Long {
        vm.generateOtp(mobile, countryExt, 42, 0, true)
        return vm.getGenerateOtpLiveData().await { it.status == Resource.Status.SUCCESS }.data!!.sessionId
    }

    private fun login(mobile: String, countryExt: String = "91"): OtpUiAction {
        val sessionId = generate(mobile, countryExt)
        return vm.loginWithOtp(mobile, Auth.otp(sessionId)!!, 0, sessionId, 42).await { it.status != Resource.Status.LOADING }.data!!
    }

    private fun fetchOrgSettings() = vm.fetchOrgSettings("IN", "Asia/Kolkata").await { it.status == Resource.Status.SUCCESS }

    @Test
    fun generateAndResendReportTheOtpSessionAndOnlyResendSendsRetryVoice() {
        // The resend reuses the first session id but reports a voice call, so the wait skips the
        // earlier SMS value. A request built directly with the arguments shown carries no
        // retryVoice key.
        val sessionId = generate("9800000002")
        assertEquals("OTP sent by SMS", vm.getGenerateOtpLiveData().value!!.data!!.message)
        vm.resendOtp("9800000002", "91", 42, 0, true)
        val resent = vm.getGenerateOtpLiveData().await { it.status == Resource.Status.SUCCESS && it.data!!.message != "OTP sent by SMS" }.data!!
        assertEquals(sessionId, resent.sessionId)
        assertEquals("OTP sent by a voice call", resent.message)
        assertFalse(vm.createOtpRequest("9800000002", "91", 42, 0, false, true, null).has("retryVoice"))
    }

    @Test
    fun aSignedUpUserLogsIn() {
        // The token handed to the UI equals the stored access token, and the account's tutor id
        // 101 is saved.
        val action = login("9800000001") as OtpUiAction.LoginSuccess
        assertEquals(data.accessToken, action.token)
        assertEquals(101, data.tutorId)
        assertTrue(vm.isUserLoggedIn())
    }

    @Test
    fun aUserWhoHasNotSignedUpIsRegisteredDirectly() {
        // 9800000004 has not signed up, yet login registers it directly and ends in success,
        // storing the name and student id.
        fetchOrgSettings()
        assertTrue(login("9800000004") is OtpUiAction.LoginSuccess)
        assertEquals("Kiran Das", data.userName)
        assertEquals(4, data.studentId)
    }

    @Test
    fun aUserWithoutTheEmailTheOrgRequiresIsAskedForDetails() {
        // This org requires email (1), so 9800000005, which lacks one, goes to registration
        // prefilled with its name. The country list is included, with India at index 1.
        assertEquals(1, fetchOrgSettings().data!!.data!!.isEmailRequired())
        val registration = (login("9800000005") as OtpUiAction.RegisterUser).registrationData
        assertEquals("Leela Nair", registration.user!!.name)
        assertTrue(registration.isEmailRequired)
        assertEquals("India", registration.countryResponse!![1].countryname)
    }

    @Test
    fun anUnknownUserIsAskedForDetails() {
        // A number the backend does not know gives a registration with no user and the typed
        // number; a UK number (44) takes the same path.
        val registration = (login("9800000099") as OtpUiAction.RegisterUser).registrationData
        assertNull(registration.user)
        assertEquals("9800000099", registration.mobileOrEmail)
        assertTrue(login("7700900123", "44") is OtpUiAction.RegisterUser)
    }

    @Test
    fun aGuestIsVerifiedAsAGuest() {
        // A guest logging in with a known number becomes student 201, and the backend's guest list
        // is emptied.
        data.userType = AppConstants.UserType.GUEST.value
        data.guestId = "guest-1"
        assertTrue(login("9800000002") is OtpUiAction.LoginSuccess)
        assertEquals(201, data.studentId)
        assertEquals(0, Backend.seed.getAsJsonArray("guests").size())
    }

    @Test
    fun a401DuringAnOtpCallEnds() {
        val actions = mutableListOf<UiAction>()
        vm.getBase().getActionLiveDataView().observeForever { actions.add(it) }
        // Even with a refresh token stored, the call must end: the test waits until loading is
        // switched off and checks that no account named Nila was created.
        data.refreshToken = "refresh-asha"
        data.guestId = "guest-expired"
        val sessionId = generate("9800000007")
        vm.registerUser(2, "Nila", "91", "9800000007", null, Auth.otp(sessionId), sessionId)
        waitUntil { actions.lastOrNull().let { it is UiAction.ShowLoading && !it.isLoading } }
        assertTrue(Accounts.users.none { it.asJsonObject.get("name").asString == "Nila" })
    }
}
