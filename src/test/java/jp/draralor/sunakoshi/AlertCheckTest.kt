package jp.draralor.sunakoshi

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.webkit.CookieManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertCheckTest {
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before fun setUp() {
        standIn()
        logIn()
    }

    private fun status(current: Double, more: String = "", station: String = "砂越水位観測所") = serveStatus(
        """{"station": "$station", "stationReading": "すなこし", "current": $current,
            "thresholds": [4.0, 4.5, 5.0], "thresholdLabels": ["作業中止", "一時退避", "二次退避"] $more}""")

    private fun series(vararg points: Pair<Int, Double>) = points.joinToString(
        prefix = """, "combinedSeries": [""", postfix = "]") { """{"lead_h": ${it.first}, "value_m": ${it.second}}""" }

    /** Runs one check; the re-armed alarm marks its end. Returns the alert it started, if any. */
    private fun check(): Intent? {
        while (alarms.nextScheduledAlarm != null) continue
        app.sendBroadcast(Intent(app, AlertCheckReceiver::class.java))
        waitUntil { alarms.peekNextScheduledAlarm() != null }
        return shadowOf(app).nextStartedService
    }

    private fun Intent.segments() = getStringArrayListExtra("alert_speech_segments")!!.toList()

    @Test fun alarmRunsTheCheckStartsTheAlertAndArmsTheNextCheck() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.bindAppWidgetId(1, ComponentName(app, SunakoshiWidgetProvider::class.java))
        status(4.62, series(6 to 5.2, 3 to 4.8))
        AlertScheduler.ensureScheduled(app)
        AlertScheduler.ensureScheduled(app)
        assertEquals(1, alarms.scheduledAlarms.size)
        alarms.nextScheduledAlarm!!.operation!!.send()
        waitUntil { alarms.peekNextScheduledAlarm() != null }

        val alert = shadowOf(app).nextStartedService
        assertEquals(AlertNotifyService::class.java.name, alert.component!!.className)
        assertEquals("水位警戒：一時退避水位に到達しました", alert.getStringExtra("alert_title"))
        assertEquals("一時退避", alert.getStringExtra("alert_label"))
        assertEquals(listOf("すなこしの水位が、作業中止水位に到達しました。", "さらに、一時退避水位に到達しました。",
            "すなこしの水位が、3時間後に作業中止水位に到達する見込みです。", "さらに、3時間後に一時退避水位に到達する見込みです。",
            "さらに、6時間後に二次退避水位に到達する見込みです。"), alert.segments())
        assertEquals("すなこしの水位が、作業中止水位に到達しました。さらに、一時退避水位に到達しました。" +
            "砂越水位観測所：3時間後に現場の基準「作業中止水位（4m）」、3時間後に現場の基準「一時退避水位（4.5m）」、" +
            "6時間後に現場の基準「二次退避水位（5m）」に到達する見込みです。", alert.getStringExtra("alert_text"))
        waitUntil { widgets.getViewFor(1)?.textOf(R.id.widget_current) == "4.62" }
    }

    @Test fun measuredCrossingFiresOncePerRiseAndAfreshForANewStation() {
        status(4.2)
        assertEquals(listOf("すなこしの水位が、作業中止水位に到達しました。"), check()!!.segments())
        status(4.3)
        assertNull(check())
        status(3.9)
        assertNull(check())
        status(4.2)
        assertNull("a new rise within the hour stays silent", check())
        status(4.2, station = "月光川水位観測所")
        assertNotNull(check())
    }

    @Test fun forecastAlertsAtMostOncePerInterval() {
        status(3.0, series(6 to 4.2))
        val first = check()!!
        assertFalse(first.hasExtra("alert_title"))
        assertEquals("砂越水位観測所：6時間後に現場の基準「作業中止水位（4m）」に到達する見込みです。",
            first.getStringExtra("alert_text"))
        assertNull(check())
        NotificationPrefs.setLastNotifiedAt(app, System.currentTimeMillis() - 60 * 60_000L)
        status(3.0, """, "combined+6h": 3.5, "combined+12h": 4.6""")
        assertEquals(listOf("すなこしの水位が、12時間後に作業中止水位に到達する見込みです。",
            "さらに、12時間後に一時退避水位に到達する見込みです。"), check()!!.segments())
    }

    @Test fun officialThresholdsAreAddedUnlessTheSitesAreOfficialAndDuplicatesDropped() {
        val official = """, "officialThresholds": [4.0, 4.8], "officialThresholdLabels": ["作業中止", "水防団待機"]"""
        status(5.0, official)
        assertEquals(listOf("すなこしの水位が、作業中止水位に到達しました。", "さらに、一時退避水位に到達しました。",
            "さらに、水防団待機水位に到達しました。", "さらに、二次退避水位に到達しました。"), check()!!.segments())
        status(5.0, """$official, "thresholdsAreOfficial": true""", station = "月光川水位観測所")
        assertEquals(3, check()!!.segments().size)
        NotificationPrefs.setOfficialNotify(app, false)
        status(5.0, official, station = "最上川水位観測所")
        assertEquals(3, check()!!.segments().size)
    }

    @Test fun highestSpeechStyleReadsOnlyTheTopThreshold() {
        NotificationPrefs.setSpeechStyle(app, NotificationPrefs.SPEECH_HIGHEST)
        status(5.1, series(6 to 5.3))
        assertEquals(listOf("すなこしの水位が、二次退避水位に到達しました。",
            "すなこしの水位が、6時間後に二次退避水位に到達する見込みです。"), check()!!.segments())
    }

    @Test fun loggedOutSiteOrQuietHoursStopTheAlertButTheNextCheckIsArmed() {
        CookieManager.getInstance().removeAllCookies(null)
        status(5.0)
        assertNull(check())

        logIn()
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        NotificationPrefs.setQuietHoursEnabled(app, true)
        NotificationPrefs.setQuietStartMin(app, (now + 1439) % 1440)
        NotificationPrefs.setQuietEndMin(app, (now + 2) % 1440)
        assertNull(check())
    }

    @Test fun quietHoursInsideOneDayAndAcrossMidnight() {
        assertFalse(NotificationPrefs.isInQuietHours(app, 1200))
        NotificationPrefs.setQuietHoursEnabled(app, true)
        assertEquals(listOf(true, true, false), listOf(1200, 300, 600).map { NotificationPrefs.isInQuietHours(app, it) })
        NotificationPrefs.setQuietStartMin(app, 60)
        NotificationPrefs.setQuietEndMin(app, 120)
        assertEquals(listOf(false, true, true, false), listOf(59, 60, 119, 120).map { NotificationPrefs.isInQuietHours(app, it) })
        NotificationPrefs.setQuietEndMin(app, 60)
        assertFalse(NotificationPrefs.isInQuietHours(app, 60))
    }

    @Test fun prefsClampValuesAndKeepTheDeviceSoundThatWasResolved() {
        NotificationPrefs.setVolume(app, 150)
        NotificationPrefs.setVoiceVolume(app, -5)
        NotificationPrefs.setQuietStartMin(app, 2000)
        assertEquals(listOf(100, 0, 1439), listOf(NotificationPrefs.volume(app),
            NotificationPrefs.voiceVolume(app), NotificationPrefs.quietStartMin(app)))

        assertEquals(NotificationPrefs.SOUND_ALARM1, NotificationPrefs.effectiveSoundKey(app))
        val alarm = Uri.parse("content://media/internal/audio/media/12")
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, alarm)
        assertEquals("uri:$alarm", NotificationPrefs.effectiveSoundKey(app))
        assertEquals("uri:$alarm", NotificationPrefs.sound(app))
        NotificationPrefs.setSound(app, NotificationPrefs.builtinKey("bell"))
        assertTrue(NotificationPrefs.effectiveSoundKey(app) == "builtin:bell")
    }
}
