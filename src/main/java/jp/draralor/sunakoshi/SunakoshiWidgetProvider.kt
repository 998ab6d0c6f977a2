/*
 * Keeps home-screen widgets showing a current level, +6h and +12h forecasts and a severity label.
 * Data arrives from ApiClient or as JSON pushed by the app. Every path parses into Status, then
 * saveCache stores it in SharedPreferences and adds the trend arrow by comparing with the stored
 * value, then buildViews renders it. loadCache rebuilds a Status from the same keys, so widgets
 * can be drawn before or without a network result. Network and parsing run on plain threads inside
 * goAsync, and every such block ends with pending.finish() in finally so the broadcast is released
 * even on failure.
 */
package jp.draralor.sunakoshi

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * ホーム画面ウィジェット。
 * goAsync() でバックグラウンドAPI取得、失敗時はSharedPreferencesのキャッシュで描画。
 */
open class SunakoshiWidgetProvider : AppWidgetProvider() {

    /**
     * Subclasses override this to use another layout. updateAllWidgets calls buildViews on an
     * instance of each provider class, so each widget size keeps its own layout.
     */
    protected open val layoutRes: Int get() = R.layout.widget_layout

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // 即時: キャッシュで描画
        for (id in ids) {
            // On first install loadCache returns an empty Status with hasData false, so buildViews
            // shows the loading note instead of blank fields.
            manager.updateAppWidget(id, buildViews(context, loadCache(context), null))
        }
        // 非同期: 最新状態を取得
        val pending = goAsync()
        thread {
            try {
                val s = saveCache(context, fetchStatusWithRetry())
                // Only the ids passed to onUpdate are redrawn here, unlike the refresh and
                // ride-along paths, which redraw every widget of both sizes.
                for (id in ids) {
                    manager.updateAppWidget(id, buildViews(context, s, null))
                }
            } catch (e: Exception) {
                val cached = loadCache(context)
                // While the last success is still fresh, the failure is hidden and the cached
                // values render with no warning note. Example: a success 10 minutes ago means no
                // note.
                val error: String? = if (isCacheFresh(context)) null else "取得失敗"
                for (id in ids) {
                    manager.updateAppWidget(id, buildViews(context, cached, error))
                }
            } finally {
                pending.finish()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // アプリから送られたステータスJSONを受け取り、パース → キャッシュ保存 → 全widget描画。
        if (intent?.action == ACTION_RIDE_ALONG) {
            // If the extra is missing, the action is still consumed by the return below and
            // nothing is redrawn.
            val json = intent.getStringExtra(EXTRA_STATUS_JSON)
            if (json != null) {
                // goAsync でメインスレッドから JSON パースや SharedPreferences 書き込みを逃がす。
                val pending = goAsync()
                thread {
                    try {
                        // Parse or storage errors are swallowed, so the widgets keep whatever they
                        // last showed.
                        updateFromJson(context, json)
                    } catch (_: Exception) {
                    } finally {
                        pending.finish()
                    }
                }
            }
            return
        }

        if (intent?.action == ACTION_REFRESH) {
            // 即時にキャッシュで「更新中…」を描画してから取得する
            val manager = AppWidgetManager.getInstance(context)
            // Passing the text as noteOverride makes it win over the error and loading notes in
            // buildViews.
            updateAllWidgets(context, manager, loadCache(context), null, "更新中…")
            val pending = goAsync()
            thread {
                try {
                    val s = saveCache(context, fetchStatusWithRetry())
                    updateAllWidgets(context, manager, s, null, null)
                } catch (e: Exception) {
                    // Unlike onUpdate, this path shows the error regardless of how fresh the cache
                    // is, because the user explicitly asked for a refresh.
                    updateAllWidgets(context, manager, loadCache(context), "取得失敗", null)
                } finally {
                    pending.finish()
                }
            }
            return
        }
        // Any other action, including the system widget update, goes to AppWidgetProvider, which
        // dispatches to onUpdate.
        super.onReceive(context, intent)
    }

    /** 共通APIクライアント経由で取得し、パーサへ渡す。 */
    private fun fetchStatus(): Status {
        // A malformed body makes the JSONObject constructor throw, which fetchStatusWithRetry
        // counts as a failed attempt and retries.
        return parseStatus(JSONObject(ApiClient.fetchStatusJson(15000)))
    }

    /** JSONObject → Status。fetchStatus と ride-along (updateFromJson) の両方から使う共通パーサ。 */
    private fun parseStatus(json: JSONObject): Status {
        // Thresholds are kept only with at least three entries; a shorter array becomes null, so
        // severityOf falls back to its fixed bands. A non-numeric entry throws and fails the whole
        // parse.
        val thr = if (json.has("thresholds") && !json.isNull("thresholds")) {
            val arr = json.getJSONArray("thresholds")
            (0 until arr.length()).map { arr.getDouble(it) }.takeIf { it.size >= 3 }
        } else null
        // An empty array becomes null. Individual empty strings survive here and are replaced by
        // fallback names in severityName.
        val labels = if (json.has("thresholdLabels") && !json.isNull("thresholdLabels")) {
            val arr = json.getJSONArray("thresholdLabels")
            (0 until arr.length()).map { arr.getString(it) }.takeIf { it.isNotEmpty() }
        } else null
        // Colors that Color.parseColor rejects become null entries rather than being dropped, so
        // index i still lines up with threshold i.
        val colors = if (json.has("thresholdColors") && !json.isNull("thresholdColors")) {
            val arr = json.getJSONArray("thresholdColors")
            (0 until arr.length()).map {
                try { Color.parseColor(arr.getString(it)) } catch (_: Exception) { null }
            }.takeIf { it.isNotEmpty() }
        } else null
        // trendArrow is left empty because the arrow needs the previously stored value. hasData
        // mirrors whether "current" is present.
        return Status(
            current = parseDouble(json, "current"),
            obsTime = parseOffsetDateTime(json, "obsTime"),
            plus6 = parseDouble(json, "combined+6h"),
            plus12 = parseDouble(json, "combined+12h"),
            trendArrow = "", // 矢印は saveCache で前回値と比較して算出する
            hasData = parseDouble(json, "current") != null,
            thresholds = thr,
            target6 = parseOffsetDateTime(json, "combined+6hTarget"),
            target12 = parseOffsetDateTime(json, "combined+12hTarget"),
            stationName = if (json.has("station") && !json.isNull("station")) json.getString("station") else DEFAULT_STATION,
            thresholdLabels = labels,
            thresholdColors = colors,
            siteLoggedIn = if (json.has("siteLoggedIn") && !json.isNull("siteLoggedIn")) json.getBoolean("siteLoggedIn") else null,
        )
    }

    /** 一時的な通信失敗に備え、待機を挟んで最大3回まで取得を試みる。 */
    private fun fetchStatusWithRetry(): Status {
        // With two delays the loop runs attempts 0, 1 and 2: fail, sleep 5 s, fail, sleep 10 s,
        // fail, then throw. That is at most three fetches plus 15 s of sleep.
        val delaysMs = longArrayOf(5_000, 10_000)
        var lastError: Exception? = null
        for (attempt in 0..delaysMs.size) {
            try { return fetchStatus() } catch (e: Exception) {
                lastError = e
                if (attempt < delaysMs.size) {
                    // An interrupt restores the interrupt flag and rethrows the latest fetch error
                    // instead of trying again.
                    try { Thread.sleep(delaysMs[attempt]) } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw e
                    }
                }
            }
        }
        throw lastError ?: IllegalStateException("fetch failed")
    }

