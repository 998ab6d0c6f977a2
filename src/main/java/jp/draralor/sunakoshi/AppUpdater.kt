/*
 * Checks a server for a newer app build and, if the user agrees, downloads the APK and opens the
 * system installer. checkForUpdate fetches the version JSON on a background thread and shows the
 * offer dialog on the UI thread. Accepting calls startUpdate, which checks the
 * install-from-this-app permission and then calls downloadAndInstall. downloadAndInstall queues a
 * DownloadManager job, shows a progress dialog and polls the job every 400ms on the main looper
 * until it succeeds, fails or is cancelled. Two pieces of state are shared across calls: the
 * downloadRunning flag and the dismissed versionCode in SharedPreferences.
 */
package jp.draralor.sunakoshi

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * アプリ内アップデート。
 *
 *  ・サーバの最新版情報を確認し、バージョンが上がっていたら更新を案内するダイアログを出す。
 *  ・承認されたら APK を DownloadManager でダウンロードして端末内に保存 → インストーラを起動。
 *
 * 注意:
 *  端末は「提供元不明のアプリ」を許可する設定が必要。未許可の場合は
 *  許可画面へ案内する（許可後に再度更新ボタンを押せば進む）。
 */
object AppUpdater {

    /**
     * Download source passed to DownloadManager in downloadAndInstall.
     */
    const val APK_URL = "https://updates.example/download/suii-yosoku-app.apk"
    const val APK_PATH = "/download/suii-yosoku-app.apk"
    const val APK_PATH_OLD = "/download/sunakoshi-app.apk"

    private const val VERSION_URL = "https://updates.example/api/app-version"
    /**
     * A fixed file name in the app-specific Downloads folder, so a leftover copy from an earlier
     * run is deleted before each new download.
     */
    private const val APK_FILE_NAME = "sunakoshi-app-update.apk"
    private const val PREFS_NAME = "app_update"
    /**
     * Holds a single versionCode, so declining a newer version overwrites the earlier refusal.
     */
    private const val KEY_DISMISSED_CODE = "dismissed_version_code"

    /**
     * Blocks a second download; it is set only after enqueue succeeds and cleared when the
     * progress dialog is dismissed or the activity is destroyed.
     */
    @Volatile
    private var downloadRunning = false

