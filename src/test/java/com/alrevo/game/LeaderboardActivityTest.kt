/*
 * Stores scores through LeaderboardManager, opens LeaderboardActivity over them and reads each
 * built row back as its cells' text, checking order, column split and the Back button.
 */
package com.alrevo.game

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class LeaderboardActivityTest {

    /**
     * A row is a LinearLayout whose children are all TextViews; anything else fails the cast.
     */
    private fun texts(row: View) = (0 until (row as LinearLayout).childCount).map { (row.getChildAt(it) as TextView).text.toString() }

    private fun open(vararg scores: Int): LeaderboardActivity {
        val board = LeaderboardManager(RuntimeEnvironment.getApplication())
        // Coins are stored as score / 10, so 450 shows as 45 coins.
        scores.forEach { board.addScore(it, it / 10) }
        return Robolectric.buildActivity(LeaderboardActivity::class.java).setup().get()
    }

    @Test
    fun showsTheStoredScoresBestFirst() {
        val activity = open(120, 450, 300)
        val left = activity.findViewById<LinearLayout>(R.id.leftColumn)
        // A header, then one row per score.
        assertEquals(4, left.childCount)
        // The first row holds the best score with a medal; the coin cell starts with a
        // left-to-right mark.
        assertEquals(listOf("🥇", "450", "\u200E🪙 45"), texts(left.getChildAt(1)).take(3))
        assertEquals("120", texts(left.getChildAt(3))[1])
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rightColumn).visibility)
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ranksElevenToTwentyGoToTheRightColumn() {
        // Twelve scores, 100 to 1200: the left column takes the header and ranks 1 to 10, the
        // right ranks 11 and 12, where rank 11 is 200.
        val activity = open(*IntArray(12) { (it + 1) * 100 })
        val right = activity.findViewById<LinearLayout>(R.id.rightColumn)
        assertEquals(View.VISIBLE, right.visibility)
        assertEquals(11, activity.findViewById<LinearLayout>(R.id.leftColumn).childCount)
        assertEquals(listOf("11", "200"), texts(right.getChildAt(1)).take(2))
    }
}
