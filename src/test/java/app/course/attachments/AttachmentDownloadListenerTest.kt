/*
 * Checks both outcomes of AttachmentDownloadListener in a bare Robolectric Activity. A finished
 * download toasts success and starts a view intent for the PDF. A failed one toasts failure and
 * opens the online PDF viewer on the attachment's url.
 */
package app.course.attachments

import android.app.Activity
import android.content.Intent
import co.shield.kyvjj.R
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachmentDownloadListenerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val listener = AttachmentDownloadListener(activity, Attachment("https://media.valmera.example/d/notes.pdf"))

    @Test
    fun aDownloadedFileIsAnnouncedAndOpened() {
        // The file must exist under filesDir; its content only needs to be non-empty.
        val file = File(activity.filesDir, "notes.pdf").apply { writeText("%PDF") }
        listener.onDownloadSuccess(file.path)
        assertEquals(activity.getString(R.string.file_successfully_downloaded_msg), ShadowToast.getTextOfLatestToast())
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        // The content scheme shows the file is shared through a content uri, not a file path.
        assertEquals("content", opened.data!!.scheme)
    }

    @Test
    fun aFailedDownloadFallsBackToTheOnlineViewer() {
        listener.onDownloadFailed("disk full")
        assertEquals(activity.getString(R.string.downloading_failed_try_again), ShadowToast.getTextOfLatestToast())
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, opened.component!!.className)
        // PARAM_DOC_URL carries the attachment's url unchanged.
        assertEquals("https://media.valmera.example/d/notes.pdf", opened.getStringExtra("PARAM_DOC_URL"))
    }
}
