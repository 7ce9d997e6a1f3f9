package app.client.core.ui.feature.files.download

/** Hears how a file download ends. */
interface DownloadListener {
    fun onDownloadSuccess(downloadFilePath: String)

    fun onDownloadFailed(errorMessage: String)

    fun onError(errorMessage: String)
}
