package com.alrevo.game

object TopicLearning {
    data class Progress(val estimate: Float = 0f, val samples: Int = 0, val lastLevel: Int = 0)

    /**
     * Out-of-range age or topic is clamped, so it shares the key of the nearest valid value.
     */
    fun key(age: Int, topic: Int) = "topic_v1_${age.coerceIn(0, 3)}_${topic.coerceIn(0, 7)}"

    // The youngest ages stay at most at level 1 until the estimate reaches 2.5; the result never moves more than one level from the last one.
    fun recommend(p: Progress, age: Int): Int {
        // Fewer than two recorded attempts always give level 0.
        if (p.samples < 2) return 0
        val e = if (p.estimate.isFinite()) p.estimate else 0f
        var target = Math.round(e).coerceIn(0, 2)
        if (age <= 1 && e < 2.5f) target = target.coerceAtMost(1)
        val last = p.lastLevel.coerceIn(0, 2)
        return target.coerceIn((last - 1).coerceAtLeast(0), (last + 1).coerceAtMost(2))
    }

    fun record(p: Progress, level: Int, age: Int, solved: Boolean, seconds: Float, wrong: Int): Progress {
        val mistakes = wrong.coerceAtLeast(0)
        // Example: solved at level 1 in 12 s (limit 13 s) with no mistakes gives +0.50, or +0.30
        // for the youngest ages; solved with 2 mistakes gives 0.05 − 0.50 = −0.45.
        var gain = when {
            !solved -> -0.60f
            mistakes > 0 -> 0.05f
            !seconds.isFinite() || seconds < 0f -> 0.20f
            seconds <= 10f + level.coerceIn(0, 2) * 3f -> 0.50f
            else -> 0.20f
        }
        gain -= 0.25f * mistakes
        if (age <= 1 && gain > 0f) gain *= 0.6f        // the youngest ages gain more slowly
        val prior = if (p.estimate.isFinite()) p.estimate else 0f
        return p.copy(
            estimate = (prior + gain).coerceIn(0f, 3f),
            samples = p.samples.coerceIn(0, 998) + 1,
        )
    }
}
