/*
 * A confirmation dialog callback that deletes a content's offline download by its url and id,
 * redraws the fragment's list and closes the dialog.
 */
package e.a.a.u.c.r0.l.overview

import android.net.Uri
import app.client.core.ui.common.offline.download.OfflineDownloads
import app.client.core.ui.common.utils.dialog.ConfirmationDialog
import co.valmera.app.data.model.videostore.content.ContentBaseModel

/** Confirming the dialog cancels the content's offline download: its file and its record go. */
class DownloadCancelListener(
    private val dialog: ConfirmationDialog,
    private val fragment: CourseOverviewFragment,
    private val id: Int,
    private val content: ContentBaseModel,
    private val downloads: OfflineDownloads,
    private val isDeleting: Boolean
) : ConfirmationDialog.Callback {
    override fun onPositiveClick() {
        // A null url becomes an empty string before parsing.
        downloads.delete(Uri.parse(content.url.orEmpty()), id)
        fragment.adapter?.notifyDataSetChanged()
        dialog.dismiss()
    }
}
