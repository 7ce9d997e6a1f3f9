/*
 * Shows the splash pager. The number of pages follows the length of a string-array resource, and
 * each page is a fragment made for its position.
 */
package app.ui.login.otp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import co.shield.kyvjj.R

/**
 * The launcher: pages through the splash slides, one SplashSlideFragment per subtitle.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The number of pages is the number of subtitles, so four entries give four pages.
        val slides = resources.getStringArray(R.array.splash_revamp_sub_text).size
        findViewById<ViewPager2>(R.id.pager).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = slides
            // The position is passed on so each slide can pick its own entry from the arrays.
            override fun createFragment(position: Int): Fragment = SplashSlideFragment.newInstance(position)
        }
    }
}
