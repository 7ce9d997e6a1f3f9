package co.valmera.app.data.model.student.dashboard

/** A test a student took: its type (AppConstants.TestType), date, score and solution page. */
class StudentBatchTest(
    val testId: Int = 0,
    val name: String? = null,
    val testType: Int? = null,
    val date: String? = null,
    val marksObtained: Float? = null,
    val totalMarks: Float? = null,
    val solutionUrl: String? = null
)
