/*
 * Shows a timed achievement banner. show() restarts a single timer that update(dt) advances
 * through slide-in, hold and slide-out phases, and the popup ends once the timer passes
 * totalDuration. draw() places the panel at the Y that getCurrentPanelY derives from that same
 * timer. Sparkles are spawned only during the hold phase, moved and expired in update, and drawn
 * twice in draw: as fading stars behind the panel and, late in their life, as dots above it. Both
 * update and draw return at once while the popup is inactive.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated achievement unlock popup - slides down from top, stays visible,
 * and slides back up automatically.
 */
class AchievementPopup(
    private val screenWidth: Float,
    private val screenHeight: Float
) {
    /**
     * Gates both update and draw; it is set by show and cleared once timer reaches totalDuration.
     */
    private var active = false
    private var timer = 0f
    private var title = ""

    // Animation phases
    private val slideInDuration = 0.3f
    private val holdDuration = 2.4f
    private val slideOutDuration = 0.3f
    /**
     * Totals 3.0 seconds; getCurrentPanelY picks its phase by comparing timer against sums of
     * these three durations.
     */
    private val totalDuration = slideInDuration + holdDuration + slideOutDuration

    // Popup dimensions
    private val panelWidth = screenWidth * 0.75f
    /**
     * Also sets the slide distance: the panel starts at Y -90, fully above the screen, and ends
     * back there.
     */
    private val panelHeight = 90f
    /**
     * Centers the panel horizontally; for a 1000 px wide screen the panel is 750 wide and starts
     * at x 125.
     */
    private val panelX = (screenWidth - panelWidth) / 2f

    // Paints
    private val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFD700.toInt()
        textSize = 16f
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
        letterSpacing = 0.15f
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 22f
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    private val trophyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFD700.toInt()
    }
    private val trophyAccentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFDAA520.toInt()
    }
    private val sparklePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val random = Random()

    /** A single sparkle particle for the trail */
    data class SparkleParticle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var size: Float, var life: Float, var maxLife: Float,
        var color: Int
    )

    /**
     * Owned only by this popup and cleared both on show and when the popup ends, so particles
     * never carry over into the next popup.
     */
    private val sparkles = mutableListOf<SparkleParticle>()

    /**
     * Calling this while a popup is showing restarts it from the slide-in with the new title.
     */
    fun show(title: String) {
        this.title = title
        timer = 0f
        active = true
        sparkles.clear()
    }

    fun update(dt: Float) {
        if (!active) return

        timer += dt

        if (timer >= totalDuration) {
            active = false
            sparkles.clear()
            return
        }

        // Spawn sparkles around the panel during the hold phase
        if (timer > slideInDuration && timer < slideInDuration + holdDuration) {
            // The 40% chance is rolled once per update call, so the spawn rate follows the frame
            // rate: about 24 sparkles per second at 60 updates.
            if (random.nextFloat() < 0.4f) {
                val currentY = getCurrentPanelY()
                val cx = panelX + panelWidth / 2f
                val cy = currentY + panelHeight / 2f
                val angle = random.nextFloat() * Math.PI.toFloat() * 2f
                // Sparkles land on an ellipse around the panel center: horizontally 30% to 55% of
                // the panel width (225 to 412.5 px for a 750 px panel), vertically up to 0.6 of
                // the panel height (54 px).
                val radius = panelWidth * 0.3f + random.nextFloat() * panelWidth * 0.25f
                val spawnX = cx + cos(angle) * radius
                val spawnY = cy + sin(angle) * panelHeight * 0.6f
                val colors = intArrayOf(
                    0xFFFFD700.toInt(), // gold
                    0xFFFFF176.toInt(), // light yellow
                    0xFFFFE082.toInt(), // amber
                    0xFFFFFFFF.toInt()  // white
                )
                // Each sparkle drifts upward at 20 to 60 px/s with up to 15 px/s sideways, and
                // lives 0.5 to 1 second.
                sparkles.add(SparkleParticle(
                    x = spawnX,
                    y = spawnY,
                    vx = (random.nextFloat() - 0.5f) * 30f,
                    vy = -20f - random.nextFloat() * 40f,
                    size = 2f + random.nextFloat() * 4f,
                    life = 0f,
                    maxLife = 0.5f + random.nextFloat() * 0.5f,
                    color = colors[random.nextInt(colors.size)]
                ))
            }
        }

        // Update sparkles
        val spIt = sparkles.iterator()
        // Removing through the iterator lets expired sparkles be dropped during the loop; sparkles
        // spawned near the end of the hold keep moving until they expire or the popup ends.
        while (spIt.hasNext()) {
            val s = spIt.next()
            s.life += dt
            s.x += s.vx * dt
            s.y += s.vy * dt
            if (s.life >= s.maxLife) spIt.remove()
        }
    }

    fun draw(canvas: android.graphics.Canvas) {
        if (!active) return

        val currentY = getCurrentPanelY()

        // Draw sparkles behind everything
        for (s in sparkles) {
            val lifeRatio = s.life / s.maxLife
            // Alpha and size fall linearly with age: at a lifeRatio of 0.25 alpha is 191 and the
            // star is at 87.5% of its size, halving by the end of its life.
            val alpha = ((1f - lifeRatio) * 255).toInt().coerceIn(0, 255)
            val sz = s.size * (1f - lifeRatio * 0.5f)

            sparklePaint.color = s.color
            sparklePaint.alpha = alpha

            // Draw a 4-pointed star
            val sp = android.graphics.Path()
            // The four tips sit at distance sz and the waist points at 0.3 sz on the diagonals,
            // giving a thin four-pointed star.
            sp.moveTo(s.x, s.y - sz)
            sp.lineTo(s.x + sz * 0.3f, s.y - sz * 0.3f)
            sp.lineTo(s.x + sz, s.y)
            sp.lineTo(s.x + sz * 0.3f, s.y + sz * 0.3f)
            sp.lineTo(s.x, s.y + sz)
            sp.lineTo(s.x - sz * 0.3f, s.y + sz * 0.3f)
            sp.lineTo(s.x - sz, s.y)
            sp.lineTo(s.x - sz * 0.3f, s.y - sz * 0.3f)
            sp.close()
            canvas.drawPath(sp, sparklePaint)
        }

        // Drop shadow
        val shadowRect = RectF(panelX + 4f, currentY + 4f,
            panelX + panelWidth + 4f, currentY + panelHeight + 4f)
        // Plain black at alpha 0x66; the shader is cleared next so the shadow is not drawn with
        // the gradient.
        panelPaint.color = 0x66000000
        panelPaint.shader = null
        canvas.drawRoundRect(shadowRect, 12f, 12f, panelPaint)

        // Main panel background gradient, opaque again after the shadow's 40% alpha
        val rect = RectF(panelX, currentY, panelX + panelWidth, currentY + panelHeight)
        panelPaint.alpha = 255
        panelPaint.shader = LinearGradient(
            panelX, currentY, panelX, currentY + panelHeight,
            0xFF1A1A3E.toInt(), 0xFF0D0D2B.toInt(), Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, 12f, 12f, panelPaint)
        // Clearing the shader keeps the gradient, whose coordinates match only this frame's Y,
        // from applying to later draws with this paint.
        panelPaint.shader = null

        // Gold border
        borderPaint.shader = LinearGradient(
            panelX, currentY, panelX + panelWidth, currentY + panelHeight,
            0xFFFFD700.toInt(), 0xFFDAA520.toInt(), Shader.TileMode.CLAMP
        )
        // The stroke is centered on the panel edge, so half of its 3 px width lies outside the
        // panel rectangle.
        canvas.drawRoundRect(rect, 12f, 12f, borderPaint)
        borderPaint.shader = null

        // Top highlight strip
        val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Fades from faint gold at the panel top to fully transparent 20 px down.
        highlightPaint.shader = LinearGradient(
            panelX, currentY, panelX, currentY + 20f,
            0x33FFD700, 0x00FFD700, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(RectF(panelX + 2f, currentY + 2f,
            panelX + panelWidth - 2f, currentY + 20f), 10f, 10f, highlightPaint)

        // Draw trophy glyph on the left
        drawTrophy(canvas, panelX + 45f, currentY + panelHeight / 2f, 18f)

        // Text
        val centerX = panelX + panelWidth / 2f + 15f
        // Text is centered 15 px right of the panel center to clear the trophy drawn at panelX +
        // 45; the baselines at 32 and 62 sit inside the 90 px panel.
        canvas.drawText("ACHIEVEMENT UNLOCKED!", centerX, currentY + 32f, labelPaint)
        canvas.drawText(title, centerX, currentY + 62f, titlePaint)

        // Sparkles on top of the panel
        for (s in sparkles) {
            val lifeRatio = s.life / s.maxLife
            // Only sparkles past half their life get a dot over the panel; its alpha starts at 90
            // and falls to 0, e.g. 45 at a lifeRatio of 0.75.
            if (lifeRatio > 0.5f) {
                val alpha = ((1f - lifeRatio) * 180).toInt().coerceIn(0, 255)
                sparklePaint.color = s.color
                sparklePaint.alpha = alpha
                canvas.drawCircle(s.x, s.y, s.size * 0.4f, sparklePaint)
            }
        }
    }

    /**
     * All geometry scales with size; for size 18 the cup spans cy - 9 to cy + 2.7, is 21.6 wide at
     * the top and 12.6 at the bottom, and the stem runs down to cy + 8.1.
     */
    private fun drawTrophy(canvas: Canvas, cx: Float, cy: Float, size: Float) {
        // Trophy cup shape
        val cupPath = Path()
        // Cup body
        val cupTop = cy - size * 0.5f
        val cupBot = cy + size * 0.15f
        val cupWidth = size * 0.6f
        val cupBottomHalfWidth = size * 0.35f
        cupPath.moveTo(cx - cupWidth, cupTop)
        cupPath.lineTo(cx + cupWidth, cupTop)
        cupPath.lineTo(cx + cupBottomHalfWidth, cupBot)
        // The curve through a control point 0.1 size below cupBot rounds the bottom of the cup.
        cupPath.quadTo(cx, cupBot + size * 0.1f, cx - cupBottomHalfWidth, cupBot)
        cupPath.close()

        // Fill with gradient
        trophyPaint.shader = RadialGradient(
            cx - size * 0.15f, cupTop + size * 0.3f, size,
            0xFFFFE44D.toInt(), 0xFFDAA520.toInt(), Shader.TileMode.CLAMP
        )
        canvas.drawPath(cupPath, trophyPaint)
        trophyPaint.shader = null

        // Handles
        val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f
            color = 0xFFDAA520.toInt()
        }
        // Left handle
        val leftHandle = Path()
        leftHandle.moveTo(cx - cupWidth + 2f, cupTop + size * 0.15f)
        leftHandle.quadTo(cx - cupWidth - size * 0.25f, cy, cx - cupBottomHalfWidth, cupBot - size * 0.05f)
        canvas.drawPath(leftHandle, handlePaint)
        // Right handle
        val rightHandle = Path()
        rightHandle.moveTo(cx + cupWidth - 2f, cupTop + size * 0.15f)
        rightHandle.quadTo(cx + cupWidth + size * 0.25f, cy, cx + cupBottomHalfWidth, cupBot - size * 0.05f)
        canvas.drawPath(rightHandle, handlePaint)

        // Stem
        val stemTop = cupBot
        val stemBot = cy + size * 0.45f
        // trophyAccentPaint is shared by stem and base, so its color is set before each of the two
        // draws.
        trophyAccentPaint.color = 0xFFDAA520.toInt()
        canvas.drawRect(cx - 2f, stemTop, cx + 2f, stemBot, trophyAccentPaint)

        // Base
        trophyAccentPaint.color = 0xFFFFD700.toInt()
        val baseRect = RectF(cx - size * 0.4f, stemBot, cx + size * 0.4f, stemBot + size * 0.15f)
        canvas.drawRoundRect(baseRect, 2f, 2f, trophyAccentPaint)

        // Shine
        val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shinePaint.color = 0x55FFFFFF
        val shineX = cx - cupWidth * 0.15f
        canvas.drawRect(shineX, cupTop + 3f, shineX + 2.5f, cupBot - 3f, shinePaint)

        // Star on cup
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFF9C4.toInt()
        }
        val starPath = android.graphics.Path()
        val starR = size * 0.18f
        val starCy = cy - size * 0.15f
        for (i in 0..4) {
            // Five outer points at 72 degree steps start at -90 degrees, straight up; inner points
            // sit 36 degrees later at 0.4 of the radius, making a ten-vertex star.
            val outerAngle = Math.toRadians((i * 72 - 90).toDouble())
            val innerAngle = Math.toRadians((i * 72 + 36 - 90).toDouble())
            val ox = cx + (starR * cos(outerAngle)).toFloat()
            val oy = starCy + (starR * sin(outerAngle)).toFloat()
            val ix = cx + (starR * 0.4f * cos(innerAngle)).toFloat()
            val iy = starCy + (starR * 0.4f * sin(innerAngle)).toFloat()
            if (i == 0) starPath.moveTo(ox, oy) else starPath.lineTo(ox, oy)
            starPath.lineTo(ix, iy)
        }
        starPath.close()
        canvas.drawPath(starPath, starPaint)
    }

    /**
     * Maps the timer to the panel's top Y: the slide-in at 0.15 s gives eased 0.75 and Y = -90 +
     * 110 * 0.75 = -7.5; the panel holds at 20, and the slide-out mirrors this, reaching -7.5
     * again at 2.85 s and -90 at 3.0 s.
     */
    private fun getCurrentPanelY(): Float {
        return when {
            timer < slideInDuration -> {
                // Slide in from top (ease out)
                val progress = timer / slideInDuration
                // Quadratic ease-out: fast at first and slowing into the resting position, while
                // the slide-out squares its progress to start slow and accelerate.
                val eased = 1f - (1f - progress) * (1f - progress)
                -panelHeight + (20f + panelHeight) * eased
            }
            timer < slideInDuration + holdDuration -> {
                // Hold at visible position
                20f
            }
            else -> {
                // Slide out to top (ease in)
                val outProgress = (timer - slideInDuration - holdDuration) / slideOutDuration
                val eased = outProgress * outProgress
                20f - (20f + panelHeight) * eased
            }
        }
    }

    fun isActive(): Boolean = active
}
