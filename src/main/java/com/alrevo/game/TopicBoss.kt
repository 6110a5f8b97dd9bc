/*
 * Runs a timed boss battle overlay. begin resets all state and builds the first exercise. update
 * advances the timers and the phase machine, which goes INTRO then FIGHT, then either VICTORY or
 * FLEE. handleTouch edits and submits the typed answer, and draw renders the scene and also lays
 * out the keypad and flee hit rectangles that handleTouch tests. Three correct answers before the
 * 45 second limit lead to VICTORY and, 2 seconds later, onDefeated; the flee button or a timeout
 * leads to FLEE and, 0.7 seconds later, onFled. In either case active is set to false before the
 * callback runs.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Random
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Bojova vrstva s bossom: 3 spravne odpovede v casovom limite bossa porazia
 * ([onDefeated]); utek alebo vyprsanie casu volaju [onFled].
 * Celu vrstvu vidno LEN ked [active].
 */
class TopicBoss(private val screenWidth: Float, private val screenHeight: Float) {

    /**
     * COIN_REWARD is only shown here, as the "+250" line on the victory screen.
     */
    companion object {
        const val COIN_REWARD = 250
        private const val HITS_TO_DEFEAT = 3
        /**
         * Seconds counted down only during FIGHT, so the 1.15 second intro does not use up any of
         * the limit.
         */
        private const val TIME_LIMIT = 45f
        /**
         * How long, in seconds, a tapped key is drawn in its pressed state.
         */
        private const val PRESS_TIME = 0.11f
    }

    // ===== Stav =====
    enum class Phase { INTRO, FIGHT, VICTORY, FLEE }

    /**
     * phaseTime is reset to 0 on every phase change and drives both the transitions in update and
     * the phase animations in draw.
     */
    private var phase = Phase.INTRO
    private var phaseTime = 0f      // cas v aktualnej faze
    /**
     * Reset only in begin; it drives the boss bob, the caret blink, the pupil sway, the timer
     * pulse and the starburst spin.
     */
    private var animTime = 0f       // cas pre idle animacie
    var active = false
        private set
    /** Volane raz pri porazke bossa. */
    var onDefeated: (() -> Unit)? = null
    /** Volane raz pri uteku alebo vyprsani casu. */
    var onFled: (() -> Unit)? = null
    /**
     * Set together with the callback so that each begin produces at most one onDefeated or onFled
     * call, even though update keeps running until active is false.
     */
    private var callbackFired = false

    // ===== Priebeh =====
    private var topic = 6
    /**
     * Clamped to 0..3 in begin and passed through to the exercise generator.
     */
    private var ageGroup = 1
    /**
     * Counts down from 3. Besides ending the fight, it sets the difficulty level in nextExercise
     * and the health bar target in update.
     */
    private var hitsLeft = HITS_TO_DEFEAT
    /**
     * Eases toward hitsLeft / 3 in update, so the bar slides down instead of jumping. The final
     * hit sets it straight to 0.
     */
    private var healthShown = 1f    // plynule animovana sirka HP lista (0..1)
    private var timeLeft = TIME_LIMIT
    /**
     * Remembers which whole second last beeped, so each of the final 5 seconds beeps only once.
     */
    private var lastTickSecond = -1
    /**
     * Decays at 3.4 per second, so a full recoil of 1 is gone after about 0.29 s.
     */
    private var bossRecoil = 0f     // 1→0: odskok po zasahu
    /**
     * hitFlash starts at 0.5 and wrongFlash at 0.6. Both are only decremented and may go below
     * zero; every check treats a value of 0 or less as off.
     */
    private var hitFlash = 0f
    private var wrongFlash = 0f

    /**
     * When true, draw shows the clock face instead of the question text, and answer holds the
     * clock's hour.
     */
    private var clockMode = false
    private var question = ""
    private var answer = 0
    /**
     * Holds only digit characters and at most 3 of them, so a typed answer ranges from 0 to 999.
     */
    private var input = ""
    private val clock = ClockExercise()
    private val r = Random()

    // ===== Layout =====
    private val s = GameConstants.scaleFactor
    /**
     * colX is the horizontal center shared by the question, the answer box and the keypad; the
     * boss sits at the left.
     */
    private val colX = screenWidth * 0.62f            // stred praveho panelu (uloha, odpoved, klavesnica)
    private val bossCx = screenWidth * 0.24f          // stred bossa
    private val bossCy = screenHeight * 0.50f
    private val bossR = screenHeight * 0.20f

