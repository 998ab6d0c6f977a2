/*
 * Hosts a full-screen WebView that shows the water-level site, with a floating settings button
 * drawn over its bottom-end corner. onCreate builds the layout and sets up the WebView clients. It
 * also routes three kinds of request to native code: app-update APK paths go to AppUpdater, sms
 * and tel links go to system intents, and the "SunakoshiApp" JavaScript bridge lets the page open
 * notification settings, start an update or read the app version. A private preferences file holds
 * two settings: the usage mode, which switches both widget providers on or off together, and a
 * flag that makes a fresh launch open the view page instead of the dashboard. Opening the activity
 * from an alert notification stops the alert service, whether the activity starts fresh or is
 * already running.
 */
package jp.draralor.sunakoshi

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Assigned in onCreate before any other member uses it; saveState, goBack and destroy in the
     * lifecycle overrides depend on that.
     */
    private lateinit var webView: WebView

    companion object {
        /**
         * Default start page; VIEW_URL replaces it on a fresh launch when the skip-top flag is
         * set.
         */
        private const val DASHBOARD_URL = "https://water-level.example/"
        private const val VIEW_URL = "https://water-level.example/view"
        // 有効/無効を一括で切り替えるウィジェットプロバイダー
        private val WIDGET_PROVIDERS = listOf(
            SunakoshiWidgetProvider::class.java,
            SunakoshiWidgetProviderSmall::class.java
        )
        /**
         * All keys below live in this one preferences file; KEY_USAGE_MODE holds MODE_WIDGET or
         * MODE_APP, or nothing until the user picks one.
         */
        private const val PREFS_NAME = "viewer_settings"
        private const val KEY_USAGE_MODE = "usage_mode"
        private const val MODE_WIDGET = "widget"
        private const val MODE_APP = "app"
        private const val KEY_SKIP_TOP = "skip_top_to_view"
        private const val REQ_NOTIF = 7002
    }

    /**
     * Reached when the activity is already running and gets a new intent, so a notification tap
     * still stops the alert service without a new onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        stopAlertIfFromNotification(intent)
    }

    // アラート通知タップでアプリを開いたらサービスを停止する
    private fun stopAlertIfFromNotification(intent: Intent?) {
        // Only an explicit true extra counts; a null intent or a missing extra both give false.
        // Failures to stop the service are swallowed.
        if (intent?.getBooleanExtra("from_alert_notification", false) == true) {
            try {
                stopService(Intent(this, AlertNotifyService::class.java))
            } catch (_: Exception) {
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stopAlertIfFromNotification(intent)
        // The WebView fills a FrameLayout, and the settings button is added after it so that it
        // draws on top.
        webView = WebView(this)
        val root = FrameLayout(this)
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        val settingsButton = createSettingsButton()
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.BOTTOM or Gravity.END; setMargins(0, 0, dp(14), dp(14)) }
        root.addView(settingsButton, params)
        setContentView(root)

        // JavaScript must be on for the SunakoshiApp bridge and the confirm/alert handlers below
        // to be reached; zoom is fully disabled.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url
                // アプリ更新（/download/suii-yosoku-app.apk）はアプリ内更新処理へ
                if (uri != null && (uri.path == AppUpdater.APK_PATH || uri.path == AppUpdater.APK_PATH_OLD)) {
                    AppUpdater.startUpdate(this@MainActivity)
                    return true
                }
                // A request with no URL or no scheme returns false and loads normally; lowercasing
                // makes "TEL" and "tel" match.
                val scheme = uri?.scheme?.lowercase(Locale.ROOT) ?: return false
                return when (scheme) {
                    "sms", "tel", "smsto" -> {
                        try {
                            // tel opens the dialer with ACTION_VIEW; sms and smsto use
                            // ACTION_SENDTO. If no app handles the intent, the exception is
                            // dropped but true is still returned, so the WebView never loads the
                            // link itself.
                            val action = if (uri.scheme.equals("tel", ignoreCase = true)) Intent.ACTION_VIEW else Intent.ACTION_SENDTO
                            startActivity(Intent(action, uri))
                        } catch (_: Exception) { }
                        true
                    }
                    else -> false
                }
            }
            // ページ読み込み完了時にウィジェット更新をリクエスト（/view のみ）
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Only the exact path "/view" triggers the widget refresh; "/view/" does not, and
                // query strings make no difference because only the path is compared.
                if (url != null) {
                    val path = Uri.parse(url).path
                    if (path == "/view") {
                        SunakoshiWidgetProvider.requestRefresh(this@MainActivity)
                    }
                }
            }
        }
        // JavaScript の confirm()/alert() をネイティブダイアログで処理する。
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Without a JsResult there is nothing to answer, so returning false leaves the
                // dialog to the WebView's default handling.
                if (result == null) return false
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message ?: "")
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setNegativeButton("キャンセル") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                if (result == null) return false
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message ?: "")
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.confirm() }
                    .show()
                return true
            }
        }
        // アプリ更新以外のダウンロードは DownloadManager でダウンロードフォルダへ保存する。
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val path = Uri.parse(url).path
            if (path == AppUpdater.APK_PATH || path == AppUpdater.APK_PATH_OLD) {
                // アプリ更新はアプリ内の更新処理で扱う
                AppUpdater.startUpdate(this@MainActivity)
            } else {
                startDownload(url, userAgent, contentDisposition, mimetype)
            }
        }
        // The page reaches AppBridge as window.SunakoshiApp; this name must match the one the
        // page's scripts call.
        webView.addJavascriptInterface(AppBridge(), "SunakoshiApp")
        // Reapplies the saved mode on every creation so the providers' enabled state follows the
        // stored choice; with no saved mode, nothing changes.
        applyStoredMode()
        // アラートの定期通知ジョブをスケジュール
        AlertScheduler.ensureScheduled(this)
        // The request is made on every onCreate while the permission is missing, not only on the
        // first launch.
        requestNotificationPermissionIfNeeded()
        // A null bundle means a fresh start, so the start URL is chosen and an update check runs.
        // On recreation the WebView restores its history instead, and the update check is skipped.
        if (savedInstanceState == null) {
            webView.loadUrl(if (loadSkipTop()) VIEW_URL else DASHBOARD_URL)
            // 起動時のアプリ更新チェック
            AppUpdater.checkForUpdate(this)
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    private fun startDownload(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
        try {
            // guessFileName takes the name from Content-Disposition, the URL or the MIME type; the
            // same name serves as the notification title and as the file in the public Downloads
            // folder.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                // The WebView's cookies for this URL are copied into the request, because
                // DownloadManager fetches the file outside the WebView's session.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                if (!mimetype.isNullOrBlank()) setMimeType(mimetype)
                setTitle(fileName)
                setDescription("ダウンロード中: $fileName")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, "ダウンロードを開始しました", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, "ダウンロードを開始できませんでした", Toast.LENGTH_LONG).show()
        }
    }

    private fun createSettingsButton(): ImageButton = ImageButton(this).apply {
        setImageResource(android.R.drawable.ic_menu_manage)
        contentDescription = "設定"
        alpha = 0.65f
        // A semi-transparent black oval, with the button's 0.65 alpha applied on top of it.
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x66000000) }
        setPadding(dp(9), dp(9), dp(9), dp(9))
        setOnClickListener { showUsageDialog() }
    }

    private fun showUsageDialog() {
        // The fourth row shows the current on/off state, read again each time the dialog opens.
        val skipLabel = if (loadSkipTop()) "起動時にトップを飛ばして水位画面に行く：オン" else "起動時にトップを飛ばして水位画面に行く：オフ"
        val items = arrayOf(
            "ウィジェットで使う",
            "通常アプリで使う",
            "通知設定",
            skipLabel
        )
        // Resource id 0 is never inflated, because getView builds every row in code.
        val adapter = object : android.widget.ArrayAdapter<String>(this, 0, items.asList()) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = android.widget.LinearLayout(this@MainActivity)
                row.orientation = android.widget.LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.setPadding(dp(24), dp(13), dp(24), dp(13))
                // Position 2 is the notification-settings row, the only one with an icon; this
                // index must stay in step with the order of items and with the which mapping
                // below.
                if (position == 2) {
                    val icon = android.widget.ImageView(this@MainActivity)
                    icon.setImageResource(R.drawable.ic_siren)
                    val lp = android.widget.LinearLayout.LayoutParams(dp(26), dp(26))
                    lp.marginEnd = dp(14)
                    icon.layoutParams = lp
                    row.addView(icon)
                }
                val text = TextView(this@MainActivity)
                text.text = items[position]
                text.textSize = 16f
                row.addView(text)
                return row
            }
        }
        AlertDialog.Builder(this)
            .setTitle("設定")
            .setAdapter(adapter) { _, which ->
                when (which) {
                    0 -> chooseWidgetMode()
                    1 -> chooseAppMode()
                    2 -> openNotificationSettingsFromMenu()
                    3 -> toggleSkipTop()
                }
            }
            .setNegativeButton("キャンセル", null)
            .show()
    }

    private fun toggleSkipTop() {
        // Flips the stored flag. The change takes effect only at the next fresh launch, because
        // the start URL is chosen in onCreate.
        val newVal = !loadSkipTop()
        saveSkipTop(newVal)
        val msg = if (newVal) "次回起動時から、トップを飛ばして水位画面を開きます" else "次回起動時から、トップ画面を開きます"
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    // WebView の JS インターフェイス（window.SunakoshiApp.openNotificationSettings()）から呼ばれる
    fun openNotificationSettings() {
        val intent = Intent(this, NotificationSettingsActivity::class.java)
        startActivity(intent)
    }

    // メニューの「通知設定」：現在表示している予測対象を引き継いで開く。
    // 取得できなければ通常の通知設定を開く。
    private fun openNotificationSettingsFromMenu() {
        try {
            // The script returns the page's SUNAKOSHI_PREVIEW_SN as a string, or an empty string
            // on error. The callback gets it JSON-encoded, e.g. "\"12\"", so the quotes are
            // trimmed before parsing. "12" gives 12 and opens that station; empty, non-numeric or
            // non-positive values give 0 and open the plain settings.
            webView.evaluateJavascript("(function(){try{return String(window.SUNAKOSHI_PREVIEW_SN||'')}catch(e){return ''}})()") { raw ->
                val sn = raw?.trim()?.trim('"')?.toIntOrNull() ?: 0
                if (sn > 0) openNotificationSettingsForStation(sn) else openNotificationSettings()
            }
        } catch (_: Exception) {
            openNotificationSettings()
        }
    }

    // WebView の JS インターフェイスから現在の予測対象を引き継いで呼ばれる
    fun openNotificationSettingsForStation(stationSn: Int) {
        val intent = Intent(this, NotificationSettingsActivity::class.java)
        // Passes the station number under the "preview_station_sn" extra.
        intent.putExtra("preview_station_sn", stationSn)
        startActivity(intent)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The runtime permission exists only from API 33, and it is requested only while
        // NotificationPrefs reports notifications as enabled.
        if (Build.VERSION.SDK_INT >= 33 && NotificationPrefs.isEnabled(this)) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
            }
        }
    }

    private fun chooseWidgetMode() {
        saveMode(MODE_WIDGET)
        // Both providers are enabled first, but only the 4×2 provider is offered for pinning.
        setWidgetComponentEnabled(true)
        val provider = ComponentName(this, SunakoshiWidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Pinning is tried only where the launcher supports it. If it is unsupported or the
        // request returns false, a dialog explains how to place the widget by hand. The toast
        // appears right after the request, before the user answers.
        if (appWidgetManager.isRequestPinAppWidgetSupported && appWidgetManager.requestPinAppWidget(provider, null, null)) {
            Toast.makeText(this, "ウィジェットの配置を確認してください", Toast.LENGTH_LONG).show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("ウィジェットで使う")
                .setMessage("ホーム画面を長押しし、「ウィジェット」から「現場水位予測アラート（4×2）」または「現場水位予測アラート（2×2）」を選んで配置してください。")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private fun chooseAppMode() {
        saveMode(MODE_APP)
        setWidgetComponentEnabled(false)
        Toast.makeText(this, "通常アプリとして使います（ウィジェットは無効になりました）", Toast.LENGTH_LONG).show()
    }

    // 全プロバイダーを一括で有効/無効に切り替え（4×2と2×2の両方）
    private fun setWidgetComponentEnabled(enabled: Boolean) {
        // Applied to every class in WIDGET_PROVIDERS, so a provider added to that list falls under
        // the same switch; DONT_KILL_APP keeps the running process alive.
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        for (cls in WIDGET_PROVIDERS) {
            packageManager.setComponentEnabledSetting(
                ComponentName(this, cls), state, PackageManager.DONT_KILL_APP)
        }
    }

    private fun applyStoredMode() {
        when (loadMode()) {
            MODE_WIDGET -> setWidgetComponentEnabled(true)
            MODE_APP    -> setWidgetComponentEnabled(false)
        }
    }

    private fun saveMode(mode: String) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_USAGE_MODE, mode).apply()
    }

    /**
     * Returns null until the user first picks a mode, and applyStoredMode treats null as leave
     * unchanged.
     */
    private fun loadMode(): String? = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_USAGE_MODE, null)

    private fun saveSkipTop(value: Boolean) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_SKIP_TOP, value).apply()
    }

    /**
     * Defaults to false, so the dashboard opens until the user turns the flag on.
     */
    private fun loadSkipTop(): Boolean =
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_SKIP_TOP, false)

    /**
     * The result is truncated toward zero, e.g. 9dp at density 2.625 is 23.625, which becomes
     * 23px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * saveState writes the WebView's history into the bundle that onCreate later passes to
     * restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); webView.saveState(outState) }
    /**
     * Back steps through the WebView's history first; only when there is no history left does the
     * activity's default handling run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean { if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) { webView.goBack(); return true }; return super.onKeyDown(keyCode, event) }
    /**
     * The WebView is destroyed before the activity's own teardown.
     */
    override fun onDestroy() { webView.destroy(); super.onDestroy() }

    // JS から呼び出されるネイティブ機能のまとめ
    inner class AppBridge {
        @JavascriptInterface fun openNotificationSettings() {
            // JS インターフェイスは UI スレッドとは別スレッドから呼ばれるため明示的にUIスレッドで実行
            runOnUiThread { this@MainActivity.openNotificationSettings() }
        }
        /**
         * Uses the same UI-thread hop as above and passes on the station number supplied by the
         * page.
         */
        @JavascriptInterface fun openNotificationSettingsForStation(sn: Int) {
            runOnUiThread { this@MainActivity.openNotificationSettingsForStation(sn) }
        }
        // Web からアプリ内アップデートを開始
        @JavascriptInterface fun updateApp() {
            // The update starts on the UI thread, like the other bridge calls.
            runOnUiThread { AppUpdater.startUpdate(this@MainActivity) }
        }
        // 端末のアプリバージョンを JSON で返す
        @JavascriptInterface fun getAppVersion(): String {
            // Returns a JSON string with versionName (empty if unset) and versionCode. Any lookup
            // failure returns an empty string instead of JSON.
            return try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                // longVersionCode is used from API 28; older devices read the int versionCode,
                // widened to long.
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    pInfo.longVersionCode else @Suppress("DEPRECATION") pInfo.versionCode.toLong()
                JSONObject()
                    .put("versionName", pInfo.versionName ?: "")
                    .put("versionCode", code)
                    .toString()
            } catch (_: Exception) { "" }
        }
    }
}
