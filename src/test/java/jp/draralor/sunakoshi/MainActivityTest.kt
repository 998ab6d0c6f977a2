/*
 * Drives MainActivity under Robolectric through its real entry points: the launcher intent, the
 * floating settings button and its menu, the WebView's client, chrome client, download listener
 * and JavaScript bridge, and the back key. Before each test, setUp empties the served data folder
 * through standIn and refuses package installs, so an update start meets the install-permission
 * dialog unless a test grants it. Server answers are staged with serveVersion or serveStatus
 * before launch. Results are read back from Robolectric shadows: started intents, the latest
 * dialog or toast, DownloadManager requests, widget views and component states.
 */
package jp.draralor.sunakoshi

import android.Manifest
import android.app.AlarmManager
import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.ImageButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so every use looks up the DownloadManager of the application running at that
     * moment instead of one captured when the test object was built.
     */
    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    /**
     * providerStates reports the two providers in this order, and the widget-mode and app-mode
     * tests compare that result against two-element lists.
     */
    private val providers = listOf(SunakoshiWidgetProvider::class.java, SunakoshiWidgetProviderSmall::class.java)

    @Before fun setUp() {
        standIn()
        // Unknown-source installs start refused. The download tests grant them after launch, and
        // the other tests expect the permission dialog whenever an update starts.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    /**
     * Relies on the activity's layout: the WebView's parent FrameLayout holds the settings
     * ImageButton as its second child, at index 1.
     */
    private fun settingsButton(activity: MainActivity) =
        (activity.webView().parent as FrameLayout).getChildAt(1) as ImageButton

    /**
     * Opens the settings menu and picks one list item. The tests use this order: 0 for widget
     * mode, 1 for app mode, 2 for notification settings and 3 for the skip-top toggle.
     */
    private fun menuRow(activity: MainActivity, row: Int) {
        settingsButton(activity).performClick()
        shadowOf(latestDialog()).clickOnItem(row)
        // The condition is already true, so this only drains the main looper once, letting work
        // posted by the click run.
        waitUntil { true }
    }

    private fun providerStates() = providers.map {
        app.packageManager.getComponentEnabledSetting(ComponentName(app, it))
    }

    /**
     * A main-frame GET with a user gesture, handed straight to shouldOverrideUrlLoading. Only
     * getUrl differs between calls.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test fun launchOpensTheSiteAndArmsTheAlertCheck() {
        val activity = launch().get()
        // No skip-top choice is stored yet, so the first load is the site's top URL.
        assertEquals("https://water-level.example/", shadowOf(activity.webView()).lastLoadedUrl)
        val params = settingsButton(activity).layoutParams as FrameLayout.LayoutParams
        // The settings button floats in the bottom-end corner over the WebView.
        assertEquals(Gravity.BOTTOM or Gravity.END, params.gravity)
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Launching alone schedules exactly one alarm for the alert check.
        assertEquals(1, shadowOf(alarms).scheduledAlarms.size)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    /**
     * The served versionCode 2 is higher than the installed 1 that the bridge test reads. Pressing
     * the negative button must be remembered, so a second launch shows nothing.
     */
    @Test fun newerVersionOffersTheUpdateAndLaterIsRemembered() {
        serveVersion("""{"versionCode": 2, "versionName": "1.1"}""")
        launch()
        // The version check answers off the main thread, so waitUntil polls until the dialog
        // lands.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("更新があります", shadowOf(latestDialog()).title)
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        // Reset so the null check below can only see dialogs from the second launch.
        ShadowAlertDialog.reset()
        launch()
        // settle instead of waitUntil, because the check is that nothing appears within 1.5
        // seconds.
        settle(1500)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun sameVersionShowsNothing() {
        // A versionCode equal to the installed one must not offer an update.
        serveVersion("""{"versionCode": 1, "versionName": "1.0"}""")
        launch()
        settle(1500)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun updateWithoutInstallPermissionOpensTheUnknownSourcesSetting() {
        val activity = launch().get()
        AppUpdater.startUpdate(activity)
        assertEquals("インストールの許可が必要です", shadowOf(latestDialog()).title)
        // Accepting opens the per-app unknown-sources screen, addressed by a package: URI naming
        // this app's package.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:jp.draralor.sunakoshi", opened.dataString)
    }

    @Test fun updateDownloadOpensTheInstallerOnSuccess() {
        val activity = launch().get()
        // Granted only after launch, so the later startUpdate goes straight to the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppUpdater.startUpdate(activity)
        assertEquals(AppUpdater.APK_URL, shadowOf(downloads.getRequest(0)).uri.toString())
        assertEquals("更新をダウンロード中", shadowOf(latestDialog()).title)
        // Marks the only request successful. idleFor then moves the looper clock 500 ms forward so
        // delayed work posted by the activity runs and reads the new status.
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        idleFor(500)
        assertFalse(latestDialog().isShowing)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer is started with ACTION_VIEW and the APK MIME type.
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test fun updateDownloadFailureCancelAndSecondStart() {
        val activity = launch().get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppUpdater.startUpdate(activity)
        // A second start while a download is running only toasts, so the request count stays at 1.
        AppUpdater.startUpdate(activity)
        assertEquals("更新をダウンロード中です", ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
        // Pressing the negative button on the progress dialog must take the request out of
        // DownloadManager, dropping the count to 0.
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        idleFor(500)
        assertEquals(0, downloads.requestCount)

        AppUpdater.startUpdate(activity)
        // Fails the new download. The toast must begin with the failure text, and the progress
        // dialog must close.
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_FAILED
        idleFor(500)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ダウンロードに失敗しました"))
        assertFalse(latestDialog().isShowing)
    }

    @Test fun updateDialogClosedByBackOrRecreationRemovesTheDownload() {
        val controller = launch()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppUpdater.startUpdate(controller.get())
        // cancel() dismisses the dialog the way the back key does, and the download must be
        // removed with it.
        latestDialog().cancel()
        idleFor(500)
        assertEquals(0, downloads.requestCount)
        AppUpdater.startUpdate(controller.get())
        // Recreation destroys the activity that owns the dialog, and the running download must not
        // outlive it.
        controller.recreate()
        idleFor(500)
        assertEquals(0, downloads.requestCount)
        // After both clean-ups a start is accepted again, so the in-progress guard has been
        // cleared each time.
        AppUpdater.startUpdate(controller.get())
        assertEquals(1, downloads.requestCount)
        // Cancels this last download so none is left running.
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
    }

    @Test fun widgetModeEnablesBothProvidersAndAsksToPlaceOne() {
        val activity = launch().get()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // With pinning supported, row 0 enables both providers and asks the launcher to pin one,
        // reported by a toast.
        widgets.setRequestPinAppWidgetSupported(true)
        menuRow(activity, 0)
        assertEquals(List(2) { PackageManager.COMPONENT_ENABLED_STATE_ENABLED }, providerStates())
        assertEquals("ウィジェットの配置を確認してください", ShadowToast.getTextOfLatestToast())

        // Without pinning support, the same row shows a dialog whose message names the 2×2 widget
        // instead.
        widgets.setRequestPinAppWidgetSupported(false)
        menuRow(activity, 0)
        assertTrue(shadowOf(latestDialog()).message.contains("現場水位予測アラート（2×2）"))
    }

    @Test fun appModeDisablesBothProvidersAndIsReappliedOnEveryCreation() {
        menuRow(launch().get(), 1)
        assertEquals(List(2) { PackageManager.COMPONENT_ENABLED_STATE_DISABLED }, providerStates())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("通常アプリとして使います"))
        // Re-enables the providers outside the app and relaunches, to show that app mode is
        // applied again on every creation, not only when the row is picked.
        for (cls in providers) {
            app.packageManager.setComponentEnabledSetting(ComponentName(app, cls),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        }
        launch()
        assertEquals(List(2) { PackageManager.COMPONENT_ENABLED_STATE_DISABLED }, providerStates())
    }

    @Test fun notificationRowOpensSettingsForThePagesStation() {
        val activity = launch().get()
        // Each pair is the page's raw JavaScript answer and the station number expected in the
        // intent. A quoted 12 passes through, while an empty or non-numeric string reads as 0,
        // which getIntExtra also returns when the extra is absent.
        for ((answer, sn) in listOf("\"12\"" to 12, "\"\"" to 0, "\"abc\"" to 0)) {
            menuRow(activity, 2)
            // Row 2 first asks the page for SUNAKOSHI_PREVIEW_SN. The test then fires the
            // evaluation callback by hand with the answer.
            assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains("SUNAKOSHI_PREVIEW_SN"))
            shadowOf(activity.webView()).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(NotificationSettingsActivity::class.java.name, opened.component!!.className)
            assertEquals(sn, opened.getIntExtra("preview_station_sn", 0))
        }
    }

    @Test fun skipTopRowChoosesTheStartPageOfTheNextLaunch() {
        // Row 3 toggles the start page. Once it is on, the next launch opens the view page, and
        // toggling again brings back the top page.
        menuRow(launch().get(), 3)
        assertEquals("次回起動時から、トップを飛ばして水位画面を開きます", ShadowToast.getTextOfLatestToast())
        val next = launch().get()
        assertEquals("https://water-level.example/view", shadowOf(next.webView()).lastLoadedUrl)
        menuRow(next, 3)
        assertEquals("次回起動時から、トップ画面を開きます", ShadowToast.getTextOfLatestToast())
        assertEquals("https://water-level.example/", shadowOf(launch().get().webView()).lastLoadedUrl)
    }

    @Test fun telAndSmsLinksOpenSystemAppsAndOtherLinksLoadInPlace() {
        val activity = launch().get()
        val client = shadowOf(activity.webView()).webViewClient
        // tel: must open with ACTION_VIEW, and sms: and smsto: with ACTION_SENDTO. Each intent
        // carries the link unchanged as its data.
        for ((url, action) in listOf("tel:0123456789" to Intent.ACTION_VIEW,
                "sms:0123456789" to Intent.ACTION_SENDTO, "smsto:0123456789" to Intent.ACTION_SENDTO)) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView(), link(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(action, opened.action)
            assertEquals(url, opened.dataString)
        }
        // An ordinary site link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), link("https://water-level.example/view")))
        // A link to AppUpdater.APK_PATH_OLD is intercepted and treated as an update start, which
        // here reaches the install-permission dialog.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(),
            link("https://water-level.example" + AppUpdater.APK_PATH_OLD)))
        assertEquals("インストールの許可が必要です", shadowOf(latestDialog()).title)
    }

    @Test fun finishedViewPageRefreshesTheWidgets() {
        serveStatus("""{"station": "砂越水位観測所", "current": 4.1}""")
        // A session cookie and a served status let the widget fetch succeed. Widget id 1 is bound
        // so the refresh has a view to inspect.
        logIn()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.bindAppWidgetId(1, ComponentName(app, SunakoshiWidgetProvider::class.java))
        val activity = launch().get()
        val client = shadowOf(activity.webView()).webViewClient
        // This finished URL must leave the widget untouched, and settle confirms that nothing
        // renders within a second.
        client.onPageFinished(activity.webView(), "https://water-level.example/view/")
        settle(1000)
        assertNull(widgets.getViewFor(1))
        // The view page with a station query must trigger the widget refresh.
        client.onPageFinished(activity.webView(), "https://water-level.example/view?sn=3")
        waitUntil { widgets.getViewFor(1) != null }
        assertEquals("4.1", widgets.getViewFor(1).textOf(R.id.widget_current))
    }

    @Test fun pageBridgeOpensSettingsStartsTheUpdateAndTellsTheVersion() {
        val activity = launch().get()
        // The bridge is registered on the WebView under the name SunakoshiApp.
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("SunakoshiApp") as MainActivity.AppBridge
        bridge.openNotificationSettings()
        // The plain call opens settings without a station extra, while the per-station call
        // carries its number.
        assertFalse(shadowOf(activity).nextStartedActivity.hasExtra("preview_station_sn"))
        bridge.openNotificationSettingsForStation(7)
        assertEquals(7, shadowOf(activity).nextStartedActivity.getIntExtra("preview_station_sn", 0))
        bridge.updateApp()
        assertEquals("インストールの許可が必要です", shadowOf(latestDialog()).title)
        // getAppVersion answers JSON text holding the installed versionName and versionCode.
        val version = JSONObject(bridge.getAppVersion())
        assertEquals("1.0", version.getString("versionName"))
        assertEquals(1L, version.getLong("versionCode"))
    }

    @Test fun pageConfirmAndAlertAreAnsweredThroughNativeDialogs() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val confirmed = mutableListOf<Boolean>()
        // Each JsResult appends its completed answer to confirmed.
        fun result() = JsResult(JsResult.ResultReceiver { confirmed.add(it.result) })
        val url = "https://water-level.example/"
        val cancelled = result()
        // Returning true means the app shows its own dialog with the page's message.
        assertTrue(chrome.onJsConfirm(activity.webView(), url, "削除しますか？", cancelled))
        assertEquals("削除しますか？", shadowOf(latestDialog()).message)
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        // The cancelled confirm is checked through its shadow. The final list holds two true
        // entries, from the accepted confirm and from the alert.
        assertTrue(shadowOf(cancelled).wasCancelled())
        chrome.onJsConfirm(activity.webView(), url, "削除しますか？", result())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(chrome.onJsAlert(activity.webView(), url, "保存しました", result()))
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(true, true), confirmed)
    }

    @Test fun otherDownloadsGoToPublicDownloadsWithUserAgentAndCookies() {
        logIn()
        val activity = launch().get()
        val listener = shadowOf(activity.webView()).downloadListener
        // The page's user agent and the site's session cookie must travel with the request. The
        // file is saved under the public Download folder using the name from the
        // content-disposition header.
        listener.onDownloadStart("https://water-level.example/files/report.pdf", "PageAgent/1.0",
            "attachment; filename=\"report.pdf\"", "application/pdf", 1234)
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PageAgent/1.0" })
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=abc" })
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals("ダウンロードを開始しました", ShadowToast.getTextOfLatestToast())

        // An ftp URL is not started, and only a failure toast appears.
        listener.onDownloadStart("ftp://water-level.example/report.pdf", "PageAgent/1.0", null, null, 0)
        assertEquals("ダウンロードを開始できませんでした", ShadowToast.getTextOfLatestToast())
        // A download of AppUpdater.APK_PATH becomes an update start instead of a file download.
        listener.onDownloadStart("https://water-level.example" + AppUpdater.APK_PATH, "PageAgent/1.0", null, null, 0)
        assertEquals("インストールの許可が必要です", shadowOf(latestDialog()).title)
    }

    @Test fun backWalksTheHistoryAndRecreationRestoresThePage() {
        val controller = launch()
        val web = shadowOf(controller.get().webView())
        // Back calls goBack only while the WebView can go back. The second press, with no history
        // left, must not call it again.
        web.setCanGoBack(true)
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        web.setCanGoBack(false)
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, web.goBackInvocations)

        // After recreate, the new WebView must report the URL last pushed into history.
        web.pushEntryToHistory("https://water-level.example/view?sn=3")
        controller.recreate()
        val restored = controller.get().webView()
        assertEquals("https://water-level.example/view?sn=3", restored.url)
    }
}
