package app.ui.common.di.component

import app.course.updates.CourseUpdatesFragment
import app.ui.student.performance.filter.PerformanceFragment
import dagger.Subcomponent
import e.a.a.u.c.p0.assignment.StudentAssignmentFragment

/** Injects the screens. */
@Subcomponent
interface ActivityComponent {

    fun inject(fragment: CourseUpdatesFragment)

    fun inject(fragment: PerformanceFragment)

    fun inject(fragment: StudentAssignmentFragment)
}
