package app.utils

import android.app.Application
import com.clevertap.android.sdk.CleverTapAPI
import javax.inject.Inject

class CleverTapHelper @Inject constructor() {

    /** Null when the app has no CleverTap account set up. */
    fun getCleverTapInstance(application: Application): CleverTapAPI? = CleverTapAPI.getDefaultInstance(application)
}
