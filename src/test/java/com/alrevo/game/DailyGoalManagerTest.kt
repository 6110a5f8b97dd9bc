/*
 * Tests DailyGoalManager with an injected clock. The manager is built with a lambda that reads the
 * mutable clock field, and day(n) sets that field to the start time plus n whole 24-hour steps, so
 * tests move between days without waiting. Starting at noon keeps each step inside its calendar
 * day.
 */
package com.alrevo.game

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DailyGoalManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val start = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 10, 12, 0, 0) }.timeInMillis
    private var clock = start
    /**
     * The lambda reads clock on every call, so later assignments to clock change what the manager
     * treats as now.
     */
    private val goal = DailyGoalManager(context) { clock }

    private fun day(n: Int) { clock = start + n * 24L * 60 * 60 * 1000 }

    @Test
    fun targetIsReachedOnceADay() {
        // The expected list makes DEFAULT_TARGET 5: only the fifth solve reports true, and the
        // sixth and seventh still count (todayCount is 7) but report false.
        val hits = (1..DailyGoalManager.DEFAULT_TARGET + 2).map { goal.onSolved() }
        assertEquals(listOf(false, false, false, false, true, false, false), hits)
        assertEquals(7, goal.todayCount())
        // The next day starts from zero and can reach the target again.
        day(1)
        assertEquals(0, goal.todayCount())
        assertEquals(listOf(false, false, false, false, true), (1..5).map { goal.onSolved() })
    }

    @Test
    fun streakCountsConsecutiveDaysAndBreaksOnAMissedDay() {
        assertEquals(0, goal.dayStreak())
        goal.onSolved(); goal.onSolved()
        day(1); goal.onSolved()
        // Two solves on the first day and one on the next give a streak of 2, so the streak counts
        // days, not solves.
        assertEquals(2, goal.dayStreak())
        // Nothing yet today: yesterday's streak still stands.
        day(2)
        assertEquals(2, goal.dayStreak())
        // A whole day missed ends it; the next solve starts again at 1.
        day(3)
        // Day 3 follows day 1 with day 2 empty, so the streak reads 0 until the next solve
        // restarts it at 1.
        assertEquals(0, goal.dayStreak())
        goal.onSolved()
        assertEquals(1, goal.dayStreak())
    }

    @Test
    fun streakRunsAcrossTheNewYear() {
        // An evening on the last day of a year; adding 24 hours lands on the first day of the next
        // year, and the streak must still count both days.
        val eve = Calendar.getInstance().apply { set(2024, Calendar.DECEMBER, 31, 20, 0, 0) }.timeInMillis
        clock = eve; goal.onSolved()
        clock = eve + 24L * 60 * 60 * 1000; goal.onSolved()
        assertEquals(2, goal.dayStreak())
    }
}
