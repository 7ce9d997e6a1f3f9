/*
 * Checks the course overview's rendering: the loaded course's name, description, price and content
 * titles, the no-connection state carrying the load error's message, and a reload on pull to
 * refresh.
 */
package e.a.a.u.c.r0.l.overview

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Courses
import co.shield.kyvjj.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourseOverviewFragmentTest : OverviewTest() {

    @Test
    fun theOverviewShowsTheCoursesNameDescriptionPriceAndContent() {
        open()
        val texts = texts()
        assertTrue(texts.contains("Physics for Class 12"))
        assertTrue(texts.any { it.startsWith("A complete course on Class 12 physics") })
        assertTrue(texts.contains("₹4999.00"))
        assertTrue(texts.containsAll(listOf("Coulomb's law", "Capacitors")))
    }

    @Test
    fun aFailedLoadShowsTheNoConnectionState() {
        // Course 99 fails to load, and the message from that failure is shown in the no-connection
        // view.
        open(courseId = 99)
        assertTrue(shown(R.id.ll_no_connection))
        assertEquals("No such course", activity.findViewById<TextView>(R.id.tv_no_connection_msg).text.toString())
    }

    @Test
    fun pullToRefreshLoadsAgain() {
        open()
        // Renaming in the seed after the first load means the new name appears only if refresh
        // fetches again. The private listener is reached by reflection, and the wait ends when the
        // fragment clears the refreshing flag.
        Courses.course("11").getAsJsonObject("overview").getAsJsonObject("details").addProperty("name", "Physics for Class 12 (2027)")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !swipe.isRefreshing }
        assertTrue(texts().contains("Physics for Class 12 (2027)"))
    }
}
