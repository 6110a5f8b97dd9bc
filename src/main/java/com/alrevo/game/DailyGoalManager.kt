package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/**
 * The daily goal: a number of exercises to solve each day, today's count towards it, and the
 * streak of consecutive days with at least one solve.
 */
class DailyGoalManager(
    context: Context,
    /** The clock; tests pass their own. */
    private val now: () -> Long = System::currentTimeMillis
) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_dailygoal", Context.MODE_PRIVATE)

    /** Local calendar day as "YEAR-DAY_OF_YEAR", as DailyBonusManager keys its days. */
    private fun dayKey(daysBack: Int = 0): String {
        val cal = Calendar.getInstance().apply {
            timeInMillis = now()
            // add rolls over the year boundary.
            add(Calendar.DAY_OF_YEAR, -daysBack)
        }
        return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
    }

    /** Exercises to solve per day: Remote Config's "daily_goal_default", else DEFAULT_TARGET. */
    fun target(): Int =
        FirebaseManager.configLong("daily_goal_default", DEFAULT_TARGET.toLong()).toInt().takeIf { it > 0 } ?: DEFAULT_TARGET

    /** Solves counted today; 0 once the day has changed. */
    fun todayCount(): Int =
        if (prefs.getString(KEY_DAY, "") == dayKey()) prefs.getInt(KEY_COUNT, 0) else 0

    /**
     * Counts one solve today. Returns true on the solve that reaches today's target, and only
     * then, so the goal is celebrated once a day.
     */
    @Synchronized
    fun onSolved(): Boolean {
        val today = dayKey()
        val lastDay = prefs.getString(KEY_DAY, "") ?: ""
        val editor = prefs.edit()
        if (lastDay != today) {
            // First solve of the day: the streak goes on from yesterday or starts again.
            val streak = if (lastDay == dayKey(1)) prefs.getInt(KEY_STREAK, 0) + 1 else 1
            editor.putString(KEY_DAY, today).putInt(KEY_STREAK, streak)
        }
        val count = todayCount() + 1
        editor.putInt(KEY_COUNT, count).apply()
        return count == target()
    }

    /**
     * Consecutive days with at least one solve, ending today, or yesterday while nothing is
     * solved yet today; 0 once a whole day has been missed.
     */
    fun dayStreak(): Int {
        val lastDay = prefs.getString(KEY_DAY, "") ?: ""
        return if (lastDay == dayKey() || lastDay == dayKey(1)) prefs.getInt(KEY_STREAK, 0) else 0
    }

    companion object {
        /** Remote Config's default for "daily_goal_default" (FirebaseManager). */
        const val DEFAULT_TARGET = 5
        private const val KEY_DAY = "day"
        private const val KEY_COUNT = "today_count"
        private const val KEY_STREAK = "streak"
    }
}
