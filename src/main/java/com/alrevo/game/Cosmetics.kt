/*
 * Holds the currently chosen hat and trail and draws them onto a Canvas with one shared Paint,
 * stroke Paint and Path. drawHat builds each hat from a base point and the avatar width, with the
 * hat height fixed at 62% of that width. drawTrailPoint draws one particle whose colour comes from
 * its index and whose size and opacity shrink as its age rises from 0 to 1. Both methods change
 * the same Paint and Path before every shape, so calls from different threads would interfere with
 * each other.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.sin

/** Cosmetic hats (worn by the Runner) and trail effects purchased with coins. */
object Cosmetics {

    /**
     * Price is in coins, and NONE is free; labelKey is a lookup key, not display text.
     */
    enum class Hat(val price: Int, val labelKey: String) {
        NONE(0, "hat_none"),
        PARTY(250, "hat_party"),
        CAP(300, "hat_cap"),
        CROWN(400, "hat_crown"),
        HALO(500, "hat_halo")
    }

    enum class Trail(val price: Int, val labelKey: String) {
        NONE(0, "trail_none"),
        FIRE(350, "trail_fire"),
        RAINBOW(450, "trail_rainbow"),
        STARS(550, "trail_stars")
    }

    /**
     * Volatile makes a new selection visible to a thread that reads it to draw, but it does not
     * make a read-then-write sequence atomic.
     */
    @Volatile var hat: Hat = Hat.NONE
    @Volatile var trail: Trail = Trail.NONE

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()
    private val rainbow = intArrayOf(
        0xFFFF5252.toInt(), 0xFFFFA726.toInt(), 0xFFFFEE58.toInt(),
        0xFF66BB6A.toInt(), 0xFF42A5F5.toInt(), 0xFFAB47BC.toInt()
    )

    /**
     * Draws the given hat with its base centred at ([cx], [baseY]),
     * sized to [w] (the avatar width).
     */
    fun drawHat(canvas: Canvas, which: Hat, cx: Float, baseY: Float, w: Float) {
        // For example, w = 100 gives h = 62, so most hats reach 62 units above baseY.
        val h = w * 0.62f
        when (which) {
            Hat.NONE -> {}
            Hat.PARTY -> {
                path.reset()
                path.moveTo(cx - w / 2, baseY)
                path.lineTo(cx + w / 2, baseY)
                // The apex sits 0.12w right of centre, which tilts the cone; the bobble below is
                // drawn on the same point.
                path.lineTo(cx + w * 0.12f, baseY - h)
                path.close()
                // A new gradient is created on every call, running from the bottom-left corner to
                // the apex.
                paint.shader = LinearGradient(
                    cx - w / 2, baseY, cx + w / 2, baseY - h,
                    0xFFFF5FA2.toInt(), 0xFF8E6BFF.toInt(), Shader.TileMode.CLAMP
                )
                canvas.drawPath(path, paint)
                // The shader is cleared so that later solid fills use paint.color again.
                paint.shader = null
                paint.color = 0xFFFFEB3B.toInt()
                canvas.drawCircle(cx + w * 0.12f, baseY - h, w * 0.11f, paint)
            }
            Hat.CAP -> {
                paint.color = 0xFF2196F3.toInt()
                // A 180° start with a 180° sweep fills the upper half of the oval. Its flat edge
                // lies on the oval's centre line, about 0.33h above baseY.
                canvas.drawArc(
                    android.graphics.RectF(cx - w / 2, baseY - h, cx + w / 2, baseY + h * 0.35f),
                    180f, 180f, true, paint
                )
                paint.color = 0xFF1565C0.toInt()
                // The brim reaches from 0.72w to 0.30w left of centre, so it sticks out on one
                // side only.
                val brim = android.graphics.RectF(
                    cx - w * 0.72f, baseY - h * 0.18f, cx - w * 0.30f, baseY + h * 0.02f
                )
                canvas.drawRoundRect(brim, w * 0.06f, w * 0.06f, paint)
                paint.color = 0xFFFFFFFF.toInt()
                canvas.drawCircle(cx, baseY - h * 0.55f, w * 0.09f, paint)
            }
            Hat.CROWN -> {
                paint.color = 0xFFFFD700.toInt()
                path.reset()
                // These seven points trace the outline: a centre peak at full height, side peaks
                // at 0.55h and dips at 0.22h.
                path.moveTo(cx - w / 2, baseY)
                path.lineTo(cx - w / 2, baseY - h * 0.55f)
                path.lineTo(cx - w * 0.25f, baseY - h * 0.22f)
                path.lineTo(cx, baseY - h)
                path.lineTo(cx + w * 0.25f, baseY - h * 0.22f)
                path.lineTo(cx + w / 2, baseY - h * 0.55f)
                path.lineTo(cx + w / 2, baseY)
                path.close()
                canvas.drawPath(path, paint)
                paint.color = 0xFFE53935.toInt()
                canvas.drawCircle(cx, baseY - h * 0.28f, w * 0.09f, paint)
                paint.color = 0xFF29B6F6.toInt()
                canvas.drawCircle(cx - w * 0.3f, baseY - h * 0.2f, w * 0.06f, paint)
                canvas.drawCircle(cx + w * 0.3f, baseY - h * 0.2f, w * 0.06f, paint)
            }
            Hat.HALO -> {
                strokePaint.color = 0xFFFFE45C.toInt()
                strokePaint.strokeWidth = w * 0.1f
                // Two strokes go over the same oval: a thin opaque ring, then a wider translucent
                // glow. The oval floats 0.45h to 0.85h above the base.
                val halo = android.graphics.RectF(
                    cx - w * 0.42f, baseY - h * 0.85f, cx + w * 0.42f, baseY - h * 0.45f
                )
                canvas.drawOval(halo, strokePaint)
                strokePaint.color = 0x66FFF59D
                strokePaint.strokeWidth = w * 0.18f
                canvas.drawOval(halo, strokePaint)
            }
        }
    }

