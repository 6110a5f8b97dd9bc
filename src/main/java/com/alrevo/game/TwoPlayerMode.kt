/*
 * Tracks a two-run "pass the phone" match and draws its handoff and results screens on a Canvas.
 * begin() resets scores and caches localized labels. recordRun is called after each run: the first
 * call fills player 1 and builds the target line, the second fills player 2 and builds the result
 * strings, and isMatchOver turns true after it. The draw methods rebuild the button and panel
 * rectangles on every frame, and handleResultsTouch tests taps against whatever the last
 * drawResults call laid out. update advances one animation clock that drives the bobbing, pulsing
 * and confetti motion.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.sin

/**
 * 2-player "pass the phone" mode: Player 1 and Player 2 each play one run,
 * higher score wins.
 */
class TwoPlayerMode {

    /**
     * Accent colors are ARGB ints that are passed straight to Render3D.
     */
    companion object {
        // Palette
        private const val ACCENT_P1   = -14043402
        private const val ACCENT_P2   = -1092784
        private const val ACCENT_GO   = -10044566
        private const val ACCENT_MENU = -7508381

        // Tap actions returned from handleHandoffTouch / handleResultsTouch.
        const val ACTION_NONE = 0
        const val ACTION_START = 1
        const val ACTION_REMATCH = 2
        const val ACTION_MENU = 3

        // Number of confetti pieces.
        private const val CONFETTI_COUNT = 20
    }

    /**
     * Only begin() and end() change this, because the setter is private.
     */
    var active: Boolean = false
        private set
    /**
     * begin() and end() both reset this to 1, and recordRun leaves it unchanged.
     */
    var round: Int = 1                    // 1-based run index

    /**
     * Holds 0 before any run, 1 after player 1 and 2 after player 2. It picks which slot recordRun
     * fills and drives isMatchOver.
     */
    private var runsDone = 0

    var p1Score: Int = 0; private set
    var p1Coins: Int = 0; private set
    var p2Score: Int = 0; private set
    var p2Coins: Int = 0; private set

    /**
     * Grows by each update(dt) and is wrapped by 3600, so the sin arguments stay small enough for
     * float precision.
     */
    private var animTime = 0f

    /** Target line shown on the handoff screen (set by recordRun after run 1). */
    private var handoffTarget: String = ""

