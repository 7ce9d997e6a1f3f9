package client.app.core

import co.shield.kyvjj.R

/** The ids of the views the screens look up. */
object ViewIds {
    const val swipe_refresh_layout = R.id.swipe_refresh_layout
    const val empty_view = R.id.empty_view
    const val recyclerView = R.id.recyclerView
    const val rv_assignment = R.id.rv_assignment
    const val imageView = R.id.imageView
    const val empty_view_text = R.id.empty_view_text
}
