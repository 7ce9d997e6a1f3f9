/*
 * A batch's code, null until it is set.
 */
package co.valmera.app.data.model.base

class BatchBaseModel(var batchCode: String? = null)
