package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences

/**
 * Lifetime maths counters: solved, failed, wrong attempts and solve time, per level (0..2) and
 * per topic (0..7, [MathTopic] order).
 *
 * Key names matter outside this class: CloudSave adds up every Int key starting with "solved_"
 * as the maths progress of a save, so only the per-level solved counters may use that prefix;
 * the per-topic counters start with "topic_".
 */
class MathStats(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_mathstats", Context.MODE_PRIVATE)

    fun solved(level: Int): Int = prefs.getInt("solved_$level", 0)
    fun failed(level: Int): Int = prefs.getInt("failed_$level", 0)

    fun totalSolved(): Int = (0..2).sumOf { solved(it) }

    /** Truncated percentage of exercises solved at [level], -1 with no exercise yet. */
    fun successPct(level: Int): Int = pct(solved(level), failed(level))

    /** Mean seconds per solved exercise at [level], -1 with nothing solved. */
    fun avgSeconds(level: Int): Float = avg(prefs.getFloat("time_$level", 0f), solved(level))

    fun solvedTopic(topic: Int): Int = prefs.getInt("topic_solved_$topic", 0)
    fun failedTopic(topic: Int): Int = prefs.getInt("topic_failed_$topic", 0)

    /** As [successPct], per topic. */
    fun successPctTopic(topic: Int): Int = pct(solvedTopic(topic), failedTopic(topic))

    /** As [avgSeconds], per topic. */
    fun avgSecondsTopic(topic: Int): Float = avg(prefs.getFloat("topic_time_$topic", 0f), solvedTopic(topic))

    // Solved 2 of 3 gives 66, as in the weekly report.
    private fun pct(solved: Int, failed: Int): Int =
        if (solved + failed <= 0) -1 else solved * 100 / (solved + failed)

    private fun avg(seconds: Float, solved: Int): Float = if (solved <= 0) -1f else seconds / solved

    /** One wrong try before the final outcome; counted apart from solved and failed. */
    @Synchronized
    fun recordWrongAttempt(level: Int) = bump("wrong_$level")

    @Synchronized
    fun recordWrongTopic(topic: Int) = bump("topic_wrong_$topic")

    /**
     * A solved exercise: counts it for its [level] and [topic] and adds its [seconds] to both
     * time sums. [question], [source] ("run" or "practice") and [wrong] (wrong tries already
     * recorded one by one) are not kept.
     */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun recordSolvedTopic(topic: Int, level: Int, question: String, seconds: Float, source: String, wrong: Int) {
        val secs = seconds.coerceAtLeast(0f)
        prefs.edit()
            .putInt("solved_$level", solved(level) + 1)
            .putFloat("time_$level", prefs.getFloat("time_$level", 0f) + secs)
            .putInt("topic_solved_$topic", solvedTopic(topic) + 1)
            .putFloat("topic_time_$topic", prefs.getFloat("topic_time_$topic", 0f) + secs)
            .apply()
    }

    /** A failed exercise, counted for its [level] and [topic]; its time is not averaged. */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun recordFailedTopic(topic: Int, level: Int, question: String, seconds: Float, source: String, wrong: Int) {
        prefs.edit()
            .putInt("failed_$level", failed(level) + 1)
            .putInt("topic_failed_$topic", failedTopic(topic) + 1)
            .apply()
    }

    /** Clears every counter (the parent report's reset). */
    @Synchronized
    fun reset() {
        prefs.edit().clear().apply()
    }

    private fun bump(key: String) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }
}
