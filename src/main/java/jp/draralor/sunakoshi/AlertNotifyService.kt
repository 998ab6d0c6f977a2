/*
 * Posts the alert notification as a foreground service, then plays the chosen sound and/or speaks
 * the alert per NotificationPrefs' notify method. When playback ends it leaves the foreground,
 * keeping the notification, and stops. Stopping the service (MainActivity does so when the
 * notification is tapped) ends sound and speech at once.
 */
package jp.draralor.sunakoshi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

class AlertNotifyService : Service() {
    private var tts: TextToSpeech? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra("alert_text") ?: ""
        val label = intent?.getStringExtra("alert_label") ?: ""
        val title = intent?.getStringExtra("alert_title")
        val segments: List<String> = intent?.getStringArrayListExtra("alert_speech_segments") ?: emptyList()
        startForeground(NOTIFICATION_ID, buildNotification(this, text, label, title))
        // 前の通知の再生が残っていれば止めてから始める
        stopPlayback()
        if (NotificationPrefs.methodUsesSound(this)) {
            val key = NotificationPrefs.effectiveSoundKey(this)
            AlertSoundPlayer.play(this, key, NotificationPrefs.volume(this)) {
                if (NotificationPrefs.methodUsesVoice(this)) speak(segments) else finish()
            }
        } else {
            speak(segments)
        }
        return START_NOT_STICKY
    }

    /** 発話セグメントを順に読み上げ、最後のセグメントが終わったら終了する。 */
    private fun speak(segments: List<String>) {
        if (segments.isEmpty()) {
            finish()
            return
        }
        val lastId = "seg${segments.size - 1}"
        tts = TextToSpeech(this) { status ->
            val engine = tts
            if (engine == null || status != TextToSpeech.SUCCESS) {
                finish()
                return@TextToSpeech
            }
            NotificationPrefs.voiceName(this)?.let { name ->
                engine.voices?.firstOrNull { it.name == name }?.let { engine.voice = it }
            }
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    if (utteranceId == lastId) finish()
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    if (utteranceId == lastId) finish()
                }
            })
            val params = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, NotificationPrefs.voiceVolume(this@AlertNotifyService) / 100f)
            }
            segments.forEachIndexed { i, s -> engine.speak(s, TextToSpeech.QUEUE_ADD, params, "seg$i") }
        }
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    private fun stopPlayback() {
        AlertSoundPlayer.stop()
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    override fun onDestroy() {
        stopPlayback()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "water_level_alert"
        const val NOTIFICATION_ID = 1001

        /** アラート通知。タップでアプリを開き、鳴動中のサービスを止める。 */
        fun buildNotification(context: Context, text: String, label: String, title: String?): Notification {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                // 音はサービスが鳴らすので、チャンネル自体は無音にする
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "水位アラート", NotificationManager.IMPORTANCE_HIGH)
                        .apply { setSound(null, null) }
                )
            }
            val open = Intent(context, MainActivity::class.java).apply {
                putExtra("from_alert_notification", true)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val openPending = PendingIntent.getActivity(
                context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_siren)
                .setContentTitle(title ?: "水位警戒：${label}水位への到達見込み")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(openPending)
                .setAutoCancel(true)
                .build()
        }
    }
}