    /**
     * Draws one trail particle. [age] is 0 (new) .. 1 (about to fade out).
     */
    fun drawTrailPoint(
        canvas: Canvas, which: Trail, x: Float, y: Float, age: Float, i: Int, scale: Float
    ) {
        // Age 0 gives 190, age 0.5 gives 95 and age 1 gives 0; coerceIn clamps ages outside 0..1.
        val alpha = ((1f - age) * 190).toInt().coerceIn(0, 255)
        when (which) {
            Trail.NONE -> return
            Trail.FIRE -> {
                // Even and odd indices alternate between the two colours.
                paint.color = if (i % 2 == 0) 0xFFFF7043.toInt() else 0xFFFFC107.toInt()
                paint.alpha = alpha
                // Fire drifts upward by up to 26 * scale and shrinks from radius 13 * scale to
                // 4 * scale as it ages.
                canvas.drawCircle(x, y - age * 26f * scale, (13f - age * 9f) * scale, paint)
            }
            Trail.RAINBOW -> {
                // The index cycles through the six rainbow colours.
                paint.color = rainbow[i % rainbow.size]
                paint.alpha = alpha
                canvas.drawCircle(x, y, (12f - age * 7f) * scale, paint)
            }
            Trail.STARS -> {
                paint.color = if (i % 2 == 0) 0xFFFFD700.toInt() else 0xFFFFFFFF.toInt()
                paint.alpha = alpha
                // The outer radius goes from 11 × scale to 4 × scale, and the inner points sit at
                // 0.45 of it.
                val outer = (11f - age * 7f) * scale
                path.reset()
                // Each outer point lies 72° apart, starting straight up at −90°, and is followed
                // by an inner point 36° later, giving a ten-vertex star.
                for (p in 0 until 5) {
                    val a1 = Math.toRadians((-90 + p * 72).toDouble())
                    val a2 = Math.toRadians((-90 + p * 72 + 36).toDouble())
                    val ox = x + cos(a1).toFloat() * outer
                    val oy = y + sin(a1).toFloat() * outer
                    if (p == 0) path.moveTo(ox, oy) else path.lineTo(ox, oy)
                    path.lineTo(x + cos(a2).toFloat() * outer * 0.45f, y + sin(a2).toFloat() * outer * 0.45f)
                }
                path.close()
                canvas.drawPath(path, paint)
            }
        }
        // Full alpha is restored so the shared paint is not left faded.
        paint.alpha = 255
    }
}
