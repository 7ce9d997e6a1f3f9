package app.client.core.utils

class ChatDateFormatter private constructor() {

    /** Where a video is played from: videoType holds one of these. */
    enum class VideoType(val type: String) { YOUTUBE("youtube"), EXO_HOSTED("exo_hosted") }

    /**
     * An ISO-8601 duration, as video services give it, as hours:minutes:seconds ("PT1H2M3S" gives
     * "01:02:03"); any other text is given back as it is.
     */
    fun format(duration: String): String {
        val parts = Regex("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matchEntire(duration) ?: return duration
        return parts.groupValues.drop(1).joinToString(":") { it.ifEmpty { "0" }.padStart(2, '0') }
    }

    companion object {
        private val instance = ChatDateFormatter()

        fun getInstance() = instance
    }
}
