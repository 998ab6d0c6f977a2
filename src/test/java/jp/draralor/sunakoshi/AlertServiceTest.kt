package jp.draralor.sunakoshi

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val segments = arrayListOf("すなこしの水位が、一時退避水位に到達しました。", "さらに、二次退避水位に到達しました。")

    @Before fun setUp() {
        standIn()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        NotificationPrefs.setSound(app, NotificationPrefs.builtinKey("siren"))
    }

    private fun alert(method: String): ServiceController<AlertNotifyService> {
        NotificationPrefs.setNotifyMethod(app, method)
        val intent = Intent(app, AlertNotifyService::class.java)
            .putExtra("alert_text", segments.joinToString(""))
            .putExtra("alert_label", "二次退避")
            .putStringArrayListExtra("alert_speech_segments", segments)
        return Robolectric.buildService(AlertNotifyService::class.java, intent).create().startCommand(0, 1)
    }

    /** The engine the service made, once it reports ready. */
    private fun readyEngine(): ShadowTextToSpeech {
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        return engine
    }

    @Test fun postsTheAlertPlaysTheSoundThenSpeaksAndStops() {
        NotificationPrefs.setSound(app, NotificationPrefs.builtinKey("bell"))
        NotificationPrefs.setVolume(app, 60)
        NotificationPrefs.setVoiceVolume(app, 40)
        val service = alert(NotificationPrefs.METHOD_SOUND_VOICE).get()

        val posted = notifications.getNotification(1001)
        assertEquals("水位警戒：二次退避水位への到達見込み", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(segments.joinToString(""), posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        val player = players.single()
        assertEquals(Uri.parse("android.resource://jp.draralor.sunakoshi/${R.raw.alarm_bell}"), player.sourceUri)
        assertEquals(0.6f, player.leftVolume, 0.001f)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        idleFor(900)
        val engine = readyEngine()
        assertEquals(segments, engine.spokenTextList)
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(posted, notifications.getNotification(1001))
    }

    @Test fun notifyMethodPicksSoundVoiceOrBoth() {
        val sound = alert(NotificationPrefs.METHOD_SOUND).get()
        idleFor(900)
        assertEquals(1, players.size)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(shadowOf(sound).isStoppedBySelf)

        NotificationPrefs.setVoiceName(app, "ja-jp-x-test")
        ShadowTextToSpeech.addVoice(Voice("ja-jp-x-test", Locale.JAPAN, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val voice = alert(NotificationPrefs.METHOD_VOICE).get()
        assertEquals(1, players.size)
        val engine = readyEngine()
        assertEquals("ja-jp-x-test", engine.currentVoice.name)
        assertEquals(segments, engine.spokenTextList)
        assertTrue(shadowOf(voice).isStoppedBySelf)
    }

    @Test fun openingTheAppFromTheNotificationStopsTheAlertAtOnce() {
        val controller = alert(NotificationPrefs.METHOD_SOUND)
        val open = shadowOf(notifications.getNotification(1001).contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        assertEquals(AlertNotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        main.newIntent(open)
        assertEquals(AlertNotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }
}
