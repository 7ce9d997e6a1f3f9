/*
 * A batch from a user's batch list: its id (0 when absent) and name.
 */
package co.valmera.app.data.model.studentprofile.batch

class BatchProgressModel(val batchId: Int = 0, val name: String? = null)
