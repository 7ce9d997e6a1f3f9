package co.valmera.app.ui.tutor.batchdetails.resources.playvideo

import android.app.Activity

/** The YouTube player (its screen is not part of this app slice). */
class PlayVideoActivity : Activity()
