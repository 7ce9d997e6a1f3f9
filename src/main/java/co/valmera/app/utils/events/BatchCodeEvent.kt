package co.valmera.app.utils.events

/** Sent on the app's bus when a batch's code changes. */
class BatchCodeEvent(val batchCode: String?)
