package co.valmera.app

import android.app.Application
import android.content.Context
import app.ui.common.di.component.AppComponent
import app.ui.common.di.component.DaggerAppComponent
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.Repository
import co.valmera.app.utils.RxBus

class ValmeraApplication : Application() {

    lateinit var appComponent: AppComponent

    /** The socket events the app receives, for every screen that listens. */
    val socketEventBus = RxBus<BaseSocketEvent>()

    private val rxBus = RxBus<Any>()

    /** The app's other events (a batch's new code ...). */
    fun rxBus() = rxBus

    /** The socket events (the same bus as socketEventBus). */
    fun eventBus() = socketEventBus

    private val repository = Repository()

    fun repository() = repository

    /** Whether downloaded videos are kept encrypted (YesNo), as the course last said. */
    var securedDownloads = 0
        private set

    fun setSecuredDownloads(secured: Int) {
        securedDownloads = secured
    }

    /** The kind of download in progress (2: course content). */
    var downloadType = 0

    fun getDownloadManager(secured: Boolean) = appComponent.offlineDownloads()

    override fun onCreate() {
        super.onCreate()
        instance = this
        appComponent = DaggerAppComponent.factory().create(this)
    }

    companion object {
        lateinit var instance: ValmeraApplication

        val context: Context get() = instance
    }
}
