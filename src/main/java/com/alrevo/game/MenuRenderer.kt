/*
 * Paints the animated main-menu screen onto an Android Canvas each frame and lays out the
 * rectangles the caller reads back for hit testing. draw() is the single public entry point. It
 * paints drifting color blooms, a rotating ray fan, rising motes and a pedestal under the selected
 * character. It then paints the extruded title with its light sweep, the subtitle, the best score,
 * a six-button grid, a vignette and, if enabled, the tutorial overlay. All motion comes from the
 * time values passed in, and one set of paints, paths, rects and a matrix is reused as scratch
 * state by every helper, so calls must come from a single drawing thread. The public button rects
 * stay empty until the first draw() has run the button layout.
 */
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
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

/**
 * All layout is derived from the size given here, including the title glyph path and the bloom
 * positions fixed at construction, so a different screen size needs a new instance.
 */
class MenuRenderer(private val screenWidth: Float, private val screenHeight: Float) {

    /**
     * Points at btnRects[0] from init onward, so reading it after a draw gives that frame's
     * layout; the object is mutated in place every frame.
     */
    var characterSelectBtnRect = RectF()
        private set
    var shopBtnRect = RectF()
        private set
    var tutorialBtnRect = RectF()
        private set
    var leaderboardBtnRect = RectF()
        private set
    var settingsBtnRect = RectF()
        private set
    var awardsBtnRect = RectF()
        private set
    /**
     * Set in draw() to the character box padded by 20*s on three sides and by 30*s below the
     * ground line.
     */
    var charPreviewRect = RectF()
        private set
    /**
     * When true, draw() paints the overlay after everything else; the button rects are still laid
     * out underneath it.
     */
    var showTutorial = false

    // UI scale factor
    private val s = GameConstants.scaleFactor
    /**
     * Also the anchor for the subtitle (+62*s), the best-score line (+94*s) and the bloom centers;
     * drawTutorial uses its own local titleY and titleSize.
     */
    private val titleY = screenHeight * 0.18f
    /**
     * Besides the text size, this sets the extrusion step and the vertical reach of the sweep band
     * in drawTitle.
     */
    private val titleSize = 80f * s

