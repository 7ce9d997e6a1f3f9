package co.valmera.app.data.model.chatV2.events

/** A socket event meant for every screen. */
class GlobalSocketEvent : BaseSocketEvent()
