package app.client.core.utils

import android.content.Context
import android.content.Intent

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

    /**
     * Shares a course: its name and, on the next line, its link (or the coupon code that goes with it).
     * The text is the same whether or not the user has bought the course.
     */
    fun shareCourse(isPurchased: Boolean, courseName: String?, link: String?, context: Context) =
        share(context, listOfNotNull(courseName, link).joinToString("\n"), null)

    fun shareCourseLink(isPurchased: Boolean, courseName: String?, couponCode: String?, context: Context) =
        shareCourse(isPurchased, courseName, couponCode, context)

    /** Offers the text to the apps that share text (the chooser titled as given, or untitled for null). */
    fun share(context: Context, text: String, title: CharSequence?) {
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title))
    }

    companion object {
        private val instance = ChatDateFormatter()

        fun getInstance() = instance
    }
}
