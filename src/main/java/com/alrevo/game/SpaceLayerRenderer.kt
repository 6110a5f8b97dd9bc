package com.alrevo.game

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.sin

/**
 * Space world scenery, the fourth beside the city, desert and jungle renderers: stars and a
 * ringed planet far away, a cratered moon ridge in the middle, rocks, crystals and little domes
 * near the track, and a grey moon surface with craters as the ground.
 */
class SpaceLayerRenderer {

    private var groundY = 0f
    private var screenW = 0f
    private var time = 0f
    /** How far the ground has scrolled, in px; its craters repeat every [CRATER_SPACING], big and small in turn. */
    private var groundScroll = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val oval = RectF()

    data class Star(var x: Float, var y: Float, var size: Float, var phase: Float)
    data class Ridge(var x: Float, var width: Float, var height: Float)
    /** kind 0 rock, 1 crystal, 2 dome. */
    data class Prop(var x: Float, var size: Float, var kind: Int, var color: Int)

    private val stars = mutableListOf<Star>()
    private val ridges = mutableListOf<Ridge>()
    private val props = mutableListOf<Prop>()
    private var planetX = 0f

    private val crystalColors = intArrayOf(0xFF80DEEA.toInt(), 0xFFCE93D8.toInt(), 0xFFA5D6A7.toInt(), 0xFFFFAB91.toInt())

    private fun rnd(from: Float, until: Float) = from + (Math.random() * (until - from)).toFloat()

    private fun newProp(x: Float) = Prop(x, rnd(10f, 26f), (Math.random() * 3).toInt(), crystalColors[(Math.random() * crystalColors.size).toInt()])

    fun initElements(screenWidth: Float, screenHeight: Float, gY: Float) {
        screenW = screenWidth
        groundY = gY
        stars.clear()
        for (i in 0 until 60) stars.add(Star(rnd(0f, screenWidth), rnd(0f, gY * 0.7f), rnd(0.8f, 2.2f), rnd(0f, 6.28f)))
        planetX = screenWidth * 0.72f

        ridges.clear()
        var curX = -40f
        while (curX < screenWidth + 150f) {
            val w = rnd(90f, 180f)
            ridges.add(Ridge(curX, w, rnd(0.10f, 0.22f) * gY))
            curX += w * 0.6f
        }

        props.clear()
        curX = rnd(0f, 80f)
        while (curX < screenWidth + 200f) {
            props.add(newProp(curX))
            curX += rnd(90f, 200f)
        }
    }

    fun update(dt: Float, speed: Float) {
        time += dt
        // Wraps every two spacings, so the big/small alternation does not jump.
        groundScroll = (groundScroll + speed * dt) % (2 * CRATER_SPACING)

        // Parallax factors as in the other worlds: far 0.05 (the planet only), mid 0.3, near 0.75.
        planetX -= speed * dt * 0.05f
        if (planetX < -screenW * 0.2f) planetX = screenW * 1.2f
        for (s in stars) {
            s.x -= speed * dt * 0.02f
            if (s.x < 0f) s.x += screenW
        }

        for (r in ridges) r.x -= speed * dt * 0.3f
        // A ridge that has left the screen is moved behind the rightmost one.
        var maxX = ridges.maxOfOrNull { it.x + it.width } ?: 0f
        for (r in ridges) if (r.x + r.width < -20f) {
            r.width = rnd(90f, 180f)
            r.height = rnd(0.10f, 0.22f) * groundY
            r.x = maxX - r.width * 0.4f
            maxX = r.x + r.width
        }

        for (p in props) p.x -= speed * dt * 0.75f
        maxX = props.maxOfOrNull { it.x } ?: screenW
        for (p in props) if (p.x + p.size * 2f < -20f) {
            val fresh = newProp(maxOf(maxX, screenW) + rnd(90f, 200f))
            p.x = fresh.x; p.size = fresh.size; p.kind = fresh.kind; p.color = fresh.color
            maxX = p.x
        }
    }

    // Stars twinkle; the planet is left out when a space background picture is drawn behind.
    fun drawFarLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        for (s in stars) {
            val twinkle = 0.55f + 0.45f * sin(time * 2.5f + s.phase)
            detailPaint.color = 0xFFFFFFFF.toInt()
            detailPaint.alpha = (255 * twinkle).toInt().coerceIn(0, 255)
            canvas.drawCircle(s.x, s.y, s.size, detailPaint)
        }
        detailPaint.alpha = 255

