/*
 * Checks a server for a newer build of this app, asks the user, downloads the APK into the cache's
 * updates folder, verifies its SHA-256 and hands it to the system installer through a FileProvider
 * URI. Network work runs on one single-thread executor, and UI work is posted back to the main
 * looper. The checking and downloading flags stop overlapping checks or downloads.
 * pendingInstallApk holds a downloaded file that is waiting for the install-unknown-apps
 * permission, and resumePendingInstallIfAllowed picks it up once the user returns from settings.
 */
package com.lanrarex.child

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android 子端自更新器。
 *
 * 流程：
 * 1. 后台查询 /api/app/version（带当前 versionCode）
 * 2. 有更新 → 弹更新对话框 → 后台下载 APK 到缓存目录
 * 3. SHA-256 校验通过 → 通过 FileProvider + ACTION_VIEW 启动系统安装器
 */
class AppUpdater(val activity: Activity) {

    /**
     * Single thread, so the cleanup queued in init, each version check and each download run one
     * at a time in submission order; the cleanup therefore finishes before any later download
     * writes to the updates folder.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * compareAndSet on this flag drops a check that is requested while another is still running;
     * the flag is reset in the worker's finally block.
     */
    private val checking = AtomicBoolean(false)
    /**
     * Guards against two simultaneous downloads writing the same file; it is reset in
     * runDownloadTask's finally block, whatever the outcome.
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Remembered only while the install permission is missing, so the install can continue after
     * the user comes back from system settings.
     */
    private var pendingInstallApk: File? = null

    init {
        // 创建时清理上次可能未安装的残留文件
        cleanupOldApks()
    }

    private fun cleanupOldApks() {
        executor.execute(AppUpdaterRunnable(this, 0))
    }

    fun deleteOldApkFiles() {
        // Removes only regular files ending in .apk; any error is swallowed so a failed cleanup
        // never blocks checking or downloading.
        try {
            updatesDir().listFiles()?.forEach { file ->
                if (file.isFile && file.name.endsWith(".apk")) file.delete()
            }
        } catch (e: Throwable) {
            // 清理失败不影响后续流程
        }
    }

    /**
     * 检查更新。silent=true 时无更新或检查失败都不打扰用户。
     */
    fun checkForUpdate(silent: Boolean) {
        if (!checking.compareAndSet(false, true)) return
        val baseUrl = ServerPrefs.getServerUrl(activity).trimEnd('/')
        val versionUrl = "$baseUrl/api/app/version?platform=android&currentVersionCode=${BuildConfig.VERSION_CODE}"

        executor.execute {
            try {
                val connection = (URL(versionUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("Accept", "application/json")
                }
                val responseCode = connection.responseCode
                // A non-2xx reply reads the error stream, which can be null; the body then becomes
                // "" and the JSONObject parse below throws into the catch.
                val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                connection.disconnect()

                val json = JSONObject(body)
                val hasUpdate = json.optBoolean("hasUpdate", false)
                val releaseObj = json.optJSONObject("release")
                if (hasUpdate && releaseObj != null) {
                    var downloadUrl = releaseObj.optString("download_url", "")
                    // Relative links are resolved against the server: "/files/a.apk" becomes
                    // baseUrl + "/files/a.apk", while an empty or slash-less value falls back to
                    // baseUrl + "/api/app/latest.apk".
                    if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
                        downloadUrl = if (downloadUrl.startsWith("/")) "$baseUrl$downloadUrl" else "$baseUrl/api/app/latest.apk"
                    }
                    // A top-level forceUpdate overrides the release's force_update. The hash is
                    // lowercased, and an empty hash skips verification after download. A missing
                    // version_code defaults to the running build's code.
                    val release = RemoteReleaseInfo(
                        id = releaseObj.optString("id", ""),
                        versionCode = releaseObj.optInt("version_code", BuildConfig.VERSION_CODE),
                        versionName = releaseObj.optString("version_name", ""),
                        releaseNotes = releaseObj.optString("release_notes", ""),
                        forceUpdate = json.optBoolean("forceUpdate", releaseObj.optBoolean("force_update", false)),
                        fileName = releaseObj.optString("file_name", "LanraRexChild.apk"),
                        fileSize = releaseObj.optLong("file_size", 0L),
                        sha256 = releaseObj.optString("sha256", "").lowercase(),
                        downloadUrl = downloadUrl,
                    )
                    // The parsed release is posted to the main thread, since dialogs cannot be
                    // built on the executor thread.
                    mainHandler.post(DispatchRunnable(this, 5, release))
                } else if (!silent) {
                    mainHandler.post(AppUpdaterRunnable(this, 1))
                }
            } catch (t: Exception) {
                if (!silent) {
                    // A failed request, an unparsable body or a bad URL is reported only for a
                    // non-silent check; silent checks fail quietly.
                    mainHandler.post(DispatchRunnable(this, 3, t))
                }
            } finally {
                checking.set(false)
            }
        }
    }

    fun showUpToDateToast() {
        if (!activity.isFinishing) {
            Toast.makeText(activity, "当前已是最新版本（v2026.12.14-1649）", Toast.LENGTH_SHORT).show()
        }
    }

