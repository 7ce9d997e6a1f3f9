/*
 * Callbacks from the assignment presenter: showRefreshing and hideRefreshing bracket each
 * assignment load. A load ends in showAssignments (unfiltered), showAssignmentList (filtered) or
 * onFetchFailed (error or empty list).
 */
package e.a.a.u.c.p0.assignment

import co.valmera.app.data.model.studentprofile.Assignment.AssignmentModel
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import co.valmera.app.data.model.studentprofile.course.CourseModel

/** The student assignments screen, as its presenter drives it. */
interface AssignmentView {
    fun showRefreshing()
    fun hideRefreshing()
    fun showAssignments(batches: ArrayList<AssignmentModel>)
    fun showAssignmentList(batches: ArrayList<AssignmentModel>)
    fun fetchAssignments()
    fun onFetchFailed()
    fun showBatches(batches: ArrayList<BatchProgressModel>)
    fun showCourses(list: ArrayList<CourseModel>)
}
