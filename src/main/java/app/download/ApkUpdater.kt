/*
 * Keeps update APKs under filesDir/apk_download, each stored as "<versionCode>.apk", and handles
 * starting a download, checking for and deleting those files, and launching their install.
 * download cancels the current task before creating and executing a new one, so the object holds
 * at most one task at a time. The check and install methods find the file only by version code.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object ApkUpdater {
    /**
     * Only one task is kept; each download cancels the earlier one and creates a new one.
     */
    private var task: ApkDownloadTask? = null
    /**
     * With no task stored this does nothing except set the field to null again.
     */
    fun cancel() {
        task?.cancel(true)
        task = null
    }

    fun deleteOldApks(context: Context) {
        val curVerCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val downPath = "${context.filesDir.absolutePath}/apk_download"
        // Deletes each candidate from 0.apk up to the installed version inclusive, so versionCode
        // 12 checks 13 names; files for newer versions are kept.
        for (i in 0..curVerCode) {
            val file = File(downPath, "$i.apk")
            if (file.exists()) {
                file.delete()
            }
        }
    }

    fun isApkDownloaded(context: Context, verCode: Int): Boolean {
        val file = File("${context.filesDir.absolutePath}/apk_download", "$verCode.apk")
        return file.exists()
    }

    fun download(
        context: Context,
        url: String,
        verCode: Int,
        isQuiet: Boolean,
        listener: DownloadListener,
        notifyUtil: NotificationHelper,
    ) {
        cancel()
        task = ApkDownloadTask(context, url, verCode, isQuiet, listener, notifyUtil)
        task?.execute()
    }

    fun buildInstallIntent(context: Context, verCode: Int): Intent {
        val file = File("${context.filesDir.absolutePath}/apk_download", "$verCode.apk")
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.fenvotro.scoreapp.fileProvider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        return intent
    }

    fun install(context: Context, verCode: Int) {
        val intent = buildInstallIntent(context, verCode)
        context.startActivity(intent)
    }
}
