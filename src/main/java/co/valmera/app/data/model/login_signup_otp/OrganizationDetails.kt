/*
 * An organization's settings and counts: which features and modules are on, its help videos, its
 * YouTube and Facebook keys, its student and material totals with their dates, and its contact
 * details as raw JSON. Every field has a default, so missing values read as false, zero, null or
 * an empty list.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.jwplayer.HelpVideoData
import com.google.gson.JsonObject

class OrganizationDetails(
    val isContentStoreFeature: Boolean = false,
    val isStoreEnabled: Boolean = false,
    val isGroupStudyEnabled: Boolean = false,
    val helpVideos: ArrayList<HelpVideoData?> = ArrayList(),
    val youtubeKey: String? = null,
    val isWatermarkActive: Boolean = false,
    val isWebSocketEnabled: Boolean = false,
    val facebookAppId: String? = null,
    val totalStudents: Int = 0,
    val orgCreatedDate: String? = null,
    val totalSignedUp: Int = 0,
    val totalStudyMaterial: Int = 0,
    val appUsageStartDate: String? = null,
    val youtubeHtml: String? = null,
    val uxCamEnabled: Boolean = false,
    val restrictScreenCast: Boolean = false,
    val contactUs: JsonObject? = null,
    val features: List<String>? = null,
    val activeModules: List<String>? = null
)
