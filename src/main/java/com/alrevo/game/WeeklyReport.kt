/*
 * Posts a periodic notification summarising maths progress since the previous report, keeping its
 * state in SharedPreferences between calls. checkAndNotify reads the last-report time: the first
 * call only stores a baseline, and later calls return until PERIOD_MS has passed. After that it
 * subtracts the stored per-level snapshot from the current MathStats counters, posts the result
 * and then overwrites the snapshot, so each report covers only the span since the previous one.
 */
package com.alrevo.game

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The “parent report”: a local summary of the child's maths practice, shown as
 * an Android notification roughly once every period.
 *
 * Counter-based ([MathStats]): questions solved and failed per level since the
 * last snapshot, which level had the most solved questions, and accuracy.
 */
class WeeklyReport(private val context: Context) {

    private val prefs = context.getSharedPreferences("pixel_runner_weeklyreport", Context.MODE_PRIVATE)

    fun checkAndNotify(stats: MathStats) {
        val now = System.currentTimeMillis()
        val lastReport = prefs.getLong(KEY_LAST_REPORT, 0L)

        if (lastReport == 0L) {
            // First ever run: nothing to compare against yet — just record a
            // baseline snapshot so the NEXT report's deltas start from now.
            saveSnapshot(stats, now)
            return
        }
        // Returning here keeps the old snapshot, so counts keep accumulating until the period
        // elapses.
        if (now - lastReport < PERIOD_MS) return

        var solved = 0
        var failed = 0
        var topLevel = 0
        var topSolved = -1
        for (level in 0..2) {
            // coerceAtLeast(0) stops a counter that fell below its snapshot from reducing the
            // totals.
            val s = (stats.solved(level) - prefs.getInt("snap_solved_$level", 0)).coerceAtLeast(0)
            val f = (stats.failed(level) - prefs.getInt("snap_failed_$level", 0)).coerceAtLeast(0)
            solved += s
            failed += f
            // The strict comparison means ties keep the lower level, and a starting value of -1
            // lets level 0 win even when every delta is 0.
            if (s > topSolved) {
                topSolved = s
                topLevel = level
            }
        }

        // No snapshot is saved here, so the baseline stays put. Every later call re-checks until
        // something is solved, which also keeps total at 1 or more for the division below.
        if (solved == 0) return
        val total = solved + failed
        // This is an integer percentage rounded down, so 7 solved and 2 failed gives 700 / 9 = 77.
        val accuracy = (solved * 100) / total

        postNotification(solved, accuracy, topLevel)
        saveSnapshot(stats, now)
    }

    private fun postNotification(solved: Int, accuracy: Int, topLevel: Int) {
        // The caller still saves the snapshot after this early return, so those counts are left
        // out of later reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            L10n.t("report_channel"),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)

        // coerceIn keeps the index within the three entries of LEVEL_KEYS.
        val topName = L10n.t(LEVEL_KEYS[topLevel.coerceIn(0, 2)])
        val text = L10n.t("report_body").format(solved, accuracy, topName)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(L10n.t("report_title"))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Permission denied at runtime — silently skip.
        }
    }

    private fun saveSnapshot(stats: MathStats, now: Long) {
        val e = prefs.edit().putLong(KEY_LAST_REPORT, now)
        for (level in 0..2) {
            e.putInt("snap_solved_$level", stats.solved(level))
                .putInt("snap_failed_$level", stats.failed(level))
        }
        e.apply()
    }

    companion object {
        private const val KEY_LAST_REPORT = "last_report_ms"
        private const val NOTIFICATION_ID = 4211
        private const val CHANNEL_ID = "parent_report"
        /**
         * This is 518,400,000 ms.
         */
        private const val PERIOD_MS = 6L * 24 * 60 * 60 * 1000  // 6 days
        private val LEVEL_KEYS = listOf("report_lvl_0", "report_lvl_1", "report_lvl_2")
    }
}
