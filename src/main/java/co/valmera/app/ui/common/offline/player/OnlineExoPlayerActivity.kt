package co.valmera.app.ui.common.offline.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import co.valmera.app.data.model.videostore.content.ContentBaseModel

/** The player of hosted videos (its screen is not part of this app slice). */
class OnlineExoPlayerActivity : Activity() {
    companion object {
        fun createIntent(context: Context, content: ContentBaseModel, mode: Int): Intent =
            Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra("PARAM_CONTENT", content)
                .putExtra("PARAM_PLAYER_MODE", mode)
    }
}
