/*
 * Shared by the tests: the stand-in servers with a fresh data folder, the app launched as the
 * launcher opens it, and waits that let the app's background threads and the main looper run.
 */
package jp.draralor.sunakoshi

import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandIn

val app: Application get() = RuntimeEnvironment.getApplication()

private val data = File("target/standin-test")

/**
 * Starts the stand-in (once per JVM) on an empty data folder. Every test class calls it first: the
 * JVM reads its trust store, which the stand-in writes, at the first HTTPS request.
 */
fun standIn() {
    data.deleteRecursively()
    data.mkdirs()
    System.setProperty("standin.data", data.path)
    StandIn.start()
}

fun serveStatus(json: String) = File(data, "status.json").writeText(json)
fun serveVersion(json: String) = File(data, "app-version.json").writeText(json)
fun logIn() = CookieManager.getInstance().setCookie("https://water-level.example/", "session=abc")

/** Runs the main looper until cond holds, while background threads work. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Lets background threads and the main looper run for ms, for checks that nothing happened. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Sends APPWIDGET_UPDATE for one widget as the widget host does. Robolectric also hands an explicit
 * broadcast to every receiver whose filter takes its action; a permission the app lacks keeps it to
 * the named provider, as Android does.
 */
fun updateWidget(provider: Class<*>, id: Int) = app.sendBroadcast(
    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, provider))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)), "android.permission.BIND_APPWIDGET")

fun launch(): ActivityController<MainActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun MainActivity.webView(): WebView =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** The first view under root that shows text. */
fun View.withText(text: String): View? {
    if (this is TextView && this.text.toString() == text) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(text)?.let { return it }
    return null
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()!!

fun View.textOf(id: Int): String = findViewById<TextView>(id)!!.text.toString()

/** Presses a dialog button; the dialog hands the click on through the main looper. */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
