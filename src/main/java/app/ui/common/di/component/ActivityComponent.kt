/*
 * A Dagger subcomponent that fills the @Inject fields of the listed fragments, each through its
 * own inject method.
 */
package app.ui.common.di.component

import app.course.updates.CourseUpdatesFragment
import app.ui.student.performance.filter.PerformanceFragment
import dagger.Subcomponent
import e.a.a.u.c.p0.assignment.StudentAssignmentFragment
import e.a.a.u.c.r0.l.overview.CourseOverviewFragment

/** Injects the screens. */
@Subcomponent
interface ActivityComponent {

    /**
     * Dagger matches the exact declared type, so a subclass of one of these fragments needs its
     * own method here.
     */
    fun inject(fragment: CourseUpdatesFragment)

    fun inject(fragment: PerformanceFragment)

    fun inject(fragment: StudentAssignmentFragment)

    fun inject(fragment: CourseOverviewFragment)
}