    // Klavesnica cisiel
    private val keyRects = Array(12) { RectF() }
    /**
     * Index order gives a 4x3 grid: digits 1–9 on the first three rows, then backspace, 0 and
     * confirm. handleTouch tells the keys apart by label, not by index.
     */
    private val keyLabels = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "\u232b", "0", "\u2713")
    /**
     * -1 means no key is highlighted. update restores it to -1 once pressTimer runs out.
     */
    private var pressedKeyIndex = -1
    private var pressTimer = 0f

    // Tlacidlo utieku
    private val fleeRect = RectF()

    // ===== Paints =====
    private val overlayPaint = Paint().apply { color = 0xE00E1424.toInt() }
    private val questionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val inputPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val confettiPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val panelRect = RectF()
    private val inputRect = RectF()
    private val healthRect = RectF()
    private val tmpRect = RectF()
    /**
     * Reused by mapV, so each call overwrites the previous mapping before it is set on a shader.
     */
    private val mtx = Matrix()

    // Gradienty v jednotkovom priestore; mapV ich napasuje na obdlznik
    private val healthBody = LinearGradient(0f, 0f, 0f, 1f,
        0xFF66E28A.toInt(), 0xFF2E9E52.toInt(), Shader.TileMode.CLAMP)
    /**
     * Used instead of healthBody once the fill is at or below 34%.
     */
    private val healthLow = LinearGradient(0f, 0f, 0f, 1f,
        0xFFFF7A5A.toInt(), 0xFFD23B2B.toInt(), Shader.TileMode.CLAMP)
    private val trackBody = LinearGradient(0f, 0f, 0f, 1f,
        0xFF10102A.toInt(), 0xFF26264C.toInt(), Shader.TileMode.CLAMP)
    private val wellBody = LinearGradient(0f, 0f, 0f, 1f,
        0xFF0D0D22.toInt(), 0xFF2A2A55.toInt(), Shader.TileMode.CLAMP)

    // Konfety pri porazke
    private val confettiCount = 54
    /**
     * Parallel arrays indexed by confetti piece. seedConfetti fills them and advanceConfetti moves
     * them, with no allocation per frame.
     */
    private val confettiX = FloatArray(confettiCount); private val confettiY = FloatArray(confettiCount)
    private val confettiVelX = FloatArray(confettiCount); private val confettiVelY = FloatArray(confettiCount)
    private val confettiRot = FloatArray(confettiCount); private val confettiSpin = FloatArray(confettiCount)
    private val confettiSize = FloatArray(confettiCount); private val confettiColor = IntArray(confettiCount)
    private val confettiColors = intArrayOf(0xFFFF4444.toInt(), 0xFF4488FF.toInt(),
        0xFFFFD700.toInt(), 0xFF44CC44.toInt(), 0xFFFF88CC.toInt(), 0xFFCC44FF.toInt(),
        0xFFFF8800.toInt(), 0xFF44FFFF.toInt(), 0xFFFFFFFF.toInt())

    /**
     * Reused for every horn; drawHorn resets it before each triangle.
     */
    private val hornPath = Path()

    /**
     * Returns the question text, or the localized clock prompt while in clock mode.
     */
    fun currentQuestion(): String = question

    /** Spustit bitku s bossom. [topic] = 0..7, 7 sa berie ako 6. */
    fun begin(topic: Int, age: Int) {
        // For example, begin(9, 5) gives topic 6 and ageGroup 3. Topic 7 is folded into 6 before
        // it is used as an index into MathTopic.values().
        val t = topic.coerceIn(0, 7)
        this.topic = if (t == 7) 6 else t
        ageGroup = age.coerceIn(0, 3)
        phase = Phase.INTRO; phaseTime = 0f; active = true
        callbackFired = false
        hitsLeft = HITS_TO_DEFEAT; healthShown = 1f
        timeLeft = TIME_LIMIT; lastTickSecond = -1
        animTime = 0f
        input = ""; wrongFlash = 0f; hitFlash = 0f; bossRecoil = 0f
        pressedKeyIndex = -1; pressTimer = 0f
        // Called after hitsLeft is reset to 3, so the first exercise is always generated at level
        // 0.
        nextExercise()
    }

    // ===================== HERNE UDALOSTI =====================

    /** Klik. Vzdy vrati true (vrstva pohlti kazdy dotyk). */
    fun handleTouch(x: Float, y: Float, soundManager: SoundManager): Boolean {
        // The overlay consumes touches in every state, including while inactive and during the
        // intro, victory and flee phases.
        if (!active) return true
        if (phase != Phase.FIGHT) return true
        // The flee button is checked before the keys. It only switches to FLEE; onFled fires from
        // update after the fade.
        if (fleeRect.contains(x, y)) {
            soundManager.playClick(); phase = Phase.FLEE; phaseTime = 0f; return true
        }
        // Uses the key rectangles from the most recent draw, so hits follow whatever layout was
        // last drawn.
        for (i in keyRects.indices) {
            if (keyRects[i].contains(x, y)) {
                pressedKeyIndex = i; pressTimer = PRESS_TIME
                when (keyLabels[i]) {
                    "\u232b" -> if (input.isNotEmpty()) input = input.dropLast(1)
                    "\u2713" -> submit(soundManager)
                    else -> if (input.length < 3) {
                        // Digits beyond the third are ignored, but the key still highlights and
                        // clicks.
                        input += keyLabels[i]
                    }
                }
                // The click sound plays for every key hit, including a backspace on empty input.
                soundManager.playClick(); return true
            }
        }
        return true
    }

    private fun submit(sound: SoundManager) {
        // Confirming an empty answer does nothing: no penalty and no sound beyond the key click.
        if (input.isEmpty()) return
        // Because input holds only digits, leading zeros parse away: "007" matches an answer of 7.
        if (input.toIntOrNull() == answer) {
            hitsLeft--
            hitFlash = 0.5f; bossRecoil = 1f
            sound.playChestBonus(); sound.vibrate(60)
            // On the third hit no new exercise is generated. The victory screen hides the
            // question, and seedConfetti runs once here.
            if (hitsLeft <= 0) {
                phase = Phase.VICTORY; phaseTime = 0f; healthShown = 0f
                seedConfetti()
                sound.vibratePattern(longArrayOf(0, 40, 40, 80))
            } else {
                nextExercise()
            }
        } else {
            // A wrong answer clears the input but keeps the same question. The only cost is the
            // time lost on the clock.
            wrongFlash = 0.6f
            input = ""
            sound.playCountdownBeep(true); sound.vibratePattern(longArrayOf(0, 60, 60, 60))
        }
    }

    fun update(dt: Float, soundManager: SoundManager) {
        if (!active) return
        animTime += dt; phaseTime += dt
        // When the press highlight expires, the key is cleared so draw stops showing it pressed.
        if (pressTimer > 0f) { pressTimer -= dt; if (pressTimer <= 0f) pressedKeyIndex = -1 }
        if (wrongFlash > 0f) wrongFlash -= dt
        if (hitFlash > 0f) hitFlash -= dt
        // Clamped at 0 because drawBoss uses it as a horizontal offset.
        if (bossRecoil > 0f) bossRecoil = max(0f, bossRecoil - dt * 3.4f)
        // Plynuly pokles HP lista
        val target = hitsLeft.toFloat() / HITS_TO_DEFEAT
        // Exponential easing. At dt = 1/60 the factor is about 0.133, so on the first frame after
        // a hit the bar moves from 1 to about 0.956. Any dt of 0.125 s or more snaps it to the
        // target.
        healthShown += (target - healthShown) * min(1f, dt * 8f)

        when (phase) {
            // 1.15 s matches the intro grow animation in draw.
            Phase.INTRO -> if (phaseTime >= 1.15f) { phase = Phase.FIGHT; phaseTime = 0f }
            Phase.FIGHT -> {
                timeLeft -= dt
                // ceil rounds up, so 4.3 s left shows and beeps as 5. Seconds 5 to 1 beep once
                // each, and seconds 2 and 1 use the urgent beep.
                val sec = ceil(timeLeft).toInt()
                if (sec <= 5 && sec >= 1 && sec != lastTickSecond) {
                    lastTickSecond = sec; soundManager.playCountdownBeep(sec <= 2); soundManager.vibrate(20)
                }
                // A timeout goes through the same FLEE phase as the flee button, so it also ends
                // in onFled.
                if (timeLeft <= 0f) {
                    timeLeft = 0f; phase = Phase.FLEE; phaseTime = 0f
                    soundManager.playCountdownBeep(true)   // "vypadol cas"
                }
            }
            Phase.VICTORY -> {
                // Confetti only moves during VICTORY; draw shows it only there as well.
                advanceConfetti(dt)
                // The 2 s delay matches the shrink and the starburst timing that draw computes
                // from phaseTime / 2.
                if (phaseTime >= 2.0f && !callbackFired) { callbackFired = true; active = false; onDefeated?.invoke() }
            }
            // The 0.7 s delay matches the fade to dark in draw.
            Phase.FLEE -> if (phaseTime >= 0.7f && !callbackFired) { callbackFired = true; active = false; onFled?.invoke() }
        }
    }

    // ===================== ULOHY =====================

    private fun nextExercise() {
        // Difficulty rises with each hit: 3 hits left gives level 0, 2 gives 1 and 1 gives 2.
        val level = (3 - hitsLeft).coerceIn(0, 2)
        clockMode = false
        val ex = MathTopics.generate(MathTopic.values()[topic], level, ageGroup, r)
        // For a clock exercise, the generated question and answer are not used; a randomized clock
        // supplies the hour to type.
        if (ex.isClock) {
            clockMode = true
            clock.randomize(false)
            question = L10n.t("clock_q")
            answer = clock.answerHour
        } else {
            question = ex.question; answer = ex.answer
        }
        // Every new exercise starts with an empty answer box.
        input = ""
    }

    // ===================== KRESLENIE =====================

    /** Kresli celu vrstvu (ked [active]). */
    fun draw(canvas: Canvas) {
        // Nothing is drawn while inactive, including after a callback has fired.
        if (!active) return
        val w = screenWidth; val h = screenHeight
        canvas.drawRect(0f, 0f, w, h, overlayPaint)
        Render3D.vignette(canvas, w, h, 0.55f)

        // ---- Scale bossa podla fazy ----
        val inP = if (phase == Phase.INTRO) (phaseTime / 1.15f).coerceIn(0f, 1f) else 1f
        // The intro grows the boss from 0.3 to 1 through backOut, peaking near 1.07. Victory
        // shrinks it to 0.65 over 2 s, and flee grows it to 1.15 over 0.7 s.
        val scale = when (phase) {
            Phase.INTRO -> 0.3f + 0.7f * backOut(inP)
            Phase.VICTORY -> 1f - 0.35f * (phaseTime / 2.0f).coerceIn(0f, 1f)
            Phase.FLEE -> 1f + 0.15f * (phaseTime / 0.7f).coerceIn(0f, 1f)
            else -> 1f
        }
        // Only FLEE fades. It is used at the end of draw to darken the whole screen.
        val alpha = if (phase == Phase.FLEE) 1f - (phaseTime / 0.7f).coerceIn(0f, 1f) else 1f

        // ---- HORNY NADPIS ----
        Render3D.goldText(canvas, L10n.t("boss_title"), w * 0.5f, h * 0.115f, h * 0.072f)

        // ---- HP LISTY ----
        drawHealthBar(canvas, w * 0.5f, h * 0.185f, w * 0.62f, h * 0.05f)

        // ---- TELO BOSSA (vlavo) ----
        drawBoss(canvas, scale)

        // ---- CASOMER ----
        drawTimerPill(canvas, w * 0.90f, h * 0.115f, w * 0.13f, h * 0.062f)

        // The victory screen replaces the question, the answer box, the keypad and the flee
        // button. The key rectangles keep their last positions, but handleTouch ignores them
        // outside FIGHT.
        if (phase == Phase.VICTORY) {
            drawVictory(canvas)
            return
        }

        // ---- TEXT ULOHY (pravy panel) ----
        if (clockMode) {
            // Sizes and positions here are passed straight to the clock's own draw.
            clock.draw(canvas, colX, h * 0.27f, h * 0.10f)
        } else {
            val maxW = w * 0.42f
            questionPaint.textSize = h * 0.12f
            val measured = questionPaint.measureText(question)
            // Long questions are scaled to fit. With w = 1920 and h = 1080, maxW is about 806 and
            // the base size about 130; a measured width of 1000 shrinks the size to about 104.
            val textSize = if (measured > maxW) questionPaint.textSize * (maxW / measured)
                else questionPaint.textSize
            Render3D.goldText(canvas, question, colX, h * 0.35f, textSize)
        }

        // ---- OKNO ODPOVEDI ----
        val pw = w * 0.22f; val ph = h * 0.10f
        // While wrongFlash is positive, the box shakes horizontally by up to 9·s pixels, at a rate
        // set by sin(wrongFlash · 60).
        val px = colX - pw / 2f + (if (wrongFlash > 0f) sin(wrongFlash * 60f) * 9f * s else 0f)
        val py = h * 0.42f
        inputRect.set(px, py, px + pw, py + ph)
        val winCol = if (wrongFlash > 0f) 0xFFFF5252.toInt() else 0xFFFFD700.toInt()
        drawWell(canvas, inputRect, 16f * s, winCol)
        inputPaint.textSize = ph * 0.6f
        inputPaint.color = Color.WHITE
        // Toggles every 0.5 s; the caret only shows while the input is empty.
        val caret = if ((animTime * 2f).toInt() % 2 == 0) "_" else " "
        val txt = if (input.isEmpty()) caret else input
        val tBase = inputRect.centerY() + ph * 0.21f
        // A dark copy is drawn slightly lower first, so the white text has a drop shadow.
        inputPaint.color = 0x77000000
        canvas.drawText(txt, inputRect.centerX(), tBase + ph * 0.03f, inputPaint)
        inputPaint.color = Color.WHITE
        canvas.drawText(txt, inputRect.centerX(), tBase, inputPaint)
        if (wrongFlash > 0f) {
            labelPaint.color = 0xFFFF8A80.toInt(); labelPaint.textSize = h * 0.03f
            canvas.drawText(L10n.t("math_wrong"), colX, py + ph + h * 0.028f, labelPaint)
        }

        // ---- MINI-KLAVESNICA ----
        val keyW = w * 0.34f
        val gap = 9f * s; val startX = colX - keyW / 2f; val startY = h * 0.56f
        // Three columns share keyW with two gaps, and four rows share 40% of the screen height
        // with three gaps. With h = 1080 and s = 1, each key is (432 − 27) / 4 ≈ 101 px tall.
        val kw = (keyW - gap * 2f) / 3f; val kh = (h * 0.40f - gap * 3f) / 4f
        for (i in 0 until 12) {
            // Index i goes to row i / 3 and column i % 3, so index 10 ("0") lands in the middle of
            // the bottom row.
            val row = i / 3; val col = i % 3
            val kx = startX + col * (kw + gap); val ky = startY + row * (kh + gap)
            keyRects[i].set(kx, ky, kx + kw, ky + kh)
            val base = when (keyLabels[i]) {
                "\u232b" -> 0xFFE05A5A.toInt()
                "\u2713" -> 0xFF3FBF5C.toInt()
                else -> 0xFF4A4A8C.toInt()
            }
            // Drawn pressed only while both the index matches and the timer is still running.
            Render3D.button3D(canvas, keyRects[i], base, keyLabels[i], kh * 0.42f,
                pressedKeyIndex == i && pressTimer > 0f)
        }

        // ---- UTIECT (kruzok s x) ----
        drawFlee(canvas, w * 0.06f, h * 0.11f, h * 0.045f)

        // ---- Rudy blesk pri zle odpovedi (cez celu arenu) ----
        if (wrongFlash > 0f) {
            // The red wash starts at alpha 40 and fades out linearly with wrongFlash.
            val wf = (wrongFlash / 0.6f).coerceIn(0f, 1f)
            fillPaint.shader = null
            fillPaint.color = Render3D.withAlpha(0xFFFF1A1A.toInt(), (40f * wf).toInt())
            canvas.drawRect(0f, 0f, w, h, fillPaint)
        }

        // ---- Stmavenie pri uteku ----
        if (alpha < 1f) {
            fillPaint.shader = null
            // Darkening reaches alpha 210 by the end of the 0.7 s flee, just as update fires
            // onFled.
            fillPaint.color = Render3D.withAlpha(0xFF0E1424.toInt(), ((1f - alpha) * 210f).toInt())
            canvas.drawRect(0f, 0f, w, h, fillPaint)
        }
    }

    // ---- DIZAJN BOSSA ----

    private fun backOut(x: Float): Float {
        // Ease-out-back curve: it maps 0 to 0 and 1 to 1 and overshoots to about 1.10 near x =
        // 0.58.
        val c = 1.70158f; var t = x - 1f
        return 1f + (c + 1f) * t * t * t + c * t * t
    }

    /**
     * Draws the boss around its own center. The translate–scale–translate sequence scales about
     * (cx, cy) rather than the canvas origin.
     */
    private fun drawBoss(canvas: Canvas, scale: Float) {
        // Jemne pohupovanie, odskok dolava po zasahu
        val bob = sin(animTime * 2.2f) * bossR * 0.05f
        // A hit pushes the boss left by up to 18% of its radius; this decays with bossRecoil.
        val recoilX = -bossRecoil * bossR * 0.18f
        val cx = bossCx + recoilX
        val cy = bossCy + bob
        // The canvas scale below sizes the whole boss, so the radius is not scaled again.
        val rr = bossR
        canvas.save()
        canvas.translate(cx, cy)
        canvas.scale(scale, scale)
        canvas.translate(-cx, -cy)

        // Telo (3D sfera)
        val body = if (phase == Phase.VICTORY) 0xFF7AC0FF.toInt() else 0xFF9B5CE0.toInt()
        // The body turns light blue during VICTORY and is purple otherwise.
        Render3D.sphere(canvas, cx, cy, rr, body, 225f)

        // Rohy
        facePaint.style = Paint.Style.FILL; facePaint.color = 0xFFF3D06B.toInt()
        // Horns sit near the top of the sphere and are mirrored by the side argument passed to
        // drawHorn.
        val hornH = rr * 0.22f; val hornY = cy - rr * 0.72f
        val spread = rr * 0.55f
        drawHorn(canvas, cx - spread, hornY, hornH, -1f)
        drawHorn(canvas, cx + spread, hornY, hornH, 1f)

        // Oci
        val eyeGap = rr * 0.34f; val eyeR = rr * 0.22f; val eyeY = cy - rr * 0.10f
        // The mouth sits as far below the eye line as the eyes are from the center line.
        val mouthY = cy + eyeGap
        val defeat = (phase == Phase.VICTORY)
        drawEye(canvas, cx - eyeGap, eyeY, eyeR, defeat)
        drawEye(canvas, cx + eyeGap, eyeY, eyeR, defeat)
        // Usta: oval pri porazke, inak oblúk
        facePaint.style = Paint.Style.STROKE; facePaint.strokeCap = Paint.Cap.ROUND
        facePaint.strokeWidth = rr * 0.10f; facePaint.color = 0xFF3A1E52.toInt()
        // A defeated boss gets a filled oval mouth whose bottom edge reaches one eye radius below
        // mouthY.
        if (defeat) {
            facePaint.style = Paint.Style.FILL; facePaint.color = 0xFF3A1E52.toInt()
            canvas.drawOval(cx - rr * 0.20f, mouthY - rr * 0.14f,
                cx + rr * 0.20f, mouthY + eyeR, facePaint)
        } else {
            val uw = rr * 0.30f
            tmpRect.set(cx - uw, mouthY - rr * 0.28f, cx + uw, mouthY + rr * 0.14f)
            // On Android, angles run clockwise from 3 o'clock, so 20° to 160° sweeps the bottom of
            // the oval and the arc curves down like a smile.
            canvas.drawArc(tmpRect, 20f, 140f, false, facePaint)
        }

        // Svetlo po zasahu (blysk)
        if (hitFlash > 0f) {
            // A white overlay over the whole body fades from alpha 150 as hitFlash runs down from
            // 0.5.
            val hf = (hitFlash / 0.5f).coerceIn(0f, 1f)
            facePaint.style = Paint.Style.FILL
            facePaint.color = Render3D.withAlpha(0xFFFFFFFF.toInt(), (150f * hf).toInt())
            canvas.drawCircle(cx, cy, rr, facePaint)
        }
        // Restores the canvas to its state before the boss scaling, so later layers are drawn at
        // normal size.
        canvas.restore()
    }

    /**
     * Draws a triangle with its base centered on x and its tip raised 0.9·hornH, leaning outward
     * by 30% of hornH in the direction of side.
     */
    private fun drawHorn(canvas: Canvas, x: Float, y: Float, hornH: Float, side: Float) {
        facePaint.style = Paint.Style.FILL
        hornPath.reset()
        val bx = side * hornH * 0.30f
        hornPath.moveTo(x - hornH * 0.5f, y + hornH * 0.4f)
        hornPath.lineTo(x + hornH * 0.5f, y + hornH * 0.4f)
        hornPath.lineTo(x + bx, y - hornH * 0.9f)
        hornPath.close()
        canvas.drawPath(hornPath, facePaint)
    }

    /**
     * Defeated eyes become a thick arc across the upper part of the white (200° to 340°).
     * Otherwise a pupil sways sideways with a small glint on it.
     */
    private fun drawEye(canvas: Canvas, ex: Float, ey: Float, er: Float, defeat: Boolean) {
        facePaint.style = Paint.Style.FILL; facePaint.color = Color.WHITE
        canvas.drawCircle(ex, ey, er, facePaint)
        facePaint.color = 0xFF20143A.toInt()
        if (defeat) {
            facePaint.style = Paint.Style.STROKE; facePaint.strokeCap = Paint.Cap.ROUND
            facePaint.strokeWidth = er * 0.4f
            tmpRect.set(ex - er * 0.7f, ey - er * 0.7f, ex + er * 0.7f, ey + er * 0.7f)
            canvas.drawArc(tmpRect, 200f, 140f, false, facePaint)
        } else {
            // Zrenica sa pomaly posuva do stran
            val off = er * 0.25f * sin(animTime * 1.3f)
            // The pupil sits slightly below center and is half the eye radius in size.
            canvas.drawCircle(ex + off, ey + er * 0.1f, er * 0.5f, facePaint)
            // Lesk na zrenici
            facePaint.color = Color.WHITE
            canvas.drawCircle(ex + off - er * 0.15f, ey - er * 0.12f, er * 0.16f, facePaint)
        }
    }

    /**
     * sin(vp·π) rises from 0 to 1 at vp = 0.5 (after 1 s) and falls back to 0 at 2 s. It drives
     * both the green tint, up to alpha 60, and the starburst radius, up to half the screen height.
     */
    private fun drawVictory(canvas: Canvas) {
        val w = screenWidth; val h = screenHeight
        val vp = (phaseTime / 2.0f).coerceIn(0f, 1f)
        fillPaint.shader = null
        fillPaint.color = Render3D.withAlpha(0xFF4CAF50.toInt(), (60f * sin(vp * Math.PI).toFloat()).toInt())
        canvas.drawRect(0f, 0f, w, h, fillPaint)
        val burstR = sin(vp * Math.PI).toFloat() * h * 0.5f
        // Skips the starburst while it is under a pixel, at the start and end of the two seconds.
        if (burstR > 1f) {
            Render3D.starburst(canvas, w * 0.5f, h * 0.42f, burstR, animTime * 60f,
                0xFFFFD700.toInt(), 12)
        }
        drawConfetti(canvas)
        Render3D.goldText(canvas, L10n.t("boss_defeated"), w * 0.5f, h * 0.44f, h * 0.10f)
        labelPaint.color = 0xFFEAF0FF.toInt(); labelPaint.textSize = h * 0.05f
        // The left-to-right mark keeps "+250" in that order even in right-to-left locales.
        canvas.drawText("\u200e+$COIN_REWARD \uD83E\uDE99", w * 0.5f, h * 0.56f, labelPaint)
    }

    /** Zapustene pole s leskom na hornej polovici a farebnym okrajom. */
    private fun drawWell(canvas: Canvas, rect: RectF, r: Float, accent: Int) {
        // mapV stretches the gradient to this rectangle so it runs from the top edge to the bottom
        // edge.
        mapV(wellBody, rect)
        fillPaint.shader = wellBody
        // Restores full opacity in case another draw call left a lower alpha on the shared paint.
        fillPaint.alpha = 255
        canvas.drawRoundRect(rect, r, r, fillPaint)
        fillPaint.shader = null
        canvas.save()
        // The clip limits the dark inner stroke to the upper half, which gives the sunken look;
        // the accent border after the restore goes all the way round.
        canvas.clipRect(rect.left, rect.top, rect.right, rect.top + rect.height() * 0.5f)
        strokePaint.shader = null
        strokePaint.color = 0x77000000
        strokePaint.strokeWidth = r * 0.5f
        canvas.drawRoundRect(rect, r, r, strokePaint)   // iba horna hrana
        canvas.restore()
        strokePaint.color = accent
        strokePaint.strokeWidth = 4f * s
        canvas.drawRoundRect(rect, r, r, strokePaint)
    }

    private fun drawTimerPill(canvas: Canvas, cx: Float, cy: Float, pw: Float, ph: Float) {
        tmpRect.set(cx - pw / 2f, cy - ph / 2f, cx + pw / 2f, cy + ph / 2f)
        // The pill turns red and pulses for the last 6 seconds, one second before the countdown
        // beeps begin.
        val urgent = timeLeft <= 6f
        val mat = if (urgent) 0xFF7A1E1E.toInt() else 0xFF243050.toInt()
        Render3D.glassPanel(canvas, tmpRect, mat, ph * 0.5f, 1.2f)
        // Never shows a negative count, even on the frame where timeLeft drops below zero before
        // update clamps it.
        val sec = ceil(timeLeft).toInt().coerceAtLeast(0)
        // The text size pulses by ±8% while urgent.
        labelPaint.textSize = ph * 0.5f * (if (urgent) 1f + 0.08f * sin(animTime * 10f) else 1f)
        labelPaint.color = if (urgent) 0xFFFF8A80.toInt() else Color.WHITE
        canvas.drawText("\u200e$sec\u2009\u23f1", cx, cy + ph * 0.18f, labelPaint)
    }

    /** Tlacidlo utieku: tmavy kruzok so svetlym x. */
    private fun drawFlee(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        // The hit box is the square around the circle, and it is updated on every draw so
        // handleTouch follows the drawn button.
        fleeRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        Render3D.softShadowEllipse(canvas, cx, cy + radius * 0.2f, radius * 1.1f, radius * 0.7f, 70)
        fillPaint.shader = null
        fillPaint.color = 0xFF3A3A5C.toInt()
        canvas.drawCircle(cx, cy, radius, fillPaint)
        strokePaint.shader = null; strokePaint.color = 0x88000000.toInt()
        strokePaint.strokeWidth = kotlin.math.max(1.5f, radius * 0.1f)
        canvas.drawCircle(cx, cy, radius, strokePaint)
        // Biely x
        strokePaint.color = 0xFFDCE2F0.toInt(); strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = radius * 0.22f
        val d = radius * 0.45f
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, strokePaint)
        canvas.drawLine(cx - d, cy + d, cx + d, cy - d, strokePaint)
    }

    private fun drawHealthBar(canvas: Canvas, cx: Float, cy: Float, barW: Float, barH: Float) {
        val left = cx - barW / 2f; val r = barH * 0.5f
        healthRect.set(left, cy - barH / 2f, left + barW, cy + barH / 2f)
        Render3D.softShadowEllipse(canvas, cx, cy + r, barW * 0.5f, barH * 0.4f, 70)
        mapV(trackBody, healthRect)
        fillPaint.shader = trackBody; fillPaint.alpha = 255
        canvas.drawRoundRect(healthRect, r, r, fillPaint)
        fillPaint.shader = null
        // Uses the eased healthShown, not hitsLeft, so the fill slides after each hit.
        val p = healthShown.coerceIn(0f, 1f)
        if (p > 0.001f) {
            // After two hits the target is 1/3 ≈ 0.333, which is within the 0.34 threshold, so the
            // last segment turns red.
            val low = p <= 0.34f
            tmpRect.set(healthRect.left, healthRect.top,
                left + barW * p, healthRect.bottom)
            val fillShader = if (low) healthLow else healthBody
            // The gradient is remapped to the partial fill rectangle so its full color range still
            // spans the bar height.
            mapV(fillShader, tmpRect)
            fillPaint.shader = fillShader
            canvas.drawRoundRect(tmpRect, r, r, fillPaint)
            fillPaint.shader = null
            // Svetly odlesk na vyplni
            strokePaint.shader = null; strokePaint.color = 0x66FFFFFF
            strokePaint.strokeWidth = barH * 0.12f
            canvas.drawLine(left + r, healthRect.top + barH * 0.3f,
                left + barW * p - r, healthRect.top + barH * 0.3f, strokePaint)
        }
        strokePaint.shader = null; strokePaint.color = 0x66000000
        strokePaint.strokeWidth = kotlin.math.max(1.5f, barH * 0.08f)
        canvas.drawRoundRect(healthRect, r, r, strokePaint)
        // Delenie na 3 segmenty
        strokePaint.color = 0x55000000
        strokePaint.strokeWidth = kotlin.math.max(1f, barH * 0.05f)
        // Draws dividers at 1/3 and 2/3 of the bar, one for each hit boundary.
        for (i in 1 until HITS_TO_DEFEAT) {
            val sx = left + barW * i / HITS_TO_DEFEAT
            canvas.drawLine(sx, healthRect.top + barH * 0.18f, sx, healthRect.bottom - barH * 0.18f, strokePaint)
        }
    }

    // ---- Konfety pri porazke ----

    private fun seedConfetti() {
        // Pieces start within ±30% of the width and ±18% of the height around the starburst
        // center.
        val ox = screenWidth * 0.5f; val oy = screenHeight * 0.42f
        for (i in 0 until confettiCount) {
            val a = Math.random() * 2 * Math.PI
            // Speed is a random 280–840 px/s before scaling by s. The fixed −360·s added to the
            // vertical speed throws most pieces upward first.
            val sp = (280 + Math.random() * 560).toFloat() * s
            confettiX[i] = ox + rnd(-screenWidth * 0.3f, screenWidth * 0.3f)
            confettiY[i] = oy + rnd(-screenHeight * 0.18f, screenHeight * 0.18f)
            confettiVelX[i] = (cos(a) * sp).toFloat()
            confettiVelY[i] = (sin(a) * sp).toFloat() - 360f * s
            confettiRot[i] = (Math.random() * 360).toFloat()
            // Spin is a random 6 to 14 with a random sign.
            confettiSpin[i] = rnd(6f, 14f) * (if (Math.random() > 0.5) 1f else -1f)
            confettiSize[i] = rnd(10f, 22f) * s
            // Math.random is below 1, so the index always stays within the nine colors.
            confettiColor[i] = confettiColors[(Math.random() * confettiColors.size).toInt()]
        }
    }

    /**
     * Returns a uniform value from a (inclusive) to b (exclusive).
     */
    private fun rnd(a: Float, b: Float) = a + (b - a) * Math.random().toFloat()

    /** Posun konfiet: gravitacia, odpor vzduchu, rotacia. */
    private fun advanceConfetti(dt: Float) {
        // Gravity of 900·s px/s² pulls the pieces back down after the upward launch.
        val g = 900f * s
        for (i in 0 until confettiCount) {
            confettiX[i] += confettiVelX[i] * dt; confettiY[i] += confettiVelY[i] * dt
            confettiVelY[i] += g * dt
            // Horizontal drag removes about 40% of the speed per second, and the factor is clamped
            // at 0 so a huge dt cannot reverse direction.
            confettiVelX[i] *= max(0f, 1f - dt * 0.4f)
            // confettiSpin is in radians per second and canvas.rotate takes degrees. 57.29578 is 180/π.
            confettiRot[i] += confettiSpin[i] * dt * 57.29578f
        }
    }

    private fun drawConfetti(canvas: Canvas) {
        confettiPaint.style = Paint.Style.FILL
        for (i in 0 until confettiCount) {
            // Pieces more than 10% below the screen are skipped but still updated.
            if (confettiY[i] > screenHeight * 1.10f) continue
            // The width narrows and widens with rotation, between 35% and 100% of the full
            // half-width, so the pieces appear to tumble.
            val flip = abs(cos(confettiRot[i] * 0.05f))
            val hw = confettiSize[i] * 0.5f * (flip * 0.65f + 0.35f)
            val hh = confettiSize[i] * 0.62f
            canvas.save(); canvas.translate(confettiX[i], confettiY[i]); canvas.rotate(confettiRot[i])
            confettiPaint.color = confettiColor[i]; confettiPaint.alpha = 255
            canvas.drawRect(-hw, -hh, hw, hh, confettiPaint)
            // A darker translucent band on the top half of each piece gives it some shading.
            confettiPaint.color = Render3D.shade(confettiColor[i], 0.7f); confettiPaint.alpha = 140
            canvas.drawRect(-hw, -hh, hw, -hh + hh * 0.5f, confettiPaint)
            canvas.restore()
        }
    }

    /** Napasuje jednotkovy gradient na dany obdlznik. */
    private fun mapV(shader: Shader, rect: RectF) {
        // Gradients are defined from 0 to 1. Scaling by the rectangle size, at least 1 so the
        // matrix never collapses, and then moving it to the rectangle's corner fits them to the
        // rectangle.
        mtx.setScale(max(1f, rect.width()), max(1f, rect.height()))
        mtx.postTranslate(rect.left, rect.top); shader.setLocalMatrix(mtx)
    }
}
