package co.valmera.app.data.model.videostore.overview.live

import co.valmera.app.data.model.batch.overview.BatchDetailsModel

/** An upcoming live class of a course, with the card that joins it. */
class UpcomingLiveModel(val id: Int = 0, val liveCard: BatchDetailsModel.LiveCard? = null)
