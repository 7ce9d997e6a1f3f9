package co.valmera.app.data.model.liveClasses

/**
 * A live class the tutor starts: the Agora channel, app id and tokens (agoraId for RTC, chatId for
 * RTM), what it is about and for which entity, and the camera and view settings (YesNo flags).
 */
class LiveSession(
    val uid: Int = 0,
    val channelName: String? = null,
    val appId: String? = null,
    val agoraId: String? = null,
    val chatId: String? = null,
    val title: String? = null,
    val tutorName: String? = null,
    val expectedDuration: Long = 0,
    val liveSessionId: Int = 0,
    val entityType: Int = 0,
    val entityId: Int = 0,
    val cameraProfileMobile: Int = 0,
    val lowQuality: Int = 0,
    val orientationMode: Int = 0,
    val showVideo: Int = 0,
    val showAspectRatio: Int = 0,
    val showFaceDetection: Int = 0
)
