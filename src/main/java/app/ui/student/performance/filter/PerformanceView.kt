/*
 * Callbacks through which a presenter gives the student performance screen its loading state and
 * its data: the performance result, the courses and batches to filter by, and the batch items for
 * a bottom sheet.
 */
package app.ui.student.performance.filter

import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import co.valmera.app.data.model.studentprofile.course.CourseModel
import co.valmera.app.data.model.studentprofile.performance.PerformanceResponseModel
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/** The student performance screen, as its presenter drives it. */
interface PerformanceView {
    fun showRefreshing()
    fun hideRefreshing()
    fun showEmptyState()
    fun onPerformanceLoaded(performanceResponseModel: PerformanceResponseModel)
    fun onCoursesLoaded(coursesData: ArrayList<CourseModel>)
    fun onBatchesLoaded(batches: ArrayList<BatchProgressModel>)
    fun onBatchItemsLoaded(items: List<MyBottomSheetDTO>)
}
