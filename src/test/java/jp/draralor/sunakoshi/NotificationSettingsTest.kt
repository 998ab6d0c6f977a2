/*
 * Exercises NotificationSettingsActivity through its views. The screen is opened either from
 * MainActivity's menu, carrying the station the page reports, or built directly, and every toggle,
 * slider and time picker is driven as a user would. setUp registers one test voice, and show fires
 * the speech engine's init callback before any view is searched. Views are found by their visible
 * text, so a changed label breaks the lookups. Stored values are read back through
 * NotificationPrefs and then checked again on a freshly built screen.
 */
package jp.draralor.sunakoshi

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.SeekBar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {
    @Before fun setUp() {
        standIn()
        // Added before any screen exists so the voice choices include it. Its name, ja-jp-x-test,
        // is later tapped and stored as the voice name.
        ShadowTextToSpeech.addVoice(Voice("ja-jp-x-test", Locale.JAPAN, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
    }

    /** Opens the screen from MainActivity's menu, the page answering pageStation. */
    private fun openFromMenu(pageStation: String): View {
        // Follows MainActivity's row-2 path: the settings button, menu item 2, then the page's
        // answer fed to the pending JavaScript callback.
        val main = launch().get()
        (main.webView().parent as FrameLayout).getChildAt(1).performClick()
        shadowOf(latestDialog()).clickOnItem(2)
        shadowOf(main.webView()).lastEvaluatedJavascriptCallback.onReceiveValue(pageStation)
        // The screen is built from the intent MainActivity started, so the station extra reaches
        // it.
        return show(Robolectric.buildActivity(NotificationSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get())
    }

    /** The screen's views, once the speech engine has listed its voices. */
    private fun show(screen: Activity): View {
        // Completes init with SUCCESS on the last TextToSpeech created, which the screen made
        // during setup.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return screen.window.decorView
    }

    private fun View.tap(text: String) = withText(text)!!.performClick()
    private fun View.checked(text: String) = (withText(text) as CompoundButton).isChecked
    /**
     * Assumes each slider sits directly after its header text within the same parent.
     */
    private fun View.slider(header: String): SeekBar = withText(header)!!.let {
        val box = it.parent as ViewGroup
        box.getChildAt(box.indexOfChild(it) + 1) as SeekBar
    }

    private fun View.slide(header: String, value: Int) = slider(header).let {
        it.progress = value
        // Setting progress alone notifies no one. The listener is called with fromUser true so the
        // screen stores the value.
        shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, value, true)
    }

    private fun View.setTime(button: String, hour: Int, minute: Int) {
        tap(button)
        // A time button opens a TimePickerDialog. The time is set with updateTime and confirmed
        // with the positive button.
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test fun menuOpensTheScreenAndEveryChangeIsStoredAndShownAgain() {
        // Notifications start disabled, so the first tap turns them on and the alarm count moves
        // from 0 to 1.
        NotificationPrefs.setEnabled(app, false)
        val screen = openFromMenu("\"\"")
        val first = screen.withText("通知を受け取る")!!
        // The enable switch must be the first child of its container.
        assertEquals(0, (first.parent as ViewGroup).indexOfChild(first))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(0, alarms.scheduledAlarms.size)

        // Each label is tapped once, which flips a switch or selects a choice. The stored values
        // below show the outcome: notifications and quiet hours on, the two extra notify options
        // off, voice method, built-in bell, the test voice and highest-only speech.
        listOf("通知を受け取る", "観測所の公式基準でも通知する", "実測水位の到達を通知する", "音声",
            "ベル（アプリ内蔵）", "ja-jp-x-test", "最も高い水位だけを読み上げる", "30分",
            "おやすみ時間（通知しない時間帯）").forEach { screen.tap(it) }
        screen.slide("効果音の音量", 30)
        screen.slide("読み上げの音量", 40)
        screen.setTime("開始 17:00", 22, 30)
        screen.setTime("終了 08:00", 6, 15)

        // Enabling schedules exactly one alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(listOf(true, false, false, true), listOf(NotificationPrefs.isEnabled(app),
            NotificationPrefs.officialNotify(app), NotificationPrefs.actualReachNotify(app),
            NotificationPrefs.quietHoursEnabled(app)))
        assertEquals(listOf("voice", "builtin:bell", "ja-jp-x-test", "highest"), listOf(NotificationPrefs.notifyMethod(app),
            NotificationPrefs.sound(app), NotificationPrefs.voiceName(app), NotificationPrefs.speechStyle(app)))
        // Quiet times are stored as minutes after midnight: 22:30 is 22 × 60 + 30 = 1350, and
        // 06:15 is 6 × 60 + 15 = 375.
        assertEquals(listOf(30, 40, 30, 22 * 60 + 30, 6 * 60 + 15), listOf(NotificationPrefs.volume(app),
            NotificationPrefs.voiceVolume(app), NotificationPrefs.intervalMin(app),
            NotificationPrefs.quietStartMin(app), NotificationPrefs.quietEndMin(app)))

        // Built without an intent, so no station is passed and every value shown must come from
        // storage.
        val again = show(Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get())
        assertEquals(listOf(true, false, false, true, true, true, true, true, true), listOf("通知を受け取る",
            "観測所の公式基準でも通知する", "実測水位の到達を通知する", "音声", "ベル（アプリ内蔵）", "ja-jp-x-test",
            "最も高い水位だけを読み上げる", "30分", "おやすみ時間（通知しない時間帯）").map { again.checked(it) })
        assertEquals(listOf(30, 40), listOf(again.slider("効果音の音量").progress, again.slider("読み上げの音量").progress))
        // The time buttons are relabelled with the stored times, zero-padded.
        assertTrue(again.withText("開始 22:30") != null && again.withText("終了 06:15") != null)
    }

    @Test fun stationIsNamedAndAPickedDeviceSoundIsStoredAsUriKey() {
        val screen = openFromMenu("\"12\"")
        // The station answer 12 is named in a visible note.
        assertEquals(View.VISIBLE, screen.withText("地点 No.12 の画面から開きました")!!.visibility)

        screen.tap("端末の音から選ぶ…")
        val activity = screen.withText("通知を受け取る")!!.context as Activity
        // The device-sound button opens the system ringtone picker for a result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.action)
        val picked = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        // A picked content URI is stored with a uri: prefix.
        assertEquals("uri:$picked", NotificationPrefs.sound(app))
        // The selection note switches to the device-sound text, and the listed device alarm choice
        // is no longer checked.
        assertEquals(View.VISIBLE, screen.withText("選択中：端末から選んだ音")!!.visibility)
        assertEquals(false, screen.checked("端末のアラーム音1"))
    }
}
