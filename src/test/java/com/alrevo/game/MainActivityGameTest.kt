/*
 * Runs MainActivity with its GameView, which the activity lays out to a real size, and checks how
 * run endings reach the activity. A failed challenge must fill and show the game-over overlay with
 * this score and the stored best, and Play again must hide it and start a run; on the bare menu
 * Back must finish the activity. setUp skips onboarding and the tutorial so toMenu lands on the
 * menu, and tearDown restores the shared language.
 */
package com.alrevo.game

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity with its GameView, stepped by hand (Robolectric starts no loop thread). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityGameTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SettingsManager(app).apply { onboardingDone = true; tutorialDone = true; mathAge = 2 }
    }

    @After
    fun tearDown() { L10n.lang = "en" }

    @Test
    fun aFailedChallengeShowsTheGameOverOverlayWithScoreAndBest() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val v = activity.findViewById<GameView>(R.id.gameView)
        // A positive width shows the activity's layout gave the view its size; no setScreenSize is
        // needed here.
        assertTrue(v.sw > 0f)
        v.toMenu()
        v.startGame()
        // No cap: the test relies on the seeded run ending in a hit.
        while (v.gameState == GameState.PLAYING) v.step()
        v.tapNode("▶ " + UxText.t("try_math"))
        // 31 s of updates let the unanswered challenge run out.
        v.step(60 * 31)
        // Runs work posted to the main looper, so the overlay update is applied before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(GameState.GAME_OVER, v.gameState)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.gameOverOverlay).visibility)
        val score = v.score
        assertEquals(L10n.t("score") + ": " + score, activity.findViewById<TextView>(R.id.tvFinalScore).text.toString())
        assertEquals(L10n.t("best") + ": " + LeaderboardManager(app).getBestScore(),
            activity.findViewById<TextView>(R.id.tvBestScore).text.toString())
        // The leaderboard starts empty, so the best is this run's score.
        assertEquals(score, LeaderboardManager(app).getBestScore())
        // Play again hides the overlay and starts a new run.
        activity.findViewById<View>(R.id.btnPlayAgain).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.gameOverOverlay).visibility)
        assertEquals(GameState.PLAYING, v.gameState)
    }

    @Test
    fun backOnTheMenuLetsTheActivityFinish() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val v = activity.findViewById<GameView>(R.id.gameView)
        v.toMenu()
        assertEquals(GameState.MENU, v.gameState)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // Back on the menu is not taken by the view, so the activity finishes.
        assertTrue(activity.isFinishing)
    }
}
