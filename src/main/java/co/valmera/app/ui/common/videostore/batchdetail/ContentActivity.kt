package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity

/** A course's content, a folder at a time (its screen is not part of this app slice). */
class ContentActivity : Activity()
