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
 * arguments), and sets up its views in setUp or onViewCreated(view) once the view exists.
 */
abstract class BaseFragment : Fragment() {

    val metaData: MetaData? @JvmName("metaDataOf") get() = arguments?.getParcelable(getMetaDataKey())
    val tab: Tab? @JvmName("tabOf") get() = arguments?.getParcelable(getTabKey())
    val subTab: SubTabs? get() = arguments?.getParcelable(getSubTabKey())

    fun getMetaData() = metaData

    fun getTab() = tab

    @Suppress("DEPRECATION")
    val isVisibleToUser: Boolean get() = userVisibleHint

    private var dataLoaded = false

    fun isDataLoaded() = dataLoaded

    fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    fun getActivityComponent(): ActivityComponent =
        (requireActivity().application as ValmeraApplication).appComponent.activityComponent()

    open fun setUp(view: View) {}

    open fun onViewCreated(view: View) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUp(view)
        onViewCreated(view)
    }

    companion object {
        fun getMetaDataKey() = "PARAM_META_DATA"
        fun getTabKey() = "PARAM_TAB"
        fun getSubTabKey() = "PARAM_SUB_TAB"
    }
}
