/*
 * Checks the two home-screen widget providers. setUp binds widget ids 1 and 2 to them; each test
 * then serves a status JSON, sends APPWIDGET_UPDATE and reads the rendered views back from the
 * AppWidgetManager shadow. The fetch and render finish in the background, so rendered polls until
 * a view meets a condition and then settles briefly. shows supplies the usual condition, the
 * observation-time text. status builds the served JSON from a current level and an observation
 * minute, adding +6h and +12h forecasts and, by default, three thresholds with labels and colours.
 */
package jp.draralor.sunakoshi

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val providers = listOf(SunakoshiWidgetProvider::class.java, SunakoshiWidgetProviderSmall::class.java)

    @Before fun setUp() {
        standIn()
        logIn()
        // Id 1 goes to the large provider and id 2 to the small one. update and the refresh checks
        // rely on this pairing.
        providers.forEachIndexed { i, cls -> widgets.bindAppWidgetId(i + 1, ComponentName(app, cls)) }
    }

    /**
     * minute fills the observation time, so each served status carries a time that shows can wait
     * for. more is spliced in after the last field, so it must begin with a comma.
     */
    private fun status(current: Double, minute: Int, more: String = THRESHOLDS, station: String = "砂越水位観測所") =
        serveStatus("""{"station": "$station", "current": $current, "obsTime": "2026-12-16T09:%02d+09:00",
            "combined+6h": 5.1, "combined+12h": 4.3, "combined+12hTarget": "2026-12-16T21:30+09:00" $more}"""
            .format(minute))

    /**
     * Sends the update to whichever provider was bound to this id in setUp.
     */
    private fun update(id: Int = 1) = updateWidget(providers[id - 1], id)

    private fun view(id: Int = 1): View = widgets.getViewFor(id)

    /**
     * Waiting for a given observation minute separates a new render from the previous one.
     */
    private fun shows(minute: Int, id: Int = 1) =
        rendered(id) { it.textOf(R.id.widget_obs_time) == "観測 12/16 09:%02d".format(minute) }

    // Robolectric applies RemoteViews on the sending thread a view at a time: let the rest land too.
    private fun rendered(id: Int = 1, cond: (View) -> Boolean) {
        waitUntil { widgets.getViewFor(id)?.let(cond) == true }
        settle(100)
    }

    /**
     * Both helpers read widget 1 only.
     */
    private fun color(id: Int) = view().findViewById<TextView>(id)!!.currentTextColor
    private fun visibility(id: Int) = view().findViewById<View>(id)!!.visibility

    @Test fun updateShowsTheStatusAndRefreshRetriesUntilFreshData() {
        status(4.62, 0)
        update(1)
        update(2)
        shows(0, 1)
        shows(0, 2)
        for (id in 1..2) {
            // Both sizes must show the same fields. The +6h time is six hours after the 09:00
            // observation, giving 15:00, and the +12h time is the served target.
            assertEquals(listOf("砂越水位観測所", "4.62", "一時退避", "5.1", "15:00", "4.3", "21:30"),
                listOf(R.id.widget_station, R.id.widget_current, R.id.widget_severity, R.id.widget_plus6,
                    R.id.widget_plus6_time, R.id.widget_plus12, R.id.widget_plus12_time).map { view(id).textOf(it) })
        }
        // 4.62 lies between the 4.5 and 5.0 thresholds, so it gets the second label and colour.
        // The +6h 5.1 passes 5.0 and takes the third colour, and the +12h 4.3 passes only 4.0 and
        // takes the first.
        assertEquals(Color.parseColor("#E8590C"), color(R.id.widget_severity))
        assertEquals(Color.parseColor("#C92A2A"), color(R.id.widget_plus6))
        assertEquals(Color.parseColor("#1971C2"), color(R.id.widget_plus12))
        assertEquals(View.GONE, visibility(R.id.widget_note))
        assertEquals(View.GONE, visibility(R.id.widget_login_guide))

        view().findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Empties the data folder, so the refresh started next finds no status until one is served
        // again, which keeps the in-progress note visible.
        standIn()
        // Tapping refresh on widget 1 must also refresh widget 2, whose note shows the in-progress
        // text.
        view().findViewById<View>(R.id.widget_refresh)!!.performClick()
        waitUntil { view(2).textOf(R.id.widget_note) == "更新中…" }
        // Once the minute-5 status arrives the note hides. The trend compares 4.70 with the
        // earlier 4.62 and shows a rise.
        status(4.70, 5)
        shows(5, 2)
        assertEquals(View.GONE, view(2).findViewById<View>(R.id.widget_note)!!.visibility)
        assertEquals("↗", view(2).textOf(R.id.widget_trend))
    }

    @Test fun failedFetchIsHiddenWithinThirtyMinutesOfASuccess() {
        serveStatus("""{"current": 4.62, "obsTime": "2026-12-16T09:00+09:00"}""")
        update()
        shows(0)
        // With the data folder emptied the fetch fails. Within thirty minutes of the last success,
        // the widget keeps the old value and shows no note.
        standIn()
        update()
        settle(16_000)
        assertEquals(View.GONE, visibility(R.id.widget_note))
        assertEquals("4.62", view().textOf(R.id.widget_current))

        // Moving the stored last-success time 31 minutes back puts the failure outside the window.
        // The warning note then appears, the old current value stays, and the +6h field shows --.
        app.getSharedPreferences("sunakoshi_widget", Context.MODE_PRIVATE).edit()
            .putLong("last_success_ms", System.currentTimeMillis() - 31 * 60_000L).commit()
        update()
        waitUntil(20_000) { view().textOf(R.id.widget_note) == "⚠ 取得失敗（前回値を表示中）" }
        assertEquals("4.62", view().textOf(R.id.widget_current))
        assertEquals("--", view().textOf(R.id.widget_plus6))
    }

    @Test fun severityAndForecastColoursWithAndWithoutThresholds() {
        // With no thresholds, 4.9 gets a fallback label and colour, and each forecast gets its own
        // colour.
        serveStatus("""{"current": 4.9, "obsTime": "2026-12-16T09:00+09:00", "combined+6h": 3.5, "combined+12h": 6.6}""")
        update()
        shows(0)
        assertEquals("水防団待機", view().textOf(R.id.widget_severity))
        assertEquals(Color.rgb(0x2B, 0x8A, 0x3E), color(R.id.widget_severity))
        assertEquals(Color.rgb(0x0d, 0x3b, 0x66), color(R.id.widget_plus6))
        assertEquals(Color.rgb(0x67, 0x41, 0xD9), color(R.id.widget_plus12))

        // Served thresholds without labels or colours change the label and colours chosen for the
        // same levels 4.9, 3.5 and 6.6.
        serveStatus("""{"current": 4.9, "obsTime": "2026-12-16T09:01+09:00", "combined+6h": 3.5, "combined+12h": 6.6,
            "thresholds": [3.0, 4.0, 6.0]}""")
        update()
        shows(1)
        assertEquals("一時退避", view().textOf(R.id.widget_severity))
        assertEquals(Color.rgb(0xE8, 0x59, 0x0C), color(R.id.widget_severity))
        assertEquals(Color.rgb(0x19, 0x71, 0xC2), color(R.id.widget_plus6))
        assertEquals(Color.rgb(0xC9, 0x2A, 0x2A), color(R.id.widget_plus12))

        // With the default thresholds, 2.0 is below the lowest level of 4.0, so the lowest label
        // and its colour are shown.
        status(2.0, 2)
        update()
        shows(2)
        assertEquals("平常", view().textOf(R.id.widget_severity))
        assertEquals(Color.rgb(0x0E, 0x7D, 0x94), color(R.id.widget_severity))
    }

    @Test fun trendArrowComparesWithThePreviousFetchOfTheSameStation() {
        // Each step pairs a level with the arrow expected against the previous fetch: none on the
        // first, up for +0.08, down for −0.05 and flat for +0.005. The list index doubles as the
        // minute, so every fetch is a new render.
        val steps = listOf(4.62 to "", 4.70 to "↗", 4.65 to "↘", 4.655 to "→")
        steps.forEachIndexed { minute, (current, arrow) ->
            status(current, minute)
            update()
            shows(minute)
            assertEquals(arrow, view().textOf(R.id.widget_trend))
        }
        // A different station name starts the comparison over, so no arrow is shown.
        status(4.9, 9, station = "月光川水位観測所")
        update()
        shows(9)
        assertEquals("", view().textOf(R.id.widget_trend))
    }

    @Test fun loggedOutSiteShowsTheLoginGuide() {
        // Without the session cookie the widget shows the not-logged-in text and the login guide,
        // and hides both the data area and the note.
        CookieManager.getInstance().removeAllCookies(null)
        status(4.62, 0)
        update()
        rendered { it.textOf(R.id.widget_station) == "未ログイン" }
        assertEquals(View.VISIBLE, visibility(R.id.widget_login_guide))
        assertEquals(View.GONE, visibility(R.id.widget_data_area))
        assertEquals(View.GONE, visibility(R.id.widget_note))
    }

    companion object {
        /**
         * The default threshold block lists ascending levels, each with a label and a colour. It
         * begins with a comma because status appends it after the last field.
         */
        private const val THRESHOLDS = """, "thresholds": [4.0, 4.5, 5.0],
            "thresholdLabels": ["作業中止", "一時退避", "二次退避"],
            "thresholdColors": ["#1971C2", "#E8590C", "#C92A2A"]"""
    }
}
