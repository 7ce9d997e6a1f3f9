package app.ui.base

/** The state of a request as a screen observes it: loading, its data, its error, or nothing to show. */
class Resource<T> private constructor(val status: Status, val data: T?, val error: Throwable?) {

    enum class Status { LOADING, SUCCESS, ERROR, EMPTY }

    companion object {
        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null)

        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(error: Throwable?, data: T? = null): Resource<T> = Resource(Status.ERROR, data, error)

        fun <T> empty(data: T?): Resource<T> = Resource(Status.EMPTY, data, null)
    }
}
