/*
 * The root Dagger component. Its factory binds the Application, and AppModule supplies the API
 * service and other dependencies. It exposes shared objects such as DataManager and the activity
 * subcomponent.
 */
package app.ui.common.di.component

import android.app.Application
import app.client.core.ui.common.offline.download.OfflineDownloads
import app.contacts.add.AddContactsPresenter
import app.data.DataManager
import app.ui.base.BaseViewModel
import app.ui.common.di.module.AppModule
import app.ui.country.LoginViewModel
import app.ui.login.otp.OtpLoginViewModel
import co.valmera.app.ui.freeresources.FreeResourcesViewModel
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {

    fun dataManager(): DataManager

    /**
     * Each call returns a new subcomponent.
     */
    fun activityComponent(): ActivityComponent

    fun offlineDownloads(): OfflineDownloads

    fun baseViewModel(): BaseViewModel

    fun loginViewModel(): LoginViewModel

    fun otpLoginViewModel(): OtpLoginViewModel

    fun addContactsPresenter(): AddContactsPresenter

    fun freeResourcesViewModel(): FreeResourcesViewModel

    @Component.Factory
    interface Factory {
        /**
         * The Application becomes injectable, and AppModule uses it to read the base URL.
         */
        fun create(@BindsInstance application: Application): AppComponent
    }
}
