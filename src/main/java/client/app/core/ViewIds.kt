package client.app.core

import co.shield.kyvjj.R

/** The ids of the views the screens look up. */
object ViewIds {
    const val swipe_refresh_layout = R.id.swipe_refresh_layout
    const val empty_view = R.id.empty_view
    const val recyclerView = R.id.recyclerView
}
