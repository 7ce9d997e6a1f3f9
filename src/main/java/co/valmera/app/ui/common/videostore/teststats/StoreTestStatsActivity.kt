package co.valmera.app.ui.common.videostore.teststats

import android.app.Activity

/** A course test's attempts and scores (its screen is not part of this app slice). */
class StoreTestStatsActivity : Activity()
