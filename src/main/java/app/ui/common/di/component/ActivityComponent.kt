package app.ui.common.di.component

import app.course.updates.CourseUpdatesFragment
import dagger.Subcomponent

/** Injects the screens. */
@Subcomponent
interface ActivityComponent {

    fun inject(fragment: CourseUpdatesFragment)
}
