package app.client.core.ui.common.offline.download

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentManager
import app.ui.common.di.component.AppComponent
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The course content saved for offline use: the files (in the app's own storage) and each
 * content's download status by id. A finished or deleted download is announced on the app's event bus.
 */
@Singleton
class OfflineDownloads @Inject constructor(private val application: Application) {
    private val dir = File(application.filesDir, "downloads")
    private val statuses = application.getSharedPreferences("downloads", Context.MODE_PRIVATE)
    private val client = OkHttpClient()

    fun status(id: String): Int = statuses.getInt(id, NONE)

    fun setStatus(id: String, status: Int) = statuses.edit().putInt(id, status).apply()

    /** Records the content (as JSON) with its status, queued when it has none yet. */
    fun add(content: ContentBaseModel) {
        val id = content.id.toString()
        statuses.edit().putString("content_$id", Gson().toJson(content)).putInt("url_${content.url}", content.id)
            .putInt(id, if (status(id) == NONE) content.status.takeIf { it > 0 } ?: QUEUED else status(id)).apply()
    }

    fun fileFor(uri: Uri): File = File(dir, uri.lastPathSegment ?: uri.toString().hashCode().toString())

    fun isDownloaded(uri: Uri) = fileFor(uri).exists()

    /** Fetches the file in the background; the content recorded for that URL is then marked done. */
    fun download(uri: Uri) {
        val contentId = statuses.getInt("url_$uri", NONE).takeIf { it != NONE }
        Thread {
            val ok = runCatching {
                client.newCall(Request.Builder().url(uri.toString()).build()).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code()}" }
                    dir.mkdirs()
                    fileFor(uri).outputStream().use { out -> response.body()!!.byteStream().copyTo(out) }
                }
            }.isSuccess
            contentId?.let { setStatus(it.toString(), if (ok) DONE else NONE) }
            if (ok) (application as ValmeraApplication).eventBus().send(DownloadSocketEvent(contentId))
        }.start()
    }

    /** Removes the saved file and forgets the content; the deletion is announced on the event bus. */
    fun delete(uri: Uri, contentId: Int) {
        fileFor(uri).delete()
        statuses.edit().remove(contentId.toString()).remove("content_$contentId").remove("url_$uri").apply()
        (application as ValmeraApplication).eventBus().send(DownloadUpdateSocketEvent(isDeleted = true))
    }

    companion object {
        const val NONE = -1
        const val QUEUED = 0
        const val DOWNLOADING = 1
        const val DONE = 3
    }
}

/** Whether the file of this URL is saved offline. */
fun AppComponent.isDownloaded(uri: Uri): Boolean? = offlineDownloads().isDownloaded(uri)

/** Saves a video (of the given name and type, from host) for offline use. */
fun AppComponent.downloadVideo(
    fragmentManager: FragmentManager, name: String?, uri: Uri, extension: String,
    downloads: OfflineDownloads, secured: Boolean, host: String?
) = downloads.download(uri)
