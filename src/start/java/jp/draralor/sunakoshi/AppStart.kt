/*
 * The start: runs the app under Robolectric, the Android host here, against the stand-in servers
 * (stubs/), and does the host's part only: it opens MainActivity from the launcher intent, sends
 * APPWIDGET_UPDATE to both widget providers, fires the alarm that AlertScheduler set and runs the
 * alert service that the check starts, printing what each shows. README.md gives the command.
 */
package jp.draralor.sunakoshi

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        StandIn.start()
        // The user has logged in on the site's page, so the WebView holds the site's session cookie.
        logIn()

        val main = launch().get()
        println("WebView: " + shadowOf(main.webView()).lastLoadedUrl)

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val providers = listOf("4×2" to SunakoshiWidgetProvider::class.java, "2×2" to SunakoshiWidgetProviderSmall::class.java)
        providers.forEachIndexed { i, (_, cls) ->
            widgets.bindAppWidgetId(i + 1, ComponentName(app, cls))
            updateWidget(cls, i + 1)
        }
        // Each widget shows the cache at once; the fetched status follows.
        settle(3_000)
        providers.forEachIndexed { i, (name, _) ->
            fun text(id: Int) = widgets.getViewFor(i + 1).textOf(id)
            fun shown(id: Int) = widgets.getViewFor(i + 1).findViewById<View>(id)!!.visibility == View.VISIBLE
            waitUntil(30_000) { !shown(R.id.widget_note) || text(R.id.widget_note) != "データ取得中…" }
            println("Widget $name: ${text(R.id.widget_station)}  " + if (shown(R.id.widget_login_guide)) text(R.id.widget_login_guide) else
                "${text(R.id.widget_current)} ${text(R.id.widget_trend)}  ${text(R.id.widget_severity)}  ${text(R.id.widget_obs_time)}  " +
                "+6h ${text(R.id.widget_plus6)} (${text(R.id.widget_plus6_time)})  +12h ${text(R.id.widget_plus12)} (${text(R.id.widget_plus12_time)})" +
                if (shown(R.id.widget_note)) "  ${text(R.id.widget_note)}" else "")
        }

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarms.nextScheduledAlarm!!.operation!!.send()
        waitUntil(30_000) { alarms.peekNextScheduledAlarm() != null }
        val alert = shadowOf(app).nextStartedService
        if (alert == null) {
            println("Alert check: no alert")
            return
        }
        Robolectric.buildService(AlertNotifyService::class.java, alert).create().startCommand(0, 1)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).getNotification(AlertNotifyService.NOTIFICATION_ID).extras
        println("Notification: " + posted.getString(Notification.EXTRA_TITLE) + " / " + posted.getCharSequence(Notification.EXTRA_BIG_TEXT))
    }
}
