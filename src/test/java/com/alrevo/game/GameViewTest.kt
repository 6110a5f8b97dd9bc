/*
 * Drives a GameView through whole scenarios with the GameViewSteps helpers. Each test builds a
 * fresh view with a fixed seed and the 1600×800 screen, steps it from LOADING to the menu, then
 * taps labelled items or raw positions and steps updates until the expected state appears. setUp
 * skips onboarding and the tutorial and limits rescue questions to one topic through the
 * enabled-topics mask; tearDown restores the shared language and colour globals. runUntilHit and
 * jumpWhenNeeded stand in for a player: the first steps until the run leaves PLAYING, the second
 * times jumps over obstacles.
 */
package com.alrevo.game

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

/** GameView driven step by step (GameViewSteps): 1600×800 px, 1/60 s per update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameViewTest {
    /**
     * Read on every access, so each call returns the application of the test now running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // With onboarding and the tutorial marked done, toMenu lands on the bare menu; the
        // first-start test clears onboardingDone again for its own case.
        SettingsManager(app).apply { onboardingDone = true; tutorialDone = true; mathAge = 2 }
        // Rescues ask addition and subtraction only, answered on the keypad.
        onlyTopic(MathTopic.ADD_SUB)
    }

    @After
    fun tearDown() {
        // L10n.lang and ColorAccessibility.mode are global, so a test that switches language and
        // then fails would otherwise leave later tests in that language.
        L10n.lang = "en"
        ColorAccessibility.mode = 0
    }

    @Test
    fun startReachesTheMenu() {
        val v = view()
        assertEquals(GameState.LOADING, v.gameState)
        v.toMenu()
        assertEquals(GameState.MENU, v.gameState)
        // As in tapNode, a frame is drawn first so the semantics nodes describe the menu now on
        // screen.
        v.frame()
        // Non-empty bounds show the Heroes button was actually laid out, not just registered.
        assertTrue(MenuSemantics.nodes.any { it.label == L10n.t("btn_heroes") && !it.bounds.isEmpty })
        // On the bare menu Back belongs to the activity.
        assertFalse(v.handleBack())
    }

    @Test
    fun firstStartOpensTheGuideAndItsRunChoiceStartsARun() {
        // Cleared before the view is built, so this run takes the first-start path.
        SettingsManager(app).onboardingDone = false
        val v = view()
        v.toMenu()
        // The first-run Guide takes Back for itself.
        assertTrue(v.handleBack())
        // Two Continue taps page through the Guide; its run choice then starts a run and the flag
        // is written back.
        v.tapNode(UxText.t("continue"))
        v.tapNode(UxText.t("continue"))
        v.tapNode(UxText.t("try_run"))
        assertEquals(GameState.PLAYING, v.gameState)
        assertTrue(SettingsManager(app).onboardingDone)
    }

    @Test
    fun aJumpClearsAnObstacleAndACoinCounts() {
        val v = view()
        v.toMenu()
        // A tap high on the menu screen starts a run.
        v.tap(W / 2f, H * 0.1f)
        v.step()
        assertEquals(GameState.PLAYING, v.gameState)
        val cleared = HashSet<Obstacle>()
        var t = 0
        // Capped at 60 × 15 = 900 steps, 15 s of game time; the loop ends early once two obstacles
        // are passed and a coin is held.
        while (t++ < 60 * 15 && (cleared.size < 2 || v.coinCount == 0)) {
            v.jumpWhenNeeded()
            v.step()
            // filterTo adds into a set, so an obstacle still on screen over many frames is counted
            // once.
            v.obstacles.filterTo(cleared) { it.passed }
            // Checked every frame, so any hit fails the test at once instead of after the loop.
            assertEquals(GameState.PLAYING, v.gameState)
        }
        assertTrue(cleared.size >= 2)
        assertTrue(v.coinCount > 0)
        // Draws one mid-run frame so the drawing of obstacles and coins runs too.
        v.frame()
    }

    @Test
    fun aHitLeadsToTheMathChallengeAndARightAnswerRevives() {
        val v = view()
        v.toMenu()
        v.startGame()
        v.runUntilHit()
        assertEquals(GameState.REVIVE, v.gameState)
        v.tapNode("▶ " + UxText.t("try_math"))
        assertEquals(GameState.MATH_CHALLENGE, v.gameState)
        // Once the speech engine is ready, a wrong answer is encouraged and the solved rescue praised.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // The private tts field is read reflectively; its shadow lets the test fire the init
        // callback and read the last spoken text.
        val tts = shadowOf(ReflectionHelpers.getField<TextToSpeech>(v.ttsSpeaker, "tts"))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Taps one digit that can never equal the answer, because (a + 1) % 10 differs from a in
        // its last digit: answer 9 taps 0, answer 14 taps 5.
        v.tapNode("${(ReflectionHelpers.getField<Int>(v.mathChallenge, "answer") + 1) % 10}")
        v.tapNode(UxText.t("key_submit"))
        assertTrue(tts.lastSpokenText in setOf("Almost!", "Try again!", "So close!", "You can do it!"))
        v.tapNode(UxText.t("retry"))
        v.answerRight(v.mathChallenge)
        // One second of updates lets the solved rescue hand control back to the run.
        v.step(60)
        assertTrue(tts.lastSpokenText in setOf("Well done!", "Great job!", "Awesome!", "You did it!"))
        assertEquals(GameState.PLAYING, v.gameState)
        assertEquals(1, v.rescuesUsed)
        assertTrue(v.coinCount >= 50)
        // Nothing is left where the hero stands, and the hero is invincible for a moment.
        assertTrue(v.obstacles.none { it.x < v.sw * 0.5f })
        v.step(60)
        assertEquals(GameState.PLAYING, v.gameState)
        // In Hebrew a fraction (½ on an unplayed topic) is read as "half of N", its "מ-" kept.
        L10n.lang = "he"
        ShadowTextToSpeech.addLanguageAvailability(Locale("he", "IL"))
        // The mask is rewritten mid-test; the test relies on the next challenge reading it again
        // and asking a fraction.
        onlyTopic(MathTopic.FRACTIONS)
        v.runUntilHit()
        v.tapNode("▶ " + UxText.t("try_math"))
        // Strips the shown question down to N, e.g. "½ × 8 = ?" gives "8", which must appear in
        // the spoken Hebrew sentence.
        val whole = v.mathChallenge.currentQuestion().removePrefix("½ × ").removeSuffix(" = ?")
        assertEquals("כמה זה חצי מ-$whole?", tts.lastSpokenText)
        v.answerRight(v.mathChallenge)
        v.step(60)
        // Back to English before the clock question so its English sentence can be compared.
        L10n.lang = "en"
        // A clock question is already a sentence: it is spoken as it is written.
        onlyTopic(MathTopic.CLOCK)
        v.runUntilHit()
        v.tapNode("▶ " + UxText.t("try_math"))
        assertEquals("Set the clock to ${ReflectionHelpers.getField<Int>(v.mathChallenge, "answer")} o'clock", tts.lastSpokenText)
        // A language the engine lacks silences speech only while it is chosen.
        L10n.lang = "ru"
        // No Russian availability was added to the shadow, so this is the unsupported-language
        // case.
        v.ttsSpeaker.speakEncouragement(true)
        L10n.lang = "en"
        v.ttsSpeaker.speakEncouragement(true)
        assertTrue(tts.lastSpokenText in setOf("Well done!", "Great job!", "Awesome!", "You did it!"))
    }

    @Test
    fun theWideLayoutExplainsAWrongAnswerUntilItsButtonIsTapped() {
        val v = view()
        v.toMenu()
        v.startGame()
        v.runUntilHit()
        v.tapNode("▶ " + UxText.t("try_math"))
        // Forcing the wide layout makes the wrong answer stay explained until Retry is tapped.
        v.mathChallenge.phoneLayout = false
        // answer + 1 is never the answer, so this submission is always wrong.
        v.answer(v.mathChallenge, ReflectionHelpers.getField<Int>(v.mathChallenge, "answer") + 1)
        v.tapNode(UxText.t("retry"))
        v.answerRight(v.mathChallenge)
        v.step(60)
        assertEquals(GameState.PLAYING, v.gameState)
    }

    @Test
    fun aFailedChallengeEndsTheRunOnceWithCoinsCreditedFirst() {
        val v = view()
        var calls = 0
        var spendableAtCallback = -1
        // The callback counts calls and reads the shop balance at that moment, to show coins are
        // credited before it fires.
        v.setOnGameOver { _, _ -> calls++; spendableAtCallback = CoinShopManager(app).getSpendableCoins() }
        v.toMenu()
        v.startGame()
        v.runUntilHit()
        v.tapNode("▶ " + UxText.t("try_math"))
        // Set after the challenge opens so the run ends with a known 7 coins; the shop starts from
        // fresh preferences, so 7 is all it can hold.
        v.coinCount = 7
        // 31 s of updates, long enough for the unanswered challenge to run out.
        v.step(60 * 31)
        assertEquals(GameState.GAME_OVER, v.gameState)
        // MathChallenge keeps reporting the timeout; the run still ends only once.
        v.step(30)
        assertEquals(1, calls)
        assertEquals(7, spendableAtCallback)
        v.frame()
    }

    @Test
    fun theReviveCountdownRunsOutIntoGameOver() {
        val v = view()
        v.toMenu()
        v.startGame()
        v.runUntilHit()
        // The countdown length in frames plus two, so truncation by toInt cannot stop one frame
        // short.
        v.step((GameConstants.REVIVE_COUNTDOWN_SEC * 60).toInt() + 2)
        assertEquals(GameState.GAME_OVER, v.gameState)
        // A tap reaches the view only once the overlay is gone (its Scores button): to the menu.
        v.step(61)
        v.tap(W / 2f, H / 2f)
        v.step()
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun anExtraLifeRevivesWithoutTheChallenge() {
        val v = view()
        v.toMenu()
        v.startGame()
        v.extraLives = 1
        // An extra life keeps the state PLAYING, so without stopOn the loop would run its full 30
        // s cap.
        v.runUntilHit(stopOn = { v.extraLives == 0 })
        assertEquals(GameState.PLAYING, v.gameState)
        assertEquals(0, v.rescuesUsed)
    }

    @Test
    fun pauseAndResume() {
        val v = view()
        v.toMenu()
        v.startGame()
        v.step(30)
        v.tapNode(UxText.t("pause"))
        assertEquals(GameState.PAUSED, v.gameState)
        // The score is sampled on pause; a second of steps must leave it unchanged.
        val score = v.score
        v.step(60)
        assertEquals(score, v.score)
        v.tapNode(L10n.t("resume"))
        assertEquals(GameState.PLAYING, v.gameState)
        // Leaving the app pauses the run; coming back does not resume it.
        v.onAppPause()
        v.onAppResume()
        assertEquals(GameState.PAUSED, v.gameState)
        // From the pause menu the way to the menu asks first.
        v.tapNode(L10n.t("to_menu"))
        assertEquals(GameState.PAUSED, v.gameState)
        v.tapNode(L10n.t("yes"))
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun backAnswersForEachRunState() {
        val v = view()
        v.toMenu()
        v.startGame()
        v.step()
        assertTrue(v.handleBack())
        assertEquals(GameState.PAUSED, v.gameState)
        // In a run, Back toggles between PLAYING and PAUSED.
        assertTrue(v.handleBack())
        assertEquals(GameState.PLAYING, v.gameState)
        v.runUntilHit()
        v.tapNode("▶ " + UxText.t("try_math"))
        // During a challenge Back is consumed but the challenge stays open.
        assertTrue(v.handleBack())
        assertEquals(GameState.MATH_CHALLENGE, v.gameState)
        // REVIVE is forced directly; Back there gives up the rescue and ends the run, and on
        // GAME_OVER it is still consumed.
        v.gameState = GameState.REVIVE
        assertTrue(v.handleBack())
        assertEquals(GameState.GAME_OVER, v.gameState)
        assertTrue(v.handleBack())
        assertEquals(GameState.GAME_OVER, v.gameState)
    }

    @Test
    fun holdingTheLowerHalfDucksAndReleaseStands() {
        val v = view()
        v.toMenu()
        v.startGame()
        v.step()
        v.touch(MotionEvent.ACTION_DOWN, W / 2f, H * 0.9f)
        // Holding the lower half for 15 steps, a quarter second, makes the hero duck.
        v.step(15)
        assertTrue(v.player.isDucking)
        v.touch(MotionEvent.ACTION_UP, W / 2f, H * 0.9f)
        v.step()
        assertFalse(v.player.isDucking)
        assertTrue(v.player.isOnGround)
        // A short tap on the lower half jumps instead.
        v.tap(W / 2f, H * 0.9f)
        v.step()
        assertFalse(v.player.isOnGround)
    }

    @Test
    fun helpOpensTheTutorialOverlayThatAnyTapCloses() {
        val v = view()
        v.toMenu()
        v.step(60)
        v.tapNode(L10n.t("btn_help"))
        // Help sets the renderer's overlay flag; any tap clears it without leaving the menu.
        assertTrue(v.menuRenderer.showTutorial)
        v.tap(W / 2f, H / 2f)
        v.step()
        assertFalse(v.menuRenderer.showTutorial)
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun twoPlayersTakeTurnsThenSeeTheResults() {
        val v = view()
        v.toMenu()
        // A frame is drawn so the two-player button rect is laid out before its centre is tapped.
        v.frame()
        v.tap(v.twoPlayer.menuButtonRect.centerX(), v.twoPlayer.menuButtonRect.centerY())
        v.step()
        assertTrue(v.twoPlayer.active)
        v.runUntilHit()
        // Each turn ends with actuallyDie; the first leads to the handoff screen, the second to
        // the results.
        v.actuallyDie()
        assertEquals(GameState.TWO_PLAYER_HANDOFF, v.gameState)
        v.tap(W / 2f, H / 2f)
        v.step()
        assertEquals(GameState.PLAYING, v.gameState)
        v.runUntilHit()
        v.actuallyDie()
        assertEquals(GameState.TWO_PLAYER_RESULTS, v.gameState)
        v.frame()
        // Back on the results returns to the menu and ends two-player mode.
        assertTrue(v.handleBack())
        assertEquals(GameState.MENU, v.gameState)
        assertFalse(v.twoPlayer.active)
    }

    // ── helpers ──

    private fun view(): GameView = GameView(app, null).also {
        // Seed 3 makes obstacles and questions repeat in each run; the size is set by hand since
        // no real surface lays the view out.
        it.rnd.setSeed(3)
        it.setScreenSize(W, H)
    }

    /**
     * One bit per topic at its ordinal: ordinal 2 gives mask 4. commit writes synchronously, so
     * the next read already sees it.
     */
    private fun onlyTopic(topic: MathTopic) = app.getSharedPreferences(EnabledTopics.PREFS, Context.MODE_PRIVATE).edit()
        .putInt(EnabledTopics.KEY_MASK, 1 shl topic.ordinal).commit()

    private fun GameView.runUntilHit(stopOn: () -> Boolean = { false }) {
        var t = 0
        // Capped at 60 × 30 = 1800 steps, 30 s of game time; stopOn is checked before each step.
        while (gameState == GameState.PLAYING && !stopOn() && t++ < 60 * 30) step()
    }

    /** Jumps with a 0.3 s hold when the next obstacle is about to reach the hero. */
    private var holdFrames = -1
    /**
     * holdFrames is -1 at start and counts down only while positive; at zero the held touch is
     * released, and a new press is allowed only then.
     */
    private fun GameView.jumpWhenNeeded() {
        if (holdFrames > 0 && --holdFrames == 0) touch(MotionEvent.ACTION_UP, W / 2f, H * 0.1f)
        val next = obstacles.firstOrNull { !it.passed && it.x > player.x } ?: return
        // Distance from 85% of the hero's width to the next obstacle's x.
        val gap = next.x - (player.x + player.width * 0.85f)
        // The trigger distance is INITIAL_SPEED × 0.22; a press is held for 18 steps, 0.3 s.
        if (player.isOnGround && holdFrames <= 0 && gap < GameConstants.INITIAL_SPEED * 0.22f) {
            touch(MotionEvent.ACTION_DOWN, W / 2f, H * 0.1f)
            holdFrames = 18
        }
    }
}
