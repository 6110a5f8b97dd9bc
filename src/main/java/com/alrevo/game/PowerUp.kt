/*
 * A collectible item that scrolls left at the game speed, bobs up and down, and draws either a
 * sprite or a code-drawn badge with an icon for its type. update moves x and advances the private
 * clock `time`. Both rect and draw work out the same bob offset from that clock, so the hitbox
 * follows the drawn position. The icon helpers share detailPaint, paint and path, and each sets
 * the style, width and alpha it needs before drawing. Once collected is true, draw outputs
 * nothing.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

class PowerUp(
    var x: Float,
    var y: Float,
    val type: PowerUpType
) {
    /**
     * Half-size of the hitbox and sprite square, also used for the off-screen test and to scale
     * the glow, icons and particles.
     */
    private val radius = GameConstants.COIN_RADIUS * 1.3f
    var collected = false
    /**
     * Passed to ShadowRenderer.drawDropShadow on each draw; it stays 0 unless the caller assigns
     * it.
     */
    var groundY = 0f
    /**
     * Seconds summed from update; it sets every animation phase, including the bob.
     */
    private var time = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    private val path = Path()
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val spriteRect = RectF()

    val rect: RectF
        get() {
            // Bob amplitude is 12 px at 2.5 rad/s (period about 2.5 s); at time 0.628 the sine is
            // about 1, so the box sits 12 px lower; must match the formula in draw.
            val bob = sin(time * 2.5f) * 12f
            val drawY = y + bob
            // A new RectF is built on every read.
            return RectF(x - radius, drawY - radius, x + radius, drawY + radius)
        }

    fun update(dt: Float, speed: Float) {
        // At speed 400 and dt 0.016 the item moves 6.4 px left per frame.
        x -= speed * dt
        time += dt
    }

    /**
     * True once the right edge (x + radius) is more than 20 px left of zero.
     */
    fun isOffScreen(): Boolean = x + radius < -20f

    private fun drawShieldIcon(canvas: Canvas, cx: Float, cy: Float) {
        // Strokes use detailPaint and the rivets use paint; paint alpha is put back to 255 at the
        // end, while its colour stays white.
        val s = radius * 0.45f
        detailPaint.color = Color.WHITE
        detailPaint.alpha = 220
        detailPaint.strokeWidth = 3f
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeCap = Paint.Cap.ROUND

        // Shield cross / plus shape
        canvas.drawLine(cx, cy - s, cx, cy + s, detailPaint)
        canvas.drawLine(cx - s, cy, cx + s, cy, detailPaint)

        // Shield circle
        canvas.drawCircle(cx, cy, s * 1.1f, detailPaint)

        // Returns detailPaint to fill with butt caps, the state the other drawing code expects.
        detailPaint.style = Paint.Style.FILL
        detailPaint.strokeCap = Paint.Cap.BUTT

        // Corner rivets
        paint.color = Color.WHITE
        paint.alpha = 100
        val r = 2f
        canvas.drawCircle(cx - s * 0.7f, cy - s * 0.7f, r, paint)
        canvas.drawCircle(cx + s * 0.7f, cy - s * 0.7f, r, paint)
        canvas.drawCircle(cx - s * 0.7f, cy + s * 0.7f, r, paint)
        canvas.drawCircle(cx + s * 0.7f, cy + s * 0.7f, r, paint)
        paint.alpha = 255
    }

    private fun drawMagnetIcon(canvas: Canvas, cx: Float, cy: Float) {
        val s = radius * 0.4f

        detailPaint.color = Color.WHITE
        detailPaint.alpha = 220
        detailPaint.strokeWidth = 3.5f
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeCap = Paint.Cap.ROUND

        // U-shape magnet
        val left = cx - s
        val right = cx + s
        val top = cy - s * 0.7f
        val bottom = cy + s * 0.7f
        // Start angle 0 with sweep 180 runs, with y growing downward, from the right edge through
        // the lower half to the left edge.
        canvas.drawArc(RectF(left, top, right, bottom), 0f, 180f, false, detailPaint)

        // Vertical prongs
        canvas.drawLine(left, cy, left, cy + s * 0.8f, detailPaint)
        canvas.drawLine(right, cy, right, cy + s * 0.8f, detailPaint)

        detailPaint.style = Paint.Style.FILL

        // Red tip
        detailPaint.color = 0xFFFF5252.toInt()
        canvas.drawRect(left - 2.5f, cy + s * 0.5f, left + 2.5f, cy + s * 0.8f + 2f, detailPaint)

        // Blue tip
        detailPaint.color = 0xFF448AFF.toInt()
        canvas.drawRect(right - 2.5f, cy + s * 0.5f, right + 2.5f, cy + s * 0.8f + 2f, detailPaint)

        // Attraction particles
        detailPaint.strokeWidth = 1f
        detailPaint.style = Paint.Style.STROKE
        detailPaint.color = Color.WHITE
        val attractA = 120
        for (i in 0 until 3) {
            // i * 1.2 is a Double, so angle is a Double and sin is converted back to Float; each
            // arc is 1.2 rad out of phase and its alpha swings between 0 and 120.
            val angle = time * 3f + i * 1.2
            val alpha = ((sin(angle).toFloat() + 1f) / 2f * attractA).toInt().coerceIn(0, 255)
            detailPaint.alpha = alpha
            // Each arc is inset 3 px more than the previous one (3, 6, 9 px on every side).
            val arcRect = RectF(
                left + 3f + i * 3f,
                top + 3f + i * 3f,
                right - 3f - i * 3f,
                bottom - 3f - i * 3f
            )
            // A small radius can make the inset rectangle empty or inverted; for i = 2 the width
            // is 2s - 18, so arcs are skipped unless 2s > 18.
            if (arcRect.width() > 0 && arcRect.height() > 0) {
                canvas.drawArc(arcRect, 10f, 160f, false, detailPaint)
            }
        }

        detailPaint.style = Paint.Style.FILL
    }

    private fun drawDoubleScoreIcon(canvas: Canvas, cx: Float, cy: Float) {
        textPaint.color = Color.WHITE
        textPaint.alpha = 240
        // Text size follows radius, and the baseline is dropped by a quarter radius to bring the
        // glyphs nearer the centre.
        textPaint.textSize = radius * 0.75f
        textPaint.setShadowLayer(2f, 1f, 1f, 0x66000000)
        canvas.drawText("2X", cx, cy + radius * 0.25f, textPaint)
        // The shadow layer is cleared after drawing so it does not stay on textPaint.
        textPaint.clearShadowLayer()

        // Pulsing glow
        val pulse = (sin(time * 5) + 1f) / 2f
        val glowAlpha = (50 + 100 * pulse).toInt()
        detailPaint.color = Color.WHITE
        detailPaint.alpha = glowAlpha.coerceIn(0, 255)
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 1.5f
        canvas.drawCircle(cx, cy, radius * 0.65f, detailPaint)
        detailPaint.style = Paint.Style.FILL
    }

    private fun drawSlowMoIcon(canvas: Canvas, cx: Float, cy: Float) {
        val s = radius * 0.5f

        // Stopwatch circle
        detailPaint.color = Color.WHITE
        detailPaint.alpha = 200
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 2f
        canvas.drawCircle(cx, cy, s, detailPaint)

        // Tick marks
        detailPaint.strokeWidth = 1.5f
        // Twelve ticks 30 degrees apart, each from 0.78s to 0.95s from the centre.
        for (i in 0 until 12) {
            val angle = Math.toRadians((i * 30).toDouble())
            val inner = s * 0.78f
            val outer = s * 0.95f
            canvas.drawLine(
                cx + inner * kotlin.math.cos(angle).toFloat(),
                cy + inner * kotlin.math.sin(angle).toFloat(),
                cx + outer * kotlin.math.cos(angle).toFloat(),
                cy + outer * kotlin.math.sin(angle).toFloat(),
                detailPaint
            )
        }

        // Clock hands (slowly rotating)
        detailPaint.strokeWidth = 2.5f
        detailPaint.strokeCap = Paint.Cap.ROUND
        // The short hand turns at 15 degrees per second (a full turn takes 24 s) and the long hand
        // at 60 degrees per second (6 s).
        val slowAngle = Math.toRadians((time * 15).toDouble())
        canvas.drawLine(cx, cy,
            cx + s * 0.45f * kotlin.math.cos(slowAngle).toFloat(),
            cy + s * 0.45f * kotlin.math.sin(slowAngle).toFloat(), detailPaint)
        detailPaint.strokeWidth = 1.8f
        val fastAngle = Math.toRadians((time * 60).toDouble())
        canvas.drawLine(cx, cy,
            cx + s * 0.7f * kotlin.math.cos(fastAngle).toFloat(),
            cy + s * 0.7f * kotlin.math.sin(fastAngle).toFloat(), detailPaint)

        detailPaint.style = Paint.Style.FILL

        // Center dot
        canvas.drawCircle(cx, cy, 2f, detailPaint)

        // Motion blur ring
        detailPaint.strokeCap = Paint.Cap.BUTT
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 1f
        for (i in 0 until 3) {
            // offset cycles from 0 to 2 once per second; at offset 0 the arc radius is s with
            // alpha 120, and at offset 1 it is s + 0.3 * radius with alpha 60, fading towards 0
            // near offset 2.
            val offset = (time * 2f + i * 0.7f) % 2f
            val r = radius * offset * 0.3f + s
            val a = (1f - offset / 2f) * 120
            detailPaint.alpha = a.toInt().coerceIn(0, 255)
            // Three 60-degree arcs start at -30, 90 and 210 degrees, so they are spaced evenly
            // around the dial.
            canvas.drawArc(
                RectF(cx - r, cy - r, cx + r, cy + r),
                -30f + i * 120f, 60f, false, detailPaint
            )
        }
        detailPaint.style = Paint.Style.FILL
    }

    private fun drawSpeedBurstIcon(canvas: Canvas, cx: Float, cy: Float) {
        val s = radius * 0.45f

        // Lightning bolt
        detailPaint.color = Color.WHITE
        detailPaint.alpha = 240
        // The shared path is reset before use; the bolt is filled because every code path leaves
        // detailPaint in FILL style before the icon call.
        path.reset()

        // Lightning bolt shape
        path.moveTo(cx + s * 0.1f, cy - s)
        path.lineTo(cx - s * 0.4f, cy + s * 0.05f)
        path.lineTo(cx - s * 0.05f, cy + s * 0.05f)
        path.lineTo(cx - s * 0.1f, cy + s)
        path.lineTo(cx + s * 0.4f, cy - s * 0.05f)
        path.lineTo(cx + s * 0.05f, cy - s * 0.05f)
        path.close()
        canvas.drawPath(path, detailPaint)

        // Speed lines
        detailPaint.strokeWidth = 1.5f
        detailPaint.style = Paint.Style.STROKE
        // Speed-line alpha swings from 60 to 220 at 8 rad/s.
        val lineAlpha = (60 + 160 * (sin(time * 8) + 1f) / 2f).toInt()
        detailPaint.alpha = lineAlpha.coerceIn(0, 255)
        canvas.drawLine(cx - s * 0.9f, cy - s * 0.3f, cx - s * 0.5f, cy - s * 0.3f, detailPaint)
        canvas.drawLine(cx - s * 1.0f, cy, cx - s * 0.6f, cy, detailPaint)
        canvas.drawLine(cx - s * 0.9f, cy + s * 0.3f, cx - s * 0.5f, cy + s * 0.3f, detailPaint)

        detailPaint.style = Paint.Style.FILL
    }

    private fun drawGhostIcon(canvas: Canvas, cx: Float, cy: Float) {
        val s = radius * 0.45f

        detailPaint.color = Color.WHITE
        detailPaint.alpha = 220
        detailPaint.style = Paint.Style.FILL

        // Ghost body
        path.reset()
        path.moveTo(cx - s, cy + s * 0.4f)
        // Starts at 180 degrees and sweeps 180 degrees through the top (y grows downward), giving
        // a dome from left to right. forceMoveTo is false, so it joins the moveTo point.
        path.arcTo(RectF(cx - s, cy - s, cx + s, cy + s * 0.4f), 180f, 180f, false)
        val waveH = s * 0.25f
        // The phase stays in [0, 2π) so sin gives values from -1 to 1.
        val wavePhase = time * 4f % (2f * Math.PI.toFloat())
        // Moves to (cx + s, cy + 0.4s + sin(phase) * waveH); the later calls use phases shifted by
        // 1.5 and 3 rad, so the hem points bob out of step.
        path.waveTo(sin(wavePhase), waveH, cy + s * 0.4f, cx + s)
        // Wavy bottom
        path.lineTo(cx + s * 0.33f, cy + s * 0.9f - waveH * 0.5f)
        path.waveTo(sin(wavePhase + 1.5f), waveH, cy + s * 0.6f, cx)
        path.lineTo(cx - s * 0.33f, cy + s * 0.9f - waveH * 0.5f)
        path.waveTo(sin(wavePhase + 3f), waveH, cy + s * 0.4f, cx - s)
        path.close()
        canvas.drawPath(path, detailPaint)

        // Eyes
        detailPaint.color = PowerUpType.GHOST.color
        detailPaint.alpha = 255
        canvas.drawCircle(cx - s * 0.3f, cy - s * 0.05f, s * 0.14f, detailPaint)
        canvas.drawCircle(cx + s * 0.3f, cy - s * 0.05f, s * 0.14f, detailPaint)
        detailPaint.color = Color.WHITE
        // Pupils pulse in size
        val pupilRadius = sin(time * 3f) * s * 0.02f + s * 0.06f
        canvas.drawCircle(cx - s * 0.3f, cy - s * 0.05f, pupilRadius, detailPaint)
        canvas.drawCircle(cx + s * 0.3f, cy - s * 0.05f, pupilRadius, detailPaint)

        detailPaint.style = Paint.Style.FILL
        detailPaint.alpha = 255
    }

    private fun drawRocketIcon(canvas: Canvas, cx: Float, cy: Float) {
        val s = radius * 0.5f

        detailPaint.color = Color.WHITE
        detailPaint.style = Paint.Style.FILL

        // Rocket body
        path.reset()
        // Two quadratic curves from the nose at (cx, cy - s) form a teardrop body with a flat base
        // 0.7s wide at cy + 0.5s.
        path.moveTo(cx, cy - s)
        path.quadTo(cx + s * 0.55f, cy - s * 0.2f, cx + s * 0.35f, cy + s * 0.5f)
        path.lineTo(cx - s * 0.35f, cy + s * 0.5f)
        path.quadTo(cx - s * 0.55f, cy - s * 0.2f, cx, cy - s)
        path.close()
        canvas.drawPath(path, detailPaint)

        // Window
        detailPaint.color = type.color
        canvas.drawCircle(cx, cy - s * 0.15f, s * 0.18f, detailPaint)

        // Fins
        detailPaint.color = 0xFFFFC107.toInt()
        path.reset()
        path.moveTo(cx - s * 0.2f, cy + s * 0.5f)
        // With offset s, amplitude 0.95 and baseY cy, the end point is (cx, cy + 0.95s), making a
        // fin triangle that points down below the base.
        path.waveTo(s, 0.95f, cy, cx)
        path.lineTo(cx + s * 0.2f, cy + s * 0.5f)
        path.close()
        canvas.drawPath(path, detailPaint)
    }

    fun draw(canvas: Canvas) {
        // A collected item draws nothing at all, not even its shadow.
        if (collected) return

        // Same bob formula as rect, so the drawing matches the hitbox.
        val bob = sin(time * 2.5f) * 12f
        val drawY = y + bob

        // Draw shadow
        ShadowRenderer.drawDropShadow(canvas, x, drawY + radius, groundY, radius * 1.5f)

        // A non-null bitmap selects sprite drawing; null falls back to the code-drawn badge below.
        val bitmap = SpriteManager.getPowerUpBitmap(type)
        if (bitmap != null) {
            // Sprite-based rendering
            val pulse = 1f + 0.15f * sin(time * 4f)
            val glowR = radius * 2.5f * pulse

            // Outer glow
            glowPaint.shader = RadialGradient(x, drawY, glowR,
                intArrayOf(
                    Color.argb(80, Color.red(type.color), Color.green(type.color), Color.blue(type.color)),
                    Color.argb(30, Color.red(type.color), Color.green(type.color), Color.blue(type.color)),
                    Color.TRANSPARENT),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            canvas.drawCircle(x, drawY, glowR, glowPaint)
            // The shader is cleared so glowPaint carries no gradient outside this draw.
            glowPaint.shader = null

            // Draw sprite icon
            spriteRect.set(x - radius, drawY - radius, x + radius, drawY + radius)
            // A null source rect draws the whole bitmap scaled into the 2 * radius square.
            canvas.drawBitmap(bitmap, null, spriteRect, spritePaint)

            // Orbiting particles
            for (i in 0 until 6) {
                // Six particles 60 degrees apart orbit at 2.5 rad/s, at radius + 6 px plus or
                // minus 3 px, with alpha from 0 to 200.
                val angle = time * 2.5f + i * Math.PI.toFloat() / 3f
                val dist = radius + 6f + sin(time * 5 + i * 1.5f) * 3f
                val px = x + cos(angle) * dist
                val py = drawY + sin(angle) * dist
                val dotAlpha = ((sin(time * 4 + i) + 1f) / 2f * 200).toInt()
                detailPaint.color = ShadowRenderer.lightenColor(type.color, 0.3f)
                detailPaint.alpha = dotAlpha.coerceIn(0, 255)
                canvas.drawCircle(px, py, 2f, detailPaint)
                // Switched to stroke for the small cross, then back to fill so the next particle
                // dot is filled.
                detailPaint.style = Paint.Style.STROKE
                detailPaint.strokeWidth = 0.8f
                canvas.drawLine(px - 3f, py, px + 3f, py, detailPaint)
                canvas.drawLine(px, py - 3f, px, py + 3f, detailPaint)
                detailPaint.style = Paint.Style.FILL
            }
        } else {
            // Fallback: code-drawn rendering
            // Outer glow
            val pulse = 1f + 0.15f * sin(time * 4f)
            val glowR = radius * 2.5f * pulse
            glowPaint.shader = RadialGradient(x, drawY, glowR,
                intArrayOf(
                    Color.argb(80, Color.red(type.color), Color.green(type.color), Color.blue(type.color)),
                    Color.argb(30, Color.red(type.color), Color.green(type.color), Color.blue(type.color)),
                    Color.TRANSPARENT),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            canvas.drawCircle(x, drawY, glowR, glowPaint)
            glowPaint.shader = null

            // 3D lit circle background
            ShadowRenderer.draw3DLighting(canvas, x, drawY, radius, ShadowRenderer.darkenColor(type.color, 0.2f))
            // The gradient centre is offset a quarter radius up and left, giving a light spot in
            // that corner.
            paint.shader = RadialGradient(
                x - radius * 0.25f, drawY - radius * 0.25f, radius * 1.1f,
                intArrayOf(
                    ShadowRenderer.lightenColor(type.color, 0.4f),
                    type.color,
                    ShadowRenderer.darkenColor(type.color, 0.35f)
                ),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
            // Filled 2 px inside radius so the 2 px ring at radius - 1 frames the edge.
            canvas.drawCircle(x, drawY, radius - 2f, paint)
            paint.shader = null

            // Subtle ring outline
            detailPaint.color = ShadowRenderer.lightenColor(type.color, 0.25f)
            detailPaint.style = Paint.Style.STROKE
            detailPaint.strokeWidth = 2f
            canvas.drawCircle(x, drawY, radius - 1f, detailPaint)
            detailPaint.style = Paint.Style.FILL

            // Draw icon
            when (type) {
                PowerUpType.SHIELD -> drawShieldIcon(canvas, x, drawY)
                PowerUpType.MAGNET -> drawMagnetIcon(canvas, x, drawY)
                PowerUpType.DOUBLE_SCORE -> drawDoubleScoreIcon(canvas, x, drawY)
                PowerUpType.SLOW_MO -> drawSlowMoIcon(canvas, x, drawY)
                PowerUpType.SPEED_BURST -> drawSpeedBurstIcon(canvas, x, drawY)
                PowerUpType.GHOST -> drawGhostIcon(canvas, x, drawY)
                PowerUpType.ROCKET -> drawRocketIcon(canvas, x, drawY)
            }

            // White highlight dot (glossy)
            paint.color = Color.WHITE
            paint.alpha = 160
            canvas.drawCircle(x - radius * 0.3f, drawY - radius * 0.3f, radius * 0.2f, paint)
            paint.alpha = 80
            canvas.drawCircle(x + radius * 0.15f, drawY + radius * 0.15f, radius * 0.08f, paint)
            paint.alpha = 255

            // Orbiting particles
            for (i in 0 until 6) {
                val angle = time * 2.5f + i * Math.PI.toFloat() / 3f
                val dist = radius + 6f + sin(time * 5 + i * 1.5f) * 3f
                val px = x + cos(angle) * dist
                val py = drawY + sin(angle) * dist
                val dotAlpha = ((sin(time * 4 + i) + 1f) / 2f * 200).toInt()
                detailPaint.color = ShadowRenderer.lightenColor(type.color, 0.3f)
                detailPaint.alpha = dotAlpha.coerceIn(0, 255)
                canvas.drawCircle(px, py, 2f, detailPaint)
                detailPaint.style = Paint.Style.STROKE
                detailPaint.strokeWidth = 0.8f
                canvas.drawLine(px - 3f, py, px + 3f, py, detailPaint)
                canvas.drawLine(px, py - 3f, px, py + 3f, detailPaint)
                detailPaint.style = Paint.Style.FILL
            }
        }
    }

    companion object {
        const val SPAWN_CHANCE = 0.15f
    }
}

// Extension helpers for Path
private fun Path.waveTo(offset: Float, amplitude: Float, baseY: Float, targetX: Float) {
    // offset is taken as an already computed sine value. The end point is moved from baseY by
    // offset * amplitude.
    val waveY = offset * amplitude + baseY
    // Example: offset 0.5, amplitude 4 and baseY 100 give lineTo(targetX, 102).
    lineTo(targetX, waveY)
}
