package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Lifetime maths counters: solved, failed, wrong attempts and solve time, per level (0..2) and
 * per topic (0..7, [MathTopic] order).
 *
 * Key names matter outside this class: CloudSave adds up every Int key starting with "solved_"
 * as the maths progress of a save, so only the per-level solved counters may use that prefix;
 * the per-topic counters start with "topic_".
 *
 * Besides the counters it keeps the latest [HISTORY_MAX] exercises as [ExerciseRecord]s, a JSON
 * array under "history" in the same preferences, for the parent report's exercise list and graph.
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

    /**
     * Among the topics with at least [RECOMMEND_MIN] answered exercises (solved or failed), the
     * one with the lowest success (worth practising) and the one with the highest; null with none.
     */
    fun recommendation(): Pair<Int, Int>? {
        val rated = MathTopic.entries.indices.filter { solvedTopic(it) + failedTopic(it) >= RECOMMEND_MIN }
        if (rated.isEmpty()) return null
        return rated.minBy(::successPctTopic) to rated.maxBy(::successPctTopic)
    }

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
     * time sums; the history keeps it with its [question], [source] ("run" or "practice") and
     * [wrong] (wrong tries, already counted one by one).
     */
    @Synchronized
    fun recordSolvedTopic(topic: Int, level: Int, question: String, seconds: Float, source: String, wrong: Int) {
        val secs = seconds.coerceAtLeast(0f)
        prefs.edit()
            .putInt("solved_$level", solved(level) + 1)
            .putFloat("time_$level", prefs.getFloat("time_$level", 0f) + secs)
            .putInt("topic_solved_$topic", solvedTopic(topic) + 1)
            .putFloat("topic_time_$topic", prefs.getFloat("topic_time_$topic", 0f) + secs)
            .putString(HISTORY, appended(ExerciseRecord(topic, level, question, true, secs.roundToInt(), System.currentTimeMillis(), source, wrong)))
            .apply()
    }

    /** A failed exercise, counted for its [level] and [topic] and kept in the history; its time is not averaged. */
    @Synchronized
    fun recordFailedTopic(topic: Int, level: Int, question: String, seconds: Float, source: String, wrong: Int) {
        prefs.edit()
            .putInt("failed_$level", failed(level) + 1)
            .putInt("topic_failed_$topic", failedTopic(topic) + 1)
            .putString(HISTORY, appended(ExerciseRecord(topic, level, question, false, seconds.coerceAtLeast(0f).roundToInt(), System.currentTimeMillis(), source, wrong)))
            .apply()
    }

    /**
     * The latest [HISTORY_MAX] exercises, newest first. A record stored without some field
     * reads with [ExerciseRecord]'s default for it: timestamp 0 and source "legacy" mark an older
     * record without a date or activity type.
     */
    @Synchronized
    fun history(): List<ExerciseRecord> {
        val json = prefs.getString(HISTORY, null) ?: return emptyList()
        // The report asks on every frame: parse again only when the stored text changed.
        if (json !== historyJson) {
            historyList = try {
                val array = JSONArray(json)
                List(array.length()) { i ->
                    val o = array.getJSONObject(array.length() - 1 - i)
                    ExerciseRecord(o.optInt("topic"), o.optInt("level"), o.optString("question"), o.optBoolean("correct"),
                        o.optInt("seconds"), o.optLong("timestamp", 0L), o.optString("source", "legacy"), o.optInt("wrongAttempts", 0))
                }
            } catch (e: JSONException) {
                emptyList()
            }
            historyJson = json
        }
        return historyList
    }

    private var historyJson: String? = null
    private var historyList: List<ExerciseRecord> = emptyList()

    /** The stored history with [r] added last, the oldest dropped beyond [HISTORY_MAX]. */
    private fun appended(r: ExerciseRecord): String {
        val kept = history().take(HISTORY_MAX - 1).asReversed()
        val array = JSONArray()
        for (e in kept + r) array.put(JSONObject()
            .put("topic", e.topic).put("level", e.level).put("question", e.question).put("correct", e.correct)
            .put("seconds", e.seconds).put("timestamp", e.timestamp).put("source", e.source).put("wrongAttempts", e.wrongAttempts))
        return array.toString()
    }

    /** Clears every counter and the history (the parent report's reset). */
    @Synchronized
    fun reset() {
        prefs.edit().clear().apply()
    }

    private fun bump(key: String) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    companion object {
        /** Not "solved_…": CloudSave sums those. */
        private const val HISTORY = "history"
        const val HISTORY_MAX = 2000
        /** Answered exercises a topic needs before the report recommends on it (UxText "enough_data"). */
        const val RECOMMEND_MIN = 5
    }
}
