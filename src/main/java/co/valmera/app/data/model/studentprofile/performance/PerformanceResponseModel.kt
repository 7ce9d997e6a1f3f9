/*
 * A performance answer: the student's tests, defaulting to an empty list when the server sends
 * none.
 */
package co.valmera.app.data.model.studentprofile.performance

import co.valmera.app.data.model.student.dashboard.StudentBatchTest

class PerformanceResponseModel(val data: Data = Data()) {
    class Data(val performanceData: ArrayList<StudentBatchTest> = ArrayList())
}
