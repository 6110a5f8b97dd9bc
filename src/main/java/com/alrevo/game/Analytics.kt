/*
 * Counts events and sums their values in private shared preferences, and appends each event to a
 * timestamp,name,value log file; all writes run on one daemon background thread. init must run
 * first, because before it logEvent drops events and the getters return 0.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Analytics {
    private var prefs: SharedPreferences? = null
    private var logFile: File? = null
    private const val MAX_LOG_LINES = 2000
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "analytics-io").apply { isDaemon = true }
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("pixel_runner_analytics", Context.MODE_PRIVATE)
        logFile = File(context.filesDir, "analytics_log.txt")
    }

    fun logEvent(name: String, value: Int = 1) {
        val p = prefs ?: return
        // One worker thread runs every read-then-write of count and sum in turn, so calls made at
        // the same time do not lose increments.
        ioExecutor.execute {
            try {
                val count = p.getInt("count_$name", 0)
                val sum = p.getLong("sum_$name", 0L)
                p.edit()
                    .putInt("count_$name", count + 1)
                    .putLong("sum_$name", sum + value)
                    .apply()

                logFile?.let { f ->
                    val timestamp = System.currentTimeMillis()
                    f.appendText("$timestamp,$name,$value\n")
                    if (f.length() > 256 * 1024) {
                        val content = f.readLines()
                        val trimmed = content.takeLast(MAX_LOG_LINES).joinToString("\n") + "\n"
                        f.writeText(trimmed)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    fun getCount(name: String): Int {
        return prefs?.getInt("count_$name", 0) ?: 0
    }

    fun getAverage(name: String): Float {
        val count = getCount(name)
        if (count == 0) return 0f
        val sum = prefs?.getLong("sum_$name", 0L) ?: 0L
        // For example, values 3 and 5 give a sum of 8 and a count of 2, so the average is 4.0.
        return sum.toFloat() / count
    }
}
