/*
 * Stores alert settings and per-station reach state in one private SharedPreferences file, using
 * getter and setter pairs that each open the file and save asynchronously with apply(). Volumes
 * and quiet-hour minutes are clamped when written and when read, so stored values outside their
 * ranges never reach callers. effectiveSoundKey turns a system sound choice into a saved uri: key
 * through AlertSoundPlayer. isInQuietHoursNow feeds the current minute of the day into
 * isInQuietHours. Reach state is a JSON object keyed by station, saved together with a station
 * name.
 */
package jp.draralor.sunakoshi

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Calendar
import org.json.JSONObject

/** 通知設定の永続化。 */
object NotificationPrefs {
    private const val PREF_FILE = "notification_settings"

    private const val KEY_ENABLED = "enabled"
    private const val KEY_OFFICIAL_NOTIFY = "official_notify"

    private const val KEY_NOTIFY_METHOD = "notify_method" // 音声 / 効果音 / 効果音+音声
    private const val KEY_VOICE_NAME = "voice_name" // 読み上げに使う声（未設定＝既定）
    private const val KEY_VOICE_VOLUME = "voice_volume" // 音声の音量 0〜100
    private const val KEY_SPEECH_STYLE = "speech_style" // すべて / 最大のみ

    /**
     * Values are built by builtinKey and uriKey or taken from the SOUND_ constants, and sound()
     * falls back to SOUND_ALARM1.
     */
    private const val KEY_SOUND = "sound" // notification | alarm1 | alarm2 | builtin:<id> | uri:<Uri>
    private const val KEY_VOLUME = "volume" // 0〜100
    private const val KEY_INTERVAL_MIN = "interval_min"
    private const val KEY_LAST_NOTIFIED_AT = "last_notified_at"
    private const val KEY_QUIET_HOURS_ENABLED = "quiet_hours_enabled"
    private const val KEY_QUIET_START_MIN = "quiet_hours_start_min"
    private const val KEY_QUIET_END_MIN = "quiet_hours_end_min"

    const val THRESHOLD_M: Double = 4.0

    /**
     * The default quiet window runs from 1020 (17:00) to 480 (08:00), so it wraps past midnight.
     */
    const val QUIET_START_DEFAULT_MIN = 17 * 60
    const val QUIET_END_DEFAULT_MIN = 8 * 60

    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    const val CHECK_INTERVAL_MS: Long = 15L * 60L * 1000L

    // 着信音の種別キー
    const val SOUND_NOTIFICATION = "notification" // ユーザーの通知音
    const val SOUND_ALARM1 = "alarm1"             // ユーザーのアラーム音1
    const val SOUND_ALARM2 = "alarm2"             // ユーザーのアラーム音2
    const val SOUND_BUILTIN_PREFIX = "builtin:"   // 組み込み: builtin:<id>
    const val SOUND_URI_PREFIX = "uri:"           // Uri 指定: uri:<Uri文字列>

    /** 通知方法の選択肢。 */
    const val METHOD_VOICE = "voice"
    const val METHOD_SOUND = "sound"
    const val METHOD_SOUND_VOICE = "sound_voice"

    /** 読み上げ時の動作パターン。 */
    const val SPEECH_ALL = "all" // すべての地点
    const val SPEECH_HIGHEST = "highest" // 最大値の地点のみ

    // ===== 実到達判定 =====
    const val ACTUAL_RENOTIFY_MIN_MS: Long = 60L * 60L * 1000L // 同地点の再通知抑制：最低1時間

    /** 組み込み着信音。 */
    data class BuiltinSound(
        val id: String,
        val label: String,
        val rawName: String
    )

    /**
     * builtinById searches this list by id and returns null for any id not listed here.
     */
    val BUILTIN_SOUNDS: List<BuiltinSound> = listOf(
        BuiltinSound("siren", "サイレン風（アプリ内蔵）", "alarm_siren"),
        BuiltinSound("beep", "電子ビープ（アプリ内蔵）", "alarm_beep"),
        BuiltinSound("bell", "ベル（アプリ内蔵）", "alarm_bell"),
        BuiltinSound("chime", "チャイム（アプリ内蔵）", "alarm_chime"),
    )

    /**
     * The prefix is joined to the id, so builtinKey("bell") gives "builtin:bell".
     */
    fun builtinKey(id: String): String = SOUND_BUILTIN_PREFIX + id
    fun uriKey(uri: Uri): String = SOUND_URI_PREFIX + uri.toString()

    fun builtinById(id: String): BuiltinSound? = BUILTIN_SOUNDS.find { it.id == id }

