package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity

/** Another course's overview, opened from a suggested course (its screen is not part of this app slice). */
class OnlineBatchDetailActivity : Activity()