    private val heavyFont: Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)

    private val medFont: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    // ---- Reused paints ----
    private val scrimPaint = Paint().apply { color = 0xCC0A0A1E.toInt() }
    private val cardShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = medFont; textAlign = Paint.Align.CENTER
    }
    private val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = heavyFont; textAlign = Paint.Align.CENTER
    }
    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val tapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = heavyFont; textAlign = Paint.Align.CENTER
    }

    // ---- Shared glass-card layout, recomputed each frame from screen size ----
    private val cardRect = RectF()
    /**
     * The draw calls mutate these rectangles in place, so touch handling always sees the positions
     * from the last frame drawn.
     */
    private val p1PanelRect = RectF()
    private val p2PanelRect = RectF()
    /**
     * This is public so the caller can hit-test the menu button after drawMenuButton has placed
     * it.
     */
    val menuButtonRect = RectF()
    private val startBtnRect = RectF()
    private val rematchBtnRect = RectF()
    private val menuBtnRect = RectF()

    // ---- Confetti ----
    private val confX = FloatArray(CONFETTI_COUNT)
    private val confY = FloatArray(CONFETTI_COUNT)
    private val confR = FloatArray(CONFETTI_COUNT)
    private val confSpin = FloatArray(CONFETTI_COUNT)
    private val confBob = FloatArray(CONFETTI_COUNT)
    /**
     * Pieces index this array with i % size, so the 20 pieces cycle through the six colors.
     */
    private val confColor = intArrayOf(
        0xFFFFD54F.toInt(), 0xFFFF7043.toInt(), 0xFF42A5F5.toInt(),
        0xFF66BB6A.toInt(), 0xFFAB47BC.toInt(), 0xFFEC407A.toInt()
    )
    /**
     * The size the confetti was last laid out for. Both start at 0, so the first drawResults call
     * triggers a layout.
     */
    private var confLaidW = 0f
    private var confLaidH = 0f

    // ---- Cached locale strings ----
    private var lblTitle = ""
    /**
     * Each label stays empty until refreshLabels runs, and drawHandoff uses an empty lblYourTurn
     * as its cue to load them.
     */
    private var lblP1 = ""
    private var lblP2 = ""
    private var lblYourTurn = ""
    private var lblTapStart = ""
    private var lblRematch = ""
    private var lblMenu = ""
    private var resultWinner = ""
    /**
     * refreshResultStrings fills these once the second run is recorded.
     */
    private var p1ScoreStr = ""
    private var p2ScoreStr = ""

    /**
     * Clears all match state and reloads the labels, so a language change between matches appears
     * on the next screens.
     */
    fun begin() {
        active = true
        round = 1
        runsDone = 0
        p1Score = 0; p1Coins = 0
        p2Score = 0; p2Coins = 0
        animTime = 0f
        handoffTarget = ""
        refreshLabels()
    }

    /**
     * Scores and coins are left in place, so the last match's results stay readable after this
     * call.
     */
    fun end() {
        active = false
        round = 1
        runsDone = 0
    }

    /**
     * Returns 0 on a tie, so 500 vs 500 gives 0. Before run 2, p2Score is still 0, so any positive
     * player 1 score reads as 1.
     */
    val winner: Int
        get() = when {
            p1Score > p2Score -> 1
            p2Score > p1Score -> 2
            else -> 0
        }

    fun isMatchOver(): Boolean = runsDone >= 2

    /**
     * Record the finished player's result and advance to the next run.
     * Call with the player's [score] and [coins] after each run ends.
     */
    fun recordRun(score: Int, coins: Int) {
        // For example, recordRun(1200, 30) first stores player 1 and sets the target line. The
        // next call stores player 2 and builds the result text. Any later call returns before the
        // increment, so runsDone never goes past 2.
        when {
            runsDone == 0 -> {
                p1Score = score
                p1Coins = coins
                handoffTarget = fmtTarget(score)
            }
            runsDone == 1 -> {
                p2Score = score
                p2Coins = coins
                refreshResultStrings()
            }
            else -> return
        }
        runsDone++
    }

    /**
     * A rematch is a full reset, identical to begin().
     */
    fun rematch() = begin()

    fun update(dt: Float) {
        animTime += dt
        if (animTime > 3600f) animTime -= 3600f
    }

    // ---------------- Phase screen taps ----------------

    /** Always ACTION_START — the whole handoff screen is the start target. */
    fun handleHandoffTouch(x: Float, y: Float): Int = ACTION_START

    /** ACTION_REMATCH, ACTION_MENU, or ACTION_NONE for a results-screen tap. */
    fun handleResultsTouch(x: Float, y: Float): Int {
        // Both rectangles are empty until the first drawResults call, and RectF.contains is false
        // for an empty rectangle, so earlier taps return ACTION_NONE.
        if (rematchBtnRect.contains(x, y)) return ACTION_REMATCH
        if (menuBtnRect.contains(x, y)) return ACTION_MENU
        return ACTION_NONE
    }

    // ---------------- Drawing ----------------

    /** Draws the Two Players menu button. */
    fun drawMenuButton(canvas: Canvas, sw: Float, sh: Float) {
        // All sizes scale with sf. With sf = 1 and sw = 1080 in RTL, left = 1080 - 18 - 84 = 978.
        val sf = GameConstants.scaleFactor
        val w = 84f * sf
        val h = 60f * sf
        val margin = 18f * sf
        // Left edge in LTR, mirrored to the right edge in RTL.
        val left = if (L10n.isRtl()) sw - margin - w else margin
        val top = 150f * sf
        menuButtonRect.set(left, top, left + w, top + h)
        Render3D.button3D(canvas, menuButtonRect, ACCENT_P1, "", 26f * sf, false, "👥")
    }

    fun drawHandoff(canvas: Canvas, screenWidth: Float, screenHeight: Float) {
        // Loads the labels lazily in case this screen is drawn before begin().
        if (lblYourTurn.isEmpty()) refreshLabels()
        val sf = GameConstants.scaleFactor

        canvas.drawRect(0f, 0f, screenWidth, screenHeight, scrimPaint)
        Render3D.vignette(canvas, screenWidth, screenHeight, 0.9f)

        val cx = screenWidth / 2f
        // Glass card
        val cardW = screenWidth * 0.56f
        val cardH = screenHeight * 0.62f
        val cardTop = screenHeight * 0.19f
        cardRect.set(cx - cardW / 2f, cardTop, cx + cardW / 2f, cardTop + cardH)
        Render3D.glassPanel(canvas, cardRect, 0xFF1E2A4A.toInt(), 34f * sf, 2f)

        // Phone emoji — bobbing
        val bob = sin(animTime * 3f) * 8f * sf
        emojiPaint.textSize = 96f * sf
        canvas.drawText("📱", cx, cardRect.top + 132f * sf + bob, emojiPaint)

        // "Player 2" title in gold
        Render3D.goldText(canvas, lblP2, cx, cardRect.top + 210f * sf, 58f * sf)

        // "YOUR TURN"
        labelPaint.textSize = 40f * sf
        labelPaint.color = Color.WHITE
        canvas.drawText(lblYourTurn, cx, cardRect.top + 262f * sf, labelPaint)

        // Target subline
        if (handoffTarget.isNotEmpty()) {
            labelPaint.textSize = 30f * sf
            labelPaint.color = 0xFFB0BEC5.toInt()
            canvas.drawText(handoffTarget, cx, cardRect.top + 318f * sf, labelPaint)
        }

        // Pulsing "Tap Start"
        val pulse = 0.55f + 0.45f * sin(animTime * 5f)
        tapPaint.textSize = 30f * sf
        tapPaint.color = Render3D.withAlpha(0xFFFFE082.toInt(), (255 * pulse).toInt())
        canvas.drawText(lblTapStart, cx, cardRect.bottom - 118f * sf, tapPaint)

        // Start button
        val btnW = cardW * 0.62f
        val btnH = 74f * sf
        startBtnRect.set(
            cx - btnW / 2f, cardRect.bottom - 96f * sf,
            cx + btnW / 2f, cardRect.bottom - 96f * sf + btnH
        )
        Render3D.button3D(canvas, startBtnRect, ACCENT_GO, lblTapStart, 30f * sf, false, "▶")
    }

    fun drawResults(canvas: Canvas, screenWidth: Float, screenHeight: Float) {
        // Builds the strings if results are drawn before a second run has been recorded.
        if (p1ScoreStr.isEmpty() && p2ScoreStr.isEmpty()) refreshResultStrings()
        val sf = GameConstants.scaleFactor

        canvas.drawRect(0f, 0f, screenWidth, screenHeight, scrimPaint)
        val cx = screenWidth / 2f

        // Confetti is only laid out again when the screen size changes.
        layoutConfettiIfNeeded(screenWidth, screenHeight)
        drawConfetti(canvas)

        // Title
        Render3D.goldText(canvas, lblTitle, cx, screenHeight * 0.16f, 56f * sf)
        labelPaint.textSize = 40f * sf
        // The text is gray on a tie and gold when there is a winner.
        labelPaint.color = if (winner == 0) 0xFFB0BEC5.toInt() else 0xFFFFE082.toInt()
        canvas.drawText(resultWinner, cx, screenHeight * 0.225f, labelPaint)

        // Two player panels — RTL-aware order
        val panelW = screenWidth * 0.30f
        val panelH = screenHeight * 0.34f
        val panelTop = screenHeight * 0.30f
        val gap = screenWidth * 0.05f

        // In RTL only the rectangles trade sides. The calls below always pair p1PanelRect with
        // player 1's data, so each player's numbers follow its own panel.
        val p1OnLeft = !L10n.isRtl()
        val leftPanel: RectF
        val rightPanel: RectF
        if (p1OnLeft) {
            leftPanel = p1PanelRect
            rightPanel = p2PanelRect
        } else {
            leftPanel = p2PanelRect
            rightPanel = p1PanelRect
        }
        leftPanel.set(cx - gap / 2f - panelW, panelTop, cx - gap / 2f, panelTop + panelH)
        rightPanel.set(cx + gap / 2f, panelTop, cx + gap / 2f + panelW, panelTop + panelH)

        drawPlayerPanel(canvas, p1PanelRect, ACCENT_P1, lblP1, p1ScoreStr, p1Coins, winner == 1, sf)
        drawPlayerPanel(canvas, p2PanelRect, ACCENT_P2, lblP2, p2ScoreStr, p2Coins, winner == 2, sf)

        // Buttons
        val btnW = screenWidth * 0.26f
        val btnH = 76f * sf
        val btnTop = screenHeight * 0.78f
        val btnGap = screenWidth * 0.04f

        // The two buttons sit symmetrically around the center. With sw = 1000: btnW = 260 and gap
        // = 40, so rematch spans 240 to 480 and menu spans 520 to 780.
        val rematchRight = cx - btnGap / 2f
        val menuLeft = cx + btnGap / 2f
        rematchBtnRect.set(rematchRight - btnW, btnTop, rematchRight, btnTop + btnH)
        menuBtnRect.set(menuLeft, btnTop, menuLeft + btnW, btnTop + btnH)

        Render3D.button3D(canvas, rematchBtnRect, ACCENT_GO, lblRematch, 28f * sf, false, "🔁")
        Render3D.button3D(canvas, menuBtnRect, ACCENT_MENU, lblMenu, 28f * sf, false, "🏠")
    }

    // ---------------- internal helpers ----------------

    private fun drawConfetti(canvas: Canvas) {
        // Each piece bobs on its own phase (confBob), and its angle grows with animTime times its
        // signed spin.
        val sf = GameConstants.scaleFactor
        for (i in 0 until CONFETTI_COUNT) {
            val bobY = sin(animTime * 1.5f + confBob[i]) * 10f * sf
            Render3D.starburst(
                canvas, confX[i], confY[i] + bobY, confR[i],
                90f * animTime * confSpin[i], confColor[i % confColor.size], 6
            )
        }
    }

    private fun drawPlayerPanel(
        canvas: Canvas, rect: RectF, accent: Int,
        label: String, scoreStr: String, coins: Int,
        isWinner: Boolean, sf: Float
    ) {
        // The radius also serves as the score's baseline offset below the panel center.
        val radius = 26f * sf
        // The winner's panel uses its accent color and border weight 2f. Other panels get a muted
        // color and 1f.
        val glowColor = if (isWinner) accent else 0xFF263248.toInt()
        Render3D.glassPanel(canvas, rect, glowColor, radius, if (isWinner) 2f else 1f)

        val cx = rect.centerX()
        if (isWinner) {
            val bob = sin(animTime * 3f) * 6f * sf
            emojiPaint.textSize = 54f * sf
            canvas.drawText("👑", cx, rect.top - 10f * sf + bob, emojiPaint)
        }
        // Player label
        labelPaint.textSize = 34f * sf
        labelPaint.color = Color.WHITE
        canvas.drawText(label, cx, rect.top + 52f * sf, labelPaint)

        // Score (big)
        scorePaint.textSize = 78f * sf
        scorePaint.color = Color.WHITE
        canvas.drawText(scoreStr, cx, rect.centerY() + radius, scorePaint)

        // Coins
        labelPaint.textSize = 28f * sf
        labelPaint.color = 0xFFFFD54F.toInt()
        canvas.drawText("🪙 ${num(coins)}", cx, rect.bottom - 34f * sf, labelPaint)
    }

    /**
     * Uses a fixed seed, so every layout for a given screen size comes out the same.
     */
    private fun layoutConfettiIfNeeded(sw: Float, sh: Float) {
        if (sw == confLaidW && sh == confLaidH) return
        confLaidW = sw; confLaidH = sh
        val sf = GameConstants.scaleFactor
        var seed = 2654435769L
        fun nextRandom(): Float {
            seed = seed * 6364136223846793005L + 1442695040888963407L
            // Shifts the state right by 33, keeps the low 16 bits and divides by 65535, giving a
            // value from 0 to 1 inclusive.
            return ((seed ushr 33).toInt() and 0xFFFF) / 65535f
        }
        for (i in 0 until CONFETTI_COUNT) {
            val rx = nextRandom()
            val ry = nextRandom()
            confX[i] = rx * sw
            // Confetti stays in the top 60% of the screen, and each radius falls between 14*sf and
            // 36*sf.
            confY[i] = ry * sh * 0.6f
            confR[i] = 14f * sf + nextRandom() * 22f * sf
            // Spin and bob reuse the position draws.
            confSpin[i] = (0.6f + rx * 1.6f) * if (i % 2 == 0) 1f else -1f
            // A bob phase from 0 to about one full sine cycle.
            confBob[i] = ry * 6.28f
        }
    }

    private fun refreshLabels() {
        lblTitle = L10n.t("tp_title")
        lblP1 = L10n.t("tp_p1")
        lblP2 = L10n.t("tp_p2")
        lblYourTurn = L10n.t("tp_your_turn")
        lblTapStart = L10n.t("tp_tap_start")
        lblRematch = L10n.t("tp_rematch")
        lblMenu = L10n.t("tp_menu")
    }

    /**
     * Labels are refreshed first so that lblP1 and lblP2 are current before fillName inserts them.
     */
    private fun refreshResultStrings() {
        refreshLabels()
        p1ScoreStr = num(p1Score)
        p2ScoreStr = num(p2Score)
        resultWinner = when (winner) {
            1 -> fillName(L10n.t("tp_winner"), lblP1)
            2 -> fillName(L10n.t("tp_winner"), lblP2)
            else -> L10n.t("tp_tie")
        }
    }

    /**
     * For example, a template of "Beat %s" with score 1200 gives "Beat 1200". A template without
     * %s gets the score added after a space.
     */
    private fun fmtTarget(score: Int): String {
        val template = L10n.t("tp_target")
        val scoreText = num(score)
        return if (template.contains("%s")) template.replace("%s", scoreText) else "$template $scoreText"
    }

    /** Replace %s with a name, or put the name in front if there is none. */
    private fun fillName(tmpl: String, name: String): String =
        if (tmpl.contains("%s")) tmpl.replace("%s", name) else "$name $tmpl"

    /**
     * In RTL, a LEFT-TO-RIGHT MARK is placed before the digits so the number keeps left-to-right
     * direction inside right-to-left text.
     */
    private fun num(n: Int): String =
        if (L10n.isRtl()) "\u200E$n" else n.toString()
}
