package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.app.Activity

/** Picks, edits or deletes the delivery addresses of a course with physical shipment (its screen is not part of this app slice). */
class EditDeleteAddressActivity : Activity()