    // ── paints ──
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = titleSize
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    private val extrudePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sweepPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val auroraPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val motePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val discPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val discRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 34f * s
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
        setShadowLayer(4f * s, 0f, 2f * s, 0xAA000000.toInt())
    }
    private val bestPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFF3C0.toInt()
        textSize = 27f * s
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
        setShadowLayer(3f * s, 0f, 2f * s, 0xAA000000.toInt())
    }
    private val charNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFD700.toInt()
        textSize = 25f * s
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
        setShadowLayer(3f * s, 0f, 2f * s, 0xAA000000.toInt())
    }
    /**
     * Fills the whole screen behind the tutorial; a plain rect needs no anti-aliasing.
     */
    private val tutDimPaint = Paint().apply { color = 0xD8000000.toInt() }
    private val tutIconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its stroke width is set per icon in drawTutIcon before any outline is drawn.
     */
    private val tutIconOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        color = 0xE61A1330.toInt()
    }
    /**
     * Text size is set every frame in drawTutorial and alignment in drawCardText, because both
     * depend on layout and direction.
     */
    private val tutCardTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        setShadowLayer(4f * s, 0f, 2f * s, 0xBB000000.toInt())
    }
    private val tutHintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 26f * s
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
        setShadowLayer(4f * s, 0f, 2f * s, 0xAA000000.toInt())
    }

    // ── reusable scratch objects ──
    private val matrix = Matrix()
    private val titlePath = Path()
    private val titleBounds = RectF()
    private val rTmp = RectF()
    private val rPanel = RectF()
    private val rBtn = RectF()
    private val rDisc = RectF()
    private val rSweep = RectF()
    private val iconPath = Path()
    private val rayPath = Path()
    private val rCard = RectF()
    private val rTile = RectF()
    private val rHint = RectF()
    // Wrapped tutorial lines are cached per card and re-wrapped only when the
    // source text, the wrap width or the text size changes.
    private var tutWrapWidth = 0f
    /**
     * A single width and text size serve all six cards; they record the values used by the most
     * recent re-wrap.
     */
    private var tutWrapTextSize = 0f
    /**
     * One slot per tutorial card, indexed like TUT_KEYS; null until that card is first drawn.
     */
    private val tutLines = arrayOfNulls<Array<String>>(6)
    private val tutLineSrc = arrayOfNulls<String>(6)

    // ── backdrop: 3 drifting color blooms ──
    private val auroraShaders: Array<RadialGradient> = arrayOf(
        radial(0x59FF8A3D), radial(0x4C7C4DFF), radial(0x3D2ED9C3))
    /**
     * Parallel per-bloom arrays, with index 0..2 matching auroraShaders.
     */
    private val auroraBaseX = floatArrayOf(screenWidth * 0.3f, screenWidth * 0.72f, screenWidth * 0.5f)
    private val auroraBaseY = floatArrayOf(titleY - 30f * s, titleY + 10f * s, titleY - 70f * s)
    private val auroraRadius = floatArrayOf(screenWidth * 0.42f, screenWidth * 0.36f, screenWidth * 0.3f)
    private val auroraSpeed = floatArrayOf(0.17f, 0.13f, 0.21f)
    private val auroraPhase = floatArrayOf(0f, 2.1f, 4.3f)

    // ── soft God-ray fan (fixed geometry, rotating + breathing alpha) ──
    private val rayShader = RadialGradient(
        0f, 0f, 1f, intArrayOf(0x40FFFFFF, 0x1FFFFFFF, 0x00FFFFFF),
        floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)

    // ── title sweep band ──
    private val sweepShader = LinearGradient(
        0f, 0f, 1f, 0f,
        intArrayOf(0x00FFFFFF, 0x00FFFFFF, 0x8CFFFFFF.toInt(), 0x00FFFFFF, 0x00FFFFFF),
        floatArrayOf(0f, 0.34f, 0.5f, 0.66f, 1f), Shader.TileMode.CLAMP)

    // ── stage disc shader (positioned per draw via matrix) ──
    private val discShader = RadialGradient(
        0f, 0f, 1f,
        intArrayOf(0xFF6E7CE0.toInt(), 0xFF4A56B4.toInt(), 0xFF2C3480.toInt(), 0xFF1A1F52.toInt()),
        floatArrayOf(0f, 0.42f, 0.8f, 1f), Shader.TileMode.CLAMP)

    // ── ambient motes (cheap pseudo-random, deterministic) ──
    private val moteCount = 14
    /**
     * Filled once in init from fixed formulas, so the motes look the same on every run.
     */
    private val moteX = FloatArray(moteCount); private val moteR = FloatArray(moteCount)
    private val motePhase = FloatArray(moteCount); private val moteSpeed = FloatArray(moteCount)
    private val moteSway = FloatArray(moteCount)

    private companion object {
        const val TITLE = "MATHLON"

        // Index order matches btnRects, btnIcons and btnColors, and so the public rect each button
        // is exposed as.
        val BTN_KEYS = arrayOf(
            "btn_heroes", "btn_shop", "btn_help", "btn_scores", "btn_settings", "btn_awards")

        // Tutorial card labels resolve at draw time via L10n.t(key) so they
        // follow the selected language; tutIcon/accent stay language-neutral.
        val TUT_KEYS = arrayOf("tut_jump", "tut_double", "tut_duck", "tut_coins", "tut_combo", "tut_avoid")
        // Keys for drawTutIcon's shape selection; these strings are never drawn as text.
        val TUT_ICONS = arrayOf("^", "^^", "v", "O", "*", "!")
        val TUT_ACCENT = intArrayOf(
            0xFF43A047.toInt(), 0xFF00ACC1.toInt(), 0xFF3949AB.toInt(),
            0xFFFFB300.toInt(), 0xFF8E24AA.toInt(), 0xFFE53935.toInt()
        )
        // Number of offset copies stacked behind the title face.
        const val EXTRUDE_LAYERS = 5
    }

    /**
     * The settings entry carries U+FE0F, the variation selector that asks for emoji presentation.
     */
    private val btnIcons = arrayOf("🦸", "🛒", "❓", "🏆", "⚙\uFE0F", "🏅")

    // color per button (vibrant arcade palette); labels from L10n on draw
    private val btnColors = intArrayOf(
        0xFFFF6B6B.toInt(), 0xFFFFA000.toInt(), 0xFF2196F3.toInt(),
        0xFF9C27B0.toInt(), 0xFF00838F.toInt(), 0xFF7B1FA2.toInt()
    )
    /**
     * Created once and only ever updated with set(), so the public aliases assigned in init stay
     * valid.
     */
    private val btnRects = Array(6) { RectF() }

    init {
        // Builds the title outline once, centered at titleY; drawTitle uses it for the extrusion
        // layers and as the clip for the sweep.
        titlePaint.getTextPath(TITLE, 0, TITLE.length, screenWidth / 2f, titleY, titlePath)
        titlePath.computeBounds(titleBounds, true)
        // f = i/14 is spread by frac(f*k) into pseudo-random but repeatable values. Example for
        // i=1: frac(0.0714*7.13)=0.509, so x=W*(0.28+0.44*0.509)≈0.504W. Ranges: x 28–72% of
        // width, radius 1.6–4.0*s, speed 0.06–0.16, sway 10–32*s.
        for (i in 0 until moteCount) {
            val f = i.toFloat() / moteCount
            moteX[i] = screenWidth * (0.28f + 0.44f * frac(f * 7.13f))
            moteR[i] = (1.6f + frac(f * 3.71f) * 2.4f) * s
            motePhase[i] = frac(f * 5.37f)
            moteSpeed[i] = 0.06f + frac(f * 2.29f) * 0.1f
            moteSway[i] = (10f + frac(f * 4.51f) * 22f) * s
        }

        // the public button rects are the same objects laid out in drawButtons()
        characterSelectBtnRect = btnRects[0]
        shopBtnRect = btnRects[1]
        tutorialBtnRect = btnRects[2]
        leaderboardBtnRect = btnRects[3]
        settingsBtnRect = btnRects[4]
        awardsBtnRect = btnRects[5]
    }

    /**
     * Fractional part in [0,1), also for negative input: frac(-0.25) = 0.75.
     */
    private fun frac(v: Float): Float = v - floor(v.toDouble()).toFloat()

    /**
     * Three stops: the full color at the center, the same color through Render3D.withAlpha at a
     * third of its alpha (integer division, so 90 becomes 30) halfway out, and transparent at the
     * edge.
     */
    private fun radial(color: Int): RadialGradient = RadialGradient(
        0f, 0f, 1f,
        intArrayOf(color, Render3D.withAlpha(color, Color.alpha(color) / 3), 0x00000000),
        floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)

    /**
     * h is half the total height. The tip sits h from center in the pointing direction, the head
     * base 0.05h past center, and the stem runs back to h on the other side. The head is 1.96h
     * wide and the stem 0.92h. Fill style and outline width come from drawTutIcon.
     */
    private fun drawArrow(canvas: Canvas, cx: Float, cy: Float, h: Float, up: Boolean) {
        val sgn = if (up) -1f else 1f
        val hw = 0.46f * h      // half stem width
        val hd = 0.98f * h      // half arrowhead width
        val head = 0.05f * h    // head depth past the center point
        iconPath.reset()
        iconPath.moveTo(cx, cy + sgn * h)
        iconPath.lineTo(cx + hd, cy + sgn * head)
        iconPath.lineTo(cx + hw, cy + sgn * head)
        iconPath.lineTo(cx + hw, cy - sgn * h)
        iconPath.lineTo(cx - hw, cy - sgn * h)
        iconPath.lineTo(cx - hw, cy + sgn * head)
        iconPath.lineTo(cx - hd, cy + sgn * head)
        iconPath.close()
        tutIconPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawPath(iconPath, tutIconPaint)
        canvas.drawPath(iconPath, tutIconOutline)
    }

    // ── backdrop layers ───────────────────────────────────────────────────
    private fun drawAurora(canvas: Canvas, t: Float) {
        // Each bloom drifts up to 7% of screen width sideways and 26*s vertically, and its radius
        // pulses by ±6%. The matrix stretches the unit gradient to the same 0.62-flattened oval
        // that is drawn, so the fade ends at the oval's edge. At t=0 bloom 0 sits 26*s below its
        // base.
        for (i in 0 until 3) {
            val dx = sin((t * auroraSpeed[i] + auroraPhase[i]).toDouble()).toFloat() * 0.07f * screenWidth
            val dy = cos((t * auroraSpeed[i] * 1.3f + auroraPhase[i]).toDouble()).toFloat() * 26f * s
            val pulse = 1f + 0.06f * sin((t * auroraSpeed[i] * 0.9f + auroraPhase[i]).toDouble()).toFloat()
            val radius = auroraRadius[i] * pulse
            matrix.setScale(radius, radius * 0.62f)
            matrix.postTranslate(auroraBaseX[i] + dx, auroraBaseY[i] + dy)
            auroraShaders[i].setLocalMatrix(matrix)
            auroraPaint.shader = auroraShaders[i]
            rTmp.set(auroraBaseX[i] + dx - radius, auroraBaseY[i] + dy - radius * 0.62f,
                auroraBaseX[i] + dx + radius, auroraBaseY[i] + dy + radius * 0.62f)
            canvas.drawOval(rTmp, auroraPaint)
        }
        // Detaches the shader so the paint holds no reference to the last bloom.
        auroraPaint.shader = null
    }

    private fun drawLightRays(canvas: Canvas, cx: Float, cy: Float, radius: Float, t: Float) {
        // rayPath is never reset, so the fan is built on the first call and reused after that.
        if (rayPath.isEmpty) buildRayPath()
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(t * 4f)                       // slow spin, ~90s/rev
        canvas.scale(radius, radius)
        // Resets the matrix to identity, since the canvas scale already maps the unit-radius
        // shader onto the rays.
        matrix.setScale(1f, 1f)
        rayShader.setLocalMatrix(matrix)
        rayPaint.shader = rayShader
        // Alpha breathes between 110 and 190 and modulates the shader's own alpha.
        rayPaint.alpha = (sin(t * 0.7).toFloat() * 40f + 150).toInt().coerceIn(0, 255)
        canvas.drawPath(rayPath, rayPaint)
        rayPaint.shader = null
        rayPaint.alpha = 255
        canvas.restore()
    }

    /**
     * Nine triangles from the origin to the unit circle, 40° apart, each spanning 2*0.28*π/9 ≈
     * 0.195 rad (about 11°).
     */
    private fun buildRayPath() {
        val n = 9
        val half = (PI / n * 0.28).toFloat()
        for (i in 0 until n) {
            val a = (i * 2.0 * PI / n).toFloat()
            rayPath.moveTo(0f, 0f)
            rayPath.lineTo(cos((a - half).toDouble()).toFloat(), sin((a - half).toDouble()).toFloat())
            rayPath.lineTo(cos((a + half).toDouble()).toFloat(), sin((a + half).toDouble()).toFloat())
            rayPath.close()
        }
    }

    /**
     * Each mote loops upward on its own phase and speed, sways sideways on a sine offset by its
     * index, fades in over the first 15% of the rise and out over the last 30%.
     */
    private fun drawMotes(canvas: Canvas, groundY: Float, span: Float, t: Float) {
        // Motes rise from the ground line up to 1.15 * span above it.
        val topY = groundY - span * 1.15f
        val bandH = groundY - topY
        motePaint.color = 0xFFFFFFFF.toInt()
        for (i in 0 until moteCount) {
            val prog = frac(motePhase[i] + t * moteSpeed[i])   // 0 at ground .. 1 at top
            val x = moteX[i] + sin((t * 0.6f + i) .toDouble()).toFloat() * moteSway[i]
            // Example: prog 0.9 gives min(6,1)*min(0.333,1), so the alpha is (140*0.333).toInt() =
            // 46.
            val fade = (prog / 0.15f).coerceAtMost(1f) * ((1f - prog) / 0.3f).coerceAtMost(1f)
            motePaint.alpha = (140f * fade).toInt().coerceIn(0, 255)
            canvas.drawCircle(x, groundY - prog * bandH, moteR[i], motePaint)
        }
        // Restored so the next draw call starts from an opaque paint.
        motePaint.alpha = 255
    }

    // ── stage art ─────────────────────────────────────────────────────────
    private fun drawPedestal(canvas: Canvas, cx: Float, groundY: Float, span: Float) {
        // Layers in order: soft shadow, dark skirt offset down by 0.55*ry, shaded dome, highlight
        // arc over 190°–350° (the upper rim), and a thin dark outline. For span 235*s, r ≈ 108*s
        // and ry ≈ 32*s, with the disc center 0.35*ry below the ground line.
        val r = span * 0.46f
        val ry = r * 0.3f
        val cyDisc = groundY + ry * 0.35f
        Render3D.softShadowEllipse(canvas, cx, cyDisc + ry * 0.55f, r * 1.05f, ry * 0.75f, 120)
        rDisc.set(cx - r, cyDisc - ry, cx + r, cyDisc + ry)
        discPaint.shader = null
        discPaint.color = 0xFF161A44.toInt()
        rTmp.set(rDisc.left, rDisc.top + ry * 0.55f, rDisc.right, rDisc.bottom + ry * 0.55f)
        canvas.drawOval(rTmp, discPaint)                        // soft skirt under the rim
        matrix.setScale(r * 1.35f, ry * 1.35f)
        // Gradient center is moved up-left of the disc center and scaled 1.35×, so the bright core
        // sits off-center and the darkest stop falls outside the oval.
        matrix.postTranslate(cx - r * 0.22f, cyDisc - ry * 0.3f)
        discShader.setLocalMatrix(matrix)
        discPaint.shader = discShader
        canvas.drawOval(rDisc, discPaint)                       // domed disc
        discPaint.shader = null
        discRimPaint.color = 0x8CBFD0FF.toInt()
        discRimPaint.strokeWidth = max(1.5f, ry * 0.14f)
        // Inset by half the stroke so the highlight stays inside the disc's outline.
        rTmp.set(rDisc); rTmp.inset(discRimPaint.strokeWidth * 0.5f, discRimPaint.strokeWidth * 0.5f)
        canvas.drawArc(rTmp, 190f, 160f, false, discRimPaint)   // rim highlight arc
        discRimPaint.color = 0x99101438.toInt()
        discRimPaint.strokeWidth = max(1f, ry * 0.09f)
        canvas.drawOval(rDisc, discRimPaint)
    }

    /**
     * Lays out a 2×3 grid below the stage, then draws each button with a staggered entrance.
     * Column width is (0.88W − gutter)/2, capped at 980*s, and the pair is centered horizontally.
     * Example with W=1080, s=1: width 456.3, left column at 64.8, right column at 558.9.
     */
    private fun drawButtons(canvas: Canvas, charY: Float, t: Float, enterTime: Float) {
        val W = 0.035f * screenWidth                          // column gutter
        val btnH = 116f * s                                   // button face height
        val GAP = 30f * s                                     // row gap
        val labelTextSize = 30f * s                           // button label text size
        val stageGap = 34f * s
        // 2-column side-by-side grid, centered in the space below the stage
        val width = ((screenWidth * 0.88f - W) / 2f).coerceAtMost(s * 980f)
        val leftColX = (screenWidth - (width * 2 + W)) / 2f
        val rightColX = leftColX + width + W
        // Under right-to-left text, index 0 moves to the right column so the button order follows
        // reading direction.
        val colLeftX = if (L10n.isRtl()) rightColX else leftColX      // first grid col
        val colRightX = if (L10n.isRtl()) leftColX else rightColX
        val gridTop = stageGap + charY                        // just below the stage nameplate
        // Centers a block of three full-height rows plus two gaps (408*s) between gridTop and 16*s
        // above the bottom edge, never starting above gridTop. Example: height 2400, charY 1300
        // gives gridTop 1334 and a first row at 1334+(2384−1334−408)/2 = 1655.
        val rowStartTop = ((screenHeight - 16f * s - gridTop - (GAP * 2 + 3 * btnH)) / 2f + gridTop)
            .coerceAtLeast(gridTop)

        // Rects live in normalized order; columns swap under RTL.
        val r1 = rowStartTop + btnH + GAP; val r2 = r1 + btnH + GAP
        val lastH = btnH * 0.85f                              // last row is a bit shorter
        btnRects[0].set(colLeftX, rowStartTop, colLeftX + width, rowStartTop + btnH);  btnRects[1].set(colRightX, rowStartTop, colRightX + width, rowStartTop + btnH)
        btnRects[2].set(colLeftX, r1, colLeftX + width, r1 + btnH);  btnRects[3].set(colRightX, r1, colRightX + width, r1 + btnH)
        btnRects[4].set(colLeftX, r2, colLeftX + width, r2 + lastH); btnRects[5].set(colRightX, r2, colRightX + width, r2 + lastH)

        // Rects are already laid out for every button, so a button that has not appeared yet can
        // still be hit.
        for (i in 0 until 6) {
            val r = btnRects[i]
            val delay = 0.15f + i * 0.07f          // staggered reveal
            // Button i starts at 0.15+0.07i s and takes 0.4 s; for example, enterTime 0.35 gives
            // k=0.5 for button 0, and the last button finishes at 0.9 s.
            val k = ((enterTime - delay) / 0.4f).coerceIn(0f, 1f)
            if (k <= 0f) continue
            val ease = ShadowRenderer.easeOutBack(k)        // settle w/ slight overshoot
            // Hover and scale are canvas transforms only, so the hit rects stay where they were
            // laid out.
            val hover = sin((t * 1.6f + i * 0.9f) .toDouble()).toFloat() * 2.5f * s   // staggered hover
            val textSize = if (i >= 4) labelTextSize * 0.9f else labelTextSize  // last row has slightly smaller label text
            canvas.save()
            canvas.translate(0f, hover)
            canvas.scale(ease, ease, r.centerX(), r.centerY())     // elastic scale-in about its center
            // button3D gets the scratch copy rather than the public hit rect.
            rBtn.set(r)
            Render3D.button3D(canvas, rBtn, btnColors[i], L10n.t(BTN_KEYS[i]), textSize, false, btnIcons[i])
            canvas.restore()
        }

    }

    /**
     * Re-wraps only on a cache miss. The block of lines is then centered on cy, with the first
     * baseline pushed down by 0.8*textSize. Example: 3 lines at size 30 give a line height of 34.8
     * and a first baseline at cy−52.2+24 = cy−28.2.
     */
    private fun drawCardText(canvas: Canvas, i: Int, left: Float, right: Float, cy: Float, rtl: Boolean) {
        val w = right - left
        val src = L10n.t(TUT_KEYS[i])
        var lines = tutLines[i]
        if (lines == null || tutLineSrc[i] != src || tutWrapWidth != w ||
            tutWrapTextSize != tutCardTextPaint.textSize
        ) {
            tutWrapWidth = w
            tutWrapTextSize = tutCardTextPaint.textSize
            tutLines[i] = wrapToLines(src, tutCardTextPaint, w)
            tutLineSrc[i] = src
        }
        // After the refresh above, the slot holds an array for this card; the elvis return only
        // satisfies nullability.
        lines = tutLines[i] ?: return

        val lh = tutCardTextPaint.textSize * 1.16f
        var y = cy - (lines.size * lh) / 2f + tutCardTextPaint.textSize * 0.8f
        // Text is anchored at the edge next to the icon tile, which is the right edge under
        // right-to-left text.
        tutCardTextPaint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        val x = if (rtl) right else left
        for (l in lines) {
            canvas.drawText(l, x, y, tutCardTextPaint)
            y += lh
        }
    }

    /**
     * ir is the icon's half-size. A kind not listed here draws nothing.
     */
    private fun drawTutIcon(canvas: Canvas, kind: String, cx: Float, cy: Float, ir: Float) {
        tutIconPaint.style = Paint.Style.FILL
        // Outline is at least 2 px wide and grows with the icon.
        tutIconOutline.strokeWidth = max(2f, ir * 0.16f)
        when (kind) {
            "^", "v" -> drawArrow(canvas, cx, cy, ir, kind == "^")
            "^^" -> {                       // two stacked arrows
                // Two arrows at 66% scale, one placed above and one below the center.
                val ah = ir * 0.66f
                drawArrow(canvas, cx, cy - ir * 0.52f, ah, true)
                drawArrow(canvas, cx, cy + ir * 0.62f, ah, true)
            }
            "O" -> {                        // coin mark for "Coins"
                Render3D.sphere(canvas, cx - ir * 0.3f, cy + ir * 0.24f, ir * 0.72f, 0xFFFFD700.toInt())
                Render3D.sphere(canvas, cx + ir * 0.26f, cy - ir * 0.2f, ir * 0.82f, 0xFFFFD700.toInt())
            }
            "*" -> Render3D.starburst(canvas, cx, cy, ir * 1.15f, 0f, 0xFFFFD700.toInt(), 6)
            "!" -> {                        // warning sign for "Avoid"
                val r = ir * 1.05f
                iconPath.reset()
                iconPath.moveTo(cx, cy - r)
                iconPath.lineTo(cx + r * 0.95f, cy + r * 0.72f)
                iconPath.lineTo(cx - r * 0.95f, cy + r * 0.72f)
                iconPath.close()
                tutIconPaint.color = 0xFFFFD23F.toInt()
                canvas.drawPath(iconPath, tutIconPaint)
                canvas.drawPath(iconPath, tutIconOutline)
                // Baseline set 0.42*r below center so the glyph sits in the triangle's lower,
                // wider part.
                tutExcPaint.textSize = ir * 1.15f
                tutExcPaint.color = 0xFF2A1A00.toInt()
                canvas.drawText("!", cx, cy + r * 0.42f, tutExcPaint)
            }
        }
    }
    /**
     * Size and color are set just before each use in drawTutIcon.
     */
    private val tutExcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }

    // Greedy word wrap so each line fits within maxWidth.
    private fun wrapToLines(text: String, paint: Paint, maxWidth: Float): Array<String> {
        // Text that fits, or a non-positive width, comes back as a single unwrapped line.
        if (maxWidth <= 0f || paint.measureText(text) <= maxWidth) return arrayOf(text)
        val out = ArrayList<String>(3)
        val line = StringBuilder()
        for (word in text.split(' ')) {
            if (line.isEmpty()) {
                line.append(word)
                continue
            }
            line.append(' ').append(word)
            if (paint.measureText(line, 0, line.length) > maxWidth) {
                line.setLength(line.length - word.length - 1)
                out.add(line.toString())
                line.clear()
                line.append(word)
            }
        }
        // Flushes the last partial line; never empty here unless the text itself was empty.
        if (line.isNotEmpty()) out.add(line.toString())
        return out.toTypedArray()
    }

    // ── main draw ─────────────────────────────────────────────────────────
    fun draw(canvas: Canvas, menuBounceTime: Float, bestScore: Int, selectedChar: CharacterType,
             charY: Float, charAnim: AnimState,
             enterTime: Float = 10f) {  // default 10s = fully revealed

        // ── 1) atmosphere ──
        drawAurora(canvas, menuBounceTime)

        // ── 2) stage ──
        val charSize = 235f * s
        // The character box is 235*s square, centered horizontally, with its bottom on charY; the
        // rays, motes and pedestal are drawn before it so they sit behind it.
        val charX = screenWidth / 2f - charSize / 2f
        val charBodyTop = charY - charSize
        drawLightRays(canvas, screenWidth / 2f, charBodyTop + charSize * 0.55f,
            charSize * 1.15f, menuBounceTime)
        drawMotes(canvas, charY, charSize, menuBounceTime)
        drawPedestal(canvas, screenWidth / 2f, charY, charSize)

        // character preview hit area, character and cosmetics
        charPreviewRect.set(charX - 20f * s, charBodyTop - 20f * s, charX + charSize + 20f * s, charY + 30f * s)
        // Drawn after the pedestal so the character stands on the disc.
        CharacterRenderer.draw(canvas, selectedChar, charX, charBodyTop, charSize, charSize, charAnim)
        Cosmetics.drawHat(canvas, Cosmetics.hat, charX + charSize * 0.55f, charBodyTop + charSize * 0.08f,
            charSize * 0.5f)

        // name plate on the stage floor
        charNamePaint.color = 0xFFFFD700.toInt()
        // Name plate baseline is 26*s below the ground line, over the pedestal.
        canvas.drawText(selectedChar.displayName, screenWidth / 2f, charY + 26f * s, charNamePaint)

        // ── 3) title (3D extrude + regal drift + slow sweep) ──
        drawTitle(canvas, menuBounceTime, enterTime)

        // subtitle (breathing alpha)
        val breath = ((sin((menuBounceTime * 3f).toDouble()) + 1f) / 2f * 255f).toInt()
        subtitlePaint.alpha = breath
        canvas.drawText(L10n.t("tap_to_start"), screenWidth / 2f, titleY + 62f * s, subtitlePaint)
        subtitlePaint.alpha = 255

        // The best-score line is hidden until a positive score exists.
        if (bestScore > 0) {
            bestPaint.color = 0xFFCCCCCC.toInt()
            // U+200E is the left-to-right mark, which keeps the number after the colon when the
            // label is right-to-left.
            canvas.drawText("${L10n.t("best")}: ${"\u200E"}$bestScore", screenWidth / 2f, titleY + 94f * s, bestPaint)
        }

        // ── 4) CTAs (cascade + hover + 3D chunky) ──
        drawButtons(canvas, charY, menuBounceTime, enterTime)

        // ── 5) vignette frame ──
        Render3D.vignette(canvas, screenWidth, screenHeight, 0.55f)

        // Painted after the vignette so the overlay covers the whole menu.
        if (showTutorial) drawTutorial(canvas)
    }

    private fun drawTutorial(canvas: Canvas) {
        // Dims everything, then layers a stronger vignette than the menu's.
        canvas.drawRect(0f, 0f, screenWidth, screenHeight, tutDimPaint)
        Render3D.vignette(canvas, screenWidth, screenHeight, 0.85f)
        val rtl = L10n.isRtl()

        val titleSize = 58f * s
        // Local title values shadow the fields of the same names for this overlay only.
        val titleY = titleSize + screenHeight * 0.055f
        Render3D.goldText(canvas, L10n.t("how_to_play"), screenWidth / 2f, titleY, titleSize)

        // 2x3 card grid
        val gap = screenWidth * 0.045f
        val iconDia = 66f * s
        val gridTop = titleY + 30f * s
        val gridBot = screenHeight - iconDia
        val iconGap = 26f * s
        val padY = 20f * s
        // Two columns fill the width minus outer gaps and one inner gap, and three rows fill from
        // gridTop to gridBot minus two row gaps. The strip of height iconDia below gridBot is left
        // for the close hint. Example with W=1080, s=1: cardW = (1080−97.2−26)/2 = 478.4.
        val cardW = (screenWidth - gap - gap - iconGap) / 2f
        val cardH = ((gridBot - gridTop - padY * 2f) / 3f)
        val cardR = 26f * s
        // Text size is 19% of card height, capped at 30*s; a change here makes drawCardText
        // re-wrap.
        tutCardTextPaint.textSize = (cardH * 0.19f).coerceAtMost(30f * s)

        for (i in 0 until 6) {
            // Card i sits in row i/2 and column i%2, so cards read in pairs left to right, top to
            // bottom.
            val row = i / 2
            val ci = i % 2
            // columns are mirrored under RTL
            val col = if (rtl) 1 - ci else ci
            val cx = gap + col * (cardW + iconGap)
            val cy = gridTop + row * (cardH + padY)
            rCard.set(cx, cy, cx + cardW, cy + cardH)
            val accent = TUT_ACCENT[i]
            Render3D.glassPanel(canvas, rCard, Render3D.lerpColor(0xFF1E2150.toInt(), accent, 0.14f),
                cardR, 1.4f)

            // icon tile (3D beveled) at the leading edge, vertically centered
            val pd = cardH * 0.16f
            val tile = cardH * 0.6f
            val icx = if (rtl) rCard.right - pd - tile / 2f else rCard.left + pd + tile / 2f
            val icy = rCard.centerY() - tile * 0.11f * 0.5f
            rTile.set(icx - tile / 2f, icy - tile / 2f, icx + tile / 2f, icy + tile / 2f)
            Render3D.beveledRect(canvas, rTile, accent, tile * 0.26f, tile * 0.11f)
            drawTutIcon(canvas, TUT_ICONS[i], icx, rTile.centerY(), tile * 0.30f)

            // description (start-aligned, wrapped to the card)
            val tl = if (rtl) rCard.left + pd else rCard.left + pd + tile + pd
            val tr = if (rtl) rCard.right - pd - tile - pd else rCard.right - pd
            drawCardText(canvas, i, tl, tr, rCard.centerY(), rtl)
        }

        val hint = L10n.t("tap_to_close")
        // The pill is the text width plus 84*s and is centered vertically in the strip below the
        // grid; the baseline is set 0.34*textSize below center to center the glyphs.
        val hintW = tutHintPaint.measureText(hint) + 84f * s
        val hintH = 50f * s
        val hintY = (iconDia - hintH) / 2f + gridBot
        rHint.set(screenWidth / 2f - hintW / 2f, hintY, screenWidth / 2f + hintW / 2f, hintY + hintH)
        Render3D.glassPanel(canvas, rHint, 0xFF2A2F63.toInt(), hintH * 0.5f, 1.2f)
        canvas.drawText(hint, screenWidth / 2f, rHint.centerY() + tutHintPaint.textSize * 0.34f,
            tutHintPaint)
    }

    /**
     * Stacks several motions around (center, titleY): an intro scale over the first 0.45 s of
     * enterTime, a ±1.8% breathing scale and a tilt between −3.2° and −0.8°. Inside these it draws
     * the extrusion, then the gold face, then the clipped sweep.
     */
    private fun drawTitle(canvas: Canvas, t: Float, enterTime: Float) {
        // scale-in over 0..450ms with easeOutBack overshoot
        val intro = ShadowRenderer.easeOutBack((enterTime / 0.45f).coerceIn(0f, 1f))

        val breathe = 1f + 0.018f * sin(t * 1.7).toFloat()
        val tilt = -2f + sin(t * 1.3).toFloat() * 1.2f
        val cx = screenWidth / 2f

        canvas.save()
        canvas.scale(intro * breathe, intro * breathe, cx, titleY)
        canvas.rotate(tilt, cx, titleY)

        // 3D extrusion (back layers first, front body drawn on top)
        val depth = titleSize * 0.022f
        // Drawn from the deepest layer up so nearer layers cover farther ones. Each step moves
        // down by depth and right by 0.55*depth, with deeper layers shaded darker. At s=1, depth =
        // 1.76, so the back layer is offset by (4.84, 8.8).
        for (i in EXTRUDE_LAYERS downTo 1) {
            extrudePaint.color = Render3D.lerpColor(0xFF8A5A0E.toInt(), 0xFF2A1704.toInt(), i / EXTRUDE_LAYERS.toFloat())
            canvas.save()
            val off = i * depth
            canvas.translate(0.55f * off, off)
            canvas.drawPath(titlePath, extrudePaint)
            canvas.restore()
        }

        // front body (gold text)
        Render3D.goldText(canvas, TITLE, cx, titleY, titleSize)
        // continuous slow sweep across the title, clipped to the glyphs
        val sweepT = frac(t * 0.2f)
        val band = titleBounds.width() * 0.34f
        val span = sweepT * (2f * band + titleBounds.width()) + (titleBounds.left - band)
        canvas.save()
        // Clipping to the glyph path keeps the sweep on the letters. The band is tilted −18° about
        // its own center and extends titleSize above and below so the tilted band still covers the
        // full text height.
        canvas.clipPath(titlePath)
        canvas.rotate(-18f, span, titleY)
        rSweep.set(span - band * 0.5f, titleBounds.top - titleSize,
            span + band * 0.5f, titleBounds.bottom + titleSize)
        // Maps the unit-wide gradient onto the band's width and position.
        matrix.setScale(rSweep.width(), 1f)
        matrix.postTranslate(rSweep.left, 0f)
        sweepShader.setLocalMatrix(matrix)
        sweepPaint.shader = sweepShader
        canvas.drawRect(rSweep, sweepPaint)
        sweepPaint.shader = null
        canvas.restore()

        // Closes the outer save that holds the intro scale, breathing and tilt.
        canvas.restore()
    }

}
