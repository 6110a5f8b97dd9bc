/*
 * Draws the game's stylised effects on an Android Canvas: raised buttons, shaded circles, cards
 * with an optional pulsing glow, soft ground shadows, a perspective grid, a fog band and squashed
 * reflections, plus colour and easing helpers. The singleton's Paint objects are shared and
 * mutated on every call, with colour, alpha, stroke width or shader set just before each draw.
 * Gradient shaders are cleared after use, so the next method starts from a flat colour. Because
 * this state is shared, calls from several threads at once would race on the same paints.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.sin

object ShadowRenderer {

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lightingPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fogPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f }
    private val btnPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val btnTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its stroke width and colour are overwritten by draw3DButton and drawCartoonCard on every
     * call, so the initial 2f is only a starting value.
     */
    private val btnBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f }
    private val reflectionPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused by drawDropShadow for each ellipse instead of allocating a new RectF per draw.
     */
    private val contactRect = RectF()

    /**
     * Keeps the RGB channels and replaces the alpha, clamped to 0..255; a fog intensity of 2 asks
     * for 360 and gets 255.
     */
    private fun adjustAlpha(color: Int, alpha: Int): Int {
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Scales each channel by (1 - factor) and keeps the alpha; factor 0.38 turns 200 into 124, and
     * factors above 1 clamp to 0.
     */
    fun darkenColor(color: Int, factor: Float): Int {
        val r = (Color.red(color) * (1f - factor)).toInt().coerceIn(0, 255)
        val g = (Color.green(color) * (1f - factor)).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) * (1f - factor)).toInt().coerceIn(0, 255)
        return Color.argb(Color.alpha(color), r, g, b)
    }

    /**
     * Moves each channel toward 255 by the factor and keeps the alpha; 100 with factor 0.32
     * becomes 149.
     */
    fun lightenColor(color: Int, factor: Float): Int {
        val r = (Color.red(color) + (255 - Color.red(color)) * factor).toInt().coerceIn(0, 255)
        val g = (Color.green(color) + (255 - Color.green(color)) * factor).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) + (255 - Color.blue(color)) * factor).toInt().coerceIn(0, 255)
        return Color.argb(Color.alpha(color), r, g, b)
    }

    /**
     * Layers a drop shadow (only when not pressed), a dark base, a gradient top face, a highlight,
     * a border and a centred label, then returns the face rectangle so callers can hit-test where
     * the button was actually drawn.
     */
    fun draw3DButton(canvas: Canvas, rect: RectF, baseColor: Int, text: String, textSize: Float, pressed: Boolean): RectF {
        val h = rect.height()
        val radius = h * 0.42f
        val pressOffset = if (pressed) h * 0.07f else 0f

        // When pressed, the face moves down by 7% of the height and the shadow is skipped; with h
        // = 100 the face drops 7px, while an unpressed shadow sits 11px below.
        val face = RectF(rect.left, rect.top + pressOffset, rect.right, rect.bottom + pressOffset)

        if (!pressed) {
            shadowPaint.color = 0x55000000
            val shadowOff = h * 0.11f
            val shadow = RectF(face.left, face.top + shadowOff, face.right, face.bottom + shadowOff)
            canvas.drawRoundRect(shadow, radius, radius, shadowPaint)
        }

        btnPaint.shader = null
        btnPaint.color = darkenColor(baseColor, 0.38f)
        canvas.drawRoundRect(face, radius, radius, btnPaint)

        // Top face shrunk so darkened bottom-edge border stays visible toward bottom
        val capH = if (pressed) h * 0.05f else h * 0.13f
        val topFace = RectF(face.left, face.top, face.right, face.bottom - capH)

        val topColor = if (pressed) darkenColor(baseColor, 0.08f) else lightenColor(baseColor, 0.32f)
        val botColor = darkenColor(baseColor, if (pressed) 0.2f else 0.06f)
        btnPaint.shader = LinearGradient(
            topFace.left, topFace.top, topFace.left, topFace.bottom,
            topColor, botColor, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(topFace, radius, radius, btnPaint)
        btnPaint.shader = null

        if (!pressed) {
            val hlPad = h * 0.16f
            val hl = RectF(
                topFace.left + hlPad,
                topFace.top + h * 0.09f,
                topFace.right - hlPad,
                topFace.top + h * 0.46f
            )
            btnPaint.shader = LinearGradient(
                hl.left, hl.top, hl.left, hl.bottom,
                0x77FFFFFF, 0x0AFFFFFF, Shader.TileMode.CLAMP
            )
            canvas.drawRoundRect(hl, radius * 0.75f, radius * 0.75f, btnPaint)
            btnPaint.shader = null
        }

        // The border is never thinner than 2px; a 30px-tall button computes 1.5 and gets 2.
        btnBorderPaint.strokeWidth = (h * 0.05f).coerceAtLeast(2f)
        btnBorderPaint.color = darkenColor(baseColor, 0.52f)
        canvas.drawRoundRect(face, radius, radius, btnBorderPaint)

        btnTextPaint.color = Color.WHITE
        btnTextPaint.textSize = textSize
        btnTextPaint.typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        btnTextPaint.textAlign = Paint.Align.CENTER
        // The shadow layer is cleared again after drawText so it does not carry over to later text
        // drawn with this paint.
        btnTextPaint.setShadowLayer(3f, 0f, 2f, 0x88000000.toInt())
        // drawText's y is the baseline, so adding 0.35 × textSize pushes the glyphs down to sit
        // roughly centred in the top face.
        canvas.drawText(text, topFace.centerX(), topFace.centerY() + textSize * 0.35f, btnTextPaint)
        btnTextPaint.clearShadowLayer()

        return face
    }

    fun draw3DLighting(canvas: Canvas, cx: Float, cy: Float, radius: Float, baseColor: Int) {
        // Off-centre light source at the top-left
        val lightOffX = radius * 0.30f
        val lightOffY = radius * 0.30f
        // The gradient is centred 0.3 × radius up and left of the circle's centre and spans 1.2 ×
        // radius, running light, base, then dark; for r = 50 it is centred at (cx-15, cy-15) with
        // radius 60.
        lightingPaint.shader = RadialGradient(
            cx - lightOffX, cy - lightOffY, radius * 1.2f,
            intArrayOf(lightenColor(baseColor, 0.35f), baseColor, darkenColor(baseColor, 0.30f)),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, radius, lightingPaint)
        lightingPaint.shader = null
    }

    fun drawAtmosphericFog(canvas: Canvas, horizonY: Float, screenWidth: Float, fogColor: Int, intensity: Float) {
        // With intensity 1 the band runs from 40px above horizonY to 20px below it. It is
        // transparent at both edges and reaches alpha 180 at its midpoint, which lies 10px above
        // the horizon.
        val fogHeight = 40f * intensity
        val top = horizonY - fogHeight
        val bottom = horizonY + fogHeight * 0.5f
        fogPaint.shader = LinearGradient(
            0f, top, 0f, bottom,
            intArrayOf(0, adjustAlpha(fogColor, (180 * intensity).toInt()), 0),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, top, screenWidth, bottom, fogPaint)
        fogPaint.shader = null
    }

    /**
     * A negative glowPhase turns the glow off. The gold ring is stroked before the body, so the
     * body hides its inner half and only the outer band of the stroke stays visible.
     */
    fun drawCartoonCard(canvas: Canvas, rect: RectF, baseColor: Int, corner: Float, glowPhase: Float = -1f) {
        // Drop shadow below the card
        shadowPaint.color = 0x3D000000
        val off = corner * 0.22f
        canvas.drawRoundRect(RectF(rect.left, rect.top + off, rect.right, rect.bottom + off), corner, corner, shadowPaint)

        // Pulsing golden glow ring
        if (glowPhase >= 0f) {
            // Maps sin onto 0..1, so the ring's alpha swings between 80 and 190; a phase of 0
            // gives 135.
            val pulse = (sin(glowPhase) + 1f) / 2f
            btnBorderPaint.strokeWidth = corner * 0.38f
            btnBorderPaint.color = Color.argb((80 + 110 * pulse).toInt(), 255, 215, 0)
            canvas.drawRoundRect(rect, corner, corner, btnBorderPaint)
        }

        // Card body gradient — lighter at top
        btnPaint.shader = LinearGradient(
            rect.left, rect.top, rect.left, rect.bottom,
            lightenColor(baseColor, 0.22f), darkenColor(baseColor, 0.14f), Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, corner, corner, btnPaint)
        btnPaint.shader = null

        // Wide specular highlight across top portion
        val hlInset = corner * 0.5f
        val hlRect = RectF(rect.left + hlInset, rect.top + corner * 0.3f, rect.right - hlInset, rect.top + rect.height() * 0.38f)
        btnPaint.shader = LinearGradient(
            hlRect.left, hlRect.top, hlRect.left, hlRect.bottom,
            0x2EFFFFFF, 0x05FFFFFF, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(hlRect, corner * 0.7f, corner * 0.7f, btnPaint)
        btnPaint.shader = null

        btnBorderPaint.strokeWidth = (corner * 0.14f).coerceAtLeast(2f)
        // A glowing card gets a solid gold border; otherwise the border is a darker shade of its
        // base colour.
        btnBorderPaint.color = if (glowPhase >= 0f) 0xFFFFD700.toInt() else darkenColor(baseColor, 0.42f)
        canvas.drawRoundRect(rect, corner, corner, btnBorderPaint)
    }

    // Draws an elliptical drop shadow on the ground directly below a 3D game object.
    // The ellipse shrinks and fades as the object gains altitude.
    fun drawDropShadow(canvas: Canvas, cx: Float, objectBottom: Float, groundY: Float, objectWidth: Float) {
        val altitude = (groundY - objectBottom).coerceAtLeast(0f)
        // The 1f floor prevents division by zero for a zero width. Example: width 40 at 50px
        // altitude gives maxAlt 100 and t 0.5, a base half-width of 12.4 and a 2px shift right.
        val maxAlt = (objectWidth * 2.5f).coerceAtLeast(1f)
        val t = (altitude / maxAlt).coerceIn(0f, 1f)

        // Shadow shifts right as altitude grows
        val shadowCx = cx + altitude * 0.04f
        val baseHalfRx = objectWidth * (0.36f - 0.10f * t)
        val baseHalfRy = objectWidth * 0.035f

        // 3 concentric ellipses create the soft, fuzzy penumbra
        for (i in 2 downTo 0) {
            val fuzz = i * objectWidth * (0.035f + t * 0.03f)
            val rx = baseHalfRx + fuzz
            val ry = baseHalfRy + fuzz * 0.4f
            contactRect.set(shadowCx - rx, groundY - ry, shadowCx + rx, groundY + ry)
            shadowPaint.color = Color.BLACK
            // From the outer ellipse inward the alphas are 18, 25 and 32, all scaled by (1 -
            // 0.75t), so at full altitude they fall to a quarter; the inner ellipses overlap and
            // darken the centre.
            shadowPaint.alpha = ((32 - i * 7) * (1f - t * 0.75f)).toInt()
            canvas.drawOval(contactRect, shadowPaint)
        }
    }

    fun drawPerspectiveGround(canvas: Canvas, groundY: Float, screenWidth: Float, screenHeight: Float, scrollOffset: Float, color: Int) {
        val vpX = screenWidth / 2f
        // The vanishing point is centred horizontally, 60px above groundY.
        val vpY = groundY - 60f
        gridPaint.color = adjustAlpha(color, 40)
        val numLines = 14
        for (i in 0 until numLines) {
            // Dividing by 13 puts the first ray on the left edge and the last on the right edge.
            val t = i.toFloat() / (numLines - 1)
            gridPaint.alpha = 25
            canvas.drawLine(t * screenWidth, screenHeight, vpX, vpY, gridPaint)
        }
        val groundH = screenHeight - groundY
        for (i in 1 until 7) {
            val t = i / 7f
            // Rows spread quadratically toward the bottom and scroll faster when nearer
            val y = scrollOffset * t * 0.5f % (groundH * 0.15f) + (groundH * t * t + groundY)
            // Rows at or above groundY, or past the screen bottom, are skipped. A negative
            // scrollOffset gives a negative remainder and can push a row out this way.
            if (y > groundY && y < screenHeight) {
                // The top row (t = 1/7) gets alpha 18, and rows fade toward the bottom within the
                // 5..30 clamp.
                gridPaint.alpha = (20 * (1f - t * 0.5f)).toInt().coerceIn(5, 30)
                canvas.drawLine(0f, y, screenWidth, y, gridPaint)
            }
        }
    }

    /**
     * Clips to a 50px strip below groundY, then flips and squashes the canvas to a quarter height
     * about groundY, so content drawn 40px above the ground appears 10px below it.
     */
    fun drawReflection(canvas: Canvas, groundY: Float, drawCallback: (Canvas) -> Unit) {
        canvas.save()
        canvas.clipRect(0f, groundY, canvas.width.toFloat(), groundY + 50f)
        canvas.scale(1f, -0.25f, 0f, groundY)
        reflectionPaint.alpha = GameConstants.REFLECTION_ALPHA
        canvas.saveLayerAlpha(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), GameConstants.REFLECTION_ALPHA)
        drawCallback(canvas)
        // The first restore composites the layer with REFLECTION_ALPHA, and the second undoes the
        // clip and the scale; swapping them would break the pairing with the saves above.
        canvas.restore()
        canvas.restore()
    }

    /**
     * Returns 0 at t = 0 and 1 at t = 1, overshooting in between; t = 0.5 gives about 1.088.
     */
    fun easeOutBack(t: Float): Float {
        val c1 = 1.70158f
        val c3 = c1 + 1f
        return 1f + c3 * (t - 1f) * (t - 1f) * (t - 1f) + c1 * (t - 1f) * (t - 1f)
    }
}
