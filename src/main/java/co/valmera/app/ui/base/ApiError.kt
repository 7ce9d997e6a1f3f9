package co.valmera.app.ui.base

import co.valmera.app.data.network.retrofit.RetrofitException

/** A failed request as a screen's Resource carries it. */
class ApiError(val exception: RetrofitException?) : Exception(exception?.errorMessage ?: exception?.message, exception)
