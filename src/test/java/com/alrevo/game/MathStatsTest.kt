/*
 * Checks MathStats counters per level and per topic, its report recommendation, the counters
 * CloudSave sums, the saved exercise history and reset. Each test builds MathStats on the
 * application's preferences, records answers through PracticeRecorder or the record methods, then
 * reads the derived figures. Rates return -1 when no answers exist, percentages truncate, and only
 * solved exercises count toward average time. The history test seeds the stored JSON directly and
 * shows the 2000-entry cap, newest-first order and defaults for fields older records lack.
 */
package com.alrevo.game

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MathStatsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun practiceRecordsSolvedAndFailedPerTopicAndLevel() {
        val stats = MathStats(context)
        val t = MathTopic.FRACTIONS.ordinal
        // One solved and one failed fraction at level 1, the solved one in 6 s.
        PracticeRecorder.record(stats, DailyGoalManager(context), StickerAlbum(context), t, 1, "1/2+1/4", true, 6f, 1)
        PracticeRecorder.record(stats, DailyGoalManager(context), StickerAlbum(context), t, 1, "1/3+1/3", false, 20f, 0)

        assertEquals(1, stats.solved(1)); assertEquals(1, stats.failed(1))
        assertEquals(1, stats.solvedTopic(t)); assertEquals(1, stats.failedTopic(t))
        // 1 solved of 2 gives 50%.
        assertEquals(50, stats.successPct(1)); assertEquals(50, stats.successPctTopic(t))
        // Only the solved exercise's time is averaged.
        assertEquals(6f, stats.avgSeconds(1), 0.001f); assertEquals(6f, stats.avgSecondsTopic(t), 0.001f)
        assertEquals(1, stats.totalSolved())
        assertEquals(0, stats.solved(0)); assertEquals(0, stats.solvedTopic(MathTopic.CLOCK.ordinal))
    }

    @Test
    fun theReportRecommendsAmongTopicsWithFiveAnswersTheWeakestAndTheStrongest() {
        val stats = MathStats(context)
        val add = MathTopic.ADD_SUB.ordinal; val mult = MathTopic.MULTIPLICATION.ordinal
        repeat(4) { stats.recordSolvedTopic(add, 0, "1+1", 2f, "practice", 0) }
        stats.recordWrongTopic(add)
        // Four solved plus a wrong attempt: the wrong attempt is not an answer, so the topic has
        // four and is not rated.
        assertNull(stats.recommendation())
        stats.recordFailedTopic(add, 0, "1+2", 30f, "practice", 0)
        // The failed answer makes five; as the only rated topic it is both weakest and strongest.
        assertEquals(add to add, stats.recommendation())
        repeat(5) { stats.recordSolvedTopic(mult, 1, "2×3", 3f, "run", 0) }
        // All failed, but with four answers the clock is not rated yet.
        repeat(4) { stats.recordFailedTopic(MathTopic.CLOCK.ordinal, 0, "clock", 30f, "run", 0) }
        // Multiplication at 5 of 5 becomes the strongest, while addition stays the weakest.
        assertEquals(add to mult, stats.recommendation())
    }

    @Test
    fun noDataGivesNegativeRatesAndPercentTruncates() {
        val stats = MathStats(context)
        // -1 marks no data, for rates and average seconds alike.
        assertEquals(-1, stats.successPct(2)); assertEquals(-1, stats.successPctTopic(7))
        assertEquals(-1f, stats.avgSeconds(2), 0f); assertEquals(-1f, stats.avgSecondsTopic(7), 0f)
        repeat(2) { stats.recordSolvedTopic(7, 2, "q", 3f, "run", 0) }
        stats.recordFailedTopic(7, 2, "q", 3f, "run", 0)
        // 2 of 3 is 66.67%, truncated to 66.
        assertEquals(66, stats.successPct(2))
    }

    @Test
    fun onlyPerLevelSolvedCountersUseTheCloudSaveSolvedPrefix() {
        // CloudSave weighs a save by summing every Int key starting with "solved_".
        val stats = MathStats(context)
        stats.recordSolvedTopic(0, 0, "1+1", 2f, "run", 0)
        stats.recordSolvedTopic(3, 2, "1/2", 4f, "practice", 0)
        stats.recordWrongAttempt(2); stats.recordWrongTopic(3)
        val all = context.getSharedPreferences("pixel_runner_mathstats", Context.MODE_PRIVATE).all
        val weighed = all.filter { (k, v) -> k.startsWith("solved_") && v is Int }.values.sumOf { it as Int }
        assertEquals(stats.totalSolved(), weighed)
        // Two solved exercises give 2; wrong attempts and per-topic counters add nothing to the
        // sum.
        assertEquals(2, weighed)
    }

    @Test
    fun theHistoryKeepsTheLatest2000AndReadsMissingFieldsAsLegacy() {
        // Stored oldest first: a full record, one without timestamp/source/wrong, then 1,998 more.
        val seed = JSONArray()
        seed.put(JSONObject().put("topic", 0).put("level", 0).put("question", "dropped").put("correct", true).put("seconds", 1)
            .put("timestamp", 5L).put("source", "run").put("wrongAttempts", 0))
        seed.put(JSONObject().put("topic", 2).put("level", 1).put("question", "12 ÷ 3 = ?").put("correct", true).put("seconds", 7))
        repeat(1998) { seed.put(JSONObject().put("question", "q$it").put("timestamp", 9L).put("source", "practice")) }
        // 2000 seeded entries written straight into the history key.
        context.getSharedPreferences("pixel_runner_mathstats", Context.MODE_PRIVATE).edit().putString("history", seed.toString()).commit()
        val stats = MathStats(context)
        // The new record makes 2001, so the oldest, "dropped", falls out.
        stats.recordFailedTopic(3, 2, "1/2 + 1/4 = ?", 11.6f, "run", 2)

        val history = stats.history()
        assertEquals(2000, history.size)
        val newest = history.first()
        // 11.6 s is stored as 12, rounded rather than truncated; the history lists newest first.
        assertEquals(ExerciseRecord(3, 2, "1/2 + 1/4 = ?", false, 12, newest.timestamp, "run", 2), newest)
        assertTrue(newest.timestamp > 0L)
        // The record lacking timestamp, source and wrong attempts reads back as one built without
        // them, now the oldest kept.
        assertEquals(ExerciseRecord(2, 1, "12 ÷ 3 = ?", true, 7), history.last())
    }

    @Test
    fun resetClearsEveryCounter() {
        val stats = MathStats(context)
        stats.recordSolvedTopic(1, 1, "2x3", 5f, "run", 0)
        stats.recordFailedTopic(1, 1, "2x4", 5f, "run", 0)
        stats.reset()
        // After reset, failed counts are zero and rates fall back to -1.
        assertEquals(0, stats.totalSolved()); assertEquals(0, stats.failed(1)); assertEquals(-1, stats.successPctTopic(1))
        assertTrue(stats.history().isEmpty())
    }
}
