/*
 * Supplies dependencies that cannot be constructor-injected: the Retrofit ApiService,
 * CompositeDisposable and FirebaseMessaging.
 */
package app.ui.common.di.module

import android.app.Application
import co.shield.kyvjj.R
import co.valmera.app.data.network.ApiService
import co.valmera.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory
import com.google.firebase.messaging.FirebaseMessaging
import dagger.Module
import dagger.Provides
import io.reactivex.disposables.CompositeDisposable
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

@Module
class AppModule {

    /** The backend's address is the api_base_url setting. */
    @Provides
    @Singleton
    fun apiService(application: Application): ApiService = Retrofit.Builder()
        .baseUrl(application.getString(R.string.api_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())
        .build()
        .create(ApiService::class.java)

    /**
     * This binding has no scope, so each injection gets a new CompositeDisposable.
     * GuestLoginViewModel and PerformancePresenter therefore never share one.
     */
    @Provides
    fun compositeDisposable() = CompositeDisposable()

    /**
     * The Firebase instance is fetched on each injection, not cached by this component.
     */
    @Provides
    fun firebaseMessaging(): FirebaseMessaging = FirebaseMessaging.getInstance()
}
