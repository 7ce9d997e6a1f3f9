/*
 * Every member has a default body, so an implementer overrides only what it needs. The defaults do
 * nothing, return false, null or empty values, or return a new UserBaseModel; isNetworkConnected
 * is the one check that defaults to true.
 */
package app.ui.base

import android.os.Bundle
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import permission.model.PermissionEnum

/**
 * What a ViewModel offers its screen and the BaseViewModel it delegates to. BaseViewModel keeps
 * the navigator it is given and hands it the retries of requests it does not own.
 */
interface AuthNavigator {

    fun fetchFeeSettings(instalmentId: Int) {}

    fun getSavedOrganizationDetails(): OrganizationDetails? = null

    fun getCurrentUser(): UserBaseModel = UserBaseModel()

    fun retry(bundle: Bundle?, tag: String?) {}

    /** The retry hooks: BaseViewModel hands a navigator the retries of the requests it owns. */
    fun onRetry(bundle: Bundle?, tag: String?) {}

    fun retryApiCall(params: Bundle?, apiName: String?) {}

    fun getPermissionEnumsList(vararg permissions: String): List<PermissionEnum> = emptyList()

    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> = emptyArray()

    /**
     * Built from getPermissionEnums, so overriding that method changes this one too. By default
     * both return an empty array.
     */
    fun requestPermissions(vararg permissions: String): Array<PermissionEnum?> = arrayOf<PermissionEnum?>(*getPermissionEnums(*permissions))

    fun isParent(): Boolean = false

    fun isTutor(): Boolean = false

    fun isStudent(): Boolean = false

    fun isGuest(): Boolean = false

    fun isFaculty(): Boolean = false

    fun isPremium(): Boolean = false

    fun refreshFcmToken(orgCode: String?) {}

    fun ensureStudentSelected(): Boolean = false

    fun hasValidSession(): Boolean = false

    fun getOrganizationDetails(): OrganizationDetails? = null

    fun createLead(instalmentId: Int?) {}

    fun getHelpVideos(): ArrayList<HelpVideoData?> = ArrayList()

    /**
     * Returns whatever getHelpVideos gives unless overridden.
     */
    fun getHelpVideoList(): ArrayList<HelpVideoData?>? = getHelpVideos()

    fun logout(showLoggedOutMessage: Boolean) {}

    fun fetchOrgDetails() {}

    fun handleError(error: RetrofitException?, bundle: Bundle?, tag: String?) {}

    fun handleApiError(error: RetrofitException?, bundle: Bundle?, tag: String?) {}

    /**
     * An implementer that does not override this is treated as online.
     */
    fun isNetworkConnected(): Boolean = true

    fun isDataLoading(): Boolean = false

    fun showMessage(data: Bundle?, key: String?) {}

    fun hasBatchAccess(): Boolean = false

    fun isSubscribed(): Boolean = false

    fun isDownloadAllowed(): Boolean = false

    fun isBatchLocked(): Boolean = false
}
