/*
 * Checks LeaderboardManager keeps twenty scores best first across instances, and that the
 * leaderboard layout carries the ids the activity looks up.
 */
package com.alrevo.game

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaderboardManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheTwentyBestScoresBestFirst() {
        val board = LeaderboardManager(context)
        assertTrue(board.addScore(120, 3))
        // The repeated 120 returns false, yet 120 still appears twice, so false does not mean the
        // score was dropped.
        assertFalse(board.addScore(120, 5))
        // Adds 4, 8, …, 100; with the two 120s, 27 entries are cut to 20.
        for (s in 1..25) board.addScore(s * 4, 0)
        val scores = board.getScores()
        assertEquals(20, scores.size)
        assertEquals(listOf(120, 120, 100, 96), scores.take(4).map { it.score })
        // Of equal scores, the earlier entry ranks first.
        assertEquals(3, scores[0].coins)
        // A new manager reads the same stored best.
        assertEquals(120, LeaderboardManager(context).getBestScore())
    }

    @Test
    fun leaderboardLayoutCarriesTheIdsOfR() {
        val root = LayoutInflater.from(context).inflate(R.layout.activity_leaderboard, null)
        assertNotNull(root.findViewById<TextView>(R.id.tvTitle))
        assertNotNull(root.findViewById<Button>(R.id.btnBack))
        assertNotNull(root.findViewById<LinearLayout>(R.id.leftColumn))
        assertNotNull(root.findViewById<LinearLayout>(R.id.rightColumn))
        assertEquals(R.id.root, root.id)
    }
}
