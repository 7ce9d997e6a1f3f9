package co.valmera.app.data.model.videostore.content

import co.valmera.app.data.model.base.GsonParcelable
import co.valmera.app.data.model.base.gsonCreator
import java.io.Serializable

/** An item of a course's content: a folder, a video, a document or a test (type). */
class ContentBaseModel(
    val id: Int = 0,
    val name: String? = null,
    val type: String? = null,
    val url: String? = null,
    val isTestNative: Int? = null,
    val testId: Int? = null,
    val cmsAccessToken: String? = null,
    val testUrl: String? = null,
    var sourceType: String? = null,
    val videoType: String = "",
    var lastSeek: Long? = null,
    val durationInMiliSecond: Long? = null,
    var courseId: Int = 0,
    /** A test's attempts: all it allows (-1 when unlimited) and those left. */
    val totalAttempts: Int = 0,
    val numberOfAttemptsRemaining: Int = 0,
    /** Null until the test has been scored. */
    val scoredMarks: Double? = null,
    /** The kind of test (AppConstants.TestType). */
    val typeOfTest: Int? = null,
    val emblem: Emblem? = null,
    /** Whether a download is kept encrypted (YesNo), and the host that serves the video's files. */
    val securedDownloads: Int? = null,
    val host: String? = null,
    /** The download state recorded for it (3: already on the device). */
    var status: Int = 0,
    /** How often, and for how long (ms), the video may be watched; null when not restricted. */
    val videoMaxCount: Int? = null,
    val videoMaxDuration: Long? = null
) : Serializable {

    /** A badge shown on a test (its text and colour); it travels to the test stats screen. */
    class Emblem(val text: String? = null, val color: String? = null) : GsonParcelable(), Serializable {
        companion object {
            @JvmField
            val CREATOR = gsonCreator<Emblem>()
        }
    }

    companion object {
        const val TYPE_FOLDER = "FOLDER"
        const val TYPE_VIDEO = "VIDEO"
        const val TYPE_DOCUMENT = "DOCUMENT"
        const val TYPE_TEST = "TEST"
    }
}
