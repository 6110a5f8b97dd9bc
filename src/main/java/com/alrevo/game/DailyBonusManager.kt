package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/**
 * Manages daily login bonus rewards.
 * Grants 50 coins per day, with an increasing streak bonus (up to 800 max).
 */
class DailyBonusManager(context: Context) {

    /**
     * This file is shared with DailyChallengeManager, so the keys in both classes must stay
     * distinct.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_daily", Context.MODE_PRIVATE)

    /**
     * Uses the local calendar without zero padding. The key is only ever compared for equality.
     */
    private fun getDayKey(): String {
        val cal = Calendar.getInstance()
        return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
    }

    private fun isYesterday(dayKey: String): Boolean {
        if (dayKey.isEmpty()) return false
        // Calendar.add rolls across the year boundary, so on the first day of a year this yields
        // the previous year's last day.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val yesterdayKey = "${yesterday.get(Calendar.YEAR)}-${yesterday.get(Calendar.DAY_OF_YEAR)}"
        return dayKey == yesterdayKey
    }

    /**
     * Checks for and potentially claims today's daily bonus.
     * Returns the bonus result or null if not eligible (already claimed today).
     */
    fun checkAndClaim(): DailyBonusResult? {
        val todayKey = getDayKey()
        val lastDay = prefs.getString(KEY_LAST_DAY, "") ?: ""

        if (lastDay == todayKey) {
            return null // Already claimed today
        }

        val now = System.currentTimeMillis()
        val lastClaimAt = prefs.getLong(KEY_LAST_CLAIM_AT, 0L)
        // Besides needing a new calendar day, claims must be at least 20 hours apart. A stored 0
        // means never claimed. A clock set back gives a negative gap, which also returns null.
        if (lastClaimAt > 0 && (now - lastClaimAt) < CLAIM_COOLDOWN_MILLIS) {
            return null // Cooldown not completed
        }

        // Check if streak should continue
        val newStreak = if (isYesterday(lastDay)) {
            val prev = prefs.getInt(KEY_STREAK, 0)
            (prev + 1).coerceAtMost(MAX_STREAK)
        } else {
            1
        }

        // Streak 1 gives 50 and streak 2 gives 75. At MAX_STREAK 30 the value is 50 + 29 * 25 =
        // 775.
        val coinsEarned = (BASE_BONUS + (newStreak - 1) * STREAK_INCREMENT).coerceAtMost(MAX_BONUS)

        // Save
        prefs.edit()
            .putString(KEY_LAST_DAY, todayKey)
            .putInt(KEY_STREAK, newStreak)
            .putLong(KEY_LAST_CLAIM_AT, now)
            .apply()

        return DailyBonusResult(newStreak, coinsEarned)
    }

    /**
     * Returns the current streak count.
     */
    fun getCurrentStreak(): Int = prefs.getInt(KEY_STREAK, 0)

    /**
     * Returns true if the player has already claimed today's bonus.
     */
    fun hasBonusToday(): Boolean {
        val lastDay = prefs.getString(KEY_LAST_DAY, "") ?: ""
        return lastDay == getDayKey()
    }

    companion object {
        private const val KEY_LAST_DAY = "last_day"
        private const val KEY_STREAK = "streak"
        private const val KEY_LAST_CLAIM_AT = "last_claim_at"

        private const val BASE_BONUS = 50
        private const val STREAK_INCREMENT = 25
        private const val MAX_BONUS = 800
        private const val MAX_STREAK = 30
        /**
         * 20 hours, which is 72,000,000 ms.
         */
        private const val CLAIM_COOLDOWN_MILLIS = 20L * 60L * 60L * 1000L
    }
}
