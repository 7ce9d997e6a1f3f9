package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.app.Activity

/** Adds a delivery address for a course with physical shipment (its screen is not part of this app slice). */
class AddAddressActivity : Activity()
