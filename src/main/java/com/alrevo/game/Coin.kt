/*
 * Represents one collectible coin that scrolls left with the world, bobs up and down, and is drawn
 * from a shared sprite or, when there is none, procedurally. update advances the position and two
 * animation clocks; draw reads those clocks to place the bob, squash and sparkles; getRect applies
 * the same bob so the hit box follows what is drawn. Once collected is set, draw skips the coin
 * but update still moves it, so isOffScreen still lets the caller drop it. All paints, the glow
 * gradient and its matrix are created once and changed each frame.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

class Coin(var x: Float, var y: Float) {

        val radius = GameConstants.COIN_RADIUS

        // --- Paints reused every frame
        private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFDAA520.toInt() }
        private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; alpha = 200
        }
        private val sparklePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFD700.toInt(); alpha = 180
        }
        private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
        private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x66FFFFFF
            style = Paint.Style.STROKE
            strokeWidth = 1.5f
        }
        private val symbolPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFB8860B.toInt()
            textSize = radius * 0.9f
            typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }

        // Pre-allocated for reuse in draw()
        private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val spriteRect = RectF()
        /**
         * Built at the origin so it can be moved each frame through glowMatrix instead of being
         * recreated; it fades out over twice the coin radius.
         */
        private val glowGradient = RadialGradient(0f, 0f, radius * 2f, 0x33FFD700, 0, Shader.TileMode.CLAMP)
        private val glowMatrix: Matrix = Matrix()

        /**
         * Seconds accumulated by update; drives the bob, the squash, and the sparkles' twinkle and
         * spacing.
         */
        private var time = 0f
        /**
         * Rotation of the sparkle ring in radians, advancing 3 per second.
         */
        private var sparkleAngle = 0f

        /**
         * draw only reads this to hide the coin; nothing here resets it.
         */
        var collected = false

        /** Y of the surface the coin's drop shadow is cast onto. */
        var groundY: Float = 0f

        /**
         * Moves the coin left by speed times dt (speed 300 and dt 0.016 shift it 4.8 px) and
         * advances both clocks by the same dt.
         */
        fun update(dt: Float, speed: Float) {
            x -= speed * dt
            time += dt
            sparkleAngle += dt * 3f
        }

        fun draw(canvas: Canvas) {
            if (collected) return

            // Bobs up to 10 px either way with a period of 2π/3 s (about 2.1 s); getRect repeats
            // this formula so collisions match the drawn height.
            val bobY = y + sin(time * 3f) * 10f
            // The shadow is cast from the coin's bottom edge onto groundY and is 1.5 radii wide.
            ShadowRenderer.drawDropShadow(canvas, x, bobY + radius, groundY, radius * 1.5f)

            // A null sprite selects the procedural branch, which repeats the same bob, glow and
            // sparkles.
            val sprite = SpriteManager.getCoinBitmap()

            if (sprite != null) {
                // --- Draw sprite coin with glow and animated sparkles ---
                // Glow (reuse pre-allocated gradient, only update center position)
                glowMatrix.setTranslate(x, bobY)
                glowGradient.setLocalMatrix(glowMatrix)
                glowPaint.shader = glowGradient
                canvas.drawCircle(x, bobY, radius * 2f, glowPaint)
                glowPaint.shader = null

                // Horizontal squash (spinning effect), Y unchanged
                val squash = kotlin.math.abs(cos(time * 4f)).coerceAtLeast(0.3f)
                // The scale sits between save and restore, so only the coin body is squashed and
                // the sparkles drawn after it are not.
                canvas.save()
                canvas.scale(squash, 1f, x, bobY)
                spriteRect.set(x - radius, bobY - radius, x + radius, bobY + radius)
                canvas.drawBitmap(sprite, null, spriteRect, spritePaint)
                canvas.restore()

                // Animated sparkles (same style as procedural coin)
                for (i in 0 until 4) {
                    // Four sparkles a quarter turn apart, rotating together with sparkleAngle.
                    val angle = sparkleAngle + i * (Math.PI.toFloat() / 2f)
                    // Each sparkle drifts 3 px in and out around a ring 8 px outside the edge,
                    // offset from its neighbours by 2 radians of phase.
                    val dist = radius + 8f + sin(time * 5 + i * 2) * 3f
                    val sx = x + cos(angle) * dist
                    val sy = bobY + sin(angle) * dist
                    // Maps sin from -1..1 onto 0..180, so sparkles fade fully out and never pass
                    // alpha 180; sin = 0 gives 90.
                    val alpha = ((sin(time * 4 + i) + 1f) / 2f * 180).toInt()
                    sparklePaint.alpha = alpha.coerceIn(0, 255)
                    // 4-pointed star sparkle
                    canvas.drawCircle(sx, sy, 2f, sparklePaint)
                    // One paint draws a filled dot and then a stroked cross; style goes back to
                    // FILL at the end of each pass so the next dot is filled.
                    sparklePaint.strokeWidth = 0.8f
                    sparklePaint.style = Paint.Style.STROKE
                    canvas.drawLine(sx - 3f, sy, sx + 3f, sy, sparklePaint)
                    canvas.drawLine(sx, sy - 3f, sx, sy + 3f, sparklePaint)
                    sparklePaint.style = Paint.Style.FILL
                }
            } else {
                // --- Procedural drawing (fallback when the sprite is unavailable) ---
                // Outer glow (reuse pre-allocated gradient, only update center position)
                glowMatrix.setTranslate(x, bobY)
                glowGradient.setLocalMatrix(glowMatrix)
                glowPaint.shader = glowGradient
                canvas.drawCircle(x, bobY, radius * 2f, glowPaint)
                glowPaint.shader = null

                // |cos(4t)| repeats every π/4 s; at t = 0.4 it is about 0.03, which the clamp
                // below raises to 0.3 so the coin never vanishes edge-on.
                val squash = kotlin.math.abs(cos(time * 4f))
                canvas.save()
                val scaleX = squash.coerceAtLeast(0.3f)
                canvas.scale(scaleX, 1f, x, bobY)

                // This gradient depends on the current position, so it is built each frame rather
                // than reused like the glow.
                outerPaint.shader = RadialGradient(
                    x, bobY, radius,
                    0xFFDAA520.toInt(), 0xFF8B6914.toInt(),
                    Shader.TileMode.CLAMP
                )
                canvas.drawCircle(x, bobY, radius, outerPaint)
                outerPaint.shader = null

                innerPaint.shader = RadialGradient(
                    x - radius * 0.3f, bobY - radius * 0.3f, radius * 1.2f,
                    intArrayOf(0xFFFFF9C4.toInt(), 0xFFFFF176.toInt(), 0xFFFFD700.toInt(), 0xFFB8860B.toInt()),
                    floatArrayOf(0f, 0.3f, 0.6f, 1f),
                    Shader.TileMode.CLAMP
                )
                canvas.drawCircle(x, bobY, radius - 3f, innerPaint)
                innerPaint.shader = null

                // Dimmed for the face outline, then set back to the constructor value before the
                // highlight arc.
                edgePaint.color = 0x55FFFFFF
                canvas.drawCircle(x, bobY, radius - 3f, edgePaint)

                // The symbol is hidden near edge-on and fades with the squash; scaleX 0.8 gives
                // alpha 204.
                if (scaleX > 0.5f) {
                    symbolPaint.alpha = (scaleX * 255).toInt().coerceIn(0, 255)
                    canvas.drawText("$", x, bobY + radius * 0.3f, symbolPaint)
                }

                edgePaint.color = 0x66FFFFFF
                canvas.drawArc(
                    RectF(x - radius + 3f, bobY - radius + 3f, x + radius - 3f, bobY + radius - 3f),
                    200f, 120f, false, edgePaint
                )

                canvas.drawCircle(x - radius * 0.25f, bobY - radius * 0.25f, radius * 0.22f, shinePaint)
                // The second, smaller highlight is fainter; alpha then returns to 200 for the next
                // frame's first highlight.
                shinePaint.alpha = 120
                canvas.drawCircle(x + radius * 0.15f, bobY + radius * 0.15f, radius * 0.1f, shinePaint)
                shinePaint.alpha = 200

                canvas.restore()

                for (i in 0 until 4) {
                    val angle = sparkleAngle + i * (Math.PI.toFloat() / 2f)
                    val dist = radius + 8f + sin(time * 5 + i * 2) * 3f
                    val sx = x + cos(angle) * dist
                    val sy = bobY + sin(angle) * dist
                    val alpha = ((sin(time * 4 + i) + 1f) / 2f * 180).toInt()
                    sparklePaint.alpha = alpha.coerceIn(0, 255)
                    canvas.drawCircle(sx, sy, 2f, sparklePaint)
                    sparklePaint.strokeWidth = 0.8f
                    sparklePaint.style = Paint.Style.STROKE
                    canvas.drawLine(sx - 3f, sy, sx + 3f, sy, sparklePaint)
                    canvas.drawLine(sx, sy - 3f, sx, sy + 3f, sparklePaint)
                    sparklePaint.style = Paint.Style.FILL
                }
            }
        }

        /**
         * Fills the given RectF so callers can reuse one instance; the box uses the bobbed centre
         * but ignores the horizontal squash.
         */
        fun getRect(out: RectF = RectF()): RectF {
            val bobY = y + sin(time * 3f) * 10f
            out.set(x - radius, bobY - radius, x + radius, bobY + radius)
            return out
        }

        /**
         * True only once the right edge is more than 20 px left of x = 0, that is, x < -20 -
         * radius.
         */
        fun isOffScreen(): Boolean {
            return x + radius < -20f
        }
    }
