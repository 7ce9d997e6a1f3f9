package e.a.a.u.c.r0.l.overview

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.course.CourseActivity
import co.shield.kyvjj.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.AppTest

/** Tests of the course overview as its host shows it, against the backend stand-in. */
abstract class OverviewTest : AppTest() {
    lateinit var activity: CourseActivity

    fun open(courseId: Int = 11, user: Int = 2) {
        signIn(user)
        component.dataManager().userType = backend.Accounts.user(user)!!.get("type").asInt
        activity = Robolectric.buildActivity(CourseActivity::class.java, Intent().putExtra("PARAM_COURSE_ID", courseId)).setup().get()
        waitUntil { shown(R.id.ll_data_present) || shown(R.id.ll_no_connection) }
    }

    val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as CourseOverviewFragment

    fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun view(id: Int): View = activity.findViewById(id)

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The texts of the visible views of the screen. */
    fun texts(view: View = activity.findViewById(R.id.fragment_container)): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Row n of a list, laid out. */
    fun row(list: Int, position: Int): View {
        val rows = activity.findViewById<RecyclerView>(list)
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 480, 4000)
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Row n of a list, bound as the list binds it (laid out or not, as in a sheet or a horizontal list). */
    fun bound(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    /** The shown texts of every row of a list. */
    fun rowTexts(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).flatMap { i ->
        listOf(R.id.tv_content_name, R.id.tv_content_detail).map { bound(list, i).findViewById<TextView>(it) }
            .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }.map { it.text.toString() }
    }

    /** The Activity the screen started last. */
    fun started(): Intent = shadowOf(activity).nextStartedActivity
}
