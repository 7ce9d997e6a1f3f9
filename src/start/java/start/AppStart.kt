package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.utils.AppConstants
import backend.Accounts
import backend.Backend
import co.valmera.app.ValmeraApplication
import co.shield.kyvjj.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

/**
 * The app's start in Robolectric (the host): run by ./start, not by the test suite. Launches the
 * backend stand-in (stubs/backend) and the Activity named by -Dactivity with the extras of -Dextras (key=value, one a line; 5 is an Int, 5L a Long,
 * true/false a Boolean, anything else a String) and prints the texts the screen shows. With native
 * graphics (-Dgraphics=NATIVE) it also saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        Backend.start(URI(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).port)
        // -Duser=<id>: the app starts signed in as that user of the backend's seed.
        System.getProperty("user").orEmpty().toIntOrNull()?.let { signIn(it) }
        val name = System.getProperty("activity").orEmpty().ifEmpty { "app.ui.login.otp.SplashActivity" }
        val intent = Intent().setClassName(RuntimeEnvironment.getApplication(), name)
        putExtras(intent, System.getProperty("extras").orEmpty())
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("=== $name shows:")
        printTexts(root)
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== saved target/screen.png")
        }
    }

    companion object {
        /** Puts the extras (key=value, one a line, as ./start passes them: a value keeps its commas) into the intent. */
        fun putExtras(intent: Intent, extras: String) = extras.split('\n').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            when {
                value.matches(Regex("-?\\d+")) -> intent.putExtra(key, value.toInt())
                value.matches(Regex("-?\\d+L")) -> intent.putExtra(key, value.dropLast(1).toLong())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
    }

    private fun signIn(userId: Int) {
        val user = Accounts.user(userId) ?: error("no user $userId in the backend's seed")
        (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager().apply {
            accessToken = Backend.issueAccessToken(userId).get("token").asString
            this.userId = userId
            userName = user.get("name").asString
            userType = user.get("type").asInt
            loginMode = AppConstants.LoginMode.MODE_LOGGED_IN.type
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
