/*
 * Reacts to the outcome of an attachment download. On success it shows a short toast and hands the
 * saved file to FileUtils.open. On failure or error it shows a failure toast and opens
 * PdfViewerActivity with the attachment's URL instead.
 */
package app.course.attachments

import android.content.Context
import android.content.Intent
import android.widget.Toast
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.shield.kyvjj.R
import app.client.core.ui.feature.files.download.DownloadListener
import app.client.core.utils.FileUtils
import java.io.File

class AttachmentDownloadListener(private val context: Context, private val attachment: Attachment) : DownloadListener {

    override fun onDownloadSuccess(downloadFilePath: String) {
        Toast.makeText(
            context,
            context.getString(R.string.file_successfully_downloaded_msg),
            Toast.LENGTH_SHORT
        ).show()
        val downloadedFile = File(downloadFilePath)
        FileUtils.open(context, downloadedFile)
    }

    override fun onDownloadFailed(errorMessage: String) {
        // A failed download takes the same path as an error, so both end in the online viewer.
        onError(errorMessage)
    }

    override fun onError(errorMessage: String) {

        Toast.makeText(
            context,
            context.getString(R.string.downloading_failed_try_again),
            Toast.LENGTH_SHORT
        ).show()

        // fall back to viewing the document online
        val intentPDFViewer = Intent(context, PdfViewerActivity::class.java)
        // The viewer gets the remote URL, not a local path.
        intentPDFViewer.putExtra("PARAM_DOC_URL", attachment.url)
        context.startActivity(intentPDFViewer)
    }
}
