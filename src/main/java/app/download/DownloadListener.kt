/*
 * Callback contract for ApkDownloadTask, one method for each stage of a download.
 */
package app.download

/**
 * Told by ApkDownloadTask on the main thread: onStart before the download, then onSuccess or
 * onFailure. A cancelled download calls neither.
 */
interface DownloadListener {
    fun onStart()

    fun onFailure()

    fun onSuccess()
}
