/*
 * Keeps the session in three SharedPreferences stores and forwards every ApiService call to the
 * injected api through Kotlin delegation. Each var is bound by a Pref delegate to one store and
 * keyed by the property's own name, so every read and write goes to the preferences and nothing is
 * cached here. Values kept as JSON are parsed or written with a new Gson on each access.
 * getOrgSettings is the only call here that also writes a store: it saves the response before
 * passing it to observers.
 */
package app.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.ui.base.Resource
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.ApiService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's data: the stored session values (three SharedPreferences stores: the user's session,
 * the organization's and the app's) and the backend's API calls.
 */
@Singleton
class DataManager @Inject constructor(application: Application, private val api: ApiService) : ApiService by api {

    /**
     * Each store is a separate file, so each clear method below wipes one store and leaves the
     * other two alone.
     */
    private val user = application.getSharedPreferences("user_session", Context.MODE_PRIVATE)
    private val org = application.getSharedPreferences("org_session", Context.MODE_PRIVATE)
    private val app = application.getSharedPreferences("app_session", Context.MODE_PRIVATE)

    // The user's session
    var accessToken by user.string()
    /**
     * The key is the property name ("refreshToken" here), so renaming a property here loses the
     * value already stored under the old name.
     */
    var refreshToken by user.string()
    var tokenExpiryTime by user.long()
    var sessionId by user.string()
    var guestId by user.string()
    var savedDeviceId by user.string()
    var userId by user.int()
    var userName by user.string()
    var userEmail by user.string()
    var userMobile by user.string()
    var userType by user.int()
    var userImageUrl by user.string()
    var userDob by user.string()
    var userBio by user.string()
    var userCreatedDate by user.string()
    var userRole by user.string()
    var studentId by user.int()
    var tutorId by user.int()
    var parentId by user.int()
    var studentsJson by user.string()
    var parentsJson by user.string()
    var premiumExpiry by user.string()
    var premiumStatus by user.int()
    var premiumType by user.int()
    var upgradeToProJson by user.string()
    var isSmsEnabled by user.boolean()
    var isEmailsEnabled by user.boolean()
    var isNotificationsEnabled by user.boolean()
    var taxSettings by user.float()
    var caretakerTutorId by user.int()

    // The organization's session
    var organizationDetailsJson by org.string()
    var contactUsJson by org.string()
    var isContentStoreFeature by org.boolean()
    var isStoreEnabled by org.boolean()
    var isGroupStudyEnabled by org.boolean()
    var youtubeKey by org.string()
    var isWatermarkActive by org.boolean()
    var isWebSocketEnabled by org.boolean()
    var facebookAppId by org.string()
    var totalStudents by org.int()
    var orgCreatedDate by org.string()
    var totalSignedUp by org.int()
    var totalStudyMaterial by org.int()
    var appUsageStartDate by org.string()
    var youtubeHtml by org.string()
    var isUxCamEnabled by org.boolean()
    var isScreenRestricted by org.boolean()
    private var orgSettings by org.string()
    private var helpVideosJson by org.string()
    /**
     * Gson returns null for a null string, so with nothing stored the getter gives an empty list.
     * Each read parses a new list, so changes to it are kept only when the list is assigned back.
     */
    var helpVideos: ArrayList<HelpVideoData?>
        get() = Gson().fromJson(helpVideosJson, object : TypeToken<ArrayList<HelpVideoData?>>() {}.type) ?: ArrayList()
        set(value) { helpVideosJson = Gson().toJson(value) }

    // The app's session
    var loginMode by app.int()
    /**
     * With nothing stored this reads -1, while the other int properties read 0.
     */
    var currentStudentId by app.int(-1)
    var fcmToken by app.string()
    var isDeviceTokenRegistered by app.boolean()
    var isRefreshingFcmToken by app.boolean()
    /**
     * A null or empty token counts as not set.
     */
    val isFcmTokenSet: Boolean get() = !fcmToken.isNullOrEmpty()

    /** A guest's id is the token the backend knows the guest by. */
    fun getGuestToken(): String? = guestId

    fun getLoggedInMode(): Int = loginMode

    /** The org settings last fetched, as JSON. */
    fun getOrgSettingsJson(): String? = orgSettings

    /** Fetches the org settings (kept for getOrgSettingsJson); the LiveData shows the request's states. */
    fun getOrgSettings(countryCode: String, timeZone: String, orgId: Int, orgCode: String): LiveData<Resource<OrgSettingsResponse>> {
        // Starts as LOADING, so observers see the request in progress before any response arrives.
        val result = MutableLiveData<Resource<OrgSettingsResponse>>(Resource.loading())
        // The request is subscribed on the io scheduler with no observeOn, so both callbacks run
        // off the main thread, which is why they use postValue.
        api.orgSettings(countryCode, timeZone, orgId, orgCode).subscribeOn(Schedulers.io()).subscribe({
            // Stored before success is posted, so getOrgSettingsJson already returns this response
            // when observers hear of it. An error leaves the previous JSON in place.
            orgSettings = Gson().toJson(it)
            result.postValue(Resource.success(it))
        }, {
            result.postValue(Resource.error(it))
        })
        return result
    }

    /** How many times this user has opened the course's overview. */
    fun getCourseViewCount(courseId: Int): Int = app.getInt("courseViews_$courseId", 0)

    /**
     * The key is per course, so course 42 is kept under "courseViews_42". It lives in the app
     * store, so clearAppSession resets every count.
     */
    fun setCourseViewCount(courseId: Int, count: Int) = app.edit().putInt("courseViews_$courseId", count).apply()

    /**
     * The organization JSON is parsed again on each call. With nothing stored the parse gives null
     * and both checks return false.
     */
    fun isFeatureEnabled(feature: String): Boolean = organizationDetails()?.features?.contains(feature) == true

    fun isModuleActive(module: String): Boolean = organizationDetails()?.activeModules?.contains(module) == true

    private fun organizationDetails(): OrganizationDetails? =
        Gson().fromJson(organizationDetailsJson, OrganizationDetails::class.java)

    /**
     * apply clears the in-memory values at once and writes them to disk in the background.
     */
    fun clearUserSession() = user.edit().clear().apply()

    fun clearOrgSession() = org.edit().clear().apply()

    fun clearAppSession() = app.edit().clear().apply()

    /**
     * Defaults when a key is missing: null for strings, 0 for ints unless another default is
     * given, 0L, 0f and false.
     */
    private fun SharedPreferences.string() = Pref<String?>(this, { getString(it, null) }, { k, v -> putString(k, v) })
    private fun SharedPreferences.int(default: Int = 0) = Pref(this, { getInt(it, default) }, { k, v -> putInt(k, v) })
    private fun SharedPreferences.long() = Pref(this, { getLong(it, 0L) }, { k, v -> putLong(k, v) })
    private fun SharedPreferences.float() = Pref(this, { getFloat(it, 0f) }, { k, v -> putFloat(k, v) })
    private fun SharedPreferences.boolean() = Pref(this, { getBoolean(it, false) }, { k, v -> putBoolean(k, v) })

    /** A value kept in a SharedPreferences store under the property's name. */
    private class Pref<T>(
        val prefs: SharedPreferences,
        val read: SharedPreferences.(String) -> T,
        val write: SharedPreferences.Editor.(String, T) -> Unit
    ) : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T = prefs.read(property.name)
        // Each assignment opens its own editor and commits it with apply, so setting several
        // properties makes several separate writes.
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit().apply { write(property.name, value) }.apply()
    }
}
