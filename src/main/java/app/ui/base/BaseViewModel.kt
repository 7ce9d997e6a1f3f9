/*
 * Base ViewModel for screens. It keeps user, organization and session state in DataManager, runs
 * Rx network calls on the io scheduler, observes them on the ui scheduler, and reports every
 * outcome to the view as a UiAction on one LiveData. Failed calls go through handleError or
 * handleApiError. A 401 marked isUnauthorized triggers refreshTokenAndRetry, whose success calls
 * retry, which routes by tag back to the original fetch or to the navigator. Login flows persist
 * data through the save methods, and performLogout clears it and unsubscribes push topics. Every
 * subscription goes into the injected CompositeDisposable, which onCleared disposes.
 */
package app.ui.base

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.DataManager
import app.ui.common.utils.StringUtils
import app.utils.AppConstants
import app.utils.CallUtils
import app.utils.CleverTapHelper
import app.utils.rx.SchedulerProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.shield.kyvjj.R
import com.clevertap.android.sdk.CleverTapAPI
import com.freshchat.consumer.sdk.Freshchat
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.webengage.sdk.android.WebEngage
import f.v.a.p_2
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.push.IntercomPushClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import permission.model.PermissionEnum

/**
 * The class implements AuthNavigator itself and also holds an optional navigator, to which retry
 * forwards any tag it does not handle.
 */
