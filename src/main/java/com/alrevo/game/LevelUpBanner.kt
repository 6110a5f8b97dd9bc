package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Cinematic Level-Up banner: a wide 3D glass panel that flies down from above the viewport
 * with an overshoot (spring) easing, drops a burst of confetti, spins two star-bursts slowly,
 * then shrinks and fades out. Localised title + optional subtitle (e.g. the stage name).
 *
 * Renders via [Render3D] primitives + a small confetti loop.
 */
class LevelUpBanner(private val screenWidth: Int, private val screenHeight: Int) {

    // Lifecycle progress.
    private var progress: Float = 1f            // 0..1; running while < 1
    private var running: Boolean = false
    private var titleKey: String = "levelup_title"
    private var subtitleKey: String = ""

    // Centered target rect (post-fly-in resting position).
    private val bannerRect = RectF()
    private val scale = GameConstants.scaleFactor
    /**
     * The width is capped so wide screens don't stretch the panel beyond 900 × scale.
     */
    private val bannerW = minOf(screenWidth * 0.72f, 900f * scale)
    private val bannerH = 190f * scale
    private val corner = 44f * scale
    private val titleSize = 76f * scale
    private val subtitleSize = 34f * scale
    private val restTopY: Float = screenHeight * 0.14f

    // Star-burst rotation in degrees — slow gentle rotation so they feel alive.
    private var starSpin: Float = 0f

    // Confetti — fixed-size pool, reseeded on each trigger.
    private val confettiCount = 46
    private val confettiX = FloatArray(confettiCount)
    private val confettiY = FloatArray(confettiCount)
    private val confettiVelX = FloatArray(confettiCount)
    private val confettiVelY = FloatArray(confettiCount)
    private val confettiRot = FloatArray(confettiCount)
    private val confettiSpin = FloatArray(confettiCount)
    private val confettiSize = FloatArray(confettiCount)
    private val confettiColor = IntArray(confettiCount)
    private val confettiPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Confetti palette: bright saturated colours plus white.
    private val confettiColors = intArrayOf(
        0xFFFF4444.toInt(),  // red
        0xFF4488FF.toInt(),  // blue
        0xFFFFD700.toInt(),  // gold
        0xFF44CC44.toInt(),  // green
        0xFFFF88CC.toInt(),  // pink
        0xFFCC44FF.toInt(),  // purple
        0xFFFF8800.toInt(),  // orange
        0xFF44FFFF.toInt(),  // cyan
        0xFFFFFFFF.toInt()   // white
    )

