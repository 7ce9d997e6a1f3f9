package co.valmera.app.data

import co.valmera.app.utils.RxBus
import io.reactivex.Observable

/** What the app learns of courses while it runs: changes to a course's settings reach its screens. */
class Repository {
    private val courseUpdates = RxBus<Any>()

    fun publishCourseUpdate(update: Any) = courseUpdates.send(update)

    fun getCourseUpdates(): Observable<Any> = courseUpdates.toObservable()
}
