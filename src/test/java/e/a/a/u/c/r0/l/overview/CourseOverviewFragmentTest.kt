package e.a.a.u.c.r0.l.overview

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.course.CourseActivity
import backend.Courses
import co.shield.kyvjj.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class CourseOverviewFragmentTest : AppTest() {
    private lateinit var activity: CourseActivity

    private fun open(courseId: Int = 11, user: Int = 2) {
        signIn(user)
        activity = Robolectric.buildActivity(CourseActivity::class.java, Intent().putExtra("PARAM_COURSE_ID", courseId)).setup().get()
        waitUntil { shown(R.id.ll_data_present) || shown(R.id.ll_no_connection) }
    }

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The texts of the visible views of the screen. */
    private fun texts(view: View = activity.findViewById(R.id.fragment_container)): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theOverviewShowsTheCoursesNameDescriptionPriceAndContent() {
        open()
        val texts = texts()
        assertTrue(texts.contains("Physics for Class 12"))
        assertTrue(texts.any { it.startsWith("A complete course on Class 12 physics") })
        assertTrue(texts.contains("₹4999.00"))
        assertTrue(texts.containsAll(listOf("Coulomb's law", "Formula sheet")))
    }

    @Test
    fun aFailedLoadShowsTheNoConnectionState() {
        open(courseId = 99)
        assertTrue(shown(R.id.ll_no_connection))
        assertEquals("No such course", activity.findViewById<TextView>(R.id.tv_no_connection_msg).text.toString())
    }

    @Test
    fun pullToRefreshLoadsAgain() {
        open()
        Courses.course("11").getAsJsonObject("overview").getAsJsonObject("details").addProperty("name", "Physics for Class 12 (2027)")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !swipe.isRefreshing }
        assertTrue(texts().contains("Physics for Class 12 (2027)"))
    }
}
