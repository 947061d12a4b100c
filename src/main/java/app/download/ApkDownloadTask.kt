/*
 * Streams an APK over HTTP into the app's files directory on an AsyncTask, reporting whole-percent
 * progress to NotificationHelper and the outcome to DownloadListener. onPreExecute and
 * onPostExecute run on the main thread around doInBackground, and every IOException, a non-200
 * answer included, becomes a false result.
 */
package app.download

import android.content.Context
import android.os.AsyncTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the APK of verCode into filesDir/apk_download/<verCode>.apk. Progress is shown with
 * notification id 100 unless isQuiet. A failed download removes its partial file; a cancelled one
 * tells the listener nothing.
 */
class ApkDownloadTask(
    private val context: Context,
    private val url: String,
    private val verCode: Int,
    private val isQuiet: Boolean,
    private val listener: DownloadListener,
    private val notifyUtil: NotificationHelper,
) : AsyncTask<Void, Int, Boolean>() {

    override fun onPreExecute() {
        listener.onStart()
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        // The path depends on verCode alone, so a second download of the same version overwrites
        // the earlier file.
        val file = File("${context.filesDir.absolutePath}/apk_download", "$verCode.apk")
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Any status but 200 is thrown, so the catch below logs it, deletes the file and
            // returns false.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            val total = connection.contentLength
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var percent = -1
                    var count = input.read(buffer)
                    // isCancelled is checked once per chunk, so cancel() stops the copy after the
                    // current write; otherwise the loop ends when read returns -1.
                    while (count >= 0 && !isCancelled) {
                        output.write(buffer, 0, count)
                        done += count
                        // percent starts at -1 so the first chunk publishes, and later chunks
                        // publish only when the whole percentage changes: with total 100000, 8192
                        // bytes give 8 and 16384 give 16. With an unknown length (contentLength
                        // -1) progress always equals percent, so nothing is published. done is a
                        // Long, so done * 100 cannot overflow for large files.
                        val progress = if (total > 0) (done * 100 / total).toInt() else percent
                        if (progress != percent) {
                            percent = progress
                            publishProgress(percent)
                        }
                        count = input.read(buffer)
                    }
                }
            }
            true
        } catch (e: IOException) {
            Logger.error(e)
            file.delete()
            false
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (!isQuiet) notifyUtil.showNotification("APK下载中", "${values[0]}%", 100, null)
    }

    override fun onPostExecute(result: Boolean) {
        if (result) listener.onSuccess() else listener.onFailure()
    }
}
