/*
 * Draws a character frame fitted into a box and gives per-type face placement. draw scales the
 * bitmap to fit, anchors it bottom-centre, then layers a faint warm silhouette shifted up-left as
 * a rim, the full frame, and a dark silhouette over the lower 40 percent. SRC_IN filters keep the
 * bitmap's alpha but replace its colour. The Paints and rectangles are shared fields, so every
 * call changes the same objects.
 */
package com.alrevo.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import kotlin.math.min

object HeroArt {
    private val body = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val target = RectF()
    private val rim = RectF()
    private val warm = PorterDuffColorFilter(0xFFFFE6B2.toInt(), PorterDuff.Mode.SRC_IN)
    private val dark = PorterDuffColorFilter(0xFF142437.toInt(), PorterDuff.Mode.SRC_IN)

    data class Face(val x: Float, val y: Float, val width: Float, val tilt: Float = 0f)

    /**
     * Ducking adds 0.090 to y and 8 to tilt; CORAL_BLOB ducking gives y 0.370 and tilt 1.
     */
    fun face(type: CharacterType, ducking: Boolean = false) = when (type) {
        CharacterType.NINJA -> Face(0.600f, 0.270f, 0.570f)
        CharacterType.ROBOT -> Face(0.540f, 0.270f, 0.570f)
        CharacterType.PRINCESS -> Face(0.580f, 0.230f, 0.440f)
        CharacterType.FIRE -> Face(0.570f, 0.290f, 0.530f)
        CharacterType.ALIEN -> Face(0.570f, 0.270f, 0.630f)
        CharacterType.CORAL_BLOB -> Face(0.720f, 0.280f, 0.400f, -7f)
    }.let { face ->
        if (ducking) face.copy(y = face.y + 0.090f, tilt = face.tilt + 8f) else face
    }

    fun draw(c: Canvas, frame: Bitmap, type: CharacterType, x: Float, y: Float, w: Float, h: Float, alpha: Float = 1f) {
        // The smaller ratio keeps the aspect: a 200×100 frame in a 100×100 box scales by 0.5 to
        // 100×50, placed at y + 50.
        val scale = min(w / frame.width, h / frame.height)
        val dw = frame.width * scale
        val dh = frame.height * scale
        target.set(x + (w - dw) / 2f, y + h - dh, x + (w + dw) / 2f, y + h)
        val outline = (w * 0.008f).coerceAtLeast(1f)
        rim.set(target); rim.offset(-outline, -outline)
        edge.colorFilter = warm
        edge.alpha = (95 * alpha).toInt().coerceIn(0, 255)
        c.drawBitmap(frame, null, rim, edge)
        body.alpha = (255 * alpha).toInt().coerceIn(0, 255)
        c.drawBitmap(frame, null, target, body)
        c.save()
        c.clipRect(target.left, target.top + target.height() * 0.60f, target.right, target.bottom)
        shade.colorFilter = dark
        shade.alpha = (alpha * if (type == CharacterType.ROBOT) 34 else 22).toInt().coerceIn(0, 255)
        c.drawBitmap(frame, null, target, shade)
        c.restore()
    }
}
