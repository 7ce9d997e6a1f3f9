package co.valmera.app.ui.common.liveClasses

import android.app.Activity
import android.content.Context
import android.content.Intent

/** The live classes of a course or batch (its screen is not part of this app slice). */
class AgoraLiveClassesActivity : Activity() {
    companion object {
        fun getIntent(context: Context, entityType: String, liveId: String, isAgora: Boolean): Intent =
            Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_ENTITY_TYPE", entityType)
                .putExtra("PARAM_LIVE_ID", liveId)
                .putExtra("PARAM_IS_AGORA", isAgora)
    }
}
