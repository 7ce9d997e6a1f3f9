/*
 * Shows one splash slide: newInstance stores a position in the arguments, onCreate reads it back,
 * and onViewCreated uses it to pick the image, title and subtitle at that index.
 */
package app.ui.login.otp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.databinding.SplashSlideBinding
import co.shield.kyvjj.R

class SplashSlideFragment: Fragment() {

    private var binding: SplashSlideBinding? = null
    /**
     * Throws if called before onCreateView has set binding.
     */
    fun getBinding(): SplashSlideBinding = binding!!

    /**
     * Index into the three lists built in onViewCreated; stays 0 when the fragment has no
     * arguments, as when it is created without newInstance.
     */
    private var position = 0

    companion object {
        fun newInstance(position: Int): SplashSlideFragment {
            val fragment = SplashSlideFragment()
            val args = Bundle()
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt("position")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SplashSlideBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only three images, so a position above 2 throws here.
        val splashImages = arrayListOf(R.mipmap.ic_launcher, R.drawable.ic_structured_content, R.drawable.ic_splash_communication)
        //To show app name in title
        val title = resources.getStringArray(R.array.splash_revamp_text).toList().toMutableList().apply {
            add(0, String.format(getString(R.string.welcome_to), getString(R.string.app_name)))
        }
        // Not shifted like the titles, so subtitle[position] reads the array entry at the same
        // index as the image.
        val subtitle = resources.getStringArray(R.array.splash_revamp_sub_text).toList()

        getBinding().apply {
            image.setImageResource(splashImages[position])
            this.title.text = title[position]
            this.subtitle.text = subtitle[position]
        }
    }
}
