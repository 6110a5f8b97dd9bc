/*
 * Draws a scrolling backdrop in three calls: far landmarks under a haze gradient, a ground strip
 * with moving stripes, and a foreground silhouette, each shifted by the travel distance given to
 * update at its own rate (0.23, 1.0 and 1.08 times distance). update must run before drawing so
 * distance, time and the crossfade are current; reset starts a theme with no fade. A theme change
 * crossfades landmarks and ground colors through previous and blend, while the foreground switches
 * at once. One Paint, Path and RectF serve every shape, so each step sets color, alpha and style
 * first; sizes are in units of a 1080-pixel-tall screen, scaled by h / 1080.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.sin

/** Animated multi-layer procedural scenery with time-based biome blending. */
class WorldScenery {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val rect = RectF()
    private var distance = 0f
    /**
     * Advances only while motion is not reduced; it drives only the jungle streaks, so with
     * reduced set they freeze.
     */
    private var time = 0f
    private var type = BackgroundType.CITY
    private var previous = BackgroundType.CITY
    /**
     * Weight of the current theme from 0 to 1; at 1 the previous theme is no longer drawn or mixed
     * in.
     */
    private var blend = 1f
    /**
     * Cached gradient, rebuilt only when ground or scale differs from the values it was made for.
     */
    private var haze: LinearGradient? = null
    private var hazeGround = -1f
    private var hazeScale = -1f
    private val palettes = BackgroundType.entries.associateWith { palette(it) }
    /**
     * Scratch for the three blended ground colors, refilled on each drawGround instead of
     * allocating.
     */
    private val colors = IntArray(3)

    /**
     * previous equals the new theme and blend is 1, so no crossfade follows a reset.
     */
    fun reset(theme: BackgroundType) { distance = 0f; time = 0f; type = theme; previous = theme; blend = 1f }
    fun update(dt: Float, travel: Float, theme: BackgroundType, reduced: Boolean) {
        // distance is replaced, not added to, so travel must be the total so far; on a theme
        // change the outgoing target becomes previous and blend restarts at 0, even if an earlier
        // fade was still running.
        distance = travel; if (!reduced) time += dt; if (theme != type) { previous = type; type = theme; blend = 0f }
        // A full fade takes 2 units of dt, e.g. 125 calls at dt 0.016; the call that detects the
        // change already advances blend to dt * 0.5.
        blend = (blend + dt * .5f).coerceAtMost(1f)
    }

    fun drawFar(canvas: Canvas, w: Float, h: Float, ground: Float, cameraY: Float) {
        // The outgoing landmark goes down first at 1 - blend alpha, then the current one over it
        // at blend, e.g. 0.3 and 0.7 partway through.
        if (blend < 1f) landmark(canvas, w, h, ground, previous, 1f - blend, cameraY)
        landmark(canvas, w, h, ground, type, blend, cameraY)
        val scale = h / 1080f
        if (haze == null || hazeGround != ground || hazeScale != scale) {
            hazeGround = ground; hazeScale = scale
            // The top color has no alpha byte, so the band fades from fully clear 430 scaled units
            // above ground to partly opaque at ground.
            haze = LinearGradient(0f, ground - 430 * scale, 0f, ground, 0x152634, 0x99152634.toInt(), Shader.TileMode.CLAMP)
        }
        // Alpha is reset to 255 so only the gradient's own alpha applies; the shader is cleared
        // afterwards so later solid fills are not shaded.
        paint.shader = haze; paint.alpha = 255; canvas.drawRect(0f, ground - 430 * scale, w, ground, paint); paint.shader = null
    }

    fun drawForeground(canvas: Canvas, w: Float, h: Float, ground: Float) {
        // With s = scale, x0 runs from w + 200s down toward -300s before wrapping; at w 1920, h
        // 1080 and distance 1000 the span is 2420 and x0 is 2120 - 1080 = 1040.
        val scale = h / 1080f; val span = w + 500f * scale; val x0 = w + 200f * scale - (distance * 1.08f % span)
        // Only type is read here, so the foreground changes shape at once on a theme switch, with
        // no fade.
        color(if (type == BackgroundType.JUNGLE) 0xFF152F2A.toInt() else 0xFF172733.toInt(), .7f)
        when (type) {
            // Seven spikes 25 scaled units apart whose tips vary by sin(i * 2.1) times 12 scaled
            // units.
            BackgroundType.JUNGLE -> for (i in 0..6) { val x = x0 + 25f * i * scale; path.reset(); path.moveTo(x - 16f * scale, h + 16f * scale); path.lineTo(x + 8f * scale, ground + 75f * scale + sin(i * 2.1f) * 12f * scale); path.lineTo(x + 28f * scale, h + 16f * scale); path.close(); canvas.drawPath(path, paint) }
            BackgroundType.DESERT -> { canvas.drawOval(x0, ground + 100f * scale, x0 + 210f * scale, h + 60f * scale, paint); canvas.drawOval(x0 - 60f * scale, ground + 135f * scale, x0 + 100f * scale, h + 40f * scale, paint) }
            BackgroundType.CITY -> { canvas.drawRoundRect(x0, ground + 90f * scale, x0 + 140f * scale, h + 40f * scale, 12f * scale, 12f * scale, paint); color(0xFF99BAC8.toInt(), .2f); for (j in 0..2) canvas.drawRect(x0 + 18f * scale, ground + (110 + j * 20) * scale, x0 + 122f * scale, ground + (116 + j * 20) * scale, paint) }
            BackgroundType.SPACE -> { canvas.drawRoundRect(x0, ground + 96f * scale, x0 + 200f * scale, h + 40f * scale, 18f * scale, 18f * scale, paint); color(0xFF7BAFD2.toInt(), .3f); canvas.drawCircle(x0 + 100f * scale, ground + 140f * scale, 20f * scale, paint) }
        }
    }

