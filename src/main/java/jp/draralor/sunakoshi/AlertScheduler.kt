/*
 * Arms the periodic alert check: an inexact alarm, allowed while idle, that broadcasts to
 * AlertCheckReceiver. The PendingIntent is one-shot, so it exists exactly while a check is
 * pending, and ensureScheduled can tell whether one already is.
 */
package jp.draralor.sunakoshi

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

object AlertScheduler {
    private const val FLAGS = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE

    /** 通知が有効で、次回のチェックが未予約なら予約する。 */
    fun ensureScheduled(context: Context) {
        if (!NotificationPrefs.isEnabled(context)) return
        if (checkIntent(context, PendingIntent.FLAG_NO_CREATE) != null) return
        scheduleNext(context)
    }

    /** CHECK_INTERVAL_MS 後に次回のチェックを予約する。 */
    fun scheduleNext(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + NotificationPrefs.CHECK_INTERVAL_MS,
            checkIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)!!
        )
    }

    private fun checkIntent(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context, 0, Intent(context, AlertCheckReceiver::class.java), FLAGS or flags
        )
}