    /** キャッシュに保存し、前回値と比べた矢印を付けた状態を返す。 */
    private fun saveCache(context: Context, s: Status): Status {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prevCurrent = loadDouble(prefs, KEY_CURRENT)
        val prevStation = prefs.getString(KEY_STATION, null)
        // Counts as unchanged when no station is stored yet, so the first save never shows as a
        // station switch.
        val stationChanged = prevStation != null && prevStation != s.stationName
        // 前回値が無い場合 / 駅が切り替わった場合は矢印を表示しない
        val arrow = when {
            s.current == null || prevCurrent == null || stationChanged -> ""
            // Example: stored 4.30 and new 4.35 gives ↗; 4.30 to 4.25 gives ↘; 4.30 to 4.305 gives
            // →.
            s.current - prevCurrent >= 0.01 -> "↗"
            prevCurrent - s.current >= 0.01 -> "↘"
            else -> "→"
        }
        // Passing null to putString removes the key, so absent optional fields leave no stale
        // value behind.
        prefs.edit()
            .putLong(KEY_LAST_SUCCESS_MS, System.currentTimeMillis())
            .putString(KEY_OBS, s.obsTime?.toString())
            .putString(KEY_TREND, arrow)
            .putString(KEY_STATION, s.stationName)
            .putString(KEY_THRESHOLDS, s.thresholds?.joinToString(","))
            .putString(KEY_T6, s.target6?.toString())
            .putString(KEY_T12, s.target12?.toString())
            .putString(KEY_THRESH_LABELS, s.thresholdLabels?.let { JSONArray(it).toString() })
            .putString(KEY_THRESH_COLORS, s.thresholdColors?.map { c ->
                if (c == null) "" else String.format("#%06X", c and 0xFFFFFF)
            }?.let { JSONArray(it).toString() })
            .apply()
        // 値が null の場合はキーを削除する（0 として残さない）。
        prefs.edit().apply {
            // Levels are stored as Float, so loadCache returns the nearest float to the original
            // double, not the exact value.
            if (s.current != null) putFloat(KEY_CURRENT, s.current.toFloat()) else remove(KEY_CURRENT)
            if (s.plus6 != null) putFloat(KEY_P6, s.plus6.toFloat()) else remove(KEY_P6)
            if (s.plus12 != null) putFloat(KEY_P12, s.plus12.toFloat()) else remove(KEY_P12)
            if (s.siteLoggedIn != null) putBoolean(KEY_LOGGED_IN, s.siteLoggedIn) else remove(KEY_LOGGED_IN)
        }.apply()
        // The parsed Status always arrives with an empty arrow; callers must render this returned
        // copy.
        return s.copy(trendArrow = arrow)
    }

