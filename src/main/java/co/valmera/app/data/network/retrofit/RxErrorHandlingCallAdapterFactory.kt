/*
 * Wraps Retrofit's stock RxJava 2 adapter factory so that a service method returning Single fails
 * only with a RetrofitException, built by RetrofitException.from. Any other type the stock adapter
 * produces comes back unchanged, and so do its errors.
 */
package co.valmera.app.data.network.retrofit

import io.reactivex.Single
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.Type

/**
 * RxJava 2 call adapters whose Single failures arrive as RetrofitException.
 */
class RxErrorHandlingCallAdapterFactory : CallAdapter.Factory() {
    private val rx = RxJava2CallAdapterFactory.create()

    /**
     * When the stock factory can't adapt returnType, this returns null, so Retrofit goes on to its
     * next factory.
     */
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        @Suppress("UNCHECKED_CAST")
        val adapter = rx.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        return object : CallAdapter<Any, Any> {
            override fun responseType(): Type = adapter.responseType()
            /**
             * Only a Single gets the error mapping; Observable, Maybe, Completable and Flowable
             * results pass through as they are.
             */
            override fun adapt(call: Call<Any>): Any = when (val result = adapter.adapt(call)) {
                is Single<*> -> result.onErrorResumeNext { e: Throwable -> Single.error(RetrofitException.from(e)) }
                else -> result
            }
        }
    }
}
