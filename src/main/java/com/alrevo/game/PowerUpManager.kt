/*
 * Tracks timed power-ups and draws their effects around the player, plus a column of countdown
 * bars in the top-left. activatePowerUp stores a duration in both activeTimers and activeTotals.
 * update advances the shared clock `time`, counts timers down, drops expired ones and moves the
 * magnet particles. drawActiveEffects draws each active type's effect around the player's centre
 * and then the bars. A type counts as active exactly while it has a key in activeTimers, and every
 * query method reads that map. Most effects fade over their last 2 seconds, and several draw
 * methods share Paint objects, so each one sets the style, shader, alpha and cap it needs and puts
 * the shared ones back afterwards.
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
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

class PowerUpManager {

    /**
     * A particle placed in polar coordinates around the player's centre: angle in radians, dist in
     * pixels, speed in radians per second added to angle by update, and size as the base dot
     * radius.
     */
    data class MagnetParticle(
        var angle: Float,
        var dist: Float,
        var speed: Float,
        var size: Float
    )

    /**
     * Remaining seconds per active type. mutableMapOf keeps insertion order, so this order sets
     * the bar order. Re-activating a type keeps its slot and only replaces the value.
     */
    private val activeTimers = mutableMapOf<PowerUpType, Float>()
    /**
     * Full duration recorded at activation, used as the divisor for bar progress. Expiry does not
     * remove these entries; they are overwritten on the next activation or cleared by reset.
     */
    private val activeTotals = ConcurrentHashMap<PowerUpType, Float>() // For progress bars
    /**
     * Seconds accumulated by update; the phase source for every sin, cos and modulo animation
     * below.
     */
    private var time = 0f

    // Magnet particles
    private val magnetParticles = mutableListOf<MagnetParticle>()
    /**
     * Particles are built once, on the first magnet activation. Later activations reuse them from
     * their current positions until reset clears both.
     */
    private var magnetParticlesInitialized = false

    /**
     * Shared by the shield, slow-mo, speed burst and ghost effects, so each sets its own shader,
     * style and colour before drawing.
     */
    private val shieldPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val magnetPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xAA000000.toInt() }
    private val barFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
        color = 0x66FFFFFF
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14f
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.LEFT
    }

    // Effect-specific paints
    private val effectTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused only by the speed-burst mini icon, which calls reset before rebuilding it.
     */
    private val path = Path()

    // --- Shield Effect ---
    private fun drawShieldBubble(canvas: Canvas, cx: Float, cy: Float, pw: Float, ph: Float) {
        val remaining = activeTimers[PowerUpType.SHIELD] ?: return
        // Example: pw 40 and ph 60 give baseRadius 51, so pulse swings between about 47.9 and
        // 54.1.
        val baseRadius = maxOf(pw, ph) * 0.85f
        // Gentle throbbing breathing animation
        val pulse = (sin(time * 3f) * 0.06f + 1f) * baseRadius
        // Ambient glow ring
        val gr = pulse * 1.4f
        // Paint alpha scales a shader; the stroke and flicker passes leave it low.
        shieldPaint.alpha = 255
        // Transparent at 50% and 100% of the radius with its peak at 75%, so it paints a soft ring
        // rather than a disc.
        shieldPaint.shader = RadialGradient(cx, cy, gr,
            intArrayOf(0, Color.argb(25, 66, 165, 245), 0),
            floatArrayOf(0.5f, 0.75f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, gr, shieldPaint)
        // Main translucent bubble gradient
        val hiX = cx - pulse * 0.2f
        val hiY = cy - pulse * 0.2f
        // Centred up and to the left of the bubble, so the pale first stop reads as a highlight
        // off-centre.
        shieldPaint.shader = RadialGradient(hiX, hiY, pulse * 1.2f,
            intArrayOf(
                Color.argb(10, 200, 230, 255), Color.argb(40, 66, 165, 245),
                Color.argb(60, 33, 150, 243), Color.argb(20, 13, 71, 161)
            ), floatArrayOf(0f, 0.4f, 0.75f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, pulse, shieldPaint)
        // Cleared before the solid passes, because a set shader supplies the colour and would hide
        // the argb colours below.
        shieldPaint.shader = null
        // Crisp edge ring
        shieldPaint.color = Color.argb(80, 144, 202, 249)
        shieldPaint.style = Paint.Style.STROKE
        shieldPaint.strokeWidth = 2f
        canvas.drawCircle(cx, cy, pulse, shieldPaint)
        shieldPaint.style = Paint.Style.FILL
        // Specular highlight arc
        shieldPaint.color = Color.argb(50, 255, 255, 255)
        shieldPaint.style = Paint.Style.STROKE
        shieldPaint.strokeWidth = 3f
        val hlR = pulse * 0.85f
        // Android angles run clockwise from 3 o'clock, so 200° to 280° places this highlight on
        // the upper-left of the bubble.
        canvas.drawArc(RectF(cx - hlR, cy - hlR, cx + hlR, cy + hlR), 200f, 80f, false, shieldPaint)
        shieldPaint.style = Paint.Style.FILL
        // Curved hex pattern (slowly rotating, following bubble curvature)
        shieldPaint.color = Color.argb(20, 66, 165, 245)
        shieldPaint.style = Paint.Style.STROKE
        shieldPaint.strokeWidth = 1f
        // Six circles 60° apart on a ring at 0.55 of the radius, turning at 0.5 rad per second.
        for (i in 0..5) {
            val a = time * 0.5f + i * (PI.toFloat() / 3f)
            // Follow the curved surface of the bubble
            val hx = cx + cos(a) * pulse * 0.55f
            val hy = cy + sin(a) * pulse * 0.55f
            canvas.drawCircle(hx, hy, pulse * 0.15f, shieldPaint)
        }
        shieldPaint.style = Paint.Style.FILL
        // Expiring flicker
        if (remaining < 2f) {
            // Alpha oscillates between 0 and 60 at 12 rad per second as a white wash over the
            // whole bubble.
            val flicker = ((sin(time * 12f) + 1f) / 2f * 60).toInt()
            shieldPaint.color = Color.argb(flicker, 255, 255, 255)
            canvas.drawCircle(cx, cy, pulse, shieldPaint)
        }
    }

    // --- Double Score Effect ---
    private fun drawDoubleScoreEffect(canvas: Canvas, cx: Float, playerTop: Float) {
        val remaining = activeTimers[PowerUpType.DOUBLE_SCORE] ?: return
        // Linear fade over the final 2 seconds; for example remaining 1.0 gives 127.
        val alpha = if (remaining < 2f) (remaining / 2f * 255).toInt().coerceIn(0, 255) else 255
        val baseY = playerTop - 20f
        // Floating bob
        val bob = sin(time * 3f) * 5f
        val textY = baseY + bob
        // Scale pulse
        val pulse = 1f + sin(time * 5f) * 0.08f
        // Gold glow behind text
        canvas.save()
        canvas.scale(pulse, pulse, cx, textY)
        // Glow layer
        effectTextPaint.color = PowerUpType.DOUBLE_SCORE.color
        effectTextPaint.alpha = (alpha * 0.3f).toInt().coerceIn(0, 255)
        effectTextPaint.textSize = 30f
        effectTextPaint.setShadowLayer(8f, 0f, 0f, Color.argb((alpha * 0.5f).toInt(), 255, 215, 0))
        canvas.drawText("2X", cx, textY, effectTextPaint)
        // Crisp text
        effectTextPaint.color = Color.WHITE
        effectTextPaint.alpha = alpha
        effectTextPaint.textSize = 28f
        effectTextPaint.setShadowLayer(3f, 1f, 1f, 0x88000000.toInt())
        canvas.drawText("2X", cx, textY, effectTextPaint)
        // The shadow is cleared because effectTextPaint is also used by the speed-burst and ghost
        // labels.
        effectTextPaint.clearShadowLayer()
        canvas.restore()
        // Rising sparkles
        for (i in 0..3) {
            // phase runs from 0 to 1.5, so each sparkle rises up to 37.5 px above the text and
            // fades from 160 toward 0, scaled by alpha.
            val phase = (time * 2f + i * 0.6f) % 1.5f
            val sx = cx - 15f + i * 10f + sin(time * 3f + i) * 5f
            val sy = textY - phase * 25f
            val sparkAlpha = ((1f - phase / 1.5f) * 160 * alpha / 255f).toInt().coerceIn(0, 255)
            particlePaint.color = PowerUpType.DOUBLE_SCORE.color
            particlePaint.alpha = sparkAlpha
            canvas.drawCircle(sx, sy, 2f, particlePaint)
        }
    }

    // --- Magnet Effect ---
    private fun initMagnetParticles() {
        magnetParticles.clear()
        // Sixteen particles: angle from 0 to 2π, dist from 30 to 160, speed from 0.8 to 2.3 and
        // size from 2 to 5.
        for (i in 0..15) {
            magnetParticles.add(MagnetParticle(
                angle = (Math.random() * Math.PI * 2).toFloat(),
                dist = (Math.random() * 130).toFloat() + 30f,
                speed = (Math.random() * 1.5f).toFloat() + 0.8f,
                size = (Math.random() * 3).toFloat() + 2f
            ))
        }
        magnetParticlesInitialized = true
    }

    private fun drawMagnetField(canvas: Canvas, cx: Float, cy: Float, pw: Float, ph: Float) {
        val remaining = activeTimers[PowerUpType.MAGNET] ?: return
        val alphaMult = if (remaining < 2f) (remaining / 2f * 255).toInt().coerceIn(0, 255) else 255
        // Spiraling particles toward player
        for (p in magnetParticles) {
            val px = cx + cos(p.angle) * p.dist
            val py = cy + sin(p.angle) * p.dist
            // Closer particles get a smaller t, which makes them more opaque and smaller. At dist
            // 80, t is 0.5, so at full strength alpha is 90 and the radius is 0.75 × size.
            val t = (p.dist / 160f).coerceIn(0f, 1f)
            val a = ((1f - t) * 180 * alphaMult / 255f).toInt().coerceIn(0, 255)
            particlePaint.color = PowerUpType.MAGNET.color
            particlePaint.alpha = a
            canvas.drawCircle(px, py, (t * 0.5f + 0.5f) * p.size, particlePaint)
            // Tiny trail
            particlePaint.alpha = (a * 0.4f).toInt().coerceIn(0, 255)
            particlePaint.strokeWidth = 1f
            particlePaint.style = Paint.Style.STROKE
            // The trail runs from the particle inward to 70% of its distance along the same angle.
            canvas.drawLine(px, py, cx + cos(p.angle) * (p.dist * 0.7f), cy + sin(p.angle) * (p.dist * 0.7f), particlePaint)
            // Switched back to FILL because particlePaint is drawn filled by the other effects.
            particlePaint.style = Paint.Style.FILL
        }
        // Pulsing magnetic ring
        magnetPaint.style = Paint.Style.STROKE
        magnetPaint.strokeWidth = 1.5f
        for (i in 0..2) {
            // Three rings, each with phase from 0 to 2.5. With pw 40, r grows from 24 to 104 px
            // while alpha drops from 60 to 0.
            val phase = (time * 1.5f + i * 0.8f) % 2.5f
            val r = phase * pw * 0.8f + pw * 0.6f
            val a = ((1f - phase / 2.5f) * 60 * alphaMult / 255f).toInt().coerceIn(0, 255)
            magnetPaint.color = Color.argb(a, 255, 235, 59)
            canvas.drawCircle(cx, cy, r, magnetPaint)
        }
        magnetPaint.style = Paint.Style.FILL
    }

    // --- Slow-Mo Effect ---
    private fun drawSlowMoEffect(canvas: Canvas, cx: Float, cy: Float, pw: Float, ph: Float) {
        val remaining = activeTimers[PowerUpType.SLOW_MO] ?: return
        val alpha = if (remaining < 2f) (remaining / 2f * 255).toInt().coerceIn(0, 255) else 255
        // Expanding circular ripples (clock ticks)
        ripplePaint.strokeWidth = 2f
        for (i in 0..3) {
            // Four ripples whose radius grows from 0.5pw to 3.5pw inside an oval 0.8 as tall as it
            // is wide.
            val t = (time * 0.8f + i * 0.6f) % 2.5f
            val r = t * pw * 1.2f + pw * 0.5f
            val a = ((1f - t / 2.5f) * 50 * alpha / 255f).toInt().coerceIn(0, 255)
            ripplePaint.color = Color.argb(a, Color.red(PowerUpType.SLOW_MO.color), Color.green(PowerUpType.SLOW_MO.color), Color.blue(PowerUpType.SLOW_MO.color))
            // Draw partial circle (arc) for clock-tick feel
            val sweepAngle = time * 20f + i * 40f
            canvas.drawArc(RectF(cx - r, cy - r * 0.8f, cx + r, cy + r * 0.8f), sweepAngle, 90f, false, ripplePaint)
            canvas.drawArc(RectF(cx - r, cy - r * 0.8f, cx + r, cy + r * 0.8f), sweepAngle + 180f, 90f, false, ripplePaint)
        }
        // Purple time distortion tint
        shieldPaint.alpha = 255
        shieldPaint.shader = RadialGradient(cx, cy, pw * 1.5f,
            intArrayOf(0, Color.argb((alpha * 15 / 255f).toInt(), 171, 71, 188)),
            floatArrayOf(0.6f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, pw * 1.5f, shieldPaint)
        shieldPaint.shader = null
    }

    // --- Speed Burst Effect ---
    private fun drawSpeedBurstEffect(canvas: Canvas, cx: Float, cy: Float, pw: Float, ph: Float, playerLeft: Float) {
        val remaining = activeTimers[PowerUpType.SPEED_BURST] ?: return
        // Fades over only the last 1 second; remaining 0.5 gives 127.
        val alpha = if (remaining < 1f) (remaining / 1f * 255).toInt().coerceIn(0, 255) else 255
        // Fire/explosion glow
        shieldPaint.alpha = 255
        shieldPaint.shader = RadialGradient(cx, cy, pw * 1.2f,
            intArrayOf(Color.argb((alpha * 40 / 255f).toInt(), 255, 87, 34), Color.argb((alpha * 20 / 255f).toInt(), 255, 152, 0), 0),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, pw * 1.2f, shieldPaint)
        shieldPaint.shader = null
        // Rapid speed streaks trailing behind
        for (i in 0..7) {
            // Eight streaks that each start at the player's left edge and slide up to 3pw further
            // left as streakT goes from 0 to 1.5.
            val streakT = (time * 6f + i * 0.35f) % 1.5f
            val sx = playerLeft - streakT * pw * 2f
            // Rows run from 0.4ph above the centre to 0.3ph below it in steps of 0.1ph, with ±3 px
            // wobble.
            val sy = cy - ph * 0.4f + i * ph * 0.1f + sin(time * 10f + i * 2f) * 3f
            // Lengths come from 20 + (i·13 mod 30), giving 20, 33, 46, 29, 42, 25, 38 and 21 for i
            // from 0 to 7.
            val len = 20f + (i * 13 % 30).toFloat()
            val a = ((1f - streakT / 1.5f) * 180 * alpha / 255f).toInt().coerceIn(0, 255)
            particlePaint.color = if (i % 2 == 0) 0xFFFF5722.toInt() else 0xFFFF9800.toInt()
            particlePaint.alpha = a
            particlePaint.strokeWidth = 2f + (1f - streakT / 1.5f) * 2f
            particlePaint.style = Paint.Style.STROKE
            // The drawLine below uses the ROUND cap; BUTT cap and FILL style are restored
            // afterwards for the other users of particlePaint.
            particlePaint.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(sx, sy, sx - len, sy, particlePaint)
            particlePaint.style = Paint.Style.FILL
            particlePaint.strokeCap = Paint.Cap.BUTT
        }
        // "SPEED!" text flash
        val textY = cy - ph * 0.7f + sin(time * 5f) * 4f
        val scale = 1f + sin(time * 8f) * 0.1f
        canvas.save()
        canvas.scale(scale, scale, cx, textY)
        effectTextPaint.color = PowerUpType.SPEED_BURST.color
        effectTextPaint.alpha = alpha
        effectTextPaint.textSize = 26f
        effectTextPaint.setShadowLayer(4f, 0f, 0f, 0xAAFF3D00.toInt())
        canvas.drawText("SPEED!", cx, textY, effectTextPaint)
        effectTextPaint.clearShadowLayer()
        canvas.restore()
    }

    // --- Ghost Effect ---
    private fun drawGhostEffect(canvas: Canvas, cx: Float, cy: Float, pw: Float, ph: Float) {
        val remaining = activeTimers[PowerUpType.GHOST] ?: return
        val alpha = if (remaining < 2f) (remaining / 2f * 255).toInt().coerceIn(0, 255) else 255
        // Expanding ethereal rings around player
        for (i in 0..2) {
            // Three rings with phase from 0 to 2.2, growing from 0.5pw to about 2.04pw.
            val phase = (time * 1.8f + i * 0.9f) % 2.2f
            val r = phase * pw * 0.7f + pw * 0.5f
            val a = ((1f - phase / 2.2f) * 55 * alpha / 255f).toInt().coerceIn(0, 255)
            shieldPaint.color = Color.argb(a, 206, 147, 216)
            shieldPaint.style = Paint.Style.STROKE
            shieldPaint.strokeWidth = 2f
            canvas.drawCircle(cx, cy, r, shieldPaint)
        }
        shieldPaint.style = Paint.Style.FILL
        // Floating energy wisps
        for (i in 0..5) {
            // Mixing in the Double literals makes wt a Double, so the cosine is taken in Double
            // and converted.
            val wt = time * 0.7 + i * 1.05
            // Keep wisps around player with a narrow lateral spread
            val wx = cx + cos(wt).toFloat() * pw * 0.65f
            // Each wisp climbs up to 1.5ph above the centre over 3 seconds and then wraps back.
            // Along the way its alpha falls from 140 and its radius shrinks from 8 to 4.
            val wy = cy - ((time * 1.5f + i * 1.1f) % 3f) * ph * 0.5f
            val wa = ((1f - ((time * 1.5f + i * 1.1f) % 3f) / 3f) * 140 * alpha / 255f).toInt().coerceIn(0, 255)
            particlePaint.color = Color.argb(wa, 206, 147, 216)
            canvas.drawCircle(wx, wy, (1f - ((time * 1.5f + i * 1.1f) % 3f) / 3f) * 4f + 4f, particlePaint)
        }
        // Floating "GHOST" label
        if (remaining > 1f) {
            val ghostPulse = sin(time * 4f) * 4f
            effectTextPaint.color = PowerUpType.GHOST.color
            effectTextPaint.alpha = alpha
            effectTextPaint.textSize = 24f
            effectTextPaint.setShadowLayer(4f, 0f, 0f, 0x88CE93D8.toInt())
            canvas.drawText("GHOST", cx, cy - ph * 0.75f + ghostPulse, effectTextPaint)
            effectTextPaint.clearShadowLayer()
        }
    }

    // --- Timer Bars ---
    private fun drawTimerBars(canvas: Canvas) {
        if (activeTimers.isEmpty()) return
        // Bars at top-left
        val barH = 16f
        val barW = 142f
        val startX = 14f
        val startY = 120f
        var idx = 0
        // One row per active timer, stacked downward every 26 px starting at y 120.
        for ((type, remaining) in activeTimers) {
            // Falls back to the type's duration if no total was recorded.
            val total = activeTotals[type] ?: type.duration
            // Example: 3 s left of a 12 s total gives 0.25, so fillW is 98 × 0.25 = 24.5.
            val progress = (remaining / total).coerceIn(0f, 1f)
            val y = startY + idx * (barH + 10f)
            // Background with rounded rect
            canvas.drawRoundRect(RectF(startX, y, startX + barW, y + barH), 8f, 8f, barBgPaint)
            // Icon dot
            iconPaint.color = type.color
            canvas.drawCircle(startX + 11f, y + barH / 2f, 7f, iconPaint)
            // Mini icon inside circle
            drawMiniIcon(canvas, type, startX + 11f, y + barH / 2f, 7f)
            // Fill bar with gradient
            val fillW = (barW - 44f) * progress
            if (fillW > 0) {
                // A blink below leaves its low alpha, which would scale the gradient.
                barFillPaint.alpha = 255
                // A vertical gradient from the lightened type colour at the top to the darkened
                // one at the bottom.
                barFillPaint.shader = LinearGradient(startX + 22f, y, startX + 22f, y + barH,
                    ShadowRenderer.lightenColor(type.color, 0.2f), ShadowRenderer.darkenColor(type.color, 0.2f), Shader.TileMode.CLAMP)
                canvas.drawRoundRect(RectF(startX + 22f, y + 1f, startX + 22f + fillW, y + barH - 1f), 7f, 7f, barFillPaint)
                barFillPaint.shader = null
            }
            // Border
            canvas.drawRoundRect(RectF(startX, y, startX + barW, y + barH), 8f, 8f, barBorderPaint)
            // Blink when < 2s remaining
            if (remaining < 2f) {
                // A white overlay whose alpha swings between 0 and 100. It runs after the shader
                // is cleared and is the low alpha that the reset above undoes.
                val blink = ((sin(time * 10f) + 1f) / 2f * 100).toInt()
                barFillPaint.color = Color.argb(blink, 255, 255, 255)
                canvas.drawRoundRect(RectF(startX, y, startX + barW, y + barH), 8f, 8f, barFillPaint)
            }
            idx++
        }
    }

    /**
     * Draws a white glyph at alpha 220 over the coloured dot. It leaves iconPaint in FILL at alpha
     * 255 before the next row sets its colour.
     */
    private fun drawMiniIcon(canvas: Canvas, type: PowerUpType, cx: Float, cy: Float, r: Float) {
        iconPaint.color = Color.WHITE
        iconPaint.alpha = 220
        iconPaint.strokeWidth = 1.2f
        when (type) {
            PowerUpType.ROCKET -> {
                iconPaint.style = Paint.Style.FILL
                val rocket = Path()
                rocket.moveTo(cx, cy - r * 0.7f)
                rocket.lineTo(cx - r * 0.4f, cy + r * 0.35f)
                rocket.lineTo(cx + r * 0.4f, cy + r * 0.35f)
                rocket.close()
                canvas.drawPath(rocket, iconPaint)
                canvas.drawCircle(cx, cy + r * 0.55f, r * 0.18f, iconPaint)
            }
            PowerUpType.SHIELD -> {
                iconPaint.style = Paint.Style.STROKE
                canvas.drawCircle(cx, cy, r * 0.6f, iconPaint)
                canvas.drawLine(cx, cy - r * 0.4f, cx, cy + r * 0.4f, iconPaint)
                canvas.drawLine(cx - r * 0.4f, cy, cx + r * 0.4f, cy, iconPaint)
                iconPaint.style = Paint.Style.FILL
            }
            PowerUpType.MAGNET -> {
                iconPaint.style = Paint.Style.STROKE
                canvas.drawArc(RectF(cx - r * 0.5f, cy - r * 0.4f, cx + r * 0.5f, cy + r * 0.4f),
                    0f, 180f, false, iconPaint)
                canvas.drawLine(cx - r * 0.5f, cy, cx - r * 0.5f, cy + r * 0.4f, iconPaint)
                canvas.drawLine(cx + r * 0.5f, cy, cx + r * 0.5f, cy + r * 0.4f, iconPaint)
                iconPaint.style = Paint.Style.FILL
            }
            PowerUpType.DOUBLE_SCORE -> {
                iconPaint.style = Paint.Style.FILL
                // Uses a separate Paint whose text size scales with r, leaving iconPaint's
                // settings untouched.
                val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE; textSize = r * 0.9f
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
                }
                canvas.drawText("2X", cx, cy + r * 0.3f, tp)
            }
            PowerUpType.SLOW_MO -> {
                iconPaint.style = Paint.Style.STROKE
                canvas.drawCircle(cx, cy, r * 0.55f, iconPaint)
                // Clock hands
                canvas.drawLine(cx, cy, cx + r * 0.25f, cy - r * 0.2f, iconPaint)
                canvas.drawLine(cx, cy, cx, cy - r * 0.4f, iconPaint)
                iconPaint.style = Paint.Style.FILL
            }
            PowerUpType.SPEED_BURST -> {
                iconPaint.style = Paint.Style.FILL
                path.reset()
                path.moveTo(cx + r * 0.1f, cy - r * 0.5f)
                path.lineTo(cx - r * 0.3f, cy + r * 0.05f)
                path.lineTo(cx, cy + r * 0.05f)
                path.lineTo(cx - r * 0.1f, cy + r * 0.5f)
                path.lineTo(cx + r * 0.3f, cy - r * 0.05f)
                path.lineTo(cx, cy - r * 0.05f)
                path.close()
                canvas.drawPath(path, iconPaint)
            }
            PowerUpType.GHOST -> {
                iconPaint.style = Paint.Style.FILL
                canvas.drawArc(RectF(cx - r * 0.55f, cy - r * 0.6f, cx + r * 0.55f, cy + r * 0.2f),
                    180f, -180f, false, iconPaint)
                // The two eye dots are drawn in the ghost colour at full alpha over the white
                // shape.
                iconPaint.color = PowerUpType.GHOST.color
            iconPaint.alpha = 255
            canvas.drawCircle(cx - r * 0.2f, cy - r * 0.2f, r * 0.1f, iconPaint)
            canvas.drawCircle(cx + r * 0.2f, cy - r * 0.2f, r * 0.1f, iconPaint)
            }
        }
        iconPaint.alpha = 255
    }

    // --- Game API ---
    fun activatePowerUp(type: PowerUpType) {
        // The total is the upgrade bonus plus the base duration. Re-activating replaces the
        // remaining time instead of adding to it: with 3 s left and a total of 10, the timer
        // becomes 10.
        val totalTime = Upgrades.bonus(type) + type.duration
        activeTimers[type] = totalTime
        activeTotals[type] = totalTime
        if (type == PowerUpType.MAGNET && !magnetParticlesInitialized) {
            initMagnetParticles()
        }
    }

    fun update(dt: Float) {
        time += dt
        // Expired types are collected and removed after the loop, because removing keys while
        // iterating the map would throw ConcurrentModificationException. Reassigning an existing
        // key does not.
        val expired = mutableListOf<PowerUpType>()
        for ((type, remaining) in activeTimers) {
            val newTime = remaining - dt
            // A timer ends once it reaches zero; 0.01 s left with dt 0.016 removes it this frame.
            if (newTime <= 0) expired.add(type) else activeTimers[type] = newTime
        }
        for (type in expired) activeTimers.remove(type)

        // Update magnet particles
        if (isMagnetActive()) {
            for (p in magnetParticles) {
                p.angle += p.speed * dt
                // Particles drift inward at 40 px per second. Below 10 px they respawn at a random
                // angle 100 to 160 px out.
                p.dist -= 40f * dt
                if (p.dist < 10f) {
                    p.dist = 100f + (Math.random() * 60).toFloat()
                    p.angle = (Math.random() * Math.PI * 2).toFloat()
                }
            }
        }
    }

    fun drawActiveEffects(canvas: Canvas, playerX: Float, playerY: Float, playerW: Float, playerH: Float, screenWidth: Float) {
        // playerX and playerY are the top-left of the player's box; playerX is also passed as the
        // left edge for the speed streaks.
        val cx = playerX + playerW / 2
        val cy = playerY + playerH / 2

        // Later effects paint over earlier ones, and the timer bars are drawn last, on top of
        // everything.
        if (isShieldActive()) drawShieldBubble(canvas, cx, cy, playerW, playerH)
        if (isMagnetActive()) drawMagnetField(canvas, cx, cy, playerW, playerH)
        if (activeTimers.containsKey(PowerUpType.DOUBLE_SCORE)) drawDoubleScoreEffect(canvas, cx, playerY)
        if (activeTimers.containsKey(PowerUpType.SLOW_MO)) drawSlowMoEffect(canvas, cx, cy, playerW, playerH)
        if (isSpeedBurstActive()) drawSpeedBurstEffect(canvas, cx, cy, playerW, playerH, playerX)
        if (isGhostActive()) drawGhostEffect(canvas, cx, cy, playerW, playerH)
        drawTimerBars(canvas)
    }

    fun isShieldActive() = activeTimers.containsKey(PowerUpType.SHIELD)
    fun isRocketActive() = activeTimers.containsKey(PowerUpType.ROCKET)
    fun isMagnetActive() = activeTimers.containsKey(PowerUpType.MAGNET)
    fun isSpeedBurstActive() = activeTimers.containsKey(PowerUpType.SPEED_BURST)
    fun isGhostActive() = activeTimers.containsKey(PowerUpType.GHOST)
    /**
     * Returns 2 while double score is active, otherwise 1.
     */
    fun getScoreMultiplier(): Int = if (activeTimers.containsKey(PowerUpType.DOUBLE_SCORE)) 2 else 1
    /**
     * Speed burst is checked first, so when both are active the result is 2.2, not 0.6.
     */
    fun getSpeedMultiplier(): Float = when {
        activeTimers.containsKey(PowerUpType.SPEED_BURST) -> 2.2f
        activeTimers.containsKey(PowerUpType.SLOW_MO) -> 0.6f
        else -> 1f
    }
    /**
     * Ends the shield at once, whatever time is left; its activeTotals entry stays.
     */
    fun consumeShield() { activeTimers.remove(PowerUpType.SHIELD) }
    fun hasActiveEffects() = activeTimers.isNotEmpty()
    /**
     * Clears the timers, totals and particles and rewinds the clock, so the next magnet activation
     * rebuilds its particles.
     */
    fun reset() {
        activeTimers.clear(); activeTotals.clear()
        magnetParticlesInitialized = false; magnetParticles.clear()
        time = 0f
    }
}