    fun drawGround(canvas: Canvas, w: Float, h: Float, ground: Float) {
        val scale = h / 1080f; val from = palettes.getValue(previous); val to = palettes.getValue(type)
        // Each RGB channel moves linearly from the previous palette to the current one by blend: a
        // red of 100 going to 200 at blend 0.25 gives 125; Color.rgb makes the result opaque.
        for (i in 0..2) colors[i] = Color.rgb((Color.red(from[i]) + (Color.red(to[i]) - Color.red(from[i])) * blend).toInt(), (Color.green(from[i]) + (Color.green(to[i]) - Color.green(from[i])) * blend).toInt(), (Color.blue(from[i]) + (Color.blue(to[i]) - Color.blue(from[i])) * blend).toInt())
        // Body first, then the 24-unit top band and 3-unit highlight over it; every rectangle runs
        // from -80 to w + 100 scaled units, past both side edges.
        color(colors[1]); canvas.drawRect(-80 * scale, ground, w + 100 * scale, h + 100 * scale, paint)
        color(colors[0]); canvas.drawRect(-80 * scale, ground, w + 100 * scale, ground + 24 * scale, paint)
        color(colors[2], .8f); canvas.drawRect(-80 * scale, ground, w + 100 * scale, ground + 3 * scale, paint)
        val spacing = 170f * scale; color(colors[2], .22f); paint.strokeWidth = 2f * scale
        // Starting one spacing left of zero and shifting by distance modulo spacing moves the
        // stripes at 1.0 times distance, wrapping every 170 scaled units; the loop stops one
        // spacing past w.
        var x = -spacing - distance % spacing
        while (x < w + spacing) {
            // Each stripe is a short slant down-left, then a vertical line to the bottom.
            canvas.drawLine(x, ground + 6f * scale, x - 28f * scale, ground + 24f * scale, paint)
            canvas.drawLine(x - 28f * scale, ground + 26f * scale, x - 28f * scale, h, paint)
            x += spacing
        }
        color(0xFF071722.toInt(), .18f); canvas.drawRect(-80 * scale, ground + 24 * scale, w + 100 * scale, ground + 34 * scale, paint)
    }

