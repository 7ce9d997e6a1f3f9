package app.utils.events

/** Sent on the app's bus with a yes/no: the course screen records it (as its enabled flag) and reloads the overview. */
class BooleanEvent(private val value: Boolean?) {

    fun getValue(): Boolean? = value
}
