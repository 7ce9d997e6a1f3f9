/*
 * Base class for the app's fragments. onViewCreated runs initViews and then the one-argument hook.
 * onDestroyView releases any ButterKnife unbinder that was set. Permission requests go through the
 * fragment's own request, so their results return to this fragment, which turns them into a single
 * granted flag.
 */
package app.ui.base

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.ui.common.di.component.ActivityComponent
import butterknife.Unbinder
import co.valmera.app.ValmeraApplication

/**
 * The app's fragments: they reach the DI graph through activityComponent, set up their views in
 * initViews (and the onViewCreated(view) hook) once the view exists, show toasts and ask for
 * runtime permissions, whose answer comes back through onPermissionResult.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Set by subclasses through setUnBinder and released in onDestroyView.
     */
    private var unbinder: Unbinder? = null
    private var rootView: ViewGroup? = null

    /**
     * Each read asks the app component for a new ActivityComponent. requireActivity throws when
     * the fragment is not attached.
     */
    val activityComponent: ActivityComponent
        get() = (requireActivity().application as ValmeraApplication).appComponent.activityComponent()

    open fun initViews(view: View?) {}

    open fun onViewCreated(view: View) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs before the hook, so the hook can rely on views that initViews set up.
        initViews(view)
        onViewCreated(view)
    }

    override fun onDestroyView() {
        // Unbinds before super so the bound views are released while the view is still being torn
        // down.
        unbinder?.unbind()
        super.onDestroyView()
    }

    fun setUnBinder(unbinder: Unbinder) {
        this.unbinder = unbinder
    }

    fun setRootView(view: ViewGroup) {
        rootView = view
    }

    fun getApplicationInstance() = requireActivity().application

    fun showToast(message: String?) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(@StringRes message: Int) = showToast(getString(message))

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    fun checkPermission(permission: String) = hasPermission(permission)

    /**
     * The fragment's own request is used, so the answer comes to this fragment's
     * onRequestPermissionsResult and not to the activity's.
     */
    fun requestPermission(requestCode: Int, vararg permissions: String) {
        @Suppress("DEPRECATION")
        requestPermissions(permissions, requestCode)
    }

    /**
     * Both this and requestRuntimePermissions only forward to requestPermission.
     */
    fun askPermissions(requestCode: Int, vararg permissions: String) = requestPermission(requestCode, *permissions)

    fun requestRuntimePermissions(requestCode: Int, vararg permissions: String) = requestPermission(requestCode, *permissions)

    /** The answer to a permission request: whether every permission asked for was granted. */
    open fun onPermissionResult(requestCode: Int, isAllGranted: Boolean) {}

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is interrupted, counts as not granted. For example,
        // [GRANTED, DENIED] gives false.
        onPermissionResult(requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