    private fun landmark(canvas: Canvas, w: Float, h: Float, ground: Float, theme: BackgroundType, alpha: Float, cameraY: Float) {
        // variant counts completed passes modulo 3, so each wrap shows the next variant: with w
        // 1920 and scale 1 the span is 2820, and distance 20000 gives 4600 / 2820, pass 1, variant
        // 1.
        val scale = h / 1080f; val landmarkSpan = w + 900f * scale; val variant = (distance * .23f / landmarkSpan).toInt() % 3
        // Same example: x = 2140 - 1780 = 360. The landmark follows 22% of cameraY, and after
        // canvas.scale all coordinates below are in 1080-reference units; the restore at the end
        // undoes both.
        val x = w + 220f * scale - (distance * .23f % landmarkSpan); canvas.save(); canvas.translate(x, ground - 36 * scale + cameraY * .22f); canvas.scale(scale, scale)
        when (theme) {
            // Streak y is -230 + (time * 38 + i * 44) % 230, so each slides down 38 units per unit
            // of time and jumps back after 230.
            BackgroundType.JUNGLE -> { color(0xFF274B46.toInt(), .7f * alpha); repeat(4) { box(canvas, -170f + it * 28f, -120f - it * 56f, 340f - it * 56f, 56f) }; if (variant != 1) { color(0xFF73D9D5.toInt(), .55f * alpha); box(canvas, -36f, -240f, 72f, 245f); color(0xFFC5FFF0.toInt(), .6f * alpha); repeat(6) { i -> box(canvas, -27f + (i % 3) * 19f, -230f + (((time * 38f + i * 44f) % 230f)), 5f, 34f) } }; color(0xFF153D35.toInt(), alpha); box(canvas, -206f, -300f, 23f, 320f); box(canvas, 190f, -264f, 22f, 284f); canvas.drawOval(-278f, -375f, -102f, -242f, paint); canvas.drawOval(120f, -350f, 294f, -216f, paint) }
            BackgroundType.DESERT -> { color(0xFFB88D61.toInt(), .75f * alpha); path.reset(); path.moveTo(-250f, 0f); path.lineTo(-65f, -260f); path.lineTo(130f, 0f); path.close(); canvas.drawPath(path, paint); color(0xFFDAB48B.toInt(), .7f * alpha); path.reset(); path.moveTo(-65f, -260f); path.lineTo(-20f, 0f); path.lineTo(130f, 0f); path.close(); canvas.drawPath(path, paint); if (variant != 0) { color(0xFF826956.toInt(), alpha); box(canvas, 180f, -220f, 36f, 220f); box(canvas, 320f, -220f, 36f, 220f); box(canvas, 175f, -244f, 186f, 30f) } }
            // Building heights are 140 + ((i * 71 + variant * 43) % 190), from 140 to 329; i 1
            // with variant 2 gives 157, so 297 units.
            BackgroundType.CITY -> { color(0xFF3F5E74.toInt(), alpha * .8f); repeat(4) { i -> val buildingHeight = 140f + ((i * 71 + variant * 43) % 190); box(canvas, -220f + i * 120f, -buildingHeight, 98f, buildingHeight) }; color(0xFFF1D6A0.toInt(), alpha * .6f); repeat(4) { i -> repeat(3) { j -> box(canvas, -202f + i * 120f, -112f + j * 32f, 14f, 14f) } }; color(0xFF273F52.toInt(), alpha); box(canvas, -300f, -56f, 740f, 32f); repeat(5) { i -> box(canvas, -260f + i * 150f, -24f, 24f, 70f) }; if (variant == 2) { color(0xFF6B8792.toInt(), alpha); box(canvas, -34f, -360f, 20f, 335f); canvas.drawCircle(-24f, -360f, 50f, paint) } }
            // The ring is a 16-unit stroke rotated -24 degrees about the large circle's center (0,
            // -180) inside its own save/restore; style returns to FILL before the variant boxes.
            BackgroundType.SPACE -> { color(0xFF767A9B.toInt(), .75f * alpha); canvas.drawCircle(0f, -180f, 122f, paint); color(0xFF4E536F.toInt(), .7f * alpha); canvas.drawCircle(33f, -140f, 75f, paint); color(0xFFABCFDE.toInt(), alpha * .8f); paint.style = Paint.Style.STROKE; paint.strokeWidth = 16f; canvas.save(); canvas.rotate(-24f, 0f, -180f); canvas.drawOval(-200f, -232f, 200f, -128f, paint); canvas.restore(); paint.style = Paint.Style.FILL; if (variant != 1) { color(0xFF65738A.toInt(), alpha); box(canvas, 260f, -126f, 80f, 130f); box(canvas, 214f, -150f, 172f, 20f) } }
        }
        // Leaves the shared paint opaque for whatever draws next.
        canvas.restore(); paint.alpha = 255
    }

    /**
     * The 6-unit corner radius is in current canvas units, so inside landmark it shrinks with
     * scale.
     */
    private fun box(canvas: Canvas, x: Float, y: Float, w: Float, h: Float) { rect.set(x, y, x + w, y + h); canvas.drawRoundRect(rect, 6f, 6f, paint) }
    /**
     * Alpha is set after color because setting color also replaces alpha with the color's own
     * alpha byte; 0.7 becomes 178 and the clamp keeps out-of-range factors within 0..255, while
     * clearing the shader and forcing FILL keep haze or ring settings from leaking.
     */
    private fun color(value: Int, alpha: Float = 1f) { paint.shader = null; paint.color = value; paint.alpha = (255 * alpha).toInt().coerceIn(0, 255); paint.style = Paint.Style.FILL }
    /**
     * By their use in drawGround, index 0 is the top band, 1 the body, and 2 the highlight and
     * stripes.
     */
    private fun palette(type: BackgroundType) = when (type) { BackgroundType.JUNGLE -> intArrayOf(0xFF577760.toInt(), 0xFF253D38.toInt(), 0xFF98B79C.toInt()); BackgroundType.DESERT -> intArrayOf(0xFFCDA879.toInt(), 0xFF73533E.toInt(), 0xFFEBD2A6.toInt()); BackgroundType.CITY -> intArrayOf(0xFF697A8A.toInt(), 0xFF2E3D4B.toInt(), 0xFFA9BCC5.toInt()); BackgroundType.SPACE -> intArrayOf(0xFF727797.toInt(), 0xFF30324B.toInt(), 0xFFB2CCE1.toInt()) }
}
