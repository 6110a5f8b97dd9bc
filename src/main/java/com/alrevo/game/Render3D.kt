package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Render3D — fakes depth, gloss and lighting with Android Canvas primitives.
 *
 * Technique (all real Canvas drawing, nothing baked to bitmaps):
 *  - Bevels: a darker “well” slab drawn below a raised face whose fill is a
 *    vertical gradient (light → shadow), giving a 3D ledge.
 *  - Gloss: a soft highlight clipped to the top of the shape.
 *  - Rim-light: a stroked rounded rect clipped to the top half, faking light
 *    catching the upper edge.
 *  - Soft shadows: stacked rounded rects with decreasing alpha.
 *  - Economy: all gradients come from [ShaderCache]; paints and rects are
 *    reused.
 */
object Render3D {

    // Button depth as a fraction of its height.
    private const val BTN_DEPTH_RATIO = 0.10f
    private const val SHADOW_LAYERS = 3

    // Reused paints.
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Paints and scratch rects are shared mutable state, so drawing calls must not run on more
     * than one thread at a time.
     */
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glossPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val heavyFont: Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val matrix = Matrix()

    // Reused scratch rects (no allocation per frame).
    private val rShadow = RectF()
    private val rPanel = RectF()
    private val rGloss = RectF()
    private val rBtn = RectF()
    private val rBtnGloss = RectF()
    private val rPill = RectF()
    private val rSphere = RectF()
    private val rBevel = RectF()
    private val rVignette = RectF()
    /**
     * button3D returns this same object on every call, so a caller that keeps the hit rect must
     * copy it before the next button3D call.
     */
    private val rTouch = RectF()   // returned by button3D for caller hit-tests

    // ---- Shader recipes ----------------------------------------------------
    // Recipe ids namespacing the color-keyed cache.
    private const val R_PANEL_BODY = 1
    private const val R_BEVEL_STROKE = 2
    private const val R_GLOSS_SHEEN = 3
    private const val R_BTN_BODY = 4
    private const val R_BTN_BODY_PRESSED = 5
    private const val R_BTN_GLOSS = 6
    private const val R_PILL_SEL = 7
    private const val R_PILL_IDLE = 8
    private const val R_SPHERE = 9
    private const val R_SPHERE_AO = 10
    private const val R_SPECULAR = 11
    private const val R_SOFT_SHADOW = 12
    private const val R_BEVEL_BODY = 13
    private const val R_GOLD_TEXT = 14
    private const val R_VIGNETTE = 15
    private const val R_STARBURST = 16

    // Star paths by spike count (3..32), built on first use.
    private val starPaths = arrayOfNulls<Path>(33)

    /**
     * Fixed-size direct-mapped shader cache. Each key (recipe id + color)
     * hashes to one slot; a colliding key replaces the slot's entry.
     */
    class ShaderCache(size: Int) {
        companion object {
            const val EMPTY = Long.MIN_VALUE
        }
        private val keys = LongArray(size) { EMPTY }
        private val values = arrayOfNulls<Shader>(size)
        // Multiplies the key and folds the high half into the low half, so keys that differ only
        // in the recipe bits still land in different slots. Clearing the sign bit keeps the
        // remainder a valid non-negative index.
        private fun slot(key: Long): Int = ((key * -0x61c8864680b583ebL xor (key * -0x61c8864680b583ebL ushr 32)).toInt() and Int.MAX_VALUE) % values.size
        fun slotOf(key: Long): Int = slot(key)
        fun keyAt(index: Int): Long = keys[index]
        fun valueAt(index: Int): Shader? = values[index]
        fun store(index: Int, key: Long, shader: Shader) {
            keys[index] = key
            values[index] = shader
        }
        fun shader(key: Long, build: () -> Shader): Shader {
            val idx = slotOf(key)
            val cached = valueAt(idx)
            // Both checks are needed. A slot can hold a shader for a different key, and an empty
            // slot has a null value, so EMPTY never matches a real lookup.
            if (cached != null && keyAt(idx) == key) return cached
            // On a collision the old entry is replaced. Two keys that alternate on one slot
            // rebuild their shader on every call.
            return build().also { store(idx, key, it) }
        }
    }

    private val cache = ShaderCache(128)

