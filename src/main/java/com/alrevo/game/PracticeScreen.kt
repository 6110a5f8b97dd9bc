/*
 * Runs a practice session on top of a MathChallenge, switching between four modes held in mode: 0
 * plays the exercise, 1 is a two-page topic picker, 2 shows the solution after a wrong attempt or
 * failure, and 3 is the session summary. The challenge's callbacks drive the mode changes and
 * report results, coins and topic choices outward through nullable lambda hooks. draw lays out the
 * touch rectangles for the current mode, and handleTouch tests them, so every mode change clears
 * the targets to avoid hits on stale buttons. start resets the session counters before play
 * begins.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.RectF

class PracticeScreen(private val screenWidth: Float, private val screenHeight: Float) {
    private val challenge = MathChallenge(screenWidth, screenHeight)
    private val ui = ScreenUi(screenWidth, screenHeight)
    private val exitRect = RectF()
    private val topicRect = RectF()
    private val reviewRect = RectF()
    private val continueRect = RectF()
    private val nextRect = RectF()
    /**
     * One slot per topic index 0..7; in mode 1 only the four chips on the current page get bounds.
     */
    private val chipRects = Array(8) { RectF() }
    private var ageGroup = 1
    /**
     * Index into MathTopic.values(); topic 7 is allowed only when HebrewReading is available for
     * the current language.
     */
    var practiceTopic = 6
    private var mode = 0
    private var solvedCount = 0
    private val solvedTopics = IntArray(8)
    private var coinsEarned = 0
    private var wrongAttempts = 0
    private var failed = false
    /**
     * A linked set drops duplicate topics and keeps first-mistake order, which becomes the review
     * order.
     */
    private val mistakes = linkedSetOf<Int>()
    private var reviewTopics: List<Int> = emptyList()
    private var reviewIndex = 0
    private var page = 0
    private var explanation = ""
    /**
     * Arguments are ageGroup, topic, difficulty, solved, seconds used and wrong attempts.
     */
    var onExerciseResult: ((Int, Int, Int, Boolean, Float, Int) -> Unit)? = null
    /**
     * Called with (ageGroup, topic); the result is clamped to 0..2, and a missing hook means
     * difficulty 0.
     */
    var difficultyForTopic: ((Int, Int) -> Int)? = null
    var onCoinsEarned: ((Int) -> Unit)? = null
    var onExit: (() -> Unit)? = null
    var onTopicChanged: ((Int) -> Unit)? = null
    var previousMistakeTopics: (() -> List<Int>)? = null
    /** Number of exercises to solve before showing the summary screen. Reset
     *  to "no limit" each time [start] is called. */
    var stopAfter = Int.MAX_VALUE
    /** Live tracker for the current exercise. */
    val learningTrace get() = challenge.learningTrace

    /** The question currently on screen. */
    fun currentQuestion() = challenge.currentQuestion()

    init {
        challenge.onSolved = ::onChallengeSolved
        challenge.onFailed = ::onChallengeFailed
        challenge.onWrongAttempt = ::onChallengeWrongAttempt
    }

    /**
     * Coins come from the difficulty reported at solve time, clamped into COIN_REWARD: difficulty
     * 1 pays 50, and 5 is clamped to 2 and pays 75.
     */
    private fun onChallengeSolved(difficulty: Int) {
        onExerciseResult?.invoke(ageGroup, challenge.topic, difficulty, true, challenge.secondsUsed, wrongAttempts)
        solvedCount++
        solvedTopics[challenge.topic]++
        val coins = COIN_REWARD[difficulty.coerceIn(0, 2)]
        coinsEarned += coins
        onCoinsEarned?.invoke(coins)
        nextExercise()
        // Checked after nextExercise because startExercise resets mode to 0; setting mode 3 here
        // wins, and the next exercise is already prepared for when the player continues from the
        // summary.
        if (solvedCount >= stopAfter) {
            stopAfter = Int.MAX_VALUE
            mode = 3
            clearTargets()
        }
    }

    /**
     * failed = true makes Continue or Back move on to a new exercise rather than retry this one.
     */
    private fun onChallengeFailed() {
        onExerciseResult?.invoke(ageGroup, challenge.topic, challenge.difficulty, false, challenge.secondsUsed, wrongAttempts)
        mistakes.add(challenge.topic)
        failed = true
        explanation = challenge.solutionText()
        mode = 2
        clearTargets()
    }

    /**
     * failed = false makes Continue return to mode 0 on the same exercise; wrongAttempts keeps
     * growing until startExercise resets it.
     */
    private fun onChallengeWrongAttempt(difficulty: Int) {
        challenge.learningTrace.hint()
        wrongAttempts++
        mistakes.add(challenge.topic)
        failed = false
        explanation = challenge.solutionText()
        mode = 2
        clearTargets()
    }

    private fun back(c: Canvas) {
        ui.set(exitRect, 18f, 306f, 160f, 44f)
        ui.button(c, exitRect, L10n.t("back"))
    }

    private fun clearTargets() {
        arrayOf(exitRect, topicRect, reviewRect, continueRect, nextRect).forEach { it.setEmpty() }
        chipRects.forEach { it.setEmpty() }
    }

    /**
     * Set plus list yields a set, so session mistakes come first and repeats from earlier sessions
     * are dropped; the filter then drops out-of-range topics and topic 7 where it is unavailable.
     */
    private fun errors() = (mistakes + (previousMistakeTopics?.invoke() ?: emptyList()))
        .filter { it in 0..7 && (it != 7 || HebrewReading.availableFor(L10n.lang)) }

    private fun nextExercise() {
        if (reviewTopics.isNotEmpty()) {
            // The index wraps through the review list: for [2, 5], successive calls pick 2, 5, 2.
            practiceTopic = reviewTopics[reviewIndex++ % reviewTopics.size]
        }
        startExercise()
    }

    private fun startExercise() {
        wrongAttempts = 0
        challenge.topic = practiceTopic.coerceIn(0, 7)
        val recommended = difficultyForTopic?.invoke(ageGroup, challenge.topic)?.coerceIn(0, 2) ?: 0
        challenge.titleOverride = L10n.t("practice_title")
        // This is the reward the challenge shows; the coins actually awarded follow the difficulty
        // passed to onChallengeSolved.
        challenge.rewardOverride = COIN_REWARD[recommended]
        challenge.start(recommended, ageGroup)
        mode = 0
        clearTargets()
    }

    fun start(age: Int) {
        // Each entry into PracticeScreen is a fresh session with no stop limit.
        stopAfter = Int.MAX_VALUE
        ageGroup = age.coerceIn(0, 3)
        solvedCount = 0
        coinsEarned = 0
        mistakes.clear()
        solvedTopics.fill(0)
        reviewTopics = emptyList()
        reviewIndex = 0
        mode = 0
        page = 0
        // Falls back to topic 6 when the saved topic 7 cannot be played in this language.
        if (practiceTopic == 7 && !HebrewReading.availableFor(L10n.lang)) practiceTopic = 6
        startExercise()
    }

    fun update(dt: Float, soundManager: SoundManager) {
        // The challenge advances only while an exercise is on screen; the picker, solution and
        // summary modes freeze it.
        if (mode == 0) challenge.update(dt, soundManager)
    }

    fun draw(c: Canvas) {
        clearTargets()
        ui.header(c, L10n.t("practice_title"))
        when (mode) {
            0 -> {
                challenge.draw(c)
                val gap = 28f
                // Three equal slots across the width, separated by two 28f gaps.
                val bw = (ui.w - gap * 2) / 3
                ui.set(exitRect, 18f, 306f, bw, 44f)
                ui.button(c, exitRect, UxText.t("finish"))
                ui.set(topicRect, bw + gap, 306f, bw, 44f)
                ui.button(c, topicRect, MathTopics.topicLabel(MathTopic.values()[practiceTopic]))
                // Third slot: live progress readout (solved count and coins).
                ui.text(c, String.format(UxText.t("summary_count"), solvedCount, coinsEarned), ui.rect(2 * bw + 38f, 302f, bw, 52f), 15f, center = true)
            }
            1 -> {
                ui.text(c, L10n.t("practice_pick_topic"), ui.rect(36f, 40f, ui.w - 72f, 32f), 18f, center = true)
                val cw = (ui.w - 46f) / 2
                for (slot in 0 until 4) {
                    // Page 0 shows topics 0–3 and page 1 shows 4–7; a skipped topic 7 keeps an
                    // empty rect, so it cannot be tapped.
                    val index = page * 4 + slot
                    if (index == 7 && !HebrewReading.availableFor(L10n.lang)) continue
                    val logicalColumn = slot % 2
                    // Right-to-left languages mirror the two chip columns.
                    val physicalColumn = if (L10n.isRtl()) 1 - logicalColumn else logicalColumn
                    ui.set(chipRects[index], 18f + physicalColumn * (cw + 10f), 82f + (slot / 2) * 68f, cw, 58f)
                    ui.button(c, chipRects[index], MathTopics.topicLabel(MathTopic.values()[index]), index == practiceTopic)
                }
                ui.set(nextRect, ui.w - 158f, 230f, 140f, 48f)
                ui.button(c, nextRect, L10n.t(if (page == 0) "ui_next" else "ui_previous"))
                ui.set(reviewRect, 18f, 230f, ui.w - 194f, 48f); ui.button(c, reviewRect, UxText.t(if (errors().isEmpty()) "no_errors" else "review"), false, errors().isNotEmpty())
                back(c)
            }
            2 -> {
                ui.text(c, UxText.t("solution"), ui.rect(48f, 48f, ui.w - 96f, 36f), 22f, bold = true, center = true)
                ui.text(c, challenge.currentQuestion(), ui.rect(48f, 88f, ui.w - 96f, 52f), 24f, center = true)
                ui.text(c, explanation, ui.rect(60f, 148f, ui.w - 120f, 138f), 19f, center = true, lines = 5)
                ui.set(
                    continueRect,
                    (ui.w - 300f) / 2f,
                    306f,
                    300f,
                    44f
                )
                ui.button(c, continueRect, UxText.t(if (failed) "next_question" else "retry"))
            }
            3 -> {
                // Per-session summary with the action buttons on the bottom row.
                ui.text(c, UxText.t("summary"), ui.rect(40f, 48f, ui.w - 80f, 38f), 24f, bold = true, center = true)
                ui.text(c, String.format(UxText.t("summary_count"), solvedCount, coinsEarned), ui.rect(40f, 94f, ui.w - 80f, 44f), 22f, 0xFF75E3D1.toInt(), center = true)
                // Only topics solved at least once appear in the summary line.
                val topics = solvedTopics.indices.filter { solvedTopics[it] > 0 }
                    .joinToString(" · ") { "${MathTopics.topicLabel(MathTopic.values()[it])}: ${solvedTopics[it]}" }
                ui.text(c, topics, ui.rect(48f, 142f, ui.w - 96f, 70f), 17f, center = true, lines = 3)
                ui.text(c, UxText.t(if (errors().isEmpty()) "no_errors" else "review_hint"), ui.rect(48f, 216f, ui.w - 96f, 46f), 16f, center = true)
                val bw = (ui.w - 56f) / 3
                ui.set(exitRect, 18f, 306f, bw, 44f)
                ui.button(c, exitRect, L10n.t("back"))
                ui.set(continueRect, 28f + bw, 306f, bw, 44f)
                ui.button(c, continueRect, UxText.t("continue"))
                ui.set(reviewRect, 38f + 2 * bw, 306f, bw, 44f)
                ui.button(c, reviewRect, UxText.t("review"), false, errors().isNotEmpty())
            }
        }
    }

    fun handleTouch(x: Float, y: Float, soundManager: SoundManager): Boolean {
        if (exitRect.contains(x, y)) { soundManager.playClick(); handleBack(); return true }
        // In mode 2 every touch is consumed, so the challenge underneath never sees it.
        if (mode == 2) { if (continueRect.contains(x,y)) { if(failed)nextExercise() else { mode=0; clearTargets() } }; return true }
        // reviewRect has bounds only in modes 1 and 3; with no errors the touch is consumed and
        // nothing starts.
        if (reviewRect.contains(x, y)) { reviewTopics = errors(); reviewIndex = 0; if (reviewTopics.isNotEmpty()) nextExercise(); return true }
        if (mode == 3) { if (continueRect.contains(x,y)) { mode=0; clearTargets() }; return true }
        if (mode == 1) {
            if (nextRect.contains(x,y)) { page=1-page; clearTargets(); return true }
            // The return inside the inline forEachIndexed leaves handleTouch on the first hit;
            // picking a topic ends any review cycle.
            chipRects.forEachIndexed { i, r -> if (r.contains(x,y)) { practiceTopic=i; reviewTopics=emptyList(); onTopicChanged?.invoke(i); startExercise(); return true } }
            return true
        }
        if (topicRect.contains(x, y)) { mode = 1; page=0; clearTargets(); return true }
        return challenge.handleTouch(x, y, soundManager)
    }

    /**
     * Mode 2 behaves like its Continue button, mode 0 opens the summary and only mode 3 leaves the
     * screen.
     */
    fun handleBack(): Boolean {
        when (mode) {
            1 -> mode = 0
            2 -> if (failed) nextExercise() else mode = 0
            3 -> onExit?.invoke()
            else -> mode = 3
        }
        clearTargets(); return true
    }

    /**
     * Indexed by difficulty 0..2.
     */
    companion object { val COIN_REWARD = intArrayOf(25, 50, 75) }
}
