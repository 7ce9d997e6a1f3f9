package co.valmera.app.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An app-wide event bus: what is sent reaches every current subscriber. */
class RxBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun send(event: T) = subject.onNext(event)

    fun toObservable(): Observable<T> = subject
}