open class BaseViewModel @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val application: Application,
    private val firebaseMessaging: FirebaseMessaging,
    private val compositeDisposable: CompositeDisposable,
    private val cleverTapSingleton: CleverTapHelper
) : ViewModel(),
    AuthNavigator {

    /**
     * This is the single stream of UI events. setValue delivers each action to active observers
     * right away, but an observer that is inactive or attaches later sees only the most recent
     * action.
     */
    private val actions = MutableLiveData<UiAction>()
    /**
     * Both tags are passed to handleError by the fetch error callbacks, so a later retry with the
     * same tag can route back to the right fetch.
     */
    private val apiFeeSettingsTag = "API_FEE_SETTINGS"
    private val apiOrgDetailsTag = "API_ORG_DETAILS"
    /**
     * The navigator stays null until setNavigator is called; while it is null, retry's fallback
     * branch does nothing.
     */
    private var navigator: AuthNavigator? = null

    /**
     * The value -1 means no instalment and is sent as null, so fetchFeeSettings(-1) requests with
     * null and fetchFeeSettings(12) requests with 12. The id is kept on success as
     * caretakerTutorId and, on failure, put into the retry bundle under "CARETAKER_TUTOR_ID". Both
     * callbacks hide the loading indicator shown here.
     */
    override fun fetchFeeSettings(instalmentId: Int) {
        publishAction(UiAction.ShowLoading(true))
        compositeDisposable.add(
            dataManager.getFeeSettings(
                dataManager.accessToken,
                if (instalmentId == -1) null else instalmentId
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { model -> onFeeSettingsLoaded(instalmentId, model) },
                    { e -> onFeeSettingsError(instalmentId, e) }
                )
        )
    }

    /**
     * This returns null when nothing is stored or the stored string is empty; otherwise Gson
     * parses it. The JSON is written by saveOrganizationDetails and by saveUserDetails.
     */
    override fun getSavedOrganizationDetails(): OrganizationDetails? {
        val json = dataManager.organizationDetailsJson
        return if (!json.isNullOrEmpty()) {
            Gson().fromJson<OrganizationDetails>(
                json,
                object : TypeToken<OrganizationDetails>() {}.type
            )
        } else {
            null
        }
    }

    /**
     * A new object is built from the stored fields on every call, so the result reflects the
     * latest saved login data.
     */
    override fun getCurrentUser(): UserBaseModel {
        return UserBaseModel().apply {
            setId(dataManager.userId)
            setName(dataManager.userName)
            setEmail(dataManager.userEmail)
            setMobile(dataManager.userMobile)
            setType(dataManager.userType)
        }
    }

    /**
     * The fee-settings branch needs a non-null bundle; Bundle.getInt returns 0 if the key is
     * absent. The org-details branch ignores the bundle. For example, a bundle holding
     * CARETAKER_TUTOR_ID=-1 with tag API_FEE_SETTINGS re-runs fetchFeeSettings(-1). Other tags go
     * to the navigator, which gets onRetry first and then retryApiCall.
     */
    override fun retry(bundle: Bundle?, tag: String?) {
        when {
            bundle != null && tag == apiFeeSettingsTag -> {
                fetchFeeSettings(bundle.getInt("CARETAKER_TUTOR_ID"))
            }
            tag == apiOrgDetailsTag -> {
                fetchOrgDetails()
            }
            else -> {
                navigator?.run { onRetry(bundle, tag); retryApiCall(bundle, tag) }
            }
        }
    }

    override fun getPermissionEnumsList(vararg permissions: String): List<PermissionEnum> {
        return CallUtils.getPermissionEnumsList(*permissions)
    }

    override fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> {
        return CallUtils.getPermissionEnums(*permissions)
    }

    /**
     * The user-type checks compare the stored userType with the enum values. If the stored type
     * matches none of them, all four return false.
     */
    override fun isParent(): Boolean {
        return dataManager.userType == AppConstants.UserType.PARENT.value
    }

    override fun isTutor(): Boolean {
        return dataManager.userType == AppConstants.UserType.TUTOR.value
    }

    override fun isStudent(): Boolean {
        return dataManager.userType == AppConstants.UserType.STUDENT.value
    }

    override fun isGuest(): Boolean {
        return dataManager.userType == AppConstants.UserType.GUEST.value
    }

    /**
     * isFaculty and isPremium need an exact, case-sensitive role string, so "Premium" gives false.
     * isPremium decides which tutor topics registerPushTokens uses.
     */
    override fun isFaculty(): Boolean {
        val userRole = dataManager.userRole
        return userRole != null && userRole.contentEquals("faculty")
    }

    override fun isPremium(): Boolean {
        val userRole = dataManager.userRole
        return userRole != null && userRole.contentEquals("premium")
    }

    open fun isFeatureEnabled(feature: String): Boolean {
        return dataManager.isFeatureEnabled(feature)
    }

    open fun isModuleEnabled(module: String): Boolean {
        return dataManager.isModuleActive(module)
    }

    /**
     * A null org code returns without touching any state. A token is fetched only when no FCM
     * token is set and the login mode is logged in. The fetch is asynchronous, and registration
     * continues in onFcmTokenTask after the Firebase task completes.
     */
    override fun refreshFcmToken(orgCode: String?) {
        if (orgCode == null) return
        if (!dataManager.isDeviceTokenRegistered) {
            dataManager.fcmToken = null
            dataManager.isDeviceTokenRegistered = false
            dataManager.isRefreshingFcmToken = true
        }
        if (!dataManager.isFcmTokenSet && dataManager.loginMode == AppConstants.LoginMode.MODE_LOGGED_IN.type) {
            dataManager.fcmToken = null
            dataManager.isDeviceTokenRegistered = false
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener { task -> onFcmTokenTask(orgCode, task) }
        }
    }

    /**
     * Only parents can return true. A parent with students stored as JSON, for example ids [7, 9],
     * gets true; if currentStudentId is -1 it becomes 7. An existing selection is kept as is. Gson
     * returns null for null JSON, so that case and an empty list both give false.
     */
    override fun ensureStudentSelected(): Boolean {
        var studentListAvailable = false
        if (isParent()) {
            val listType = object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
            val students: ArrayList<StudentBaseModel>? = Gson().fromJson(
                dataManager.studentsJson,
                listType
            )
            if (students != null && students.size > 0) {
                studentListAvailable = true
                if (dataManager.currentStudentId == -1) {
                    dataManager.currentStudentId = students[0].studentId
                }
            }
        }
        return studentListAvailable
    }

    /**
     * This only checks that a session id is stored; it does not check expiry.
     */
    override fun hasValidSession(): Boolean {
        return StringUtils.isNotEmpty(dataManager.sessionId)
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return getSavedOrganizationDetails()
    }

    /**
     * A null instalmentId sends an empty object {}, and 5 sends {"instalmentId":5}. On failure
     * only the RetrofitException's errorMessage is shown, which is null for other throwables. This
     * call does not go through handleError, so a 401 here does not refresh the token.
     */
    override fun createLead(instalmentId: Int?) {
        val body = JsonObject()
        instalmentId?.let {
            body.addProperty("instalmentId", it)
        }
        publishAction(UiAction.ShowLoading(true))
        compositeDisposable.add(
            dataManager.createEzCreditLead(dataManager.accessToken, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { leadResponse -> onCreateLeadSuccess(leadResponse) },
                    { error -> onCreateLeadError(error) }
                )
        )
    }

    override fun getHelpVideos(): ArrayList<HelpVideoData?> {
        return dataManager.helpVideos
    }

    /**
     * No loading indicator is shown. Failures are only logged, with no retry and no message to the
     * view.
     */
    open fun fetchBlockedPackages() {
        compositeDisposable.add(
            dataManager.getBlockedPackages(dataManager.accessToken)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ blockedPackages ->
                    onBlockedPackagesLoaded(blockedPackages)
                }, { throwable ->
                    onBlockedPackagesError(throwable)
                })
        )
    }

    fun setNavigator(navigator: AuthNavigator?) {
        this.navigator = navigator
    }

    /**
     * logout always asks performLogout to navigate to the login screen.
     */
    override fun logout(showLoggedOutMessage: Boolean) {
        performLogout(showLoggedOutMessage, true)
    }

    fun getApplication(): Application {
        return application
    }

    fun getActionLiveDataView(): LiveData<UiAction> = actions

    fun getCompositeDisposable(): CompositeDisposable = compositeDisposable

    fun getSchedulerProvider(): SchedulerProvider = schedulerProvider

    /**
     * The org id is read from a string resource and parsed with toInt, which throws
     * NumberFormatException if the resource is not an integer. buildRefreshTokenBody uses it.
     */
    fun getOrgId(): Int {
        return application.getString(R.string.valmera_org_id).toInt()
    }

    fun getOrgCode(): String {
        return application.getString(R.string.valmera_org_code)
    }

    /**
     * Any exception, such as an unknown resource id, yields an empty string, so callers may
     * publish an empty message instead of failing.
     */
    fun getString(resId: Int): String {
        return try {
            application.getString(resId)
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * LiveData.setValue must run on the main thread, so calls from other threads are relaunched on
     * Dispatchers.Main. Each launch sets its own value, unlike postValue, which would keep only
     * the last of several quick posts. Launches are cancelled once viewModelScope is cleared, and
     * they run after any main-thread actions already being published.
     */
    fun publishAction(action: UiAction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            actions.value = action
        } else {
            viewModelScope.launch(Dispatchers.Main) {
                actions.value = action
            }
        }
    }

    /**
     * This never shows error text. A null error is ignored, and a 401 marked isUnauthorized
     * refreshes and retries. Every other HTTP error, and every non-HTTP kind, publishes
     * RetryRequest with the same bundle and tag, so the view can call retry later.
     */
    override fun handleApiError(error: RetrofitException?, bundle: Bundle?, tag: String?) {
        if (error == null) {
            return
        }
        when (error.kind) {
            RetrofitException.Kind.HTTP -> when {
                error.statusCode == 401 && error.isUnauthorized -> {
                    refreshTokenAndRetry(bundle, tag)
                }
                else -> {
                    publishAction(UiAction.RetryRequest(bundle, tag))
                }
            }
            else -> {
                publishAction(UiAction.RetryRequest(bundle, tag))
            }
        }
    }

    /* ----------- User Details -------------*/

    open fun saveLoginDetails(loginDetails: UserLoginDetails?) {
        // Only the three token fields are stored; user fields are saved separately by
        // saveUserDetails.
        if (loginDetails == null) return
        dataManager.accessToken = loginDetails.token
        dataManager.refreshToken = loginDetails.refreshToken
        dataManager.tokenExpiryTime = loginDetails.tokenExpiryTime
    }

    /**
     * Help videos and the YouTube key are updated only when organization details are present;
     * otherwise earlier values stay.
     */
    open fun saveGuestLoginDetails(loginDetails: GuestLoginDetails?) {
        if (loginDetails == null) return
        dataManager.guestId = loginDetails.guestId
        if (loginDetails.organizationDetails != null) {
            dataManager.helpVideos = loginDetails.organizationDetails.helpVideos
            dataManager.youtubeKey = loginDetails.organizationDetails.youtubeKey
        }
    }

    /**
     * The whole object is stored as JSON for getSavedOrganizationDetails, and selected flags are
     * also stored as separate fields. contactUs is serialized on its own; Gson turns a null
     * contactUs into the string "null".
     */
    open fun saveOrganizationDetails(loginDetails: OrganizationDetails?) {
        if (loginDetails == null) return
        dataManager.isContentStoreFeature = loginDetails.isContentStoreFeature
        dataManager.isStoreEnabled = loginDetails.isStoreEnabled
        dataManager.isGroupStudyEnabled = loginDetails.isGroupStudyEnabled
        dataManager.organizationDetailsJson = Gson().toJson(loginDetails)
        dataManager.helpVideos = loginDetails.helpVideos
        dataManager.youtubeKey = loginDetails.youtubeKey
        dataManager.isWatermarkActive = loginDetails.isWatermarkActive
        dataManager.isWebSocketEnabled = loginDetails.isWebSocketEnabled
        dataManager.facebookAppId = loginDetails.facebookAppId
        dataManager.totalStudents = loginDetails.totalStudents
        dataManager.orgCreatedDate = loginDetails.orgCreatedDate
        dataManager.totalSignedUp = loginDetails.totalSignedUp
        dataManager.totalStudyMaterial = loginDetails.totalStudyMaterial
        dataManager.appUsageStartDate = loginDetails.appUsageStartDate
        dataManager.youtubeHtml = loginDetails.youtubeHtml
        dataManager.isUxCamEnabled = loginDetails.uxCamEnabled
        dataManager.isScreenRestricted = loginDetails.restrictScreenCast
        dataManager.contactUsJson = Gson().toJson(loginDetails.contactUs)
    }

    /**
     * The login mode is set to logged in first, which refreshFcmToken later relies on. The mobile
     * is prefixed with "+", so "15550100" is stored as "+15550100". The notification settings and
     * organization fields are written only when userSettings is non-null; otherwise the stored
     * organization data stays unchanged.
     */
    open fun saveUserDetails(userLoginDetails: UserLoginDetails?) {
        if (userLoginDetails == null) return
        dataManager.loginMode = AppConstants.LoginMode.MODE_LOGGED_IN.type
        dataManager.userId = userLoginDetails.user.id
        dataManager.userName = userLoginDetails.user.name
        dataManager.userEmail = userLoginDetails.user.email
        dataManager.userMobile = "+" + userLoginDetails.user.mobile
        dataManager.userImageUrl = userLoginDetails.user.imageUrl
        dataManager.userDob = userLoginDetails.user.dob
        dataManager.userBio = userLoginDetails.user.bio
        dataManager.userType = userLoginDetails.user.type
        dataManager.userCreatedDate = userLoginDetails.userCreatedDate
        if (userLoginDetails.userSettings != null) {
            dataManager.isSmsEnabled = userLoginDetails.userSettings.sms
            dataManager.isEmailsEnabled = userLoginDetails.userSettings.emails
            dataManager.isNotificationsEnabled = userLoginDetails.userSettings.notifications
            dataManager.isContentStoreFeature =
                userLoginDetails.organizationDetails.isContentStoreFeature
            dataManager.isStoreEnabled = userLoginDetails.organizationDetails.isStoreEnabled
            dataManager.isGroupStudyEnabled =
                userLoginDetails.organizationDetails.isGroupStudyEnabled
            dataManager.organizationDetailsJson =
                Gson().toJson(userLoginDetails.organizationDetails)
            dataManager.youtubeKey = userLoginDetails.organizationDetails.youtubeKey
            dataManager.isWatermarkActive = userLoginDetails.organizationDetails.isWatermarkActive
            dataManager.facebookAppId = userLoginDetails.organizationDetails.facebookAppId
        }
    }

    /**
     * The parents list is stored as JSON.
     */
    open fun saveStudentLoginDetails(studentLoginDetails: StudentLoginDetails?) {
        if (studentLoginDetails == null) return
        dataManager.studentId = studentLoginDetails.studentId
        dataManager.parentsJson = Gson().toJson(studentLoginDetails.parents)
    }

    /**
     * The upgrade-to-pro model is stored as JSON. Help videos and the YouTube key change only when
     * organization details are present.
     */
    open fun saveTutorLoginDetails(tutorLoginDetails: TutorLoginDetails?) {
        if (tutorLoginDetails == null) return
        dataManager.tutorId = tutorLoginDetails.tutorId
        dataManager.premiumExpiry = tutorLoginDetails.premiumExpiry
        dataManager.premiumStatus = tutorLoginDetails.premiumStatus
        dataManager.premiumType = tutorLoginDetails.premiumType
        val upgradeToProJson: String = Gson().toJson(tutorLoginDetails.upgradeToProModel)
        dataManager.upgradeToProJson = upgradeToProJson
        if (tutorLoginDetails.organizationDetails != null) {
            dataManager.helpVideos = tutorLoginDetails.organizationDetails.helpVideos
            dataManager.youtubeKey = tutorLoginDetails.organizationDetails.youtubeKey
        }
    }

    /**
     * studentsJson is written before hasChild runs, so the check uses the new children. If the
     * current id is 9 and the children are [7, 9], 9 stays selected; with children [7] it becomes
     * 7; with no children it becomes -1.
     */
    open fun saveParentLoginDetails(parentLoginDetails: ParentLoginDetails?) {
        if (parentLoginDetails == null) return
        dataManager.parentId = parentLoginDetails.parentId
        dataManager.studentsJson = Gson().toJson(parentLoginDetails.children)
        val children = parentLoginDetails.children
        if (children.isNotEmpty()) {
            if (dataManager.currentStudentId == -1 || !hasChild(dataManager.currentStudentId)) {
                dataManager.currentStudentId = parentLoginDetails.children[0].studentId
            } else {
                dataManager.currentStudentId = dataManager.currentStudentId
            }
        } else {
            dataManager.currentStudentId = -1
        }
    }

    /**
     * This publishes ShowMessage, which can carry an error code, while showMessage publishes
     * ShowMessageText, which carries text only.
     */
    fun showErrorMessage(message: String? = null, errorCode: Int? = null) {
        publishAction(UiAction.ShowMessage(message, errorCode))
    }

    fun showMessage(message: String?) {
        publishAction(UiAction.ShowMessageText(message))
    }

    /**
     * This reads studentsJson as a JSON array of students; with none stored it gives false. It
     * does a linear scan and returns at the first match.
     */
    fun hasChild(studentId: Int): Boolean {
        val listType = object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
        val students: ArrayList<StudentBaseModel> =
            Gson().fromJson<ArrayList<StudentBaseModel>?>(dataManager.studentsJson, listType) ?: return false

        for (i in 0 until students.size) {
            if (students[i].studentId == studentId) {
                return true
            }
        }
        return false
    }

    /**
     * A missing refresh token becomes a JSON null property. The body looks like
     * {"refreshToken":..., "orgId":<value from getOrgId>}.
     */
    fun buildRefreshTokenBody(): JsonObject {
        val refreshToken: String? = dataManager.refreshToken
        val body = JsonObject()
        body.addProperty("refreshToken", refreshToken)
        body.addProperty("orgId", getOrgId())
        return body
    }

    /**
     * Refreshes the access token and then retries the request
     * @param bundle The arguments of the request to retry
     * @param tag The tag of the request to retry
     * */
    open fun refreshTokenAndRetry(bundle: Bundle?, tag: String?) {
        // The refresh runs with the current refresh token. Any failure logs the user out with a
        // message through onTokenRefreshError instead of retrying.
        publishAction(UiAction.ShowLoading(true))
        compositeDisposable.add(
            dataManager.refreshAccessToken(buildRefreshTokenBody())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ authTokenModel ->
                    onTokenRefreshed(bundle, tag, authTokenModel)
                }, { throwable ->
                    onTokenRefreshError(throwable)
                })
        )
    }

    /**
     * For example, ("abc", true) gives {"deviceType":"android","deviceToken":"abc"}, and false
     * leaves out deviceType.
     */
    fun buildDeviceTokenBody(
        token: String?,
        includeDeviceType: Boolean
    ): JsonObject {
        val body = JsonObject()
        if (includeDeviceType) {
            body.addProperty("deviceType", "android")
        }
        body.addProperty("deviceToken", token)
        return body
    }

    /**
     * On failure, the error goes to handleError with apiOrgDetailsTag, so a successful token
     * refresh returns here through retry.
     */
    override fun fetchOrgDetails() {
        publishAction(UiAction.ShowLoading(true))
        compositeDisposable.add(
            dataManager.fetchOrganizationDetails(dataManager.accessToken)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ orgDetails ->
                    onOrgDetailsLoaded(orgDetails)
                }, { throwable ->
                    onOrgDetailsError(throwable)
                })
        )
    }

    /**
     * A null error shows the default API error. A 401 marked isUnauthorized refreshes and returns
     * without a message, while a 401 without it falls through to errorMessage or the generic text.
     * NETWORK shows the connection error, and every other kind shows the generic text.
     */
    override fun handleError(
        error: RetrofitException?,
        bundle: Bundle?,
        tag: String?
    ) {
        if (error == null) {
            publishAction(UiAction.ShowError(getString(R.string.api_default_error)))
            return
        }
        when (error.kind) {
            RetrofitException.Kind.HTTP -> {
                if (error.statusCode == 401) {
                    if (error.isUnauthorized) {
                        refreshTokenAndRetry(bundle, tag)
                        return
                    }
                }
                if (error.errorMessage != null) {
                    publishAction(UiAction.ShowError(error.errorMessage))
                } else {
                    publishAction(UiAction.ShowError(getString(R.string.some_error)))
                }
            }
            RetrofitException.Kind.NETWORK ->
                publishAction(UiAction.ShowError(getString(R.string.connection_error)))
            else -> publishAction(UiAction.ShowError(getString(R.string.some_error)))
        }
    }

    /**
     * Only a 401 marked isUnauthorized leads to a refresh; all other errors, and a null error, are
     * ignored with nothing published.
     */
    open fun handleRefreshError(error: RetrofitException?, bundle: Bundle?, tag: String?) {
        if (error == null) {
            return
        }
        when (error.kind) {
            RetrofitException.Kind.HTTP -> {
                if (error.statusCode == 401 && error.isUnauthorized) {
                    refreshTokenAndRetry(bundle, tag)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Every topic that registerPushTokens can subscribe is unsubscribed, whatever the stored user
     * type or premium role, so no earlier role's topics remain. The "wl_" topics are skipped for
     * org code "clp", as on the subscribe side.
     */
    fun unsubscribeTopics(orgCode: String) {
        // FCM
        firebaseMessaging.unsubscribeFromTopic(orgCode)
        firebaseMessaging.unsubscribeFromTopic("valmera_all")

        if (!TextUtils.equals(orgCode, "clp")) {
            firebaseMessaging.unsubscribeFromTopic("wl_all")
            firebaseMessaging.unsubscribeFromTopic("wl_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_students")
            firebaseMessaging.unsubscribeFromTopic("wl_parents")
            firebaseMessaging.unsubscribeFromTopic("wl_pro_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_non_pro_tutors")
        }

        firebaseMessaging.unsubscribeFromTopic("tutors")
        firebaseMessaging.unsubscribeFromTopic("students")
        firebaseMessaging.unsubscribeFromTopic("parents")
        firebaseMessaging.unsubscribeFromTopic("pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("non_pro_tutors")

        firebaseMessaging.unsubscribeFromTopic(orgCode + "_tutors")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_students")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_parents")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_non_pro_tutors")
    }

    /**
     * A null or empty token does nothing. For a non-premium tutor with org code "abc", this leaves
     * abc_unregistered_user and unregistered_user, then joins abc, the all-users topic, wl_all,
     * tutors, abc_tutors, non_pro_tutors, abc_non_pro_tutors, wl_tutors and wl_non_pro_tutors.
     * Other user types get only the org and all-users topics plus any "wl_all" subscription.
     */
    fun registerPushTokens(orgCode: String, fcmToken: String?) {
        if (!TextUtils.isEmpty(fcmToken)) {
            firebaseMessaging.unsubscribeFromTopic(orgCode + "_unregistered_user")
            firebaseMessaging.unsubscribeFromTopic("unregistered_user")

            firebaseMessaging.subscribeToTopic(orgCode)
            firebaseMessaging.subscribeToTopic("valmera_all")

            if (!TextUtils.equals(orgCode, "clp")) {
                firebaseMessaging.subscribeToTopic("wl_all")
            }

            if (dataManager.userType == AppConstants.UserType.TUTOR.value) {
                firebaseMessaging.subscribeToTopic("tutors")
                firebaseMessaging.subscribeToTopic(orgCode + "_tutors")
                if (isPremium()) {
                    firebaseMessaging.subscribeToTopic("pro_tutors")
                    firebaseMessaging.subscribeToTopic(orgCode + "_pro_tutors")
                } else {
                    firebaseMessaging.subscribeToTopic("non_pro_tutors")
                    firebaseMessaging.subscribeToTopic(orgCode + "_non_pro_tutors")
                }
                if (!TextUtils.equals(orgCode, "clp")) {
                    firebaseMessaging.subscribeToTopic("wl_tutors")
                    if (isPremium()) {
                        firebaseMessaging.subscribeToTopic("wl_pro_tutors")
                    } else {
                        firebaseMessaging.subscribeToTopic("wl_non_pro_tutors")
                    }
                }
            } else if (dataManager.userType == AppConstants.UserType.STUDENT.value) {
                firebaseMessaging.subscribeToTopic("students")
                firebaseMessaging.subscribeToTopic(orgCode + "_students")
                if (!TextUtils.equals(orgCode, "clp")) {
                    firebaseMessaging.subscribeToTopic("wl_students")
                }
            } else if (dataManager.userType == AppConstants.UserType.PARENT.value) {
                firebaseMessaging.subscribeToTopic("parents")
                firebaseMessaging.subscribeToTopic(orgCode + "_parents")
                if (!TextUtils.equals(orgCode, "clp")) {
                    firebaseMessaging.subscribeToTopic("wl_parents")
                }
            }

            // If the helper returns no CleverTap instance, the token is not pushed to it.
            val cleverTap: CleverTapAPI? = cleverTapSingleton.getCleverTapInstance(application)
            cleverTap?.pushFcmRegistrationId(fcmToken, true)


            fcmToken?.let { Freshchat.getInstance(application).setPushRegistrationToken(it) }
            fcmToken?.let { IntercomPushClient().sendTokenToIntercom(application, it) }
            // The token and the registered flag are stored only after the backend accepts the
            // token, in onPushTokenRegistered.
            compositeDisposable.add(
                dataManager.registerDeviceToken(
                    dataManager.accessToken,
                    buildDeviceTokenBody(fcmToken, true)
                )
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({ baseResponseModel ->
                        onPushTokenRegistered(fcmToken, baseResponseModel)
                    }, { throwable ->
                        onPushTokenError(throwable)
                    })
            )
        }
    }

    /**
     * The order is: optional message, third-party logouts, topic unsubscribe, logged-out mode,
     * then the session clears. ClearUserState is published before clearAppSession and
     * ResetAppState after it. ShowLoginScreen comes only when requested, and LogoutCleanupThread
     * is started last.
     */
    open fun performLogout(showMessage: Boolean, navigateToLogin: Boolean) {
        if (showMessage) {
            publishAction(UiAction.ShowMessage(getString(R.string.you_have_been_logged_out), null))
        }
        Freshchat.resetUser(application)
        Intercom.client().logout()
        unsubscribeTopics(getOrgCode())
        dataManager.loginMode = AppConstants.LoginMode.MODE_LOGGED_OUT.type
        // The device id is read before clearUserSession and clearOrgSession and written back after
        // them, so those two clears do not drop it.
        val savedDeviceToken: String? = dataManager.savedDeviceId
        dataManager.clearUserSession()
        dataManager.clearOrgSession()
        dataManager.savedDeviceId = savedDeviceToken
        publishAction(UiAction.ClearUserState())
        dataManager.clearAppSession()
        publishAction(UiAction.ResetAppState())
        p_2.f()
        WebEngage.get().user().logout()
        if (navigateToLogin) {
            publishAction(UiAction.ShowLoginScreen())
        }
        LogoutCleanupThread().start()
    }

    /* ---------- API Callbacks ------------------*/

    private fun onTokenRefreshed(
        bundle: Bundle?,
        tag: String?,
        authTokenModel: AuthTokenModel
    ) {
        // The new token is stored before retry, because the retried fetch reads
        // dataManager.accessToken when it builds its request.
        dataManager.accessToken = authTokenModel.authToken.token
        dataManager.tokenExpiryTime = authTokenModel.authToken.tokenExpiryTime
        // This is published before retry(), so any ShowLoading(true) that the retried request
        // posts stays shown while it runs.
        publishAction(UiAction.ShowLoading(false))
        retry(bundle, tag)
    }

    /**
     * Any refresh failure logs out with the logged-out message and navigates to login.
     */
    private fun onTokenRefreshError(throwable: Throwable) {
        publishAction(UiAction.ShowLoading(false))
        logout(true)
    }

    /**
     * Missing data reaches saveOrganizationDetails as null and is ignored, but
     * ShowOrgDetailsLoaded is still published.
     */
    private fun onOrgDetailsLoaded(orgDetailsResponse: OrgDetailsResponse) {
        publishAction(UiAction.ShowLoading(false))
        saveOrganizationDetails(orgDetailsResponse.orgDetailsData?.organizationDetails)
        publishAction(UiAction.ShowOrgDetailsLoaded())
    }

    /**
     * Throwables that are not RetrofitException are passed as null, so handleError shows the
     * default API error.
     */
    private fun onOrgDetailsError(throwable: Throwable) {
        publishAction(UiAction.ShowLoading(false))
        // throwable instanceof RetrofitException
        val e = if (throwable is RetrofitException) throwable else null
        handleError(e, null, apiOrgDetailsTag)
    }

    /**
     * Tax settings and the id are stored before the view is told, so observers of ShowFeeSettings
     * can read them from DataManager.
     */
    private fun onFeeSettingsLoaded(instalmentId: Int, feeSettingsModel: FeeSettingsModel) {
        dataManager.taxSettings = feeSettingsModel.feeSettings.tax
        dataManager.caretakerTutorId = instalmentId

        publishAction(UiAction.ShowLoading(false))
        publishAction(UiAction.ShowFeeSettings(feeSettingsModel))
    }

    /**
     * The view gets the fixed error message and ShowFeeError first, and then handleError may add
     * another error or start a token refresh. The bundle carries the id so retry can call
     * fetchFeeSettings with the same value.
     */
    private fun onFeeSettingsError(instalmentId: Int, throwable: Throwable) {
        publishAction(UiAction.ShowLoading(false))
        publishAction(UiAction.ShowMessage(getString(R.string.error_fetching_tax_settings), null))
        publishAction(UiAction.ShowFeeError())
        val bundle = Bundle().apply {
            putInt("CARETAKER_TUTOR_ID", instalmentId)
        }
        // throwable instanceof RetrofitException
        val e = if (throwable is RetrofitException) throwable else null
        handleError(e, bundle, apiFeeSettingsTag)
    }

    /**
     * A failed task, or one without a result, is dropped with no retry, so registration waits for
     * the next refreshFcmToken call.
     */
    private fun onFcmTokenTask(orgCode: String, task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) return
        val result: InstanceIdResult? = task.result
        if (result != null) {
            val fcmToken = result.token
            registerPushTokens(orgCode, fcmToken)
        }
    }

    private fun onPushTokenRegistered(
        fcmToken: String?,
        baseResponseModel: BaseResponseModel?
    ) {
        dataManager.fcmToken = fcmToken
        dataManager.isDeviceTokenRegistered = true
    }

    private fun onPushTokenError(throwable: Throwable?) {

    }

    /**
     * The two lists are checked on their own, and an empty list publishes nothing.
     */
    private fun onBlockedPackagesLoaded(blockedPackagesResponseModel: BlockedPackagesResponseModel) {
        val blockedPackages: ArrayList<String> =
            blockedPackagesResponseModel.data.blockedPackages
        if (blockedPackages.isNotEmpty()) {
            publishAction(UiAction.ShowBlockedPackages(blockedPackages))
        }
        val cmsBlockedPackages: ArrayList<String> =
            blockedPackagesResponseModel.data.cmsBlockedPackages
        if (StringUtils.isGreaterThan(cmsBlockedPackages.size, 0)) {
            if (cmsBlockedPackages.isNotEmpty()) {
                publishAction(UiAction.ShowCmsBlockedPackages(cmsBlockedPackages))
            }
        }
    }

    /**
     * Failures are only written to the debug log.
     */
    private fun onBlockedPackagesError(throwable: Throwable?) {
        Log.d("TAG", "fetchBlockedPackages: " + throwable?.getLocalizedMessage())
    }

    private fun onCreateLeadSuccess(response: CreateLeadResponse) {
        publishAction(UiAction.ShowLoading(false))
        publishAction(UiAction.ShowLeadCreated(response))
    }

    /**
     * Throwables that are not RetrofitException show a message with null text.
     */
    private fun onCreateLeadError(throwable: Throwable) {
        publishAction(UiAction.ShowLoading(false))
        // throwable instanceof RetrofitException
        val e = if (throwable is RetrofitException) throwable else null
        publishAction(UiAction.ShowMessage(e?.errorMessage, null))
    }

    /**
     * The application must be a ValmeraApplication, otherwise the cast throws. Only
     * GlobalSocketEvent reaches the UI, and other events are ignored.
     */
    open fun subscribeSocketEvents() {
        // The bus is subscribed on io and observed on the main thread. Each call adds another
        // subscription, so calling it twice delivers every event twice.
        compositeDisposable.add(
            (application as ValmeraApplication).socketEventBus.toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onSocketEvent(it)

            })
    }

    private fun onSocketEvent(event: BaseSocketEvent) {
        when(event) {
            is GlobalSocketEvent -> publishAction(UiAction.ShowSocketEvent(event))
            else -> Unit
        }
    }

    /**
     * After dispose, RxJava disposes any subscription later added to this composite at once, so
     * calls made after clearing deliver no results.
     */
    public override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }

    fun showLoading(isLoading: Boolean) {
        publishAction(UiAction.ShowLoading(isLoading))
    }

    companion object {

        /**
         * Each subclass passes its own fixed type number, from -1 to 14, so a view can branch on
         * the number as well as on the class.
         */
        sealed class UiAction(val type: Int) {

            class ShowError(val message: String?) : UiAction(-1)
            /**
             * This carries the failed request's bundle and tag, which the view can pass back to
             * retry.
             */
            class RetryRequest(val bundle: Bundle?, val tag: String?) :
                UiAction(0)

            class ShowMessage(
                val message: String? = null,
                val errorCode: Int? = null
            ) : UiAction(1)

            class ShowLoginScreen : UiAction(2)
            class ClearUserState : UiAction(3)
            class ResetAppState : UiAction(4)
            /**
             * Fetches publish true before a request; their success and error callbacks publish
             * false.
             */
            class ShowLoading(val isLoading: Boolean) :
                UiAction(5)

            class ShowFeeSettings(val feeSettingsModel: FeeSettingsModel) :
                UiAction(7)

            class ShowFeeError :
                UiAction(8)

            class ShowLeadCreated(val leadResponse: CreateLeadResponse?) :
                UiAction(9)

            class ShowOrgDetailsLoaded :
                UiAction(10)

            class ShowBlockedPackages(val blockedPackages: ArrayList<String>) :
                UiAction(11)

            class ShowMessageText(val message: String?) : UiAction(12)
            class ShowSocketEvent(val globalSocketEvent: GlobalSocketEvent) :
                UiAction(13)
            class ShowCmsBlockedPackages(val cmsBlockedPackages: ArrayList<String>) :
                UiAction(14)

        }
    }
}