    /**
     * Recipe goes in the high 32 bits, color in the low 32. The mask stops sign extension: a color
     * such as 0xFF336699 is negative as an Int and would otherwise fill the high bits. With the
     * mask, key(4, 0xFF336699) is 0x00000004FF336699.
     */
    private fun key(recipe: Int, color: Int): Long = (recipe.toLong() shl 32) or (color.toLong() and 0xffffffffL)

    // ---- Low-level helpers -------------------------------------------------

    /** Stretch a unit-sized shader (positions in [0,1]) over [r] via a reused matrix. */
    private fun mapV(shader: Shader, r: RectF) {
        // Clamping to at least 1 keeps the matrix invertible for zero-width or zero-height rects,
        // so the shader stays usable.
        matrix.setScale(max(1f, r.width()), max(1f, r.height()))
        // Scale before translate, so unit position 0..1 maps to r.left..r.right and
        // r.top..r.bottom.
        matrix.postTranslate(r.left, r.top)
        shader.setLocalMatrix(matrix)
    }

    private fun mapRadial(shader: Shader, cx: Float, cy: Float, rx: Float, ry: Float) {
        // abs keeps a negative radius from mirroring the gradient; the 0.01 floor keeps the matrix
        // invertible.
        matrix.setScale(max(0.01f, kotlin.math.abs(rx)), max(0.01f, kotlin.math.abs(ry)))
        matrix.postTranslate(cx, cy)
        shader.setLocalMatrix(matrix)
    }

    /**
     * Unit gradients from (0,0) to (1,1) then run corner to corner of r, even for non-square
     * rects.
     */
    private fun mapDiag(shader: Shader, r: RectF) = mapV(shader, r) // unit-space [0,1]²

    private fun unitVGradient(top: Int, bottom: Int): LinearGradient =
        LinearGradient(0f, 0f, 0f, 1f, top, bottom, Shader.TileMode.CLAMP)

    private fun buildStarPath(spikes: Int): Path {
        val p = Path()
        val outer = 1.0
        val inner = 0.4
        var a = -Math.PI / 2.0
        val da = Math.PI / spikes
        p.moveTo(cos(a).toFloat(), sin(a).toFloat())
        // 2·spikes vertices, π/spikes apart, starting at the top. Even indices are outer points
        // (radius 1) and odd ones are inner (0.4). For 5 spikes that is 10 vertices, 36° apart.
        for (i in 1 until spikes * 2) {
            a += da
            val rr = if (i % 2 == 0) outer else inner
            p.lineTo(cos(a).toFloat() * rr.toFloat(), sin(a).toFloat() * rr.toFloat())
        }
        p.close()
        return p
    }

    /**
     * Uses whatever typeface, size, alignment and colors the caller last set on textPaint and
     * textOutlinePaint.
     */
    private fun drawLabel(canvas: Canvas, text: String, x: Float, y: Float, size: Float) {
        // Clears shaders left by other materials, such as the gold face, so the label uses plain
        // colors.
        textPaint.shader = null
        textOutlinePaint.shader = null
        val prev = textPaint.color
        textPaint.color = 0x66000000 // drop shadow
        canvas.drawText(text, x, y + size * 0.07f, textPaint)
        textPaint.color = prev
        canvas.drawText(text, x, y, textOutlinePaint)
        canvas.drawText(text, x, y, textPaint)
    }

    // ---- Materials ---------------------------------------------------------

    /**
     * Feathered shadow under a flat shape: [SHADOW_LAYERS] stacked rounded
     * rects growing outward, shifted down by [offsetY]. [elevation] scales the
     * spread and (up to 2x) the opacity.
     */
    private fun softShadowRoundRect(canvas: Canvas, r: RectF, corner: Float, offsetY: Float, elevation: Float) {
        shadowPaint.shader = null
        val spread = 0.22f * corner * elevation
        for (i in 0 until SHADOW_LAYERS) {
            // For 3 layers t is 0, 0.5, 1. At least 2 layers are required, otherwise this divides
            // 0 by 0.
            val t = i / (SHADOW_LAYERS - 1f)     // 0 → 1 outward
            val grow = spread * t
            // Per-layer alpha at elevation 1 is 52, 35, 19. At elevation 2 it is 90 (clamped from
            // 104), 71, 39. Only opacity is capped at 2x; the spread keeps growing with elevation.
            val a = (elevation.coerceAtMost(2f) * ((1f - t * 0.62f) * 52f)).toInt().coerceIn(0, 90)
            shadowPaint.color = withAlpha(Color.BLACK, a)
            // The top edge grows by only 0.3 of the spread, so the shadow falls mostly downward.
            // With corner 20 and elevation 1 the growth per layer is 0, 2.2, 4.4.
            rShadow.set(r.left - grow, r.top + offsetY - 0.3f * grow,
                r.right + grow, r.bottom + offsetY + grow)
            canvas.drawRoundRect(rShadow, grow + corner, grow + corner, shadowPaint)
        }
    }

