package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity

/** A chat with one participant (its screen is not part of this app slice). */
class ChatWindowActivity : Activity()
