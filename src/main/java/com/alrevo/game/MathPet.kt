/*
 * Tracks a pet whose growth stage comes from a persisted food count and draws it either from
 * per-stage bitmaps or, when a bitmap is missing, from Canvas shapes in a local 100-unit space.
 * Each feed() call raises the count, saves it, rebuilds the progress label and, on a stage change,
 * raises a flag. Later, drawEvolutionOverlay() consumes that flag and plays a timed celebration.
 * Paints, paths and rects are fields that each draw call mutates and reuses, so drawing on this
 * object has to stay on one thread. Stage bitmaps sit in the companion and are shared by every
 * instance in the process.
 */
package com.alrevo.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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

/**
 * Virtual pet fed with apples:
 * egg (from the start) -> hatchling -> kid -> grown.
 *
 * Drawn from per-stage bitmaps, with a Canvas-primitive fallback. Progression
 * persists across runs via SharedPreferences. The fallback drawing functions
 * work in a local space of about +-50 units (0, 0 = body center) and are
 * scaled from size so the same widget renders on the main menu and in the HUD.
 *
 * Call feed() when apples are earned; call draw()/drawMenuWidget() to render.
 */
class MathPet(context: Context) {

    /**
     * Reused destination rect for the bitmap path of draw(); its bounds are overwritten on every
     * call.
     */
    private val petBitmapDst = RectF()
    private val petBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Food count is the only persisted state; stage, progress and label are all derived from it.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var totalFood = prefs.getInt(KEY_FOOD, 0)
        private set

    /**
     * Indexed by stage 0..3 and paired with stageRadii; both arrays must keep four entries because
     * the init loop and drawBody index them by stage.
     */
    private val stageColors = intArrayOf(0xFFFFFDF2.toInt(), 0xFFFFE066.toInt(), 0xFFFFB347.toInt(), 0xFFB388FF.toInt())
    private val stageRadii = floatArrayOf(26f, 24f, 30f, 36f) // grown is biggest

