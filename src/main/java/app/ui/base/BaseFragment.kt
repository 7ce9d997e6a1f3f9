package app.ui.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.common.di.component.ActivityComponent
import co.valmera.app.ValmeraApplication

/**
 * The app's fragments: they reach the DI graph through activityComponent and set up their views in
 * initViews once the view exists.
 */
abstract class BaseFragment : Fragment() {

    val activityComponent: ActivityComponent
        get() = (requireActivity().application as ValmeraApplication).appComponent.activityComponent()

    open fun initViews(view: View?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }
}
