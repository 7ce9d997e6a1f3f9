package co.valmera.app.data.model.videostore.content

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
    var courseId: Int = 0
) : Serializable {
    companion object {
        const val TYPE_FOLDER = "FOLDER"
        const val TYPE_VIDEO = "VIDEO"
        const val TYPE_DOCUMENT = "DOCUMENT"
        const val TYPE_TEST = "TEST"
    }
}
