package app.utils

import android.content.Context
import android.widget.Toast

object AppConstants {

    /** The kinds of test a student takes. */
    enum class TestType(val value: Int) { Online(1), Offline(2), Practice(3), Subjective(4) }

    /** Where content is opened from. */
    enum class Source(val value: Int) { COURSE(1) }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    enum class UserType(val value: Int) { TUTOR(1), STUDENT(2), PARENT(3), GUEST(4) }

    enum class YesNo(val value: Int) { NO(0), YES(1) }

    /** The screens a help video is made for. */
    enum class HelpVideoType(val value: Int) { ADD_BATCH_MATERIAL(1) }

    enum class LoginMode(val type: Int) { MODE_LOGGED_OUT(0), MODE_LOGGED_IN(1) }
}
