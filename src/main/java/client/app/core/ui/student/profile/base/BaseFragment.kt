package client.app.core.ui.student.profile.base

import android.os.Bundle
import android.view.View
import app.ui.common.di.component.ActivityComponent
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.SubTabs
import co.valmera.app.data.model.studentprofile.Tab
import androidx.fragment.app.Fragment

/**
 * A tab of a student's profile: it shows the student of metaData for its tab and sub-tab (from its
 * arguments), and sets up its views in setUp once the view exists.
 */
abstract class BaseFragment : Fragment() {

    val metaData: MetaData? get() = arguments?.getParcelable(getMetaDataKey())
    val tab: Tab? get() = arguments?.getParcelable(getTabKey())
    val subTab: SubTabs? get() = arguments?.getParcelable(getSubTabKey())

    fun getActivityComponent(): ActivityComponent =
        (requireActivity().application as ValmeraApplication).appComponent.activityComponent()

    abstract fun setUp(view: View)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUp(view)
    }

    companion object {
        fun getMetaDataKey() = "PARAM_META_DATA"
        fun getTabKey() = "PARAM_TAB"
        fun getSubTabKey() = "PARAM_SUB_TAB"
    }
}
