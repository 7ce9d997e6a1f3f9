package app.client.core.data.analytics.uxcam

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/** UXCam session events; UXCam needs the app's key, which can't be had here, so each event is only logged. */
@Singleton
class UxCamSingleton @Inject constructor() {

    fun logEvent(eventName: String, properties: HashMap<String, Any>) {
        Log.i("Analytics", "UXCam $eventName $properties")
    }
}