    /** インストール済み APK の versionCode を取得する。 */
    @Suppress("DEPRECATION")
    private fun installedVersionCode(context: Context): Long {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28+ longVersionCode also carries versionCodeMajor in the upper 32 bits; older
        // releases only expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode
        } else {
            pInfo.versionCode.toLong()
        }
    }

    /** 起動時に呼ぶ：新バージョンがあればダイアログを表示する。 */
    fun checkForUpdate(activity: Activity) {
        // The network call cannot run on the main thread, and each early return below ends the
        // check silently without touching the UI.
        Thread {
            val latest: JSONObject = fetchLatestVersion() ?: return@Thread
            // optLong falls back to -1 when the key is missing or not numeric, and the next check
            // drops such responses; e.g. versionCode 12 with installed 12 stops at the <=
            // comparison.
            val latestCode = latest.optLong("versionCode", -1L)
            val latestName = latest.optString("versionName", "")
            if (latestCode < 0L) return@Thread

            val current = installedVersionCode(activity)
            // 既に最新（または新しい）ならUIには触らない。
            if (latestCode <= current) return@Thread

            val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // 「後で」で却下したバージョンは次の更新で再度案内する（同じ版には出さない）。
            if (prefs.getLong(KEY_DISMISSED_CODE, -1L) == latestCode) return@Thread

            activity.runOnUiThread {
                // The activity may have finished during the network wait, and a dialog cannot be
                // attached to a window that is gone.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("更新があります")
                    .setMessage("最新版 $latestName が利用可能です。更新しますか？")
                    .setPositiveButton("更新する") { _, _ -> startUpdate(activity) }
                    .setNegativeButton("後で") { _, _ ->
                        prefs.edit().putLong(KEY_DISMISSED_CODE, latestCode).apply()
                    }
                    .show()
            }
        }.start()
    }

    /** サーバから最新版情報を取得する。失敗時は null。 */
    private fun fetchLatestVersion(): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            // An https URL yields an HttpsURLConnection, a subclass, so the cast holds.
            conn = URL(VERSION_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.useCaches = false
            // Any status other than 200 counts as no information; the finally block still
            // disconnects.
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // Malformed text makes JSONObject throw JSONException, which the catch turns into
            // null.
            JSONObject(text)
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** 「更新する」を押したときに呼ばれる。 */
    fun startUpdate(activity: Activity) {
        // While the progress dialog is up the flag is true, so a repeated tap only shows a toast.
        if (downloadRunning) {
            Toast.makeText(activity, "更新をダウンロード中です", Toast.LENGTH_SHORT).show()
            return
        }

        // 提供元不明のアプリのインストール許可を確認。未許可なら設定画面を開く。
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("インストールの許可が必要です")
                .setMessage(
                    "アプリを更新するには、このアプリからのインストールを許可してください。" +
                        "設定画面で「許可」をオンにしてから、もう一度更新を押してください。"
                )
                .setPositiveButton("設定を開く") { _, _ ->
                    try {
                        // The package: URI opens the unknown-sources toggle for this app rather
                        // than the general list.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.packageName)
                        )
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            activity,
                            "設定画面を開けませんでした",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                .setNegativeButton("キャンセル", null)
                .show()
            // No download starts here; the user must tap update again after granting permission.
            return
        }

        downloadAndInstall(activity)
    }

    /** DownloadManager で APK を取得し、完了したらインストーラを起動する。 */
    private fun downloadAndInstall(activity: Activity) {
        val downloadManager =
            activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // 古い同名ファイルが残っていれば削除。
        val destDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // delete is skipped.
        val destFile = if (destDir != null) File(destDir, APK_FILE_NAME) else null
        if (destFile != null && destFile.exists()) {
            destFile.delete()
        }

        val request = DownloadManager.Request(Uri.parse(APK_URL)).apply {
            setTitle("現場水位予測アラート 更新")
            setDescription("最新版をダウンロード中")
            // The notification stays after completion so the file can still be opened from it,
            // which is the fallback launchInstaller suggests.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // アプリ専用フォルダに保存
            setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                APK_FILE_NAME
            )
            setMimeType("application/vnd.android.package-archive")
        }

        val downloadId: Long
        try {
            // enqueue can throw, for example when the system download service is disabled; the
            // flag is not set in that case.
            downloadId = downloadManager.enqueue(request)
        } catch (e: Exception) {
            Toast.makeText(activity, "ダウンロードを開始できませんでした", Toast.LENGTH_LONG).show()
            return
        }

        downloadRunning = true

        // ===== 進捗ダイアログ（プログレスバー＋パーセント表示）=====
        val density = activity.resources.displayMetrics.density
        val progressBar = ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal
        ).apply {
            max = 100
            // Stays indeterminate until the server reports a total size.
            isIndeterminate = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val progressLabel = TextView(activity).apply {
            text = "ダウンロード中…"
        }
        val progressLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // 20dp converted to pixels; at density 2.0 this is 40px on the sides and 20px on top.
            val side = (20 * density).toInt()
            setPadding(side, side / 2, side, 0)
            addView(progressBar)
            addView(progressLabel)
        }

        // Posts to the main looper so the poll can update the views directly.
        val handler = Handler(Looper.getMainLooper())
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("更新をダウンロード中")
            .setView(progressLayout)
            .setNegativeButton("キャンセル") { _, _ ->
                cancelDownload(downloadManager, downloadId)
            }
            // 戻るキーなどで閉じたときも、キャンセルと同じくダウンロードを取り消す。
            .setOnCancelListener { cancelDownload(downloadManager, downloadId) }
            .create()
        // Dismiss fires for the cancel button, the back key and the programmatic dismiss on
        // success or failure, so the flag clears on every path.
        progressDialog.setOnDismissListener {
            downloadRunning = false
        }
        progressDialog.show()

        // 約 400ms ごとに進捗を確認し、ダイアログ更新・完了/失敗を処理する。
        var poll: Runnable? = null
        // Declared as a nullable var first so the Runnable can re-post itself.
        poll = Runnable {
            // Once the dialog has been cancelled or dismissed, the loop stops without
            // rescheduling.
            if (!progressDialog.isShowing) return@Runnable
            // 画面が作り直された（元の画面が破棄された）ときもダウンロードを取り消す。
            if (activity.isDestroyed) {
                cancelDownload(downloadManager, downloadId)
                downloadRunning = false
                return@Runnable
            }

            var finishedOk = false
            var finishedFail = false
            var uri: Uri? = null

            var cursor: Cursor? = null
            try {
                // If no row matches the id, no flag is set and the loop simply reschedules.
                cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                if (cursor != null && cursor.moveToFirst()) {
                    val status = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    )
                    // STATUS_PENDING has no branch, so a queued download just keeps polling.
                    when (status) {
                        DownloadManager.STATUS_RUNNING,
                        DownloadManager.STATUS_PAUSED -> {
                            val downloaded = cursor.getLong(
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                                )
                            )
                            val total = cursor.getLong(
                                cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES
                                )
                            )
                            // COLUMN_TOTAL_SIZE_BYTES is -1 until the size is known, which leaves
                            // the bar indeterminate.
                            if (total > 0) {
                                progressBar.isIndeterminate = false
                                // Multiplying before dividing keeps Long precision; 3,145,728 of
                                // 10,485,760 bytes gives 30%, shown as 3072KB / 10240KB.
                                val p = (downloaded * 100 / total).toInt()
                                progressBar.progress = p
                                progressLabel.text = "ダウンロード中… $p%" +
                                    "（${downloaded / 1024}KB / ${total / 1024}KB）"
                            }
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            finishedOk = true
                            // A content URI from DownloadManager that can be null; launchInstaller
                            // handles that case.
                            uri = downloadManager.getUriForDownloadedFile(downloadId)
                        }
                        DownloadManager.STATUS_FAILED -> {
                            finishedFail = true
                        }
                    }
                }
            } catch (e: Exception) {
                // Any query error, including a missing column from getColumnIndexOrThrow, is
                // reported as a failed download.
                finishedFail = true
            } finally {
                cursor?.close()
            }

            when {
                finishedOk -> {
                    // Dismissing first clears downloadRunning through the dismiss listener before
                    // the installer opens.
                    progressDialog.dismiss()
                    launchInstaller(activity, uri)
                }
                finishedFail -> {
                    progressDialog.dismiss()
                    Toast.makeText(
                        activity,
                        "ダウンロードに失敗しました。通信状態を確認して、もう一度お試しください",
                        Toast.LENGTH_LONG
                    ).show()
                }
                else -> {
                    // Not finished yet, so the next check runs 400ms later.
                    handler.postDelayed(poll!!, 400)
                }
            }
        }
        // The first check runs on the next pass of the main loop.
        handler.post(poll)
    }

    /** ダウンロードをキャンセルする。 */
    private fun cancelDownload(downloadManager: DownloadManager, downloadId: Long) {
        try {
            // remove cancels the job and deletes any partial file; errors are ignored because the
            // caller has nothing left to undo.
            downloadManager.remove(downloadId)
        } catch (e: Exception) {
            // ignore
        }
    }

    /** ダウンロードした APK のインストーラを起動する。 */
    private fun launchInstaller(activity: Activity, uri: Uri?) {
        // A null URI still means the download finished, so the user is pointed to the notification
        // instead.
        if (uri == null) {
            Toast.makeText(
                activity,
                "ダウンロードは完了しました。通知またはダウンロードフォルダから開いてください",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI owned by DownloadManager.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Starts the installer in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                "インストール画面を開けませんでした",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