    /** Feathered elliptical contact shadow. */
    fun softShadowEllipse(canvas: Canvas, cx: Float, cy: Float, rx: Float, ry: Float, alpha: Int) {
        if (rx <= 0f || ry <= 0f || alpha <= 0) return
        val shader = cache.shader(key(R_SOFT_SHADOW, 0)) {
            RadialGradient(0f, 0f, 1f, intArrayOf(0xFF000000.toInt(), 0xB4000000.toInt(), 0x00000000),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        }
        mapRadial(shader, cx, cy, rx, ry)
        shadowPaint.shader = shader
        // The cached shader is shared by all callers, so per-call opacity goes through paint alpha
        // and is reset afterwards for later users of shadowPaint.
        shadowPaint.alpha = alpha.coerceIn(0, 255)
        rShadow.set(cx - rx, cy - ry, cx + rx, cy + ry)
        canvas.drawOval(rShadow, shadowPaint)
        shadowPaint.shader = null
        shadowPaint.alpha = 0xff
    }

    /**
     * Raised rounded rect: lit-from-above vertical fill, dark bottom ledge,
     * rim-light on the upper half and a dark outline.
     */
    fun beveledRect(canvas: Canvas, rect: RectF, baseColor: Int, corner: Float, depth: Float) {
        val d = depth.coerceAtLeast(0f)
        if (d > 0f) {
            // Bottom ledge showing the depth.
            rBevel.set(rect.left, rect.bottom - corner - d, rect.right, rect.bottom)
            fillPaint.shader = null
            fillPaint.color = shade(baseColor, -0.40f)
            canvas.drawRoundRect(rBevel, corner, corner, fillPaint)
        }
        rBevel.set(rect.left, rect.top, rect.right, rect.bottom - d)
        val body = cache.shader(key(R_BEVEL_BODY, baseColor)) {
            unitVGradient(shade(baseColor, 0.26f), shade(baseColor, -0.14f))
        }
        mapV(body, rBevel)
        fillPaint.shader = body
        // The previous fill color may carry alpha from shade(). Resetting it keeps the gradient
        // face opaque.
        fillPaint.alpha = 0xff
        canvas.drawRoundRect(rBevel, corner, corner, fillPaint)
        fillPaint.shader = null
        rimLight(canvas, rBevel, corner, shade(baseColor, 0.75f), 1f)
        // Dark outline around the face.
        strokePaint.shader = null
        strokePaint.color = shade(baseColor, -0.55f)
        strokePaint.strokeWidth = max(1.5f, corner * 0.14f)
        canvas.drawRoundRect(rBevel, corner, corner, strokePaint)
    }

    /**
     * Glass panel: soft shadow, vertical body fill, top gloss clipped to the
     * upper part, a diagonal gradient rim stroke and a dark outer edge.
     */
    fun glassPanel(canvas: Canvas, rect: RectF, baseColor: Int, corner: Float, elevation: Float = 1f) {
        val elev = elevation.coerceAtLeast(0f)
        // For corner 24 and elevation 1 the shadow drops 6.72 px.
        softShadowRoundRect(canvas, rect, corner, elev * corner * 0.28f, elev)
        rPanel.set(rect)
        val body = cache.shader(key(R_PANEL_BODY, baseColor)) {
            unitVGradient(shade(baseColor, 0.18f), shade(baseColor, -0.12f))
        }
        mapV(body, rPanel)
        fillPaint.shader = body
        fillPaint.alpha = 0xff
        canvas.drawRoundRect(rPanel, corner, corner, fillPaint)
        fillPaint.shader = null
        canvas.save()
        // gloss() paints 45% of the height; this clip trims it to the top 40%.
        canvas.clipRect(rPanel.left, rPanel.top, rPanel.right, rPanel.top + rPanel.height() * 0.40f)
        gloss(canvas, rPanel, corner, 1f)
        canvas.restore()
        // Soft glass edge: bright highlight → nothing → dark contact.
        val edgeStroke = max(1f, corner * 0.06f)
        val rim = cache.shader(key(R_BEVEL_STROKE, 0)) {
            LinearGradient(0f, 0f, 1f, 1f,
                intArrayOf(0x8CFFFFFF.toInt(), 0x14FFFFFF, 0x00000000, 0x66000000),
                floatArrayOf(0f, 0.35f, 0.55f, 1f), Shader.TileMode.CLAMP)
        }
        // Insetting by half the stroke keeps the rim stroke inside the panel. This happens after
        // the body draw, because rPanel is shared between them.
        rPanel.inset(0.5f * edgeStroke, 0.5f * edgeStroke)
        mapDiag(rim, rPanel)
        strokePaint.shader = rim
        strokePaint.strokeWidth = edgeStroke
        strokePaint.alpha = 0xff
        canvas.drawRoundRect(rPanel, corner, corner, strokePaint)
        strokePaint.shader = null
        strokePaint.color = withAlpha(shade(baseColor, -0.55f), 110)
        strokePaint.strokeWidth = max(1f, corner * 0.05f)
        // Drawn on the original rect, not the inset rPanel, so this edge lies outside the rim
        // stroke.
        canvas.drawRoundRect(rect, corner, corner, strokePaint)
    }

    /**
     * Domed button. Structure, bottom → top: soft shadow (resting only) →
     * depth well → body → dome gloss (resting only) → edge ring → outlined
     * label with optional icon. Returns the touch rect (the unpressed bounds).
     */
    fun button3D(canvas: Canvas, rect: RectF, baseColor: Int, text: String,
                 textSize: Float, pressed: Boolean, iconEmoji: String? = null): RectF {
        // The touch rect is the unpressed bounds, so the hit area stays put while the drawn body
        // moves down by `depth`.
        rTouch.set(rect)
        val depth = rect.height() * BTN_DEPTH_RATIO
        val corner = rect.height() * 0.34f
        val press = if (pressed) depth else 0f

        if (!pressed) {
            rBtn.set(rect.left, rect.top + depth, rect.right, rect.bottom + depth)
            softShadowRoundRect(canvas, rBtn, corner, depth * 0.9f, 1f)
        }
        // Depth well: a flat dark slab under the body (no gradient, no rim).
        rBtn.set(rect.left, rect.top + press + depth, rect.right, rect.bottom + depth)
        fillPaint.shader = null
        fillPaint.color = shade(baseColor, -0.35f)
        canvas.drawRoundRect(rBtn, corner, corner, fillPaint)
        // Body: lit from above (pressed buttons lose the top light).
        rBtn.set(rect.left, rect.top + press, rect.right, rect.bottom + press)
        val recipe = if (pressed) R_BTN_BODY_PRESSED else R_BTN_BODY
        val body = cache.shader(key(recipe, baseColor)) {
            if (pressed) unitVGradient(shade(baseColor, -0.14f), shade(baseColor, 0.04f))
            else unitVGradient(shade(baseColor, 0.30f), shade(baseColor, -0.08f))
        }
        mapV(body, rBtn)
        fillPaint.shader = body
        fillPaint.alpha = 0xff
        canvas.drawRoundRect(rBtn, corner, corner, fillPaint)
        fillPaint.shader = null
        if (!pressed) {
            // Dome gloss: light pooled at the top.
            val gInset = rect.height() * 0.14f
            // Positioned from rBtn, which is the unpressed body here because gloss is only drawn
            // when not pressed.
            rBtnGloss.set(rBtn.left + gInset, rBtn.top + rect.height() * 0.07f,
                rBtn.right - gInset, rBtn.top + rect.height() * 0.45f)
            val gloss = cache.shader(key(R_BTN_GLOSS, 0)) {
                RadialGradient(0f, 0f, 1f, intArrayOf(0x3CFFFFFF, 0x28FFFFFF, 0x00FFFFFF),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            }
            mapRadial(gloss, rBtnGloss.centerX(), rBtnGloss.centerY(), rBtnGloss.width() * 0.5f, rBtnGloss.height() * 0.5f)
            glossPaint.shader = gloss
            glossPaint.alpha = 0xff
            canvas.drawOval(rBtnGloss, glossPaint)
            glossPaint.shader = null
        }
        // Edge ring on the shape boundary.
        strokePaint.shader = null
        strokePaint.color = shade(baseColor, -0.50f)
        strokePaint.strokeWidth = max(2f, rect.height() * 0.045f)
        canvas.drawRoundRect(rBtn, corner, corner, strokePaint)

        // Label: white face + contrast outline.
        textPaint.typeface = heavyFont
        textPaint.textSize = textSize
        textPaint.color = Color.WHITE
        textOutlinePaint.typeface = heavyFont
        textOutlinePaint.textSize = textSize
        textOutlinePaint.color = shade(baseColor, -0.62f)
        textOutlinePaint.strokeWidth = max(2f, textSize * 0.14f)
        // Shifting the baseline down by about a third of the text size roughly centers the glyphs
        // vertically.
        val ty = rBtn.centerY() + textSize * 0.34f
        if (iconEmoji == null) {
            textPaint.textAlign = Paint.Align.CENTER
            textOutlinePaint.textAlign = Paint.Align.CENTER
            drawLabel(canvas, text, rBtn.centerX(), ty, textSize)
        } else {
            // Centered icon + label unit, mirrored for RTL.
            emojiPaint.textSize = textSize * 1.05f
            emojiPaint.textAlign = Paint.Align.LEFT
            textPaint.textAlign = Paint.Align.LEFT
            textOutlinePaint.textAlign = Paint.Align.LEFT
            val iconW = emojiPaint.measureText(iconEmoji)
            val gap = textSize * 0.32f
            val textW = textPaint.measureText(text)
            // Centers icon, gap and text as one unit. For iconW 30, gap 10 and textW 100 the unit
            // starts 70 px left of center.
            val startX = rBtn.centerX() - 0.5f * (iconW + gap + textW)
            // In RTL the label comes first and the icon goes on its right, at startX + textW +
            // gap.
            if (L10n.isRtl()) {
                drawLabel(canvas, text, startX, ty, textSize)
                canvas.drawText(iconEmoji, startX + textW + gap, ty, emojiPaint)
            } else {
                canvas.drawText(iconEmoji, startX, ty, emojiPaint)
                drawLabel(canvas, text, startX + (iconW + gap), ty, textSize)
            }
        }
        return rTouch
    }

    /**
     * Pill tab. Selected: soft shadow, lit gradient body, top gloss and a gold
     * outline. Idle: darker body, top inner shade and a faint outline.
     */
    fun pillTab(canvas: Canvas, rect: RectF, baseColor: Int, text: String, textSize: Float, selected: Boolean) {
        val h = rect.height()
        // Half the height as radius gives fully round ends. The selected gloss clip below
        // therefore covers exactly the top half.
        val corner = h * 0.5f
        rPill.set(rect)
        if (selected) {
            softShadowRoundRect(canvas, rPill, corner, h * 0.09f, 1f)
            // Selected fill keeps the tab's own hue, lightened.
            val body = cache.shader(key(R_PILL_SEL, baseColor)) {
                unitVGradient(shade(baseColor, 0.34f), shade(baseColor, -0.10f))
            }
            mapV(body, rPill)
            fillPaint.shader = body
            fillPaint.alpha = 0xff
            canvas.drawRoundRect(rPill, corner, corner, fillPaint)
            fillPaint.shader = null
            canvas.save()
            canvas.clipRect(rPill.left, rPill.top, rPill.right, rPill.top + corner)
            gloss(canvas, rPill, corner, 1f)
            canvas.restore()
            strokePaint.shader = null
            strokePaint.color = 0xFFFFD700.toInt()
            strokePaint.strokeWidth = max(2f, h * 0.05f)
            canvas.drawRoundRect(rPill, corner, corner, strokePaint)
        } else {
            val body = cache.shader(key(R_PILL_IDLE, baseColor)) {
                unitVGradient(shade(baseColor, -0.45f), shade(baseColor, -0.28f))
            }
            mapV(body, rPill)
            fillPaint.shader = body
            fillPaint.alpha = 0xff
            canvas.drawRoundRect(rPill, corner, corner, fillPaint)
            fillPaint.shader = null
            canvas.save()
            canvas.clipRect(rPill.left, rPill.top, rPill.right, rPill.top + h * 0.42f)
            // Color 1 keeps this dark sheen apart from the white sheen that gloss() caches under
            // key(R_GLOSS_SHEEN, 0). Using 0 here would return whichever gradient was built first.
            val g = cache.shader(key(R_GLOSS_SHEEN, 1)) {
                unitVGradient(0x4D000000, 0x00000000)
            }
            mapV(g, rPill)
            glossPaint.shader = g
            glossPaint.alpha = 0xff
            canvas.drawRoundRect(rPill, corner, corner, glossPaint)
            glossPaint.shader = null
            canvas.restore()
            strokePaint.shader = null
            strokePaint.color = withAlpha(shade(baseColor, -0.60f), 140)
            strokePaint.strokeWidth = max(1f, h * 0.035f)
            canvas.drawRoundRect(rPill, corner, corner, strokePaint)
        }
        // Label: white when selected, muted otherwise, with a dark outline.
        textPaint.typeface = heavyFont
        textPaint.textSize = textSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = if (selected) Color.WHITE else 0xFFBFC6D2.toInt()
        textOutlinePaint.typeface = heavyFont
        textOutlinePaint.textSize = textSize
        textOutlinePaint.textAlign = Paint.Align.CENTER
        textOutlinePaint.color = shade(baseColor, -0.65f)
        textOutlinePaint.strokeWidth = max(1.5f, textSize * 0.11f)
        drawLabel(canvas, text, rPill.centerX(), rPill.centerY() + textSize * 0.34f, textSize)
    }

    /**
     * Rim light: an inset rounded-rect stroke clipped to the top half, so
     * light catches the upper edge.
     */
    fun rimLight(canvas: Canvas, rect: RectF, corner: Float, color: Int, strength: Float = 1f) {
        val width = max(1f, corner * 0.16f)
        canvas.save()
        canvas.clipRect(rect.left, rect.top, rect.right, rect.top + rect.height() * 0.5f)
        strokePaint.shader = null
        // Full strength gives alpha 170. The inset of 0.6 of the width keeps the stroke mostly
        // inside rect, and the clip limits it to the upper half.
        strokePaint.color = withAlpha(color, (170 * strength.coerceIn(0f, 1f)).toInt())
        strokePaint.strokeWidth = width
        rGloss.set(rect)
        rGloss.inset(width * 0.6f, width * 0.6f)
        canvas.drawRoundRect(rGloss, corner, corner, strokePaint)
        canvas.restore()
    }

    /** Path variant: strokes the whole path with the rim color. */
    fun rimLight(canvas: Canvas, path: Path, color: Int, width: Float, strength: Float = 1f) {
        strokePaint.shader = null
        strokePaint.color = withAlpha(color, (170 * strength.coerceIn(0f, 1f)).toInt())
        strokePaint.strokeWidth = max(1f, width)
        canvas.drawPath(path, strokePaint)
    }

    /** Top highlight band over a filled shape. */
    fun gloss(canvas: Canvas, rect: RectF, corner: Float, strength: Float = 1f) {
        val shader = cache.shader(key(R_GLOSS_SHEEN, 0)) {
            LinearGradient(0f, 0f, 0f, 1f,
                intArrayOf(0xFFFFFFFF.toInt(), 0x59FFFFFF, 0x00FFFFFF),
                floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
        }
        rGloss.set(rect.left, rect.top, rect.right, rect.top + rect.height() * 0.45f)
        mapV(shader, rGloss)
        glossPaint.shader = shader
        // Strength is capped at 4, so alpha tops out at 112. At strength 1 it is 28.
        glossPaint.alpha = (28 * strength.coerceIn(0f, 4f)).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(rGloss, corner, corner, glossPaint)
        glossPaint.shader = null
        glossPaint.alpha = 0xff
    }

    /**
     * Headline text: drop shadow, bold dark outline and a vertical
     * gold-gradient face.
     */
    fun goldText(canvas: Canvas, text: String, cx: Float, baseY: Float, size: Float) {
        val face = cache.shader(key(R_GOLD_TEXT, 0)) {
            LinearGradient(0f, 0f, 0f, 1f,
                intArrayOf(0xFFFFF3C4.toInt(), 0xFFFFD24A.toInt(), 0xFFFFFBE8.toInt(),
                    0xFFE8A317.toInt(), 0xFFB8860B.toInt()),
                floatArrayOf(0f, 0.42f, 0.52f, 0.78f, 1f), Shader.TileMode.CLAMP)
        }
        textPaint.typeface = heavyFont
        textPaint.textSize = size
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.shader = null
        textPaint.color = 0x77000000
        canvas.drawText(text, cx, baseY + size * 0.09f, textPaint)
        textOutlinePaint.typeface = heavyFont
        textOutlinePaint.textSize = size
        textOutlinePaint.textAlign = Paint.Align.CENTER
        textOutlinePaint.color = 0xFF5A3A05.toInt()
        textOutlinePaint.strokeWidth = max(2f, size * 0.13f)
        canvas.drawText(text, cx, baseY, textOutlinePaint)
        // Gradient spans from above the cap height to below the baseline.
        rGloss.set(cx - 1f, baseY - 0.78f * size, cx + 1f, size * 0.14f + baseY)
        mapV(face, rGloss)
        textPaint.shader = face
        // White, not the earlier translucent shadow color, because paint alpha still scales the
        // shader output.
        textPaint.color = Color.WHITE
        canvas.drawText(text, cx, baseY, textPaint)
        textPaint.shader = null
    }

    // ---- Backgrounds & particles -------------------------------------------

    /**
     * Lit sphere: ground shadow, radial body lit from [lightAngleDeg],
     * ambient-occlusion rim, a rim band on the far side and a specular spot.
     * [baseColor] is the mid-tone.
     */
    fun sphere(canvas: Canvas, cx: Float, cy: Float, r: Float, baseColor: Int, lightAngleDeg: Float = 225f) {
        // Canvas y points down, so the default 225° gives a light direction toward the upper left:
        // lx = ly ≈ -0.707r.
        val a = Math.toRadians(lightAngleDeg.toDouble())
        val lx = cos(a).toFloat() * r
        val ly = sin(a).toFloat() * r

        // Squashed contact shadow below, shifted away from the light.
        softShadowEllipse(canvas, cx - lx * 0.25f, cy + 1.06f * r, r * 0.92f, r * 0.28f, 80)

        val body = cache.shader(key(R_SPHERE, baseColor)) {
            RadialGradient(0f, 0f, 1f,
                intArrayOf(shade(baseColor, 0.55f), shade(baseColor, 0.12f), baseColor, shade(baseColor, -0.42f)),
                floatArrayOf(0f, 0.32f, 0.60f, 1f), Shader.TileMode.CLAMP)
        }
        // The center is pulled 0.42r toward the light, and the radius is 1.5r so the darkest stop
        // falls on the far side.
        mapRadial(body, cx + lx * 0.42f, cy + ly * 0.42f, r * 1.5f, r * 1.5f)
        fillPaint.shader = body
        fillPaint.alpha = 0xff
        canvas.drawCircle(cx, cy, r, fillPaint)
        fillPaint.shader = null

        // AO rim: transparent center, soft dark near the silhouette.
        val ao = cache.shader(key(R_SPHERE_AO, 0)) {
            RadialGradient(0f, 0f, 1f, intArrayOf(0x00000000, 0x00000000, 0x59000000),
                floatArrayOf(0f, 0.72f, 1f), Shader.TileMode.CLAMP)
        }
        mapRadial(ao, cx, cy, r, r)
        fillPaint.shader = ao
        canvas.drawCircle(cx, cy, r, fillPaint)
        fillPaint.shader = null

        // Rim band opposite the light (124° arc, arc-drawn: no path alloc).
        rSphere.set(cx - r, cy - r, cx + r, cy + r)
        val stroke = max(1.5f, r * 0.07f)
        rSphere.inset(stroke * 0.5f, stroke * 0.5f)
        strokePaint.shader = null
        strokePaint.color = withAlpha(shade(baseColor, 0.6f), 190)
        strokePaint.strokeWidth = stroke
        // drawArc measures degrees clockwise from +x, matching cos/sin on a y-down canvas.
        // Starting at light + 180 − 62 and sweeping 124 centers the arc opposite the light.
        canvas.drawArc(rSphere, lightAngleDeg + 180f - 62f, 124f, false, strokePaint)

        // Specular spot toward the light.
        val spec = cache.shader(key(R_SPECULAR, 0)) {
            RadialGradient(0f, 0f, 1f, intArrayOf(0xD2FFFFFF.toInt(), 0x3CFFFFFF, 0x00FFFFFF),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        }
        val sr = r * 0.26f
        val sx = cx + lx * 0.48f
        val sy = cy + ly * 0.48f
        // The spot is 0.48r toward the light and squashed to 0.78 of its width.
        mapRadial(spec, sx, sy, sr, sr * 0.78f)
        glossPaint.shader = spec
        glossPaint.alpha = 0xff
        canvas.drawOval(sx - sr, sy - sr * 0.78f, sx + sr, sy + sr * 0.78f, glossPaint)
        glossPaint.shader = null
    }

    /**
     * Star: translucent radial sheen behind a [spikes]-pointed star in
     * [color] and a smaller, lighter inner star.
     */
    fun starburst(canvas: Canvas, cx: Float, cy: Float, r: Float, rotation: Float, color: Int, spikes: Int = 8) {
        val n = spikes.coerceIn(3, 32)
        // Paths are built once per spike count and scaled by the canvas, so one unit-size path
        // serves every radius.
        val path = starPaths[n] ?: buildStarPath(n).also { starPaths[n] = it }

        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(rotation)
        canvas.scale(r, r)
        val sheen = cache.shader(key(R_STARBURST, 0)) {
            RadialGradient(0f, 0f, 1f, intArrayOf(0x99FFFFFF.toInt(), 0x33FFFFFF, 0x00FFFFFF),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        }
        // Unit radius because the canvas is already scaled by r.
        mapRadial(sheen, 0f, 0f, 1f, 1f)
        fillPaint.shader = sheen
        fillPaint.alpha = 0xff
        canvas.drawCircle(0f, 0f, 1f, fillPaint)
        fillPaint.shader = null
        fillPaint.color = color
        canvas.drawPath(path, fillPaint)
        fillPaint.color = withAlpha(shade(color, 0.7f), 220)
        // Scales relative to the already applied r, so the inner star has radius 0.45r.
        canvas.scale(0.45f, 0.45f)
        canvas.drawPath(path, fillPaint)
        canvas.restore()
    }

    /**
     * Radial vignette: transparent center, darkened edges. The gradient is
     * cached; each call only moves the matrix. [strength] scales the opacity.
     */
    fun vignette(canvas: Canvas, w: Float, h: Float, strength: Float) {
        if (strength <= 0f || w <= 0f || h <= 0f) return
        val shader = cache.shader(key(R_VIGNETTE, 0)) {
            RadialGradient(0f, 0f, 1f,
                intArrayOf(0x00000000, 0x00000000, 0x59000000, 0xB4000000.toInt()),
                floatArrayOf(0f, 0.50f, 0.82f, 1f), Shader.TileMode.CLAMP)
        }
        // With these radii a screen corner sits at normalized radius about 0.945 (√(0.694² +
        // 0.641²)), between the 0.82 and 1 stops, so corners never reach the darkest stop.
        mapRadial(shader, w * 0.5f, h * 0.5f, w * 0.72f, h * 0.78f)
        fillPaint.shader = shader
        fillPaint.alpha = (strength.coerceIn(0f, 1f) * 255).toInt()
        rVignette.set(0f, 0f, w, h)
        canvas.drawRect(rVignette, fillPaint)
        fillPaint.shader = null
        fillPaint.alpha = 0xff
    }


    // ---- Color helpers -----------------------------------------------------

    /** [amount] in [-1, 1]: + mixes toward white (light), − toward black (dark). */
    fun shade(color: Int, amount: Float): Int {
        val a = Color.alpha(color)
        return if (amount >= 0f) {
            val t = amount.coerceIn(0f, 1f)
            Color.argb(a,
                (Color.red(color) + (255 - Color.red(color)) * t).toInt(),
                (Color.green(color) + (255 - Color.green(color)) * t).toInt(),
                (Color.blue(color) + (255 - Color.blue(color)) * t).toInt())
        } else {
            // Darkening multiplies by 1 + amount. Red 100 with amount −0.4 gives 60; amount 0.5
            // lightens it to 177. Alpha is kept.
            val t = (1f - (-amount)).coerceIn(0f, 1f)
            Color.argb(a,
                (Color.red(color) * t).toInt(),
                (Color.green(color) * t).toInt(),
                (Color.blue(color) * t).toInt())
        }
    }

    fun lerpColor(a: Int, b: Int, t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * k).toInt(),
            (Color.red(a) + (Color.red(b) - Color.red(a)) * k).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * k).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * k).toInt()
        )
    }

    /**
     * Replaces the alpha, clamped to 0..255, and keeps the RGB.
     */
    fun withAlpha(color: Int, a: Int): Int =
        Color.argb(a.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
}
