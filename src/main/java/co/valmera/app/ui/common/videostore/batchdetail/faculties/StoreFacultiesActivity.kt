package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.app.Activity

/** A course's faculties, and adding one (its screen is not part of this app slice). */
class StoreFacultiesActivity : Activity()