        if (SpriteManager.getBackground(BackgroundType.SPACE) == null) {
            val r = groundY * 0.12f
            val cy = groundY * 0.28f
            paint.shader = LinearGradient(planetX - r, cy - r, planetX + r, cy + r,
                0xFFFFB74D.toInt(), 0xFF8D4E2A.toInt(), Shader.TileMode.CLAMP)
            canvas.drawCircle(planetX, cy, r, paint)
            paint.shader = null
            detailPaint.style = Paint.Style.STROKE
            detailPaint.strokeWidth = r * 0.12f
            detailPaint.color = 0xAAFFE0B2.toInt()
            oval.set(planetX - r * 1.7f, cy - r * 0.35f, planetX + r * 1.7f, cy + r * 0.35f)
            canvas.save()
            canvas.rotate(-15f, planetX, cy)
            canvas.drawOval(oval, detailPaint)
            canvas.restore()
            detailPaint.style = Paint.Style.FILL
        }
    }

    // Cratered moon ridge.
    fun drawMidLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        path.reset()
        path.moveTo(-50f, groundY)
        for (r in ridges) {
            if (r.x > screenWidth + 50f || r.x + r.width < -50f) continue
            path.lineTo(r.x, groundY)
            path.quadTo(r.x + r.width * 0.5f, groundY - r.height * 2f, r.x + r.width, groundY)
        }
        path.lineTo(screenWidth + 50f, groundY)
        path.close()
        paint.shader = LinearGradient(0f, groundY * 0.6f, 0f, groundY,
            0xFF6A6F8C.toInt(), 0xFF3A3E57.toInt(), Shader.TileMode.CLAMP)
        canvas.drawPath(path, paint)
        paint.shader = null
        detailPaint.color = 0x33000000
        for (r in ridges) {
            if (r.x > screenWidth + 50f || r.x + r.width < -50f) continue
            val cx = r.x + r.width * 0.5f
            oval.set(cx - r.width * 0.12f, groundY - r.height * 0.75f, cx + r.width * 0.12f, groundY - r.height * 0.55f)
            canvas.drawOval(oval, detailPaint)
        }
    }

    // Rocks, crystals and domes standing on the surface.
    fun drawNearLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        for (p in props) {
            if (p.x > screenWidth + 40f || p.x + p.size * 2f < -40f) continue
            when (p.kind) {
                0 -> {
                    paint.color = 0xFF5D6178.toInt()
                    oval.set(p.x, groundY - p.size * 0.8f, p.x + p.size * 1.6f, groundY + p.size * 0.2f)
                    canvas.drawOval(oval, paint)
                    paint.color = 0x40FFFFFF
                    oval.set(p.x + p.size * 0.3f, groundY - p.size * 0.7f, p.x + p.size * 0.8f, groundY - p.size * 0.4f)
                    canvas.drawOval(oval, paint)
                }
                1 -> {
                    path.reset()
                    path.moveTo(p.x, groundY)
                    path.lineTo(p.x + p.size * 0.35f, groundY - p.size * 1.6f)
                    path.lineTo(p.x + p.size * 0.7f, groundY)
                    path.close()
                    // The glow pulses slowly so the crystals look alive.
                    paint.color = p.color
                    paint.alpha = (200 + 55 * sin(time * 2f + p.x * 0.01f)).toInt().coerceIn(0, 255)
                    canvas.drawPath(path, paint)
                    paint.alpha = 255
                }
                else -> {
                    paint.color = 0xFFB0BEC5.toInt()
                    oval.set(p.x, groundY - p.size, p.x + p.size * 2f, groundY + p.size)
                    canvas.drawArc(oval, 180f, 180f, true, paint)
                    detailPaint.color = if ((time * 2).toInt() % 2 == 0) 0xFF00E5FF.toInt() else 0xFF006064.toInt()
                    canvas.drawCircle(p.x + p.size, groundY - p.size * 0.45f, p.size * 0.18f, detailPaint)
                }
            }
        }
    }

    fun drawGround(canvas: Canvas, groundY: Float, screenHeight: Float, groundColor: Int) {
        paint.shader = LinearGradient(0f, groundY, 0f, screenHeight,
            ShadowRenderer.lightenColor(groundColor, 0.1f), ShadowRenderer.darkenColor(groundColor, 0.2f), Shader.TileMode.CLAMP)
        // Width comes from screenW, set in initElements.
        canvas.drawRect(0f, groundY, screenW, screenHeight, paint)
        paint.shader = null

        // Craters scroll with the track and alternate in size.
        detailPaint.color = 0x33000000
        var cx = -groundScroll
        var i = 0
        while (cx < screenW + CRATER_SPACING) {
            val r = if (i % 2 == 0) 14f else 8f
            val cy = groundY + (screenHeight - groundY) * (if (i % 2 == 0) 0.35f else 0.65f)
            oval.set(cx - r * 1.6f, cy - r * 0.5f, cx + r * 1.6f, cy + r * 0.5f)
            canvas.drawOval(oval, detailPaint)
            cx += CRATER_SPACING
            i++
        }
        detailPaint.color = 0x55FFFFFF; detailPaint.strokeWidth = 2.5f
        canvas.drawLine(0f, groundY + 1f, screenW, groundY + 1f, detailPaint)
    }

    private companion object {
        const val CRATER_SPACING = 140f
    }
}
