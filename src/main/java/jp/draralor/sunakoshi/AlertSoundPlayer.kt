/*
 * Plays one alert sound at a time. A sound key is builtin:<id> (a raw resource of the app),
 * uri:<Uri>, or one of the device's sounds (notification, alarm1, alarm2), which resolveUri turns
 * into a Uri. Playback uses alarm audio attributes, and the caller is told when the sound ends,
 * fails or cannot be found.
 */
package jp.draralor.sunakoshi

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

object AlertSoundPlayer {
    private var player: MediaPlayer? = null

    /** 端末の通知音・アラーム音1・アラーム音2 の Uri。端末に無ければ null。 */
    fun resolveUri(context: Context, key: String): Uri? = try {
        when (key) {
            NotificationPrefs.SOUND_NOTIFICATION ->
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
            NotificationPrefs.SOUND_ALARM1 ->
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            NotificationPrefs.SOUND_ALARM2 -> secondAlarmUri(context)
            else -> null
        }
    } catch (_: Exception) {
        null
    }

    // アラーム音の一覧で、既定のアラーム音の次にある音
    private fun secondAlarmUri(context: Context): Uri? {
        val manager = RingtoneManager(context).apply { setType(RingtoneManager.TYPE_ALARM) }
        val count = manager.cursor?.count ?: return null
        val uris = (0 until count).map { manager.getRingtoneUri(it) }
        val first = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
        return uris.getOrNull(uris.indexOf(first) + 1)
    }

    private fun soundUri(context: Context, key: String): Uri? = when {
        key.startsWith(NotificationPrefs.SOUND_BUILTIN_PREFIX) ->
            NotificationPrefs.builtinById(key.removePrefix(NotificationPrefs.SOUND_BUILTIN_PREFIX))?.let {
                val id = context.resources.getIdentifier(it.rawName, "raw", context.packageName)
                if (id == 0) null else Uri.parse("android.resource://${context.packageName}/$id")
            }
        key.startsWith(NotificationPrefs.SOUND_URI_PREFIX) ->
            Uri.parse(key.removePrefix(NotificationPrefs.SOUND_URI_PREFIX))
        else -> resolveUri(context, key)
    }

    /** key の音を volume（0〜100）で鳴らし、鳴り終わったら（鳴らせなければすぐ）onDone を呼ぶ。 */
    fun play(context: Context, key: String, volume: Int, onDone: () -> Unit) {
        stop()
        val uri = soundUri(context, key)
        if (uri == null) {
            onDone()
            return
        }
        val level = volume.coerceIn(0, 100) / 100f
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(context, uri)
            mp.setVolume(level, level)
            mp.setOnCompletionListener { stop(); onDone() }
            mp.setOnErrorListener { _, _, _ -> stop(); onDone(); true }
            mp.prepare()
            mp.start()
        } catch (_: Exception) {
            stop()
            onDone()
        }
    }

    fun stop() {
        val mp = player ?: return
        player = null
        try {
            mp.stop()
        } catch (_: Exception) {
        }
        mp.release()
    }
}
