package testing

import android.os.Looper
import androidx.lifecycle.LiveData
import backend.Backend
import co.shield.kyvjj.R
import co.valmera.app.ValmeraApplication
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/** Tests of the app as it runs: its Application and DI graph, against the backend stand-in. */
abstract class AppTest {
    val app: ValmeraApplication get() = RuntimeEnvironment.getApplication() as ValmeraApplication
    val component get() = app.appComponent

    @Before
    fun startBackend() {
        Backend.start(URI(app.getString(R.string.api_base_url)).port)
    }

    /** Gives the user a valid session. */
    fun signIn(userId: Int) {
        component.dataManager().accessToken = Backend.issueAccessToken(userId).get("token").asString
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Observes the LiveData until a value meets the condition, and gives that value. */
    fun <T> LiveData<T>.await(condition: (T) -> Boolean): T {
        val values = mutableListOf<T>()
        observeForever { values.add(it) }
        waitUntil { values.any(condition) }
        return values.first(condition)
    }

    /** Lets requests in flight finish when nothing shows that they have. */
    fun settle() {
        runCatching { waitUntil(1_000) { false } }
    }
}
