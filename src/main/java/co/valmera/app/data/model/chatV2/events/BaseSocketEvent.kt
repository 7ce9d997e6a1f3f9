package co.valmera.app.data.model.chatV2.events

/** An event that arrives on the app's socket event bus. */
open class BaseSocketEvent
