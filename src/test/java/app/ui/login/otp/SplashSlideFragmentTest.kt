/*
 * Checks the onboarding slides shown by SplashActivity under Robolectric. slide() adds a new
 * SplashSlideFragment for a position with commitNow, so its view exists as soon as it returns.
 * texts() then reads the title and subtitle, and imageOf() reads the resource id the image's
 * drawable was created from, through its shadow.
 */
package app.ui.login.otp

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import co.shield.kyvjj.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashSlideFragmentTest {

    private val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun slide(position: Int): SplashSlideFragment {
        val fragment = SplashSlideFragment.newInstance(position)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun texts(fragment: SplashSlideFragment) = fragment.requireView().let {
        listOf(it.findViewById<TextView>(R.id.title).text.toString(), it.findViewById<TextView>(R.id.subtitle).text.toString())
    }

    @Test
    fun launcherShowsTheWelcomeSlideFirst() {
        // Idling the main looper runs pending work, so the launcher's first slide is in place
        // before its title is read.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = activity.findViewById<TextView>(R.id.title)
        assertEquals("Welcome to Valmera", shown.text.toString())
    }

    @Test
    fun slideZeroWelcomesWithTheAppName() {
        val fragment = slide(0)
        // Slide 0 has a fixed welcome title, subtitle item 0 and the launcher icon.
        assertEquals(listOf("Welcome to Valmera", activity.resources.getStringArray(R.array.splash_revamp_sub_text)[0]), texts(fragment))
        assertEquals(R.mipmap.ic_launcher, imageOf(fragment))
    }

    @Test
    fun slideNShowsArrayItemNMinusOneWithItsImage() {
        val fragment = slide(2)
        assertEquals(
            listOf(activity.resources.getStringArray(R.array.splash_revamp_text)[1], activity.resources.getStringArray(R.array.splash_revamp_sub_text)[2]),
            texts(fragment)
        )
        assertEquals(R.drawable.ic_splash_communication, imageOf(fragment))
    }

    private fun imageOf(fragment: SplashSlideFragment) =
        shadowOf(fragment.requireView().findViewById<ImageView>(R.id.image).drawable).createdFromResId
}
