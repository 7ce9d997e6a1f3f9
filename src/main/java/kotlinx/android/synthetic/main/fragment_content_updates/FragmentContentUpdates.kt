// The views of layout fragment_content_updates, as Kotlin Android Extensions would give them.
package kotlinx.android.synthetic.main.fragment_content_updates

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.shield.kyvjj.R

/**
 * Each getter looks its view up again on every access, and nothing is cached. requireView() throws
 * IllegalStateException when the fragment has no view, either before its view is created or after
 * it is destroyed.
 */
val Fragment.swipe_refresh_layout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipe_refresh_layout)
val Fragment.ll_no_connection: LinearLayout get() = requireView().findViewById(R.id.ll_no_connection)
val Fragment.ll_no_content: LinearLayout get() = requireView().findViewById(R.id.ll_no_content)
val Fragment.ll_main_content_updates: LinearLayout get() = requireView().findViewById(R.id.ll_main_content_updates)
/**
 * The generic findViewById takes the declared property type. If a layout id belongs to another
 * view class, the access fails with ClassCastException.
 */
val Fragment.tv_last_modified: TextView get() = requireView().findViewById(R.id.tv_last_modified)
val Fragment.tv_num_videos: TextView get() = requireView().findViewById(R.id.tv_num_videos)
val Fragment.tv_num_files: TextView get() = requireView().findViewById(R.id.tv_num_files)
val Fragment.tv_num_tests: TextView get() = requireView().findViewById(R.id.tv_num_tests)
val Fragment.rv_content_updates: RecyclerView get() = requireView().findViewById(R.id.rv_content_updates)
val Fragment.btn_accept_updates: Button get() = requireView().findViewById(R.id.btn_accept_updates)
