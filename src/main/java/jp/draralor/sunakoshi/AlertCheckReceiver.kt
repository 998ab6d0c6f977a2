/*
 * Fetches the status JSON on a background thread when the broadcast arrives, passes it to the
 * widget, builds a threshold list, and then checks both the current level and a forecast series
 * against those thresholds. Crossings by the measured level are detected per threshold and per
 * station, using state kept in NotificationPrefs. Forecast alerts share a single last-notified
 * timestamp and are rate-limited by the configured interval. Both messages are merged, measured
 * first, into one intent for AlertNotifyService, and rescheduling runs in finally so a failed
 * check never breaks the chain.
 */
package jp.draralor.sunakoshi

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 状態を取得して閾値への到達(実測・予測)を判定し、必要なら通知する。
 * 判定のあと、通知が有効なら次回の取得予約を登録し直す。
 */
class AlertCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!NotificationPrefs.isEnabled(context)) return
        // goAsync keeps the receiver alive while the thread works, and the finally block ensures
        // finish is called exactly once.
        val pending = goAsync()
        thread {
            try {
                checkAndNotify(context)
            } catch (_: Exception) {
            } finally {
                // The setting is checked again after the work, so a user who turned notifications
                // off during the check is not rescheduled. Because this runs in finally, a network
                // or parse failure still arms the next check.
                if (NotificationPrefs.isEnabled(context)) {
                    AlertScheduler.scheduleNext(context)
                }
                pending.finish()
            }
        }
    }

    /**
     * value is compared against levels in metres, label is inserted into the messages, and basis
     * names whose standard the threshold is.
     */
    private data class Thr(val value: Double, val label: String, val basis: String)
    /**
     * lead is the forecast hour of the first series point that reaches thr.
     */
    private data class Crossing(val thr: Thr, val lead: Int)

    private fun checkAndNotify(ctx: Context) {
        /**
         * Any exception here or in the JSON parsing below propagates to onReceive's empty catch,
         * so the whole check is skipped.
         */
        val raw = ApiClient.fetchStatusJson(10000)
        // ウィジェット側の失敗で閾値判定・通知が止まらないようにする。
        try { SunakoshiWidgetProvider.sendRideAlongBroadcast(ctx, raw) } catch (_: Exception) {}
        val j = JSONObject(raw)
        /**
         * Only an explicit false stops the check; a missing or null flag lets it continue.
         */
        if (j.has("siteLoggedIn") && !j.isNull("siteLoggedIn")) {
            if (!j.getBoolean("siteLoggedIn")) return
        }
        // 発話用の読みが無いか空なら観測所名で代用する。
        val obsSite = if (j.has("station") && !j.isNull("station")) j.getString("station") else ""
        val station = if (j.has("stationReading") && !j.isNull("stationReading")) {
            val r = j.getString("stationReading")
            if (r.isEmpty()) obsSite else r
        } else obsSite
        // フラグが無ければ現場の基準として扱う。
        val siteIsOfficial = j.has("thresholdsAreOfficial") && !j.isNull("thresholdsAreOfficial") &&
            j.getBoolean("thresholdsAreOfficial")
        val thresholds = mutableListOf<Thr>()
        val siteSet = parseThresholdSet(
            j, "thresholds", "thresholdLabels",
            if (siteIsOfficial) "観測所の公式基準" else "現場の基準",
        )
        /**
         * An absent or empty site set falls back to the single 4.0 threshold, so both detectors
         * always have at least one candidate.
         */
        if (siteSet.isNotEmpty()) {
            thresholds.addAll(siteSet)
        } else {
            thresholds.add(Thr(NotificationPrefs.THRESHOLD_M, "作業中止", "現場の基準"))
        }
        /**
         * Official thresholds are appended only when the site set is not already official. Any
         * value-and-label duplicates are dropped later, and the site entry is kept because it
         * comes first.
         */
        if (!siteIsOfficial && NotificationPrefs.officialNotify(ctx)) {
            thresholds.addAll(
                parseThresholdSet(j, "officialThresholds", "officialThresholdLabels", "観測所の公式基準"),
            )
        }
        // おやすみ時間帯は実測・予測とも通知しない。
        val inQuiet = NotificationPrefs.isInQuietHoursNow(ctx)
        val nowMs = System.currentTimeMillis()
        // 実測値による到達通知(同じ閾値の1時間以内の再通知は抑制)。
        var actualText: String? = null
        var actualSegments: List<String> = emptyList()
        var actualLabel: String? = null
        if (!inQuiet && NotificationPrefs.actualReachNotify(ctx)) {
            val current = if (j.has("current") && !j.isNull("current")) j.getDouble("current") else null
            if (current != null) {
                val fired = detectActualCrossings(ctx, obsSite, thresholds, current, nowMs)
                if (fired.isNotEmpty()) {
                    actualSegments = buildActualSpeechSegments(station, fired, NotificationPrefs.speechStyle(ctx))
                    actualText = actualSegments.joinToString("")
                    // 到達した中で最大の閾値をラベルにする。
                    actualLabel = fired.maxByOrNull { it.value }!!.label
                }
            }
        }
        var predText: String? = null
        var predSegments: List<String> = emptyList()
        var predLabel: String? = null
        val series = parseSeries(j)
        if (series.isNotEmpty()) {
            val crossings = computeCrossings(series, thresholds)
            // The series is parsed even during quiet hours, but no forecast text is produced then.
            if (crossings.isNotEmpty() && !inQuiet) {
                val interval = NotificationPrefs.intervalMin(ctx)
                val last = NotificationPrefs.lastNotifiedAt(ctx)
                // For example, with a 30-minute interval, 1,800,000 ms must have passed since the
                // last forecast alert. The timestamp is stored before the text is built and is
                // shared by all thresholds, so one alert silences every forecast alert for the
                // whole interval.
                if (nowMs - last >= interval * 60_000L) {
                    NotificationPrefs.setLastNotifiedAt(ctx, nowMs)
                    val prefix = if (obsSite.isNotEmpty()) "${obsSite}：" else ""
                    predText = prefix + crossings.joinToString("、") {
                        "${it.lead}時間後に${it.thr.basis}「${it.thr.label}水位（${fmt(it.thr.value)}m）」"
                    } + "に到達する見込みです。"
                    predLabel = crossings.maxByOrNull { it.thr.value }!!.thr.label
                    predSegments = buildSpeechSegments(station, crossings, NotificationPrefs.speechStyle(ctx))
                }
            }
        }
        if (actualText == null && predText == null) return
        // 実測 → 予測の順で連結する。
        val combined = (actualText ?: "") + (predText ?: "")
        val combinedSegments = actualSegments + predSegments
        // ラベルは実測を優先する。
        val label = actualLabel ?: predLabel ?: "作業中止"
        // 実測の到達がある時だけタイトルを付ける。
        val title = if (actualLabel != null) "水位警戒：${actualLabel}水位に到達しました" else null
        val intent = Intent(ctx, AlertNotifyService::class.java).apply {
            putExtra("alert_text", combined)
            putExtra("alert_label", label)
            if (title != null) putExtra("alert_title", title)
            // The combined list is copied into an ArrayList because that is the type
            // putStringArrayListExtra accepts.
            putStringArrayListExtra("alert_speech_segments", ArrayList(combinedSegments))
        }
        try {
            ctx.startForegroundService(intent)
        } catch (_: Exception) {
            // サービスを起動できない場合は通知だけ直接出す。
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // This fallback posts only the text, label and title; the speech segments are not
                // used on this path.
                nm.notify(AlertNotifyService.NOTIFICATION_ID, AlertNotifyService.buildNotification(ctx, combined, label, title))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 実測値が各閾値を下から上へ越えたかを閾値ごとに判定する。状態は観測所ごとに保存し、
     * 同じ閾値の再通知は1時間空ける。戻り値は今回通知する閾値(値の昇順)。
     */
    private fun detectActualCrossings(
        ctx: Context,
        station: String,
        candidates: List<Thr>,
        current: Double,
        now: Long,
    ): List<Thr> {
        // 保存された状態が別の観測所のものなら使わない。
        val states = if (NotificationPrefs.actualStateStation(ctx) == station)
            // When the station differs, every threshold starts with a fresh state, so a level that
            // is already above a threshold fires once on the first check.
            NotificationPrefs.loadActualStates(ctx) else mutableMapOf()
        val seen = mutableSetOf<Pair<Double, String>>()
        val liveKeys = mutableSetOf<String>()
        val fired = mutableListOf<Thr>()
        for (t in candidates) {
            // Duplicates are matched by value and label only, so the same pair from a second basis
            // is skipped and the first occurrence is kept.
            if (!seen.add(t.value to t.label)) continue
            val key = "${t.basis}|${t.value}|${t.label}"
            liveKeys.add(key)
            // A new state has above false and lastNotifiedAt 0, so the one-hour gap is always
            // satisfied on its first crossing.
            val st = states.getOrPut(key) { NotificationPrefs.ActualState(false, 0L) }
            val above = current >= t.value
            // 下から上へ越えた時だけ通知する。1時間以内の再通知は抑制。
            if (above && !st.above && now - st.lastNotifiedAt >= NotificationPrefs.ACTUAL_RENOTIFY_MIN_MS) {
                fired.add(t)
                st.lastNotifiedAt = now
            }
            // above is updated even when the alert was suppressed, so a suppressed crossing does
            // not fire on later checks while the level stays above.
            st.above = above
        }
        // 候補から消えた閾値の状態は捨てる。
        states.keys.retainAll(liveKeys)
        NotificationPrefs.saveActualStates(ctx, station, states)
        return fired.sortedBy { it.value }
    }

    /**
     * 実測到達の発話セグメント(最初の文だけ地点名付き、以降は「さらに、」)。
     * 「highest」設定では到達した中で最大の閾値だけを読む。
     */
    private fun buildActualSpeechSegments(station: String, fired: List<Thr>, style: String): List<String> {
        val prefix = if (station.isNotEmpty()) "${station}の" else ""
        // Any style other than "highest" reads every fired threshold in ascending order.
        return if (style == "highest") {
            val top = fired.maxByOrNull { it.value }!!
            listOf(actualSentence(prefix, top, first = true))
        } else {
            fired.mapIndexed { i, t -> actualSentence(prefix, t, first = i == 0) }
        }
    }

    private fun actualSentence(prefix: String, t: Thr, first: Boolean): String =
        if (first) "${prefix}水位が、${t.label}水位に到達しました。"
        else "さらに、${t.label}水位に到達しました。"

    /**
     * combinedSeriesを優先し、無ければcombined+6h/+12hを使う。値の無い点は除き、リード時間順に並べる。
     */
    private fun parseSeries(j: JSONObject): List<Pair<Int, Double>> {
        val out = mutableListOf<Pair<Int, Double>>()
        if (j.has("combinedSeries") && !j.isNull("combinedSeries")) {
            val arr = j.getJSONArray("combinedSeries")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Points without value_m are skipped. lead_h must exist on kept points, otherwise
                // getInt throws and the check aborts.
                if (o.has("value_m") && !o.isNull("value_m")) {
                    out.add(o.getInt("lead_h") to o.getDouble("value_m"))
                }
            }
        }
        // The two fixed keys are used only when combinedSeries produced no usable point.
        if (out.isEmpty()) {
            parseSeriesDbl(j, "combined+6h")?.let { out.add(6 to it) }
            parseSeriesDbl(j, "combined+12h")?.let { out.add(12 to it) }
        }
        return out.sortedBy { it.first }
    }

    private fun parseSeriesDbl(j: JSONObject, key: String): Double? =
        if (j.has(key) && !j.isNull(key)) j.getDouble(key) else null

    private fun parseThresholdSet(
        j: JSONObject,
        valuesKey: String,
        labelsKey: String,
        basis: String,
    ): List<Thr> {
        if (!j.has(valuesKey) || j.isNull(valuesKey)) return emptyList()
        val values = j.getJSONArray(valuesKey)
        val labels = if (j.has(labelsKey) && !j.isNull(labelsKey)) j.getJSONArray(labelsKey) else null
        val basisOut = mutableListOf<Thr>()
        for (i in 0 until values.length()) {
            // A missing or shorter labels array gives an empty label, so the thresholds still
            // count.
            val label = if (labels != null && labels.length() > i) labels.getString(i) else ""
            basisOut.add(Thr(values.getDouble(i), label, basis))
        }
        return basisOut
    }

    private fun computeCrossings(series: List<Pair<Int, Double>>, thresholds: List<Thr>): List<Crossing> {
        val seen = mutableSetOf<Pair<Double, String>>()
        val crossings = mutableListOf<Crossing>()
        for (t in thresholds) {
            if (!seen.add(t.value to t.label)) continue
            // Because the series is sorted by lead, this returns the earliest point at or above
            // the threshold. For example, with points (6, 3.2) and (12, 4.5) and a 4.0 threshold,
            // the lead is 12.
            val hit = series.firstOrNull { (_, v) -> v >= t.value }
            if (hit != null) crossings.add(Crossing(t, hit.first))
        }
        // Crossings are ordered by lead time, then by threshold value, which is the order used in
        // the text and the speech.
        crossings.sortWith(compareBy({ it.lead }, { it.thr.value }))
        return crossings
    }

    /** 予測到達の発話セグメント(最初の文だけ地点名付き、以降は「さらに、」)。
     *  「highest」設定では最大閾値の到達1文だけにする。 */
    private fun buildSpeechSegments(station: String, crossings: List<Crossing>, style: String): List<String> {
        val prefix = if (station.isNotEmpty()) "${station}の" else ""
        return if (style == "highest") {
            // 最大の閾値、同値なら早く到達する方
            val top = crossings.maxWithOrNull(compareBy({ it.thr.value }, { -it.lead }))!!
            listOf(speechSentence(prefix, top, first = true))
        } else {
            crossings.mapIndexed { i, c -> speechSentence(prefix, c, first = i == 0) }
        }
    }

    private fun speechSentence(prefix: String, c: Crossing, first: Boolean): String =
        if (first) "${prefix}水位が、${c.lead}時間後に${c.thr.label}水位に到達する見込みです。"
        else "さらに、${c.lead}時間後に${c.thr.label}水位に到達する見込みです。"

    /**
     * Trailing zeros are trimmed, then the dot: 4.0 formats as "4.00" and becomes "4", and 4.50
     * becomes "4.5".
     */
    private fun fmt(v: Double?): String =
        if (v == null) "--" else String.format("%.2f", v).trimEnd('0').trimEnd('.')
}
