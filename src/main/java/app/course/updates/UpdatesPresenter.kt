package app.course.updates

import app.data.DataManager
import app.utils.AppConstants
import app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a course's content updates for the view, and accepts them for the user. */
class UpdatesPresenter<V : UpdatesView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {
    private var view: V? = null
    private var accepted = false

    fun attachView(view: V) {
        this.view = view
    }

    fun isUpdatesAccepted(): Boolean = accepted

    fun fetchUpdates(courseId: Int) {
        compositeDisposable.add(
            dataManager.getCourseUpdates(dataManager.accessToken, courseId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    accepted = it.data?.isAccepted == AppConstants.YesNo.YES.value
                    view?.showUpdates(it.data)
                }, {
                    view?.showUpdates(null)
                })
        )
    }

    fun acceptUpdates(courseId: Int) {
        compositeDisposable.add(
            dataManager.acceptCourseUpdates(dataManager.accessToken, courseId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    accepted = true
                    view?.onUpdatesAccepted()
                }, {
                    view?.showUpdates(null)
                })
        )
    }
}