    private val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val subtitleShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        color = 0x66000000
    }

    private val scrimPaint = Paint().apply { color = 0xFF000000.toInt() }

    fun getActive(): Boolean = running

    fun trigger(titleKey: String, subtitleKey: String) {
        this.titleKey = titleKey
        this.subtitleKey = subtitleKey
        // Calling this while running restarts the animation and reseeds all confetti.
        progress = 0f
        running = true
        starSpin = 0f
        seedConfetti()
    }

    /** Returns a uniform-random Float in [0, 1). */
    private fun rnd(): Float = Math.random().toFloat()
    /** Returns a uniform-random Float in [min, max). */
    private fun rnd(min: Float, max: Float): Float = min + (max - min) * Math.random().toFloat()

    fun update(dt: Float) {
        if (!running) return
        // With LIFE at 2.1 s, the fly-in lasts 0.22×2.1 ≈ 0.46 s, the fade 0.25×2.1 ≈ 0.53 s, and
        // the hold about 1.1 s.
        progress += dt / LIFE
        // Reaching the end clears running before physics runs, so draw() skips the final frame
        // entirely.
        if (progress >= 1f) {
            progress = 1f
            running = false
            return
        }
        starSpin += 90f * dt
        // Confetti physics — gravity in +Y (downwards) + horizontal drag + spin.
        val confettiGravity = 900f * scale
        for (i in 0 until confettiCount) {
            confettiX[i] += confettiVelX[i] * dt
            confettiY[i] += confettiVelY[i] * dt
            confettiVelY[i] += confettiGravity * dt
            val drag = 1f - 0.4f * dt
            // The guard stops a frame of 2.5 s or more from making drag zero or negative and
            // flipping horizontal direction.
            if (drag > 0f) confettiVelX[i] *= drag else confettiVelX[i] = 0f
            // confettiSpin is in radians per second while confettiRot and canvas.rotate use
            // degrees, hence the 180/π factor.
            confettiRot[i] += confettiSpin[i] * dt * 57.29578f
        }
    }

    fun draw(canvas: Canvas) {
        if (!running) return
        val p = progress
        // ---- Phase envelope + fly-in motion + scale + alpha ----
        val cx = screenWidth * 0.5f
        val restCy = restTopY + bannerH * 0.5f
        // Phase A: 0..IN — fly down + scale from 0.6→1.0 with overshoot (cubic out).
        // Phase B: IN..(1-OUT) — hold.
        // Phase C: (1-OUT)..1 — shrink + fade.
        val scale: Float
        val alpha: Float
        val yOff: Float
        when {
            p < IN -> {
                val u = p / IN
                // Ease-out-back: 0 at u=0 and 1 at u=1, peaking above 1 near the end. At u=0.8 it
                // gives about 1.047, so scale is about 1.019 before settling.
                scale = 0.6f + 0.4f * overshoot(u)
                alpha = u.coerceIn(0f, 1f)
                yOff = -bannerH * 1.4f * (1f - u)   // fly down from above viewport
            }
            p > (1f - OUT) -> {
                // u runs 0..1 as p goes 0.75..1, so scale eases from 1.0 to 0.88 while alpha drops
                // to 0.
                val u = (p - (1f - OUT)) / OUT
                alpha = (1f - u).coerceIn(0f, 1f)
                scale = 1f - 0.12f * u
                yOff = 0f
            }
            else -> {
                alpha = 1f
                scale = 1f
                yOff = 0f
            }
        }

        // Screen scrim — darkens the sky without flattening it.
        scrimPaint.alpha = (70f * alpha).toInt().coerceIn(0, 255)
        canvas.drawRect(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat(), scrimPaint)

        val cy = restCy + yOff

        // Confetti emerges from the banner center and tumbles beneath it.
        drawConfetti(canvas, alpha)

        // Translate + uniform scale about banner center with overshoot for the spring-pop.
        val sl = if (alpha < 0.99f) canvas.saveLayerAlpha(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat(), (alpha * 255f).toInt().coerceIn(0, 255)) else canvas.save()
        // Translating in and out scales about the banner centre rather than the canvas origin.
        canvas.translate(cx, cy)
        canvas.scale(scale, scale)
        canvas.translate(-cx, -cy)

        // Panel background — dark glass.
        bannerRect.set(cx - bannerW * 0.5f, cy - bannerH * 0.5f, cx + bannerW * 0.5f, cy + bannerH * 0.5f)
        Render3D.glassPanel(canvas, bannerRect, 0xFF2A3550.toInt(), corner, 1.6f)

        // Cheap star-bursts — gentle rotation on left + right (drawn under title so they read as backdrop).
        val burstOuter = bannerH * 0.42f
        val leftBurstX = bannerRect.left + corner * 0.6f
        val rightBurstX = bannerRect.right - corner * 0.6f
        val burstY = bannerRect.top + corner * 0.2f
        Render3D.starburst(canvas, leftBurstX, burstY, burstOuter, starSpin, 0xFFFFD700.toInt(), 10)
        // The negated spin makes the two bursts counter-rotate.
        Render3D.starburst(canvas, rightBurstX, burstY, burstOuter, -starSpin, 0xFFFFD700.toInt(), 10)

        // Title 3D gold centered.
        val title = L10n.t(titleKey)
        Render3D.goldText(canvas, title, cx, bannerRect.top + bannerH * 0.5f, titleSize)
        // Subtitle (e.g. stage name) below title, with a drop shadow.
        if (subtitleKey.length > 0) {
            val sub = L10n.t(subtitleKey)
            subtitlePaint.textSize = subtitleSize
            subtitleShadowPaint.textSize = subtitleSize
            subtitlePaint.color = 0xFFEAF0FF.toInt()
            // The shadow is drawn first, 8% of the text size lower, so the main text covers it.
            canvas.drawText(sub, cx, bannerRect.bottom - bannerH * 0.16f + subtitleSize * 0.08f, subtitleShadowPaint)
            canvas.drawText(sub, cx, bannerRect.bottom - bannerH * 0.16f, subtitlePaint)
        }
        canvas.restoreToCount(sl)
    }

    private fun drawConfetti(canvas: Canvas, alpha: Float) {
        confettiPaint.style = Paint.Style.FILL
        for (i in 0 until confettiCount) {
            // Skip off-screen confetti — saves a transform per particle.
            if (confettiY[i] > screenHeight * 1.1f) continue
            // The width oscillates between 35% and 100% of half the size as the piece rotates,
            // faking an edge-on flip.
            val flip = Math.abs(Math.cos((confettiRot[i] * 0.05f).toDouble()).toFloat()) // pseudo 3D flip
            val w = confettiSize[i] * 0.5f * (0.35f + 0.65f * flip)
            val h = confettiSize[i] * 0.62f
            canvas.save()
            canvas.translate(confettiX[i], confettiY[i])
            canvas.rotate(confettiRot[i])
            // Double-sided: light panel + dark edge for a tumbling 3D read.
            confettiPaint.color = confettiColor[i]
            confettiPaint.alpha = (255f * alpha).toInt().coerceIn(0, 255)
            canvas.drawRect(-w, -h, w, h, confettiPaint)
            confettiPaint.color = Render3D.shade(confettiColor[i], 0.7f)
            confettiPaint.alpha = (140f * alpha).toInt().coerceIn(0, 255)
            canvas.drawRect(-w, -h, w, -h + h * 0.5f, confettiPaint)
            canvas.restore()
        }
    }

    private fun seedConfetti() {
        // Burst outward across the panel area, with downward gravity applied via update().
        val confettiOriginX = screenWidth * 0.5f
        val confettiOriginY = restTopY + bannerH * 0.5f
        for (i in 0 until confettiCount) {
            val ang = rnd() * (Math.PI * 2.0)
            val speed = (260f + rnd() * 520f) * scale
            confettiX[i] = confettiOriginX + rnd(-bannerW * 0.45f, bannerW * 0.45f)
            confettiY[i] = confettiOriginY + rnd(-bannerH * 0.30f, bannerH * 0.30f)
            confettiVelX[i] = (speed * Math.cos(ang)).toFloat()
            // Subtracting here biases the burst upward, so most pieces rise before gravity pulls
            // them down. Speed spans 260..780 × scale.
            confettiVelY[i] = (speed * Math.sin(ang)).toFloat() - 340f * scale
            confettiRot[i] = rnd() * 360f
            confettiSpin[i] = rnd(6f, 14f) * (if (rnd() > 0.5f) 1f else -1f)
            confettiSize[i] = rnd(10f, 22f) * scale
            confettiColor[i] = confettiColors[(rnd() * confettiColors.size).toInt()]
        }
    }

    /** Cubic ease-out with one bounce (simple overshoot). */
    private fun overshoot(u: Float): Float {
        // This constant sets the overshoot height; a larger value bounces further past 1.
        val c1 = 1.70158f
        val c3 = c1 + 1f
        val dec = u - 1f
        return 1f + c3 * dec * dec * dec + c1 * dec * dec
    }

    companion object {
        // Phase ratios — IN flies down + scales up, OUT shrinks + fades; LIFE total seconds.
        private const val IN = 0.22f
        private const val OUT = 0.25f
        private const val LIFE = 2.1f
    }
}