    /**
     * The preference file is fetched again on every access, and MODE_PRIVATE limits it to this
     * app.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /**
     * Alerts count as on until a value has been saved.
     */
    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, true)
    fun setEnabled(ctx: Context, value: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_ENABLED, value).apply()

    fun officialNotify(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_OFFICIAL_NOTIFY, true)
    fun setOfficialNotify(ctx: Context, value: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_OFFICIAL_NOTIFY, value).apply()

    /** 通知方法：METHOD_VOICE / METHOD_SOUND / METHOD_SOUND_VOICE。 */
    fun notifyMethod(ctx: Context): String =
        prefs(ctx).getString(KEY_NOTIFY_METHOD, METHOD_SOUND) ?: METHOD_SOUND

    /**
     * Any string is stored as given, and an unknown value differs from both METHOD_VOICE and
     * METHOD_SOUND, so methodUsesSound and methodUsesVoice both return true for it.
     */
    fun setNotifyMethod(ctx: Context, value: String) =
        prefs(ctx).edit().putString(KEY_NOTIFY_METHOD, value).apply()

    /** 通知方法が効果音を含むか（METHOD_VOICE 以外）。 */
    fun methodUsesSound(ctx: Context): Boolean = notifyMethod(ctx) != METHOD_VOICE

    /** 通知方法が音声を含むか（METHOD_SOUND 以外）。 */
    fun methodUsesVoice(ctx: Context): Boolean = notifyMethod(ctx) != METHOD_SOUND

    /** 読み上げに使う声の名前。null＝既定。 */
    fun voiceName(ctx: Context): String? =
        prefs(ctx).getString(KEY_VOICE_NAME, null).takeUnless { it.isNullOrEmpty() }

    /**
     * A null or empty value removes the key, so voiceName returns null. The read side also maps a
     * stored empty string to null.
     */
    fun setVoiceName(ctx: Context, value: String?) {
        prefs(ctx).edit().apply {
            if (value.isNullOrEmpty()) remove(KEY_VOICE_NAME) else putString(KEY_VOICE_NAME, value)
        }.apply()
    }

    /** 音声の音量 0〜100。 */
    fun voiceVolume(ctx: Context): Int =
        prefs(ctx).getInt(KEY_VOICE_VOLUME, 100).coerceIn(0, 100)

    /**
     * The value is clamped before it is written, so 150 is stored as 100.
     */
    fun setVoiceVolume(ctx: Context, value: Int) =
        prefs(ctx).edit().putInt(KEY_VOICE_VOLUME, value.coerceIn(0, 100)).apply()

    /** 読み上げ動作パターン：SPEECH_ALL / SPEECH_HIGHEST。 */
    fun speechStyle(ctx: Context): String =
        prefs(ctx).getString(KEY_SPEECH_STYLE, SPEECH_ALL) ?: SPEECH_ALL

    fun setSpeechStyle(ctx: Context, value: String) =
        prefs(ctx).edit().putString(KEY_SPEECH_STYLE, value).apply()

    fun sound(ctx: Context): String =
        prefs(ctx).getString(KEY_SOUND, SOUND_ALARM1) ?: SOUND_ALARM1
    fun setSound(ctx: Context, value: String) =
        prefs(ctx).edit().putString(KEY_SOUND, value).apply()

    /**
     * 設定値が alarm1 / alarm2 / notification で、端末の音の Uri に解決できる場合は
     * uri: キーに差し替えて保存し、その新しいキーを返す。それ以外は設定値をそのまま返す。
     */
    fun effectiveSoundKey(ctx: Context): String {
        // The current value is read first, because the result is either this value or the
        // replacement key derived from it.
        val cur = sound(ctx)
        when (cur) {
            SOUND_ALARM1, SOUND_ALARM2, SOUND_NOTIFICATION -> {
                // Only the three system-sound keys are resolved, and builtin: and uri: keys fall
                // through unchanged. If resolveUri returns null, the plain key is kept and
                // returned.
                val uri = AlertSoundPlayer.resolveUri(ctx, cur)
                if (uri != null) {
                    val key = uriKey(uri)
                    // Once the uri: key is saved, later calls return it directly without calling
                    // resolveUri again.
                    setSound(ctx, key)
                    return key
                }
            }
        }
        return cur
    }

    /**
     * The volume defaults to 80 and is clamped to 0..100 on read.
     */
    fun volume(ctx: Context): Int = prefs(ctx).getInt(KEY_VOLUME, 80).coerceIn(0, 100)
    fun setVolume(ctx: Context, value: Int) =
        prefs(ctx).edit().putInt(KEY_VOLUME, value.coerceIn(0, 100)).apply()

    /**
     * The interval defaults to 60 and is stored and returned without clamping.
     */
    fun intervalMin(ctx: Context): Int = prefs(ctx).getInt(KEY_INTERVAL_MIN, 60)
    fun setIntervalMin(ctx: Context, value: Int) =
        prefs(ctx).edit().putInt(KEY_INTERVAL_MIN, value).apply()

    fun quietHoursEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_QUIET_HOURS_ENABLED, false)

    fun setQuietHoursEnabled(ctx: Context, value: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_QUIET_HOURS_ENABLED, value).apply()

    /**
     * The value is clamped to 0..1439, the minutes in one day, both here and in the setter.
     */
    fun quietStartMin(ctx: Context): Int =
        prefs(ctx).getInt(KEY_QUIET_START_MIN, QUIET_START_DEFAULT_MIN).coerceIn(0, 23 * 60 + 59)

    fun setQuietStartMin(ctx: Context, valueMin: Int) =
        prefs(ctx).edit().putInt(KEY_QUIET_START_MIN, valueMin.coerceIn(0, 23 * 60 + 59)).apply()

    fun quietEndMin(ctx: Context): Int =
        prefs(ctx).getInt(KEY_QUIET_END_MIN, QUIET_END_DEFAULT_MIN).coerceIn(0, 23 * 60 + 59)

    fun setQuietEndMin(ctx: Context, valueMin: Int) =
        prefs(ctx).edit().putInt(KEY_QUIET_END_MIN, valueMin.coerceIn(0, 23 * 60 + 59)).apply()

    fun isInQuietHours(ctx: Context, nowMin: Int): Boolean {
        if (!quietHoursEnabled(ctx)) return false
        val start = quietStartMin(ctx)
        val end = quietEndMin(ctx)
        // Equal start and end make an empty window, so quiet hours never apply.
        if (start == end) return false
        val now = nowMin.coerceIn(0, 23 * 60 + 59)
        // A window inside one day is half-open, so 60..120 covers 01:00 up to but not including
        // 02:00.
        return if (start < end) {
            now in start until end
        } else {
            // A window that wraps past midnight covers both ends of the day. With the defaults
            // 1020..480, 1200 (20:00) and 300 (05:00) are quiet, but 600 (10:00) is not.
            now >= start || now < end
        }
    }

    fun isInQuietHoursNow(ctx: Context): Boolean {
        val cal = Calendar.getInstance()
        // This gives minutes since midnight in the default time zone, so 13:45 becomes 825.
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return isInQuietHours(ctx, nowMin)
    }

    /**
     * The value is 0 until setLastNotifiedAt has been called.
     */
    fun lastNotifiedAt(ctx: Context): Long = prefs(ctx).getLong(KEY_LAST_NOTIFIED_AT, 0L)
    fun setLastNotifiedAt(ctx: Context, value: Long) =
        prefs(ctx).edit().putLong(KEY_LAST_NOTIFIED_AT, value).apply()

    // ===== 実到達判定の設定・状態 =====
    private const val KEY_ACTUAL_REACH_NOTIFY = "actual_reach_notify"
    private const val KEY_ACTUAL_REACH_STATE = "actual_reach_state" // JSON: {station: {above, at}}
    private const val KEY_ACTUAL_REACH_STATION = "actual_reach_station"

    /** 実到達通知の ON/OFF（既定 ON）。 */
    fun actualReachNotify(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_ACTUAL_REACH_NOTIFY, true)

    fun setActualReachNotify(ctx: Context, value: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_ACTUAL_REACH_NOTIFY, value).apply()

    /** 実到達状態と一緒に保存された地点。 */
    fun actualStateStation(ctx: Context): String? =
        prefs(ctx).getString(KEY_ACTUAL_REACH_STATION, null)

    /**
     * Both fields are var, and they are stored in JSON as "above" and "at".
     */
    data class ActualState(var above: Boolean, var lastNotifiedAt: Long)

    /** 地点ごとの実到達状態を読む。壊れたデータは空として扱う。 */
    fun loadActualStates(ctx: Context): MutableMap<String, ActualState> {
        val m = mutableMapOf<String, ActualState>()
        // If no state has been saved, an empty map is returned.
        val s = prefs(ctx).getString(KEY_ACTUAL_REACH_STATE, null) ?: return m
        try {
            val o = JSONObject(s)
            for (k in o.keys()) {
                // getJSONObject throws when an entry is not an object, which sends control to the
                // catch.
                val e = o.getJSONObject(k)
                // Missing fields default to false and 0.
                m[k] = ActualState(e.optBoolean("above", false), e.optLong("at", 0L))
            }
        } catch (e: Exception) {
            // Entries already read are discarded, so a partly corrupt blob gives an empty map
            // rather than a partial one.
            m.clear()
        }
        return m
    }

    /** 地点ごとの実到達状態と地点を保存する。 */
    fun saveActualStates(ctx: Context, station: String, states: MutableMap<String, ActualState>) {
        val o = JSONObject()
        // The whole JSON object is rebuilt from states, so stations missing from the map are
        // dropped from storage.
        for ((k, s) in states) {
            o.put(k, JSONObject().apply { put("above", s.above); put("at", s.lastNotifiedAt) })
        }
        // Both keys go into one edit, so the state and its station are saved together.
        prefs(ctx).edit()
            .putString(KEY_ACTUAL_REACH_STATE, o.toString())
            .putString(KEY_ACTUAL_REACH_STATION, station)
            .apply()
    }
}
