/*
 * Tests the shared base view model under Robolectric against the backend the AppTest harness
 * provides. Each test triggers a view-model call, waits for the UI action it emits, and then
 * checks that action and what the data manager stored. Before each test, observe() registers a
 * forever observer that appends every emitted action to actions in arrival order. awaitAction
 * blocks until an action of the requested type has arrived. Tests that need a session call signIn
 * with an account number first; the token tests instead set the access and refresh tokens
 * directly.
 */
package app.ui.base

import app.ui.base.BaseViewModel.Companion.UiAction
import app.utils.AppConstants
import backend.Accounts
import co.shield.kyvjj.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest : AppTest() {
    private val vm by lazy { component.baseViewModel() }
    private val data by lazy { component.dataManager() }
    /**
     * Never cleared within a test, so assertions over the whole list see every action the test
     * caused, in emission order; JUnit builds a fresh instance, and so a fresh list, for each
     * test.
     */
    private val actions = mutableListOf<UiAction>()

    @Before
    fun observe() {
        vm.getActionLiveDataView().observeForever { actions.add(it) }
    }

    /**
     * Waits in the harness's waitUntil until any collected action is a T, then returns the last T,
     * so earlier actions of that type are skipped.
     */
    private inline fun <reified T : UiAction> awaitAction(): T {
        waitUntil { actions.any { it is T } }
        return actions.filterIsInstance<T>().last()
    }

    @Test
    fun feeSettingsAreLoadedAndTheTaxSaved() {
        signIn(1)
        // The argument is stored as the caretaker tutor id even when it is -1, and the tax from
        // signed-in account 1's settings is both emitted and saved.
        vm.fetchFeeSettings(-1)
        assertEquals(18f, awaitAction<UiAction.ShowFeeSettings>().feeSettingsModel.feeSettings.tax)
        assertEquals(18f, data.taxSettings)
        assertEquals(-1, data.caretakerTutorId)
    }

    @Test
    fun failedFeeSettingsReportTheErrorAndTheServerMessage() {
        signIn(1)
        vm.fetchFeeSettings(9)
        // One failed fetch yields three actions: ShowError with the server's text, ShowMessage
        // with the app's own string, and exactly one ShowFeeError.
        assertEquals("No fee settings for instalment 9", awaitAction<UiAction.ShowError>().message)
        assertEquals(app.getString(R.string.error_fetching_tax_settings), actions.filterIsInstance<UiAction.ShowMessage>().single().message)
        assertEquals(1, actions.filterIsInstance<UiAction.ShowFeeError>().size)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheSameRequestRetriedByItsTag() {
        // No signIn here: "expired" is rejected, the refresh token yields a new access token, and
        // the same request is sent again with its argument intact, so 7 still reaches
        // caretakerTutorId.
        data.refreshToken = "refresh-asha"
        data.accessToken = "expired"
        vm.fetchFeeSettings(7)
        assertEquals(12f, awaitAction<UiAction.ShowFeeSettings>().feeSettingsModel.feeSettings.tax)
        assertNotEquals("expired", data.accessToken)
        assertEquals(7, data.caretakerTutorId)
    }

    @Test
    fun aFailedRefreshLogsOut() {
        // A refresh token the backend does not know makes the refresh fail, which ends in the
        // login screen, the logged-out message and a cleared user name.
        data.refreshToken = "refresh-unknown"
        data.accessToken = "expired"
        data.userName = "Asha Rao"
        vm.fetchOrgDetails()
        awaitAction<UiAction.ShowLoginScreen>()
        assertEquals(app.getString(R.string.you_have_been_logged_out), actions.filterIsInstance<UiAction.ShowMessage>().last().message)
        assertNull(data.userName)
    }

    @Test
    fun orgDetailsAreSavedAndReadBack() {
        signIn(1)
        vm.fetchOrgDetails()
        awaitAction<UiAction.ShowOrgDetailsLoaded>()
        assertEquals("yt-valmera", vm.getSavedOrganizationDetails()!!.youtubeKey)
        assertTrue(data.isWatermarkActive)
        // Features and modules are checked separately: "COURSES" is an enabled feature of this org
        // but not an enabled module.
        assertTrue(vm.isFeatureEnabled("COURSES"))
        assertFalse(vm.isModuleEnabled("COURSES"))
    }

    @Test
    fun logoutClearsEverySessionButKeepsTheDeviceId() {
        data.loginMode = AppConstants.LoginMode.MODE_LOGGED_IN.type
        data.userName = "Asha Rao"
        data.youtubeKey = "yt-valmera"
        data.fcmToken = "push-1"
        data.savedDeviceId = "device-1"
        vm.logout(false)
        // logout(false) emits exactly these three actions in this order. It clears the session
        // fields and sets the logged-out mode, while the saved device id survives.
        assertEquals(listOf(UiAction.ClearUserState::class, UiAction.ResetAppState::class, UiAction.ShowLoginScreen::class), actions.map { it::class })
        assertNull(data.userName)
        assertNull(data.youtubeKey)
        assertNull(data.fcmToken)
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_OUT.type, data.loginMode)
        assertEquals("device-1", data.savedDeviceId)
    }

    /**
     * Starts from an empty topic set subscribed only to "unregistered_user". None of the expected
     * sets contain it, so each assertion also shows that registerPushTokens drops it.
     */
    private fun topicsFor(type: AppConstants.UserType, role: String?, orgCode: String): Set<String> {
        val messaging = FirebaseMessaging.getInstance()
        messaging.topics.clear()
        messaging.subscribeToTopic("unregistered_user")
        data.userType = type.value
        data.userRole = role
        vm.registerPushTokens(orgCode, "push-1")
        return messaging.topics
    }

    @Test
    fun pushTopicsFollowTheUserTypeAndTheTokenIsRegisteredWithTheBackend() {
        signIn(1)
        // For org "valmera" every user type gets these common topics plus type-specific ones; a
        // "premium" tutor gets the pro_ variants and a null role the non_pro_ ones. For org "clp"
        // the set is the org code, valmera_all, students and clp_students, with no wl_ topics.
        val common = setOf("valmera", "valmera_all", "wl_all")
        assertEquals(common + setOf("tutors", "valmera_tutors", "pro_tutors", "valmera_pro_tutors", "wl_tutors", "wl_pro_tutors"),
            topicsFor(AppConstants.UserType.TUTOR, "premium", "valmera"))
        assertEquals(common + setOf("tutors", "valmera_tutors", "non_pro_tutors", "valmera_non_pro_tutors", "wl_tutors", "wl_non_pro_tutors"),
            topicsFor(AppConstants.UserType.TUTOR, null, "valmera"))
        assertEquals(common + setOf("students", "valmera_students", "wl_students"), topicsFor(AppConstants.UserType.STUDENT, null, "valmera"))
        assertEquals(common + setOf("parents", "valmera_parents", "wl_parents"), topicsFor(AppConstants.UserType.PARENT, null, "valmera"))
        assertEquals(setOf("clp", "valmera_all", "students", "clp_students"), topicsFor(AppConstants.UserType.STUDENT, null, "clp"))
        // The backend registration runs asynchronously, so the test waits for the flag before
        // checking that the token is stored locally and recorded for account 1.
        waitUntil { data.isDeviceTokenRegistered }
        assertEquals("push-1", data.fcmToken)
        assertEquals("push-1", Accounts.deviceTokens[1])
        topicsFor(AppConstants.UserType.TUTOR, "premium", "valmera")
        // Logout after subscribing again must leave no topic subscribed at all.
        vm.logout(false)
        assertEquals(emptySet<String>(), FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun aPushTokenTheBackendRefusesIsNotSaved() {
        // An expired token with no refresh token stored makes the backend refuse the token.
        // settle() lets pending work finish, and the token stays unsaved because it is kept only
        // after the backend accepts it.
        data.accessToken = "expired"
        topicsFor(AppConstants.UserType.STUDENT, null, "valmera")
        settle()
        assertFalse(data.isDeviceTokenRegistered)
        assertNull(data.fcmToken)
    }

    /**
     * Parent 3 with one StudentBaseModel per id; no ids gives an empty child list.
     */
    private fun parentWithChildren(vararg ids: Int) = ParentLoginDetails().apply {
        parentId = 3
        children = ArrayList(ids.map { StudentBaseModel(it) })
    }

    @Test
    fun parentLoginKeepsAStoredChildAndOtherwiseSelectsTheFirst() {
        // Trace: stored 12 is among 11 and 12, so it is kept; stored 99 is not, so the first
        // child, 11, is chosen; with no children the id becomes -1.
        data.currentStudentId = 12
        vm.saveParentLoginDetails(parentWithChildren(11, 12))
        assertEquals(12, data.currentStudentId)
        data.currentStudentId = 99
        vm.saveParentLoginDetails(parentWithChildren(11, 12))
        assertEquals(11, data.currentStudentId)
        vm.saveParentLoginDetails(parentWithChildren())
        assertEquals(-1, data.currentStudentId)
        // With no stored students JSON, hasChild answers false instead of failing.
        data.studentsJson = null
        assertFalse(vm.hasChild(12))
    }

    @Test
    fun ensureStudentSelectedPicksTheFirstStudentForParentsOnly() {
        // The same two stored students give different results by user type. A student user gets
        // false and no selection (-1); a parent gets true and the first id, 21.
        data.studentsJson = "[{\"studentId\":21},{\"studentId\":22}]"
        data.userType = AppConstants.UserType.STUDENT.value
        assertFalse(vm.ensureStudentSelected())
        assertEquals(-1, data.currentStudentId)
        data.userType = AppConstants.UserType.PARENT.value
        assertTrue(vm.ensureStudentSelected())
        assertEquals(21, data.currentStudentId)
    }

    @Test
    fun blockedPackagesArePublishedWhenNotEmpty() {
        // Account 2 has a non-empty blocked list, so only ShowBlockedPackages is emitted and no
        // CMS variant.
        signIn(2)
        vm.fetchBlockedPackages()
        assertEquals(listOf("com.screen.recorder"), awaitAction<UiAction.ShowBlockedPackages>().blockedPackages)
        assertTrue(actions.none { it is UiAction.ShowCmsBlockedPackages })
    }

    @Test
    fun createLeadSendsTheInstalmentId() {
        signIn(1)
        vm.createLead(7)
        assertEquals(7, awaitAction<UiAction.ShowLeadCreated>().leadResponse!!.instalmentId)
    }

    @Test
    fun onlyGlobalSocketEventsReachTheUi() {
        // Both events are sent again on every wait attempt until some action arrives, so the test
        // does not depend on when the subscription becomes active. Afterwards every action must be
        // ShowSocketEvent, so the plain BaseSocketEvent never produced one.
        vm.subscribeSocketEvents()
        waitUntil {
            app.socketEventBus.send(BaseSocketEvent())
            app.socketEventBus.send(GlobalSocketEvent())
            actions.isNotEmpty()
        }
        assertTrue(actions.all { it is UiAction.ShowSocketEvent })
    }
}