    fun showUpdateDialog(release: RemoteReleaseInfo) {
        // fileSize is in bytes and is shown in MiB, e.g. 15728640 / 1048576.0 gives "15.0 MB"; a
        // size of zero or less omits the line.
        val sizeMb = if (release.fileSize > 0) String.format("安装包大小：%.1f MB\n", release.fileSize / 1048576.0) else ""
        val notes = release.releaseNotes.ifBlank { "包含体验优化与问题修复" }
        val message = "发现新版本 v${release.versionName}（当前 v2026.12.14-1649）\n" +
                "$sizeMb\n更新内容：\n$notes"

        val builder = MaterialAlertDialogBuilder(activity)
        builder.setTitle(if (release.forceUpdate) "🚀 发现重要版本升级" else "🎉 发现新版本")
        builder.setMessage(message)
        // A forced update cannot be dismissed and has no "later" button, so upgrading is the only
        // way out of the dialog.
        builder.setCancelable(!release.forceUpdate)
        builder.setPositiveButton("立即升级", AppUpdaterReleaseDialogClickListener(this, release, 0))
        if (!release.forceUpdate) builder.setNegativeButton("稍后再说", null)
        builder.show()
    }

    fun startDownloadAndInstall(release: RemoteReleaseInfo) {
        // A second request during an active download is ignored.
        if (!downloading.compareAndSet(false, true)) return
        // A fresh flag is made for each download and shared between the cancel button and the read
        // loop on the worker thread.
        val cancelFlag = AtomicBoolean(false)

        // 下载进度对话框
        val density = activity.resources.displayMetrics.density
        // Converts 20dp to pixels; for example, a density of 2.0 gives 40px.
        val padding = (20 * density).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, (12 * density).toInt())
        }
        val statusText = TextView(activity).apply {
            text = "正在连接服务器下载 v${release.versionName}..."
            textSize = 14f
            setTextColor(0xFF2B2620.toInt())
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            // The bar is indeterminate when the size is unknown; updateDownloadProgress switches
            // it to determinate once a positive total exists.
            isIndeterminate = release.fileSize <= 0
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (12 * density).toInt()
            }
        }
        container.addView(statusText)
        container.addView(progressBar)

        val builder = MaterialAlertDialogBuilder(activity)
        builder.setTitle("正在下载更新")
        builder.setView(container)
        // Back and outside taps cannot close the dialog, so cancelling is possible only through
        // the button, which forced updates lack.
        builder.setCancelable(false)
        if (!release.forceUpdate) {
            builder.setNegativeButton("取消下载", DialogClickListener(1, cancelFlag))
        }
        val dialog = builder.create()
        dialog.show()

        executor.execute(BackgroundTask(this, release, cancelFlag, progressBar, statusText, dialog))
    }

    fun runDownloadTask(release: RemoteReleaseInfo, cancelFlag: AtomicBoolean, progressBar: ProgressBar, statusText: TextView, dialog: AlertDialog) {
        // The name depends only on versionCode, so a leftover from an earlier attempt at the same
        // version is deleted first.
        val outFile = File(updatesDir(), "LanraRex-v${release.versionCode}.apk")
        var connection: HttpURLConnection? = null
        try {
            if (outFile.exists()) outFile.delete()

            connection = (URL(release.downloadUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15000
                readTimeout = 30000
            }
            // Any non-2xx status throws and ends in the generic failure dialog with a retry
            // option.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("服务器返回 HTTP ${connection.responseCode}")
            }

            // Content-Length is preferred and the server's file_size is the fallback; if both are
            // 0 or less, progress shows only the bytes downloaded.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: release.fileSize
            val sha256 = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                FileOutputStream(outFile).use { output ->
                    val buf = ByteArray(16 * 1024)
                    var read: Int
                    var downloaded = 0L
                    var lastUpdate = 0L
                    while (true) {
                        // Cancellation is checked before each read, so a read that is blocked on
                        // the network delays it until data arrives or readTimeout expires.
                        if (cancelFlag.get()) throw InterruptedException("已取消下载")
                        read = input.read(buf)
                        if (read <= 0) break
                        output.write(buf, 0, read)
                        // The hash is fed with the same bytes as they are written, so the file
                        // never has to be read back.
                        sha256.update(buf, 0, read)
                        downloaded += read

                        // 节流进度更新到主线程
                        val now = System.currentTimeMillis()
                        // Progress posts are throttled to at most one every 120 ms. snapshot
                        // copies the changing counter so the posted runnable sees a fixed value.
                        if (now - lastUpdate >= 120) {
                            lastUpdate = now
                            val snapshot = downloaded
                            mainHandler.post(ProgressUiUpdater(snapshot, progressBar, total, statusText))
                        }
                    }
                }
            }

            // SHA-256 校验
            if (release.sha256.isNotEmpty()) {
                // Each digest byte becomes two lowercase hex digits; for example, 0x0a becomes
                // "0a", giving 64 characters in total.
                val actual = sha256.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(release.sha256, ignoreCase = true)) {
                    outFile.delete()
                    throw IllegalStateException("安装包完整性校验（SHA-256）未通过，请重试")
                }
            }

            // Only a fully read and, when a hash is given, verified file reaches the main thread
            // for installation.
            mainHandler.post(AppUpdateTask(dialog, this, outFile, 1))
        } catch (e: InterruptedException) {
            // A cancelled download deletes its partial file before the main-thread handling is
            // posted.
            outFile.delete()
            mainHandler.post(DispatchRunnable(dialog, 4, this))
        } catch (t: Exception) {
            outFile.delete()
            mainHandler.post {
                if (dialog.isShowing) dialog.dismiss()
                if (!activity.isFinishing) {
                    val failureBuilder = MaterialAlertDialogBuilder(activity)
                    failureBuilder.setTitle("下载更新失败")
                    // The exception message is shown when present, such as the HTTP status or the
                    // hash failure; otherwise a generic network hint is shown.
                    failureBuilder.setMessage(t.message ?: "请检查网络后重试")
                    failureBuilder.setPositiveButton("重试", AppUpdaterReleaseDialogClickListener(this, release, 1))
                    failureBuilder.setNegativeButton(if (release.forceUpdate) "关闭" else "取消", null)
                    failureBuilder.show()
                }
            }
        } finally {
            // These steps run on every path, so a retry from the failure dialog can start a new
            // download.
            connection?.disconnect()
            downloading.set(false)
        }
    }

    fun onDownloadComplete(dialog: AlertDialog, outFile: File) {
        if (dialog.isShowing) dialog.dismiss()
        // The installer is not started for a closing activity; the file stays in the updates
        // folder until the next cleanup.
        if (!activity.isFinishing && !activity.isDestroyed) {
            triggerApkInstall(outFile)
        }
    }

    /**
     * 拉起系统安装器。Android 8.0+ 未授权"安装未知应用"时，先引导用户到设置打开。
     */
    private fun triggerApkInstall(apkFile: File) {
        // From API 26 the user must grant this app permission to install packages before the
        // installer can be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val allowed = activity.packageManager.canRequestPackageInstalls()
            if (!allowed) {
                pendingInstallApk = apkFile
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle("需要开启「安装应用」权限")
                builder.setMessage("安装包已下载完成！请在接下来的系统设置中允许「成长小伙伴」安装更新包，返回后将自动继续安装。")
                builder.setPositiveButton("去开启", AppUpdaterDialogClickListener(this, 0))
                builder.setNegativeButton("取消", AppUpdaterDialogClickListener(this, 1))
                builder.show()
                return
            }
        }
        pendingInstallApk = null
        // The authority must match a provider declared in the manifest; a content URI lets the
        // installer read a file in this app's private cache.
        val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant gives the installer access to the URI. FLAG_ACTIVITY_NEW_TASK starts
            // the installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (t: Exception) {
            Toast.makeText(activity, "拉起系统安装器失败：${t.message}", Toast.LENGTH_LONG).show()
        }
    }

    fun openUnknownSourcesSettings() {
        // Opens this package's page for the unknown-sources setting; that settings action exists
        // only from API 26.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        activity.startActivity(intent)
    }

    fun clearPendingInstall() {
        pendingInstallApk = null
    }

    /** 用户授权安装权限返回后继续触发安装 */
    fun resumePendingInstallIfAllowed() {
        // Does nothing when no install is pending; a file that has since been deleted also clears
        // the pending state.
        val pending = pendingInstallApk ?: return
        if (!pending.exists()) {
            pendingInstallApk = null
            return
        }
        // If the permission is still missing, the file stays pending, so a later return from
        // settings can try again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            triggerApkInstall(pending)
        }
    }

    private fun updatesDir(): File {
        // Lives under cacheDir, and the directory is created on demand on each call.
        val dir = File(activity.cacheDir, "updates")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun shutdown() {
        // Interrupts any running task and makes later execute calls on this executor be rejected,
        // so the updater should not be used afterwards.
        executor.shutdownNow()
    }

    companion object {
        /** The download dialog's cancel button: the download loop stops at its next read. */
        @JvmStatic
        fun setCancelFlag(cancelFlag: AtomicBoolean, dialog: DialogInterface, which: Int) {
            cancelFlag.set(true)
        }

        @JvmStatic
        fun updateDownloadProgress(snapshot: Long, progressBar: ProgressBar, total: Long, statusText: TextView) {
            if (total > 0) {
                progressBar.isIndeterminate = false
                // Example: 5242880 of 20971520 bytes gives 25%. coerceIn caps the value if more
                // bytes arrive than the reported total.
                val percent = (snapshot * 100 / total).toInt().coerceIn(0, 100)
                progressBar.progress = percent
                statusText.text = String.format("已下载 %.1f MB / %.1f MB（%d%%）", snapshot / 1_048_576.0, total / 1_048_576.0, percent)
            } else {
                // The total is unknown, so only the downloaded amount in MiB is shown.
                statusText.text = String.format("已下载 %.1f MB...", snapshot / 1_048_576.0)
            }
        }
    }
}
