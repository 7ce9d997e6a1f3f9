package co.valmera.app.ui.live

import android.app.Activity

/** A tutor's live session (its screen is not part of this app slice). */
class GoLiveActivity : Activity()
