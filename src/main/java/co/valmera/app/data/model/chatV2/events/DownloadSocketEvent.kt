package co.valmera.app.data.model.chatV2.events

/** A download of a content item (id) has moved on. */
class DownloadSocketEvent(val id: Int? = null) : BaseSocketEvent()
