package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences

/**
 * Learns how well the pupil is doing and nudges the difficulty with it.
 *
 * Two ideas are combined. First there is a *skill score* kept per age group:
 * each answer moves it, and when it is high or low enough the age actually
 * taught moves one step up or down. Second there is a continuous *difficulty
 * score*: the difficulty offered next follows it, but at most one step up or
 * down per question.
 *
 * Solving quickly and right first time raises the scores fastest. A slow solve
 * rises only slightly, a failure lowers them, and each wrong try pulls them down.
 */
class AdaptiveDifficulty(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_adaptive", Context.MODE_PRIVATE)

    /** Last base age we adapted for (to spot when the learner picked a new one). */
    private var lastBaseAge: Int = prefs.getInt(KEY_LAST_AGE, 0).coerceIn(0, 3)

    /** Resolve the age to *actually* teach: the learner's pick, adjusted by their level. */
    fun effectiveAge(baseAge: Int): Int {
        var age = baseAge.coerceIn(0, 3)
        if (age != lastBaseAge) {
            lastBaseAge = age
            // Remember the newly picked age.
            prefs.edit().putInt(KEY_LAST_AGE, age).apply()
        }
        if (age == 0) return 0 // The youngest age is never adjusted.
        val skill = skill(age)
        // From the default of 10, two fast clean solves (+2 each) reach 14 and move the age up one
        // step. A skill of 5 or below moves it down one step.
        if (skill >= BUMP_UP_AT) {
            age = (age + 1).coerceAtMost(3)
        } else if (skill <= DROP_AT) {
            // The floor of 1 means the adjustment never pushes a learner into age 0.
            age = (age - 1).coerceAtLeast(1)
        }
        return age
    }

    /**
     * Pick the difficulty to *offer* next, easing in rather than jumping to wherever
     * the score last left it. Until enough answers are recorded, [fallback] is offered.
     */
    fun nextDifficulty(fallback: Int): Int {
        val seed = fallback.coerceIn(0, 2)
        // For the first MIN_SAMPLES (2) results the fallback is offered. It is still stored as the
        // last difficulty, so the one-step limit later starts from it.
        if (prefs.getInt(KEY_DIFF_SAMPLES, 0) < MIN_SAMPLES) {
            // Not enough evidence yet: don't jump on one answer, hold the default.
            rememberDifficulty(seed)
            return seed
        }
        // Math.round rounds halves up, so a score of 1.5 offers level 2.
        var target = Math.round(prefs.getFloat(KEY_DIFF_SCORE, seed.toFloat())).coerceIn(0, 2)
        // Young children stay gentle: don't put them on Hard until they've earned it
        // with a genuinely strong run.
        if (lastBaseAge <= 1 && prefs.getFloat(KEY_DIFF_SCORE, seed.toFloat()) < YOUNG_HARD_UNLOCK) {
            target = target.coerceAtMost(1)
        }
        // And never leap by more than one step from the last question.
        val last = prefs.getInt(KEY_LAST_DIFF, seed).coerceIn(0, 2)
        // Example: last 0 and target 2 give 1.
        val next = target.coerceIn(last - 1, last + 1).coerceIn(0, 2)
        rememberDifficulty(next)
        return next
    }

    /**
     * Record the outcome of one challenge at [level] (0=Easy..2=Hard) against the age
     * the question was actually written for.
     */
    fun onResult(
        level: Int,
        solved: Boolean,
        secondsUsed: Float,
        wrongAttempts: Int,
        baseAge: Int = lastBaseAge,
    ) {
        lastBaseAge = baseAge.coerceIn(0, 3)
        prefs.edit().putInt(KEY_LAST_AGE, lastBaseAge).apply()
        val lvl = level.coerceIn(0, 2)
        val baseDelta = when {
            solved && wrongAttempts == 0 && secondsUsed <= fastBar(lvl) -> 2
            solved -> 1 // solved, just slowly or with a few tries
            else -> -2 // did not solve it
        }
        // Example: solved after 2 wrong tries gives 1 - 2 = -1. A fail with 3 wrong tries gives
        // -5.
        val delta = baseDelta - wrongAttempts // each wrong try pulls the rating down
        val key = skillKey(lastBaseAge)
        val skill = (prefs.getInt(key, DEFAULT_SKILL) + delta).coerceIn(0, MAX_SKILL)

        // Continuous difficulty score, moved by this question's step: fast and clean
        // raises it clearly, a slow solve faintly, a fail lowers it, and each wrong
        // try is a real penalty.
        var stepUp = when {
            solved && wrongAttempts == 0 && secondsUsed <= fastBar(lvl) -> 0.5f
            solved && wrongAttempts == 0 -> 0.2f
            solved -> 0.05f
            else -> -0.6f
        }
        // Example: a solve after 2 wrong tries gives 0.05 - 0.5 = -0.45, a net drop.
        stepUp -= wrongAttempts * WRONG_PENALTY
        // Rising steps are damped for the youngest ages so they need a proven run to climb.
        if (lastBaseAge <= 1 && stepUp > 0f) stepUp *= YOUNG_RISE_FACTOR
        // With no stored score yet, the score starts from the level just played.
        val score = (prefs.getFloat(KEY_DIFF_SCORE, lvl.toFloat()) + stepUp)
            .coerceIn(0f, MAX_DIFF_SCORE)
        // The count is only compared with MIN_SAMPLES, so the cap merely keeps the stored number
        // bounded.
        val samples = (prefs.getInt(KEY_DIFF_SAMPLES, 0) + 1).coerceAtMost(SAMPLES_CAP)

        prefs.edit()
            .putInt(key, skill)
            .putFloat(KEY_DIFF_SCORE, score)
            .putInt(KEY_DIFF_SAMPLES, samples)
            .apply()
    }

    /**
     * Records the outcome for one topic at one age. Keeping this outside of the
     * general score means a learner can be good at one topic and new to another
     * without the levels being mixed up.
     */
    fun recordTopic(
        age: Int,
        topic: Int,
        level: Int,
        solved: Boolean,
        seconds: Float,
        wrong: Int,
    ) {
        val key = TopicLearning.key(age, topic)
        val current = topicProgress(key)
        val next = TopicLearning.record(current, level, age, solved, seconds, wrong)
        prefs.edit()
            .putFloat(key + "_estimate", next.estimate)
            .putInt(key + "_samples", next.samples)
            .apply()
    }

    fun skill(age: Int): Int = prefs.getInt(skillKey(age.coerceIn(0, 3)), DEFAULT_SKILL)

    /** Friendly one-word read of the learner's current band for the HUD. */
    fun skillLabel(): String {
        val skill = skill(lastBaseAge)
        val band = when {
            skill >= BUMP_UP_AT -> "up"
            skill <= DROP_AT -> "down"
            else -> "steady"
        }
        return L10n.t("skill_" + band)
    }

    /** Recommended level for one topic at one age; the result is also stored. */
    fun topicLevel(age: Int, topic: Int): Int {
        val key = TopicLearning.key(age, topic)
        val level = TopicLearning.recommend(topicProgress(key), age)
        // The stored level is read back by topicProgress as the third Progress field.
        prefs.edit().putInt(key + "_level", level).apply()
        return level
    }

    private fun topicProgress(key: String): TopicLearning.Progress =
        TopicLearning.Progress(
            prefs.getFloat(key + "_estimate", 0f),
            prefs.getInt(key + "_samples", 0),
            prefs.getInt(key + "_level", 0),
        )

    /**
     * The fast bar is 10 s on Easy, 13 s on Medium and 16 s on Hard.
     */
    private fun fastBar(level: Int): Float = FAST_SECONDS_BASE + FAST_SECONDS_PER_LEVEL * level.coerceIn(0, 2)

    private fun rememberDifficulty(level: Int) {
        prefs.edit().putInt(KEY_LAST_DIFF, level.coerceIn(0, 2)).apply()
    }

    private fun skillKey(age: Int): String = "skill_$age"

    companion object {
        private const val DEFAULT_SKILL = 10
        private const val MAX_SKILL = 20
        private const val BUMP_UP_AT = 14
        private const val DROP_AT = 5
        private const val FAST_SECONDS_BASE = 10f
        private const val FAST_SECONDS_PER_LEVEL = 3f

        private const val KEY_LAST_AGE = "last_age"
        private const val KEY_LAST_DIFF = "last_diff"
        private const val KEY_DIFF_SCORE = "diff_score"
        private const val KEY_DIFF_SAMPLES = "diff_samples"

        // Observations needed before the system will rely on the score at all.
        private const val MIN_SAMPLES = 2
        // Score ceiling.
        private const val MAX_DIFF_SCORE = 3f
        // Score at or above which a young child may be put on Hard.
        private const val YOUNG_HARD_UNLOCK = 2.5f
        // How much a wrong try pulls the score down this question.
        private const val WRONG_PENALTY = 0.25f
        // Young children's rising score is damped so they need a proven run to rise.
        private const val YOUNG_RISE_FACTOR = 0.6f
        // Cap on the stored sample count.
        private const val SAMPLES_CAP = 999
    }
}