    /** 最終成功取得から30分以内なら、取得失敗は表示しない。 */
    private fun isCacheFresh(context: Context): Boolean {
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SUCCESS_MS, 0L)
        // A stored value of 0 means there has never been a success, so the cache is not fresh.
        // Example: a success 29 minutes ago is fresh (under 1,800,000 ms); 31 minutes ago is not.
        return last > 0 && System.currentTimeMillis() - last < FRESH_WINDOW_MS
    }

    private fun loadCache(context: Context): Status {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Every saveCache writes KEY_LAST_SUCCESS_MS, so its absence means nothing was ever saved.
        if (!prefs.contains(KEY_LAST_SUCCESS_MS)) {
            return Status(null, null, null, null, "", false)
        }
        // Reverses the joinToString(",") done in saveCache. Unparsable parts are dropped, and
        // fewer than three remaining gives null.
        val thr = prefs.getString(KEY_THRESHOLDS, null)?.split(",")?.mapNotNull { it.toDoubleOrNull() }
            ?.takeIf { it.size >= 3 }
        val labels = loadStringList(prefs, KEY_THRESH_LABELS)
        val colors = loadStringList(prefs, KEY_THRESH_COLORS)
            ?.map { try { Color.parseColor(it) } catch (_: Exception) { null } }
        return Status(
            current = loadDouble(prefs, KEY_CURRENT),
            obsTime = loadOffsetDateTime(prefs, KEY_OBS),
            plus6 = loadDouble(prefs, KEY_P6),
            plus12 = loadDouble(prefs, KEY_P12),
            trendArrow = prefs.getString(KEY_TREND, "") ?: "",
            hasData = prefs.contains(KEY_CURRENT),
            stationName = prefs.getString(KEY_STATION, null) ?: DEFAULT_STATION,
            thresholds = thr,
            target6 = loadOffsetDateTime(prefs, KEY_T6),
            target12 = loadOffsetDateTime(prefs, KEY_T12),
            thresholdLabels = labels,
            thresholdColors = colors,
            siteLoggedIn = if (prefs.contains(KEY_LOGGED_IN)) prefs.getBoolean(KEY_LOGGED_IN, true) else null,
        )
    }

    private fun fmt(v: Double?): String {
        if (v == null) return "--"
        // Example: 4.0 becomes "4.00", then "4.", then "4"; 4.50 becomes "4.5"; 12.3456 becomes
        // "12.35".
        return String.format("%.2f", v).trimEnd('0').trimEnd('.')
    }

    /**
     * With three or more thresholds, only the first three are used, highest first. Example:
     * thresholds [4.0, 4.5, 5.0] with level 4.6 give the label and color at index 1. Below thr[0]
     * the name and color are fixed and cannot be customised. A null level gives an empty label.
     */
    private fun severityOf(
        level: Double?,
        thr: List<Double>?,
        labels: List<String>? = null,
        colors: List<Int?>? = null,
    ): Pair<String, Int> {
        if (level == null) return "" to COLOR_FORECAST
        if (thr != null && thr.size >= 3) {
            return when {
                level >= thr[2] -> severityName(labels, 2, "二次退避") to severityColor(colors, 2, Color.rgb(0xC9, 0x2A, 0x2A))
                level >= thr[1] -> severityName(labels, 1, "一時退避") to severityColor(colors, 1, Color.rgb(0xE8, 0x59, 0x0C))
                level >= thr[0] -> severityName(labels, 0, "作業中止") to severityColor(colors, 0, Color.rgb(0x19, 0x71, 0xC2))
                else -> "平常" to Color.rgb(0x0E, 0x7D, 0x94)
            }
        }
        // Without usable thresholds, these fixed bands apply, checked from the highest level down.
        return when {
            level >= 6.5 -> "はん濫注意" to Color.rgb(0x67, 0x41, 0xD9)
            level >= 5.0 -> "二次退避" to Color.rgb(0xC9, 0x2A, 0x2A)
            level >= 4.8 -> "水防団待機" to Color.rgb(0x2B, 0x8A, 0x3E)
            level >= 4.5 -> "一時退避" to Color.rgb(0xE8, 0x59, 0x0C)
            level >= 4.0 -> "作業中止" to Color.rgb(0x19, 0x71, 0xC2)
            else -> "平常" to Color.rgb(0x0E, 0x7D, 0x94)
        }
    }

    /** 予測値の色。最初の基準値 (無ければ 4.0) 以上なら区分色、それ未満は固定色。 */
    private fun forecastColor(
        level: Double?,
        thr: List<Double>?,
        labels: List<String>? = null,
        colors: List<Int?>? = null,
    ): Int {
        if (level == null) return COLOR_FORECAST
        // The default 4.0 matches the lowest fixed band. Example: 3.9 with no thresholds uses
        // COLOR_FORECAST; 4.6 uses that band's severity color.
        val base = thr?.firstOrNull() ?: 4.0
        return if (level >= base) severityOf(level, thr, labels, colors).second else COLOR_FORECAST
    }

    companion object {
        /**
         * Sent by the refresh button's PendingIntent built in buildViews.
         */
        const val ACTION_REFRESH = "jp.draralor.sunakoshi.widget.ACTION_REFRESH"
        /** アプリからステータスJSONを受け取るための action。 */
        const val ACTION_RIDE_ALONG = "jp.draralor.sunakoshi.widget.ACTION_RIDE_ALONG"
        const val EXTRA_STATUS_JSON = "status_json"

        /**
         * All provider classes share this one file, so every widget size reads and writes the same
         * cache.
         */
        private const val PREFS = "sunakoshi_widget"
        private const val KEY_CURRENT = "current"
        private const val KEY_OBS = "obs_time"
        private const val KEY_P6 = "plus6"
        private const val KEY_P12 = "plus12"
        private const val KEY_TREND = "trend"
        private const val KEY_STATION = "station"
        private const val KEY_THRESHOLDS = "thresholds"
        private const val KEY_T6 = "target6"
        private const val KEY_T12 = "target12"
        private const val KEY_THRESH_LABELS = "threshold_labels"
        private const val KEY_THRESH_COLORS = "threshold_colors"
        private const val KEY_LAST_SUCCESS_MS = "last_success_ms"
        private const val KEY_LOGGED_IN = "site_logged_in"
        private const val DEFAULT_STATION = "砂越水位観測所"
        // 成功取得後30分以内は、取得失敗を表示しない。
        private const val FRESH_WINDOW_MS = 30L * 60 * 1000

        /** requestRefresh のクールダウン。連続呼び出しでもAPIを叩きすぎない。 */
        @Volatile private var lastRequestMs = 0L

        /** 予測値の既定色。 */
        private val COLOR_FORECAST = Color.rgb(0x0d, 0x3b, 0x66)

        private fun parseDouble(json: JSONObject, key: String): Double? =
            if (json.has(key) && !json.isNull(key)) json.getDouble(key) else null

        private fun parseOffsetDateTime(json: JSONObject, key: String): OffsetDateTime? =
            if (!json.has(key) || json.isNull(key)) null
            else try { OffsetDateTime.parse(json.getString(key)) } catch (_: Exception) { null }

        /**
         * The contains check is needed because getFloat's default 0 could not be told apart from a
         * real stored 0.
         */
        private fun loadDouble(prefs: SharedPreferences, key: String): Double? =
            if (prefs.contains(key)) prefs.getFloat(key, 0f).toDouble() else null

        private fun loadOffsetDateTime(prefs: SharedPreferences, key: String): OffsetDateTime? =
            try { prefs.getString(key, null)?.let { OffsetDateTime.parse(it) } } catch (_: Exception) { null }

        private fun loadStringList(prefs: SharedPreferences, key: String): List<String>? =
            try {
                // Missing, malformed or empty lists all return null.
                val s = prefs.getString(key, null) ?: return null
                val arr = JSONArray(s)
                (0 until arr.length()).map { arr.getString(it) }.takeIf { it.isNotEmpty() }
            } catch (_: Exception) { null }

        private fun severityName(labels: List<String>?, idx: Int, fallback: String): String =
            labels?.getOrNull(idx)?.takeIf { it.isNotEmpty() } ?: fallback

        private fun severityColor(colors: List<Int?>?, idx: Int, fallback: Int): Int =
            colors?.getOrNull(idx) ?: fallback

        /** JSON文字列をパースしてキャッシュ保存し、全widgetを描画する。 */
        fun updateFromJson(context: Context, jsonText: String) {
            // A throwaway instance is used only to reach the instance helpers. This runs on the
            // caller's thread and throws on malformed JSON.
            val provider = SunakoshiWidgetProvider()
            val appCtx = context.applicationContext
            val s = provider.saveCache(appCtx, provider.parseStatus(JSONObject(jsonText)))
            val manager = AppWidgetManager.getInstance(appCtx)
            provider.updateAllWidgets(appCtx, manager, s, null, null)
        }

        /** ステータスJSONを載せた ride-along ブロードキャストをウィジェットへ送る。 */
        fun sendRideAlongBroadcast(context: Context, jsonText: String) {
            // The explicit component targets only this class; its onReceive parses the JSON off
            // the main thread and then redraws every size.
            val intent = Intent(context, SunakoshiWidgetProvider::class.java).apply {
                action = ACTION_RIDE_ALONG
                putExtra(EXTRA_STATUS_JSON, jsonText)
            }
            context.sendBroadcast(intent)
        }

        /**
         * APIから新しいデータを取得して全widgetを更新する。
         * 前回の要求から20秒以内の呼び出しは無視する。
         */
        fun requestRefresh(context: Context) {
            val now = System.currentTimeMillis()
            // Example: a call at t proceeds, a call at t+15 s is ignored, and a call at t+20 s
            // proceeds. The timestamp is set before fetching, so a failed fetch also blocks
            // retries for 20 s.
            if (now - lastRequestMs < 20_000L) return
            lastRequestMs = now
            val appCtx = context.applicationContext
            // No goAsync is used here. On failure the widgets are left as they were, with no error
            // note.
            thread {
                try {
                    val provider = SunakoshiWidgetProvider()
                    val s = provider.saveCache(appCtx, provider.fetchStatusWithRetry())
                    val manager = AppWidgetManager.getInstance(appCtx)
                    provider.updateAllWidgets(appCtx, manager, s, null, null)
                } catch (_: Exception) {
                    // 失敗は無視する。
                }
            }
        }
    }

    private fun buildViews(context: Context, s: Status, error: String?, noteOverride: String? = null): RemoteViews {
        val views = RemoteViews(context.packageName, layoutRes)
        // Formatters use the offset stored in each OffsetDateTime; no zone conversion is applied.
        val dayFmt = DateTimeFormatter.ofPattern("M/d HH:mm")
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

        // 未ログイン時はデータ欄を隠してログイン案内を出す。
        val loggedOut = s.siteLoggedIn == false
        views.setViewVisibility(R.id.widget_data_area, if (loggedOut) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.widget_login_guide, if (loggedOut) View.VISIBLE else View.GONE)

        // 未ログイン時は観測所名の欄に「未ログイン」を出す。
        views.setTextViewText(R.id.widget_station, if (loggedOut) "未ログイン" else s.stationName)
        views.setTextViewText(R.id.widget_current, fmt(s.current))
        views.setTextViewText(R.id.widget_trend, s.trendArrow)
        // 現在値の区分名を区分色で表示する。
        val (sevLabel, sevColor) = severityOf(s.current, s.thresholds, s.thresholdLabels, s.thresholdColors)
        views.setTextViewText(R.id.widget_severity, sevLabel)
        views.setTextColor(R.id.widget_severity, sevColor)
        views.setTextViewText(
            R.id.widget_obs_time,
            if (loggedOut) "" else s.obsTime?.let { "観測 ${it.format(dayFmt)}" } ?: "観測 --"
        )

        views.setTextViewText(R.id.widget_plus6, fmt(s.plus6))
        // 予測値は基準値以上なら区分色、それ未満は固定色。
        views.setTextColor(R.id.widget_plus6, forecastColor(s.plus6, s.thresholds, s.thresholdLabels, s.thresholdColors))
        views.setTextViewText(R.id.widget_plus12, fmt(s.plus12))
        views.setTextColor(R.id.widget_plus12, forecastColor(s.plus12, s.thresholds, s.thresholdLabels, s.thresholdColors))
        views.setTextViewText(
            R.id.widget_plus6_time,
            when {
                // A server target time is preferred. Otherwise the observation time plus the
                // horizon is shown, e.g. obs 10:20 gives 16:20.
                s.target6 != null -> s.target6.format(timeFmt)
                s.obsTime != null -> s.obsTime.plusHours(6).format(timeFmt)
                else -> "--"
            }
        )
        views.setTextViewText(
            R.id.widget_plus12_time,
            when {
                s.target12 != null -> s.target12.format(timeFmt)
                s.obsTime != null -> s.obsTime.plusHours(12).format(timeFmt)
                else -> "--"
            }
        )

        // 状態の注記。未ログイン時は非表示。
        if (loggedOut) {
            views.setViewVisibility(R.id.widget_note, View.GONE)
        } else {
            // The first match wins. Example: while refreshing with no cached data, the override
            // note is shown rather than the loading note.
            val note = when {
                noteOverride != null -> noteOverride
                error != null && s.hasData -> "⚠ $error（前回値を表示中）"
                error != null -> "⚠ $error"
                !s.hasData -> "データ取得中…"
                else -> null
            }
            if (note != null) {
                views.setTextViewText(R.id.widget_note, note)
                views.setViewVisibility(R.id.widget_note, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_note, View.GONE)
            }
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent for
        // opening MainActivity.
        val openPending = PendingIntent.getActivity(
            context, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, openPending)

        // javaClass makes each subclass's refresh button target its own receiver, and the request
        // code is derived from that class's name.
        val refreshIntent = Intent(context, javaClass).apply { action = ACTION_REFRESH }
        val refreshPending = PendingIntent.getBroadcast(
            context, javaClass.name.hashCode(), refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPending)

        return views
    }

    /** 全サイズの widget の表示更新。error は取得失敗の注記、noteOverride は更新中などの注記。 */
    private fun updateAllWidgets(
        context: Context,
        manager: AppWidgetManager,
        s: Status,
        error: String?,
        noteOverride: String?
    ) {
        // Fresh instances are used only for their class and layoutRes; each builds views with its
        // own layout.
        val sizes = listOf(
            SunakoshiWidgetProvider(),
            SunakoshiWidgetProviderSmall()
        )
        for (provider in sizes) {
            // Returns no ids when no widget of that size is placed, so that size is skipped.
            val ids = manager.getAppWidgetIds(ComponentName(context, provider::class.java))
            for (id in ids) {
                manager.updateAppWidget(id, provider.buildViews(context, s, error, noteOverride))
            }
        }
    }

    /**
     * Null fields mean the value was absent; an empty trendArrow means no arrow is shown.
     */
    private data class Status(
        val current: Double?,
        val obsTime: OffsetDateTime?,
        val plus6: Double?,
        val plus12: Double?,
        val trendArrow: String,
        val hasData: Boolean,
        val stationName: String = DEFAULT_STATION,
        val thresholds: List<Double>? = null,
        val target6: OffsetDateTime? = null,
        val target12: OffsetDateTime? = null,
        val thresholdLabels: List<String>? = null,
        val thresholdColors: List<Int?>? = null,
        val siteLoggedIn: Boolean? = null,
    )
}
