package co.valmera.app.data.model.batch.list

/** What a co-owner of a batch may do there. */
class BatchCoownerSettings
