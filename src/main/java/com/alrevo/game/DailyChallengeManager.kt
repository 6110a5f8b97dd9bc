package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.Random

/**
 * Manages daily challenges for the player. Each day period generates
 * a fresh set of 3 challenges from templates using a day-of-year seeded random.
 * Progress is tracked via SharedPreferences: last reset day, a games counter,
 * and 3 completion flags.
 */
class DailyChallengeManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_daily", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_LAST_RESET_DAY = "last_reset_day"
        private const val KEY_GAMES_TODAY = "games_today"
        private const val KEY_COMPLETED_PREFIX = "completed_"
        private const val CHALLENGE_COUNT = 3
    }

    /**
     * Clears a previous day's flags before any caller reads them.
     */
    init {
        checkAndResetIfNewDay()
    }

    /**
     * Only the day number is stored, so the reset check compares day numbers alone.
     */
    private fun getDayOfYear(): Int = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    private fun checkAndResetIfNewDay() {
        val today = getDayOfYear()
        // The default of -1 never equals a day of year, so the first run always resets.
        val lastDay = getLastResetDay()
        if (today != lastDay) {
            prefs.edit().apply {
                putInt(KEY_LAST_RESET_DAY, today)
                putInt(KEY_GAMES_TODAY, 0)
                for (i in 0 until CHALLENGE_COUNT) {
                    putBoolean(KEY_COMPLETED_PREFIX + i, false)
                }
                apply()
            }
        }
    }

    /**
     * Returns today's 3 challenges generated from the day-of-year seed.
     * Based on Java's Random seeded by dayOfYear * 31 + year.
     */
    fun getDailyChallenges(): List<DailyChallenge> {
        val today = getDayOfYear()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // For example, day 10 gives a seed of 310 + year. A seeded java.util.Random is
        // deterministic, so every call on the same day rebuilds the same list. Completion flags
        // are stored by index, so changing the type list, the target arrays or the order of
        // nextInt calls changes which challenge each stored flag refers to.
        val seed = today.toLong() * 31 + year
        val rng = Random(seed)
        val challenges = mutableListOf<DailyChallenge>()

        // Use types with variety across the 3 challenges
        val usedTypes = mutableSetOf<String>()
        for (i in 0 until CHALLENGE_COUNT) {
            // Pick a type different from previously used in this session (best effort)
            val available = listOf("score", "coins", "combo", "games").filter { it !in usedTypes }
            val type = if (available.isNotEmpty()) {
                available[rng.nextInt(available.size)]
            } else {
                listOf("score", "coins", "combo", "games")[rng.nextInt(4)]
            }
            usedTypes.add(type)

            val challenge = when (type) {
                "score" -> {
                    val targets = intArrayOf(200, 300, 400, 500, 750, 1000)
                    val target = targets[rng.nextInt(targets.size)]
                    // A target of 200 pays 40 and 1000 pays 80.
                    val reward = 30 + (target / 20)
                    DailyChallenge(
                        description = "Score $target points",
                        targetType = "score",
                        target = target,
                        coinReward = reward
                    )
                }
                "coins" -> {
                    val targets = intArrayOf(10, 15, 20, 30, 40, 50)
                    val target = targets[rng.nextInt(targets.size)]
                    // A target of 10 pays 30 and 50 pays 70.
                    val reward = 20 + target
                    DailyChallenge(
                        description = "Collect $target coins in one run",
                        targetType = "coins",
                        target = target,
                        coinReward = reward
                    )
                }
                "combo" -> {
                    val targets = intArrayOf(3, 4, 5, 6, 7, 8)
                    val target = targets[rng.nextInt(targets.size)]
                    // A target of 3 pays 40 and 8 pays 65.
                    val reward = 25 + (target * 5)
                    DailyChallenge(
                        description = "Get a ${target}x combo",
                        targetType = "combo",
                        target = target,
                        coinReward = reward
                    )
                }
                "games" -> {
                    val targets = intArrayOf(2, 3, 5, 7, 10)
                    val target = targets[rng.nextInt(targets.size)]
                    // A target of 2 pays 25 and 10 pays 65.
                    val reward = 15 + (target * 5)
                    DailyChallenge(
                        description = "Play $target games",
                        targetType = "games",
                        target = target,
                        coinReward = reward
                    )
                }
                else -> {
                    DailyChallenge(
                        description = "Score 300 points",
                        targetType = "score",
                        target = 300,
                        coinReward = 50
                    )
                }
            }
            challenges.add(challenge)
        }
        return challenges
    }

    /**
     * Increments the games-played-today counter.
     */
    fun incrementGamesToday() {
        // A new day's counter starts from zero before this game is counted.
        checkAndResetIfNewDay()
        val current = prefs.getInt(KEY_GAMES_TODAY, 0)
        prefs.edit().putInt(KEY_GAMES_TODAY, current + 1).apply()
    }

    /**
     * Checks each non-completed challenge against the player's current stats.
     * Returns a list of (challenge, coinReward) for any newly completed challenges.
     */
    fun checkProgress(score: Int, coins: Int, combo: Int): List<Pair<DailyChallenge, Int>> {
        // Resets first, so a new day's regenerated challenges are not judged against yesterday's
        // flags.
        checkAndResetIfNewDay()
        val challenges = getDailyChallenges()
        val completed = mutableListOf<Pair<DailyChallenge, Int>>()
        val gamesToday = prefs.getInt(KEY_GAMES_TODAY, 0)

        for (i in challenges.indices) {
            // A challenge that is already completed is skipped, so its reward is reported at most
            // once per day.
            if (isCompleted(i)) continue

            val challenge = challenges[i]
            // Score, coins and combo come from the caller, while games uses the stored daily
            // counter.
            val met = when (challenge.targetType) {
                "score" -> score >= challenge.target
                "coins" -> coins >= challenge.target
                "combo" -> combo >= challenge.target
                "games" -> gamesToday >= challenge.target
                else -> false
            }

            if (met) {
                markCompleted(i)
                completed.add(Pair(challenge, challenge.coinReward))
            }
        }
        return completed
    }

    /**
     * Checks whether the challenge at the given index has been completed.
     */
    fun isCompleted(index: Int): Boolean {
        return prefs.getBoolean(KEY_COMPLETED_PREFIX + index, false)
    }

    /**
     * Marks the challenge at the given index as completed.
     */
    fun markCompleted(index: Int) {
        // The write is applied asynchronously, but later reads through the same prefs see the new
        // value immediately.
        prefs.edit().putBoolean(KEY_COMPLETED_PREFIX + index, true).apply()
    }

    /**
     * Returns the day of year when the last reset occurred.
     */
    fun getLastResetDay(): Int = prefs.getInt(KEY_LAST_RESET_DAY, -1)
}
