/*
 * Reads a student's id and name, the tab's category, the sub-tab and a comma-separated filter list
 * from the launching intent. It builds the MetaData, Tab and SubTabs models from them and titles
 * the screen with the student's name. It then hosts either the assignments fragment or the
 * performance fragment in its container.
 */
package app.ui.student.profile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.student.performance.filter.PerformanceFragment
import co.shield.kyvjj.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.SubTabFilter
import co.valmera.app.data.model.studentprofile.SubTabs
import co.valmera.app.data.model.studentprofile.Tab
import e.a.a.u.c.p0.assignment.StudentAssignmentFragment

/**
 * A student's profile tab, performance or (PARAM_TAB "assignments") assignments: the student (PARAM_USER_ID, PARAM_USER_NAME), the tab's category
 * (PARAM_TAB_CATEGORY) and sub-tab (PARAM_SUB_TAB_ID, PARAM_SUB_TAB_NAME), and the filters it offers
 * (PARAM_FILTERS: dateRange, testType, batchIdColl, courses, comma separated).
 */
class StudentProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)
        // A missing user id gives -1, and a missing name gives null, which also becomes the title.
        val metaData = MetaData(intent.getIntExtra("PARAM_USER_ID", -1), intent.getStringExtra("PARAM_USER_NAME"))
        // Each name is trimmed, so "dateRange, testType" gives the filters "dateRange" and
        // "testType". With no PARAM_FILTERS extra, the filters are null for both the tab and the
        // sub-tab.
        val filters = intent.getStringExtra("PARAM_FILTERS")?.split(',')?.map { SubTabFilter(it.trim()) }?.let { ArrayList(it) }
        // The category and the sub-tab id each default to 1 when the extra is absent.
        val tab = Tab(intent.getIntExtra("PARAM_TAB_CATEGORY", 1), filters)
        val subTab = SubTabs(intent.getIntExtra("PARAM_SUB_TAB_ID", 1), intent.getStringExtra("PARAM_SUB_TAB_NAME"), filters)
        title = metaData.name
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the one already there, which a second replace would throw away.
        if (savedInstanceState == null) {
            // Any PARAM_TAB other than "assignments", including none, opens the performance tab;
            // the assignments fragment gets no sub-tab.
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    if (intent.getStringExtra("PARAM_TAB") == "assignments") StudentAssignmentFragment.newInstance(metaData, tab)
                    else PerformanceFragment.newInstance(metaData, tab, subTab)
                )
                .commit()
        }
    }
}
