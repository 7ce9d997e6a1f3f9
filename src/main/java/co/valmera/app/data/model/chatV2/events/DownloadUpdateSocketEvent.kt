package co.valmera.app.data.model.chatV2.events

/** A downloaded content item has changed, or has been deleted. */
class DownloadUpdateSocketEvent(val isDeleted: Boolean = false) : BaseSocketEvent()