    /**
     * One gradient per stage, built in init; bodyPaint's shader is swapped to the current stage's
     * entry before each body fill.
     */
    private val bodyShaders = arrayOfNulls<RadialGradient>(4)
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by the egg and drawBody, so each caller sets color and stroke width before drawing.
     */
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val spotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFB6C1.toInt() }
    private val eyeWhitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val pupilPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF35281E.toInt() }
    private val glintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val beakPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF9800.toInt() }
    private val wingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF0C93F.toInt() }
    private val blushPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55FF6B6B }
    private val mouthPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF6D4C41.toInt()
        style = Paint.Style.STROKE; strokeWidth = 2.4f; strokeCap = Paint.Cap.ROUND
    }
    private val hatPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF5252.toInt() }
    private val hatStripePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE; strokeWidth = 3.5f
    }
    private val pompomPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF64C8FF.toInt() }
    private val crownPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD700.toInt() }
    private val crownEdgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFDAA520.toInt()
        style = Paint.Style.STROKE; strokeWidth = 2f
    }
    private val jewelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE53935.toInt() }
    private val sparklePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD700.toInt() }

    private val barBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF10102A.toInt() }
    private val barFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD700.toInt() }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFD700.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val overlayPaint = Paint().apply { color = 0xFF000000.toInt() }
    private val rayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bannerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFD700.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        setShadowLayer(6f, 0f, 3f, 0xAA000000.toInt())
    }

    private val tmpRect = RectF()
    private val barRect = RectF()
    // Static shapes built once so the draw path allocates nothing.
    private val beakPath = Path().apply { moveTo(-5f, 0f); lineTo(5f, 0f); lineTo(0f, 8f); close() }
    private val hatPath = Path().apply { moveTo(-15f, -27f); lineTo(15f, -27f); lineTo(2f, -56f); close() }
    private val crownPath = Path().apply {
        moveTo(-18f, -34f); lineTo(-18f, -50f); lineTo(-9f, -41f)
        lineTo(0f, -54f); lineTo(9f, -41f); lineTo(18f, -50f); lineTo(18f, -34f); close()
    }
    private val starPath = Path().apply {
        moveTo(0f, -7f); lineTo(2f, -2f); lineTo(7f, 0f); lineTo(2f, 2f); lineTo(0f, 7f)
        lineTo(-2f, 2f); lineTo(-7f, 0f); lineTo(-2f, -2f); close()
    }
    private val rayPath = Path().apply { moveTo(0f, -30f); lineTo(-11f, -200f); lineTo(11f, -200f); close() }

    /**
     * Set by feed() and cleared by drawEvolutionOverlay(), which turns it into a start time on the
     * next frame it is called.
     */
    private var pendingEvolution = false
    /**
     * Zero means no celebration is running; any other value is the wall-clock start of the current
     * one.
     */
    private var bannerStartMs = 0L
    /**
     * Rebuilt only when food changes, so the menu widget does no string building per frame.
     */
    private var barLabel = ""

    /**
     * Used to scale only the banner and menu widget sizes; draw() itself is sized purely by its
     * size argument.
     */
    private val s: Float get() = GameConstants.scaleFactor

    init {
        for (i in 0 until 4) {
            val c = stageColors[i]
            val r = stageRadii[i]
            // Highlight sits up and to the left of center, e.g. stage 0 with r = 26 gives center
            // (-9.1, -11.7) and radius 44.2, which runs a lightened, base, darkened ramp across
            // the body.
            bodyShaders[i] = RadialGradient(
                -r * 0.35f, -r * 0.45f, r * 1.7f,
                intArrayOf(lighten(c, 0.45f), c, darken(c, 0.28f)),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        refreshLabel()
        // Runs once per process; later instances find the flag set and reuse the shared bitmaps.
        loadBitmaps(context)
    }

    /** Adds one food; returns true if the pet evolved to a new stage. */
    fun feed(): Boolean {
        // Stage is sampled before the increment so a threshold crossing can be detected, e.g. 19
        // -> 20 moves stage 1 -> 2.
        val before = stage()
        totalFood++
        prefs.edit().putInt(KEY_FOOD, totalFood).apply()
        // The label must follow the new count because foodToNext() changes with every feed.
        refreshLabel()
        val evolved = stage() != before
        if (evolved) pendingEvolution = true
        return evolved
    }

    fun foodToNext(): Int {
        // Example: 12 food is stage 1, so the next threshold is 20 and the result is 8; at stage 3
        // it is always 0.
        return if (stage() >= MAX_STAGE) 0 else THRESHOLDS[stage() + 1] - totalFood
    }

    // ------------------------------------------------------------------ state

    fun stage(): Int = when {
        // Checked from the highest threshold down so the first match is the highest stage reached;
        // counts past 50 stay at stage 3.
        totalFood >= THRESHOLDS[MAX_STAGE] -> MAX_STAGE
        totalFood >= THRESHOLDS[2] -> 2
        totalFood >= THRESHOLDS[1] -> 1
        else -> 0
    }

    /** 0..1 progress inside the current stage toward the next (1 when max). */
    fun stageProgress(): Float {
        val st = stage()
        if (st >= MAX_STAGE) return 1f
        val from = THRESHOLDS[st]
        val to = THRESHOLDS[st + 1]
        // Example: 12 food in stage 1 gives (12 - 5) / (20 - 5) = 0.47; the divisor is never zero
        // because the thresholds strictly increase.
        return (totalFood - from).toFloat() / (to - from).toFloat()
    }

    private fun refreshLabel() {
        val remaining = foodToNext()
        barLabel = "\u200E" + remaining + "\u200E \uD83C\uDF4E"
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws the pet centered at (cx, cy), sized to about `size` pixels.
     * animTime: any monotonically increasing seconds value.
     */
    fun draw(canvas: Canvas, cx: Float, cy: Float, size: Float, animTime: Float) {
        // coerceIn guards the array index; stage() already returns only 0..3.
        val bmp = stageBitmaps[stage().coerceIn(0, MAX_STAGE)]
        if (bmp != null) {
            // Character image with a gentle bob.
            val bob = sin(animTime * 2.4).toFloat() * size * 0.03f
            val dst = petBitmapDst
            // Draw narrower than tall (80% x 100%).
            dst.set(cx - size * 0.80f * 0.5f, cy - size * 0.5f + bob,
                    cx + size * 0.80f * 0.5f, cy + size * 0.5f + bob)
            canvas.drawBitmap(bmp, null, dst, petBitmapPaint)
            // The vector fallback is skipped whenever this stage's bitmap exists.
            return
        }
        // Fallback procedural vector pet (if an asset fails to load).
        val u = size / 100f
        // The stage drawers translate and rotate freely and never restore, so this save/restore
        // pair contains all their transforms.
        canvas.save()
        canvas.translate(cx, cy)
        canvas.scale(u, u)
        when (stage()) {
            0 -> drawEgg(canvas, animTime)
            1 -> drawHatchling(canvas, animTime)
            2 -> drawKid(canvas, animTime)
            else -> drawGrown(canvas, animTime)
        }
        canvas.restore()
    }

    /** Giant burst + growing creature, for the evolution celebration.
     *  t: normalized progress 0..1 over the whole celebration. */
    fun drawEvolutionBanner(canvas: Canvas, sw: Float, sh: Float, t: Float) {
        val p = t.coerceIn(0f, 1f)
        // Fades in over the first 10% and out over the last 18%, e.g. p = 0.05 or p = 0.91 both
        // give 0.5.
        val fade = when {
            p < 0.10f -> p / 0.10f
            p > 0.82f -> (1f - p) / 0.18f
            else -> 1f
        }
        // Dim the world so the pet pops
        overlayPaint.alpha = (140 * fade).toInt()
        canvas.drawRect(0f, 0f, sw, sh, overlayPaint)

        val cx = sw * 0.5f
        val cy = sh * 0.46f
        // Rotating golden rays
        rayPaint.color = 0xFFFFD700.toInt()
        rayPaint.alpha = (70 * fade).toInt()
        canvas.save()
        canvas.translate(cx, cy)
        // Turns the ray fan 60 degrees over the whole celebration; the loop's twelve 30-degree
        // steps then cover a full circle.
        canvas.rotate(p * 60f)
        canvas.scale(s, s)
        for (i in 0 until 12) {
            canvas.rotate(30f)
            canvas.drawPath(rayPath, rayPaint)
        }
        canvas.restore()

        // The pet itself, big, bouncing gently
        draw(canvas, cx, cy, size = 190f * s, animTime = p * 2.8f)

        // Title with overshoot pop-in
        val pop = overshoot((p / 0.22f).coerceAtMost(1f))
        bannerPaint.textSize = 52f * s * pop
        bannerPaint.alpha = (255 * fade).toInt()
        canvas.drawText(L10n.t("pet_evolved"), cx, cy - 150f * s, bannerPaint)
    }

    /**
     * Big celebration overlay with a giant bouncing pet. Dormant (no cost)
     * until an evolution happens; returns true while it is on screen.
     */
    fun drawEvolutionOverlay(canvas: Canvas, sw: Float, sh: Float): Boolean {
        // Converting the flag into a start time here ties the celebration's clock to the first
        // frame that draws it.
        if (pendingEvolution) {
            pendingEvolution = false
            bannerStartMs = System.currentTimeMillis()
        }
        if (bannerStartMs == 0L) return false
        // Example: 1400 ms elapsed of a 2.8 s banner gives t = 0.5; once t reaches 1 the banner
        // resets to idle.
        val t = (System.currentTimeMillis() - bannerStartMs) / (EVOLUTION_BANNER_SECONDS * 1000f)
        if (t >= 1f) {
            bannerStartMs = 0L
            return false
        }
        drawEvolutionBanner(canvas, sw, sh, t)
        return true
    }

    /**
     * Menu widget: title, pet, and the food-progress bar. (cx, cy) is the pet
     * center; size is the target diameter of the pet in screen pixels.
     */
    fun drawMenuWidget(canvas: Canvas, cx: Float, cy: Float, size: Float, animTime: Float) {
        titlePaint.textSize = 17f * s
        canvas.drawText(L10n.t("pet_title"), cx, cy - size * 0.62f, titlePaint)

        draw(canvas, cx, cy, size, animTime)

        val barW = size * 1.15f
        val barH = 9f * s
        // The title sits 0.62 size above center and the bar 0.58 below, just outside the pet's
        // half-size bounds.
        val barY = cy + size * 0.58f
        barRect.set(cx - barW / 2, barY, cx + barW / 2, barY + barH)
        canvas.drawRoundRect(barRect, barH / 2, barH / 2, barBgPaint)
        val prog = stageProgress()
        // Skipping a zero-width fill avoids drawing a rounded sliver at the left end.
        if (prog > 0f) {
            // Only the right edge moves, so the fill keeps the background's left edge and height.
            barRect.right = barRect.left + barW * prog
            canvas.drawRoundRect(barRect, barH / 2, barH / 2, barFillPaint)
        }
        labelPaint.textSize = 15f * s
        // At the last stage the bar is full because stageProgress() is 1, and a localized text
        // replaces the count label.
        canvas.drawText(if (stage() >= MAX_STAGE) L10n.t("pet_max") else barLabel, cx, barY + barH + 16f * s, labelPaint)
    }

    // ----------------------------------------------------------------- stages

    private fun drawEgg(canvas: Canvas, t: Float) {
        // Pivoting at (0, 30), near the egg's base, makes it rock by up to 5 degrees instead of
        // spinning about its center.
        canvas.rotate(sin(t * 3.0).toFloat() * 5f, 0f, 30f)
        tmpRect.set(-27f, -36f, 27f, 32f)
        bodyPaint.shader = bodyShaders[0]
        canvas.drawOval(tmpRect, bodyPaint)
        // Color and width are set here because drawBody leaves outlinePaint with per-stage values.
        outlinePaint.color = 0xFFD9CFBB.toInt()
        outlinePaint.strokeWidth = 2.5f
        canvas.drawOval(tmpRect, outlinePaint)
        // Speckles
        canvas.drawCircle(9f, -12f, 4.5f, spotPaint)
        canvas.drawCircle(-11f, 1f, 3.5f, spotPaint)
        canvas.drawCircle(4f, 14f, 3f, spotPaint)
    }

    private fun drawHatchling(canvas: Canvas, t: Float) {
        val r = stageRadii[1]
        // Vertical bob of up to 2.5 units around a 6-unit downward offset; it persists for the
        // wings, body and beak that follow.
        canvas.translate(0f, 6f + sin(t * 4.0).toFloat() * 2.5f)

        // Round stubby wings (flap)
        val wingAngle = sin(t * 6.0).toFloat() * 14f
        wingPaint.color = 0xFFF0C93F.toInt()
        canvas.save()
        // Wings are placed 3 units inside the body edge and drawn before the body, so the body
        // covers their roots.
        canvas.translate(-r + 3f, 0f)
        canvas.rotate(24f + wingAngle)
        tmpRect.set(-11f, -6f, 3f, 6f)
        canvas.drawOval(tmpRect, wingPaint)
        canvas.restore()
        canvas.save()
        canvas.translate(r - 3f, 0f)
        canvas.rotate(-24f - wingAngle)
        tmpRect.set(-3f, -6f, 11f, 6f)
        canvas.drawOval(tmpRect, wingPaint)
        canvas.restore()

        drawBody(canvas, 1)
        drawEyes(canvas, r, false)

        // Little beak
        canvas.save()
        // The beak triangle points downward from just below the body center, between the eyes and
        // the lower edge.
        canvas.translate(0f, r * 0.05f)
        canvas.drawPath(beakPath, beakPaint)
        canvas.restore()

    }

    private fun drawKid(canvas: Canvas, t: Float) {
        val r = stageRadii[2]
        canvas.translate(0f, 4f + sin(t * 3.2).toFloat() * 2f)

        drawBody(canvas, 2)
        drawEyes(canvas, r, isBlinking(t))

        // Rosy cheeks
        canvas.drawCircle(-r * 0.55f, r * 0.18f, 5f, blushPaint)
        canvas.drawCircle(r * 0.55f, r * 0.18f, 5f, blushPaint)

        // Open smile
        tmpRect.set(-9f, r * 0.10f, 9f, r * 0.50f)
        // Start and sweep angles keep the arc on the lower half of the oval, so it reads as a
        // smile.
        canvas.drawArc(tmpRect, 25f, 130f, false, mouthPaint)

        // Tiny hat with a pom-pom
        canvas.drawPath(hatPath, hatPaint)
        canvas.drawLine(-9f, -40f, 11f, -40f, hatStripePaint)
        canvas.drawCircle(2f, -56f, 5f, pompomPaint)
    }

    private fun drawGrown(canvas: Canvas, t: Float) {
        val r = stageRadii[3]
        canvas.translate(0f, sin(t * 2.8).toFloat() * 2f)

        // Sparkles orbiting the pet
        for (i in 0 until 3) {
            // Three sparkles 120 degrees apart circle on a 52 by 34 ellipse raised 8 units, so
            // they orbit outside the body's radius of 36.
            val ang = t * 1.6 + i * (Math.PI * 2.0 / 3.0)
            val sx = (cos(ang) * 52.0).toFloat()
            val sy = (sin(ang) * 34.0).toFloat() - 8f
            // Mapped from -1..1 to 0..1 and then used for both alpha (120..255) and scale
            // (0.8..1.3).
            val twinkle = (sin(t * 5.0 + i * 2.1).toFloat() + 1f) / 2f
            sparklePaint.alpha = (120 + 135 * twinkle).toInt()
            canvas.save()
            canvas.translate(sx, sy)
            canvas.rotate(t * 90f + i * 40f)
            canvas.scale(0.8f + 0.5f * twinkle, 0.8f + 0.5f * twinkle)
            canvas.drawPath(starPath, sparklePaint)
            canvas.restore()
        }

        drawBody(canvas, 3)
        drawEyes(canvas, r, isBlinking(t))

        // Big gentle smile
        tmpRect.set(-11f, r * 0.08f, 11f, r * 0.48f)
        canvas.drawArc(tmpRect, 20f, 140f, false, mouthPaint)

        // Golden crown with a ruby
        canvas.drawPath(crownPath, crownPaint)
        canvas.drawPath(crownPath, crownEdgePaint)
        canvas.drawCircle(0f, -40f, 3f, jewelPaint)
    }

    // ---------------------------------------------------------------- helpers

    private fun drawBody(canvas: Canvas, stage: Int) {
        val r = stageRadii[stage]
        bodyPaint.shader = bodyShaders[stage]
        canvas.drawCircle(0f, 0f, r, bodyPaint)
        outlinePaint.color = darken(stageColors[stage], 0.45f)
        // Stroke width grows with the body, e.g. radius 36 gives 2.88 units.
        outlinePaint.strokeWidth = r * 0.08f
        canvas.drawCircle(0f, 0f, r, outlinePaint)
    }

    private fun drawEyes(canvas: Canvas, r: Float, blink: Boolean) {
        // Eye placement and size are fractions of the body radius, so they fit every stage that
        // calls this.
        val ex = r * 0.38f
        val ey = -r * 0.22f
        if (blink) {
            // A closed eye is a flat 8-unit line drawn with the mouth's stroke paint.
            canvas.drawLine(-ex - 4f, ey, -ex + 4f, ey, mouthPaint)
            canvas.drawLine(ex - 4f, ey, ex + 4f, ey, mouthPaint)
        } else {
            val er = r * 0.28f
            canvas.drawCircle(-ex, ey, er, eyeWhitePaint)
            canvas.drawCircle(ex, ey, er, eyeWhitePaint)
            canvas.drawCircle(-ex, ey, er * 0.5f, pupilPaint)
            canvas.drawCircle(ex, ey, er * 0.5f, pupilPaint)
            canvas.drawCircle(-ex + er * 0.2f, ey - er * 0.25f, er * 0.16f, glintPaint)
            canvas.drawCircle(ex + er * 0.2f, ey - er * 0.25f, er * 0.16f, glintPaint)
        }
    }

    private fun isBlinking(t: Float): Boolean {
        // Blinks for 0.13 s every 3.3 s; the 0.7 offset shifts the phase, e.g. t = 2.65 gives
        // phase 0.05, which is a blink.
        val phase = (t + 0.7f) % 3.3f
        return phase < 0.13f
    }

    private fun lighten(color: Int, amount: Float): Int {
        val a = Color.alpha(color)
        val rr = Color.red(color)
        val gg = Color.green(color)
        val bb = Color.blue(color)
        // Moves each channel toward 255 by the given fraction, e.g. 100 with 0.45 gives 169; alpha
        // is unchanged.
        return Color.argb(a,
            (rr + (255 - rr) * amount).toInt().coerceIn(0, 255),
            (gg + (255 - gg) * amount).toInt().coerceIn(0, 255),
            (bb + (255 - bb) * amount).toInt().coerceIn(0, 255))
    }

    private fun darken(color: Int, amount: Float): Int {
        val a = Color.alpha(color)
        val rr = Color.red(color)
        val gg = Color.green(color)
        val bb = Color.blue(color)
        val f = 1f - amount
        // Scales each channel toward 0, e.g. 200 with 0.28 gives 144; alpha is unchanged.
        return Color.argb(a,
            (rr * f).toInt().coerceIn(0, 255),
            (gg * f).toInt().coerceIn(0, 255),
            (bb * f).toInt().coerceIn(0, 255))
    }

    /** easeOutBack: 0->0, 1->1 with a small overshoot above 1. */
    private fun overshoot(x: Float): Float {
        val c1 = 1.7f
        val c3 = c1 + 1f
        val t = x - 1f
        // Example: x = 0 gives 0, x = 0.8 gives about 1.046 (the overshoot), and x = 1 gives
        // exactly 1.
        return 1f + c3 * t * t * t + c1 * t * t
    }

    companion object {
        const val MAX_STAGE = 3
        const val EVOLUTION_BANNER_SECONDS = 2.8f

        private const val PREFS_NAME = "pixel_runner_pet"
        private const val KEY_FOOD = "totalFood"

        // Apples needed for egg -> hatchling -> kid -> grown.
        private val THRESHOLDS = intArrayOf(0, 5, 20, 50)

        // Pet stage art (R.drawable.pet_stage_N) loaded once per process; white
        // pixels knocked out so the slot's background shows through.
        private val stageBitmaps = arrayOfNulls<Bitmap>(4)
        /**
         * The flag is set before decoding, so a failed load is not retried in the same process.
         */
        @Volatile private var bitmapsLoaded = false

        private fun loadBitmaps(context: Context) {
            if (bitmapsLoaded) return
            bitmapsLoaded = true
            val ids = intArrayOf(R.drawable.pet_stage_0, R.drawable.pet_stage_1, R.drawable.pet_stage_2, R.drawable.pet_stage_3)
            for (i in 0..3) {
                try {
                    val src = BitmapFactory.decodeResource(context.resources, ids[i])
                    // A null decode or a thrown error leaves this slot null, which sends draw() to
                    // the vector fallback for that stage.
                    stageBitmaps[i] = if (src != null) removeWhiteBg(src) else null
                } catch (_: Throwable) { /* decode failed: procedural fallback */ }
            }
        }

        /** Makes near-white background pixels transparent. */
        private fun removeWhiteBg(src: Bitmap): Bitmap {
            // setPixels needs a mutable bitmap, so the decoded image is copied into a mutable
            // ARGB_8888 one first.
            val out = src.copy(Bitmap.Config.ARGB_8888, true)
            // The source is recycled only when copy() returned a different object, so the returned
            // bitmap stays usable.
            if (out !== src) src.recycle()
            val w = out.width
            val h = out.height
            val px = IntArray(w * h)
            out.getPixels(px, 0, w, 0, 0, w, h)
            for (i in px.indices) {
                val c = px[i]
                val r = (c ushr 16) and 0xFF
                val g = (c ushr 8) and 0xFF
                val b = c and 0xFF
                // A pixel with all three channels above 242 becomes 0, which is fully transparent;
                // alpha is not checked, so the input's alpha does not affect the test.
                if (r > 242 && g > 242 && b > 242) px[i] = 0
            }
            out.setPixels(px, 0, w, 0, 0, w, h)
            return out
        }
    }
}
