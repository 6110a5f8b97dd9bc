/*
 * Models one scrolling obstacle: update() moves it left by speed times dt and advances its clocks,
 * its hop cycle, wing flap, trail samples and particles, and draw() then renders from that state.
 * Drawing uses imported sprite frames looked up by type when any exist, and procedural shapes
 * chosen by type otherwise. Types 4 and 7 bob on a sine, type 5 rolls and kicks up dust, and every
 * other type hops and emits dust when it lands, all sharing one fixed ring of particle slots.
 * getRect() repeats the vertical offset that draw() uses, so the hitbox follows the picture.
 * groundY starts at 0, and every ground effect stays off until it is set above zero.
 */
package com.alrevo.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * x and y are the top-left of the box, and width and height size every shape, hitbox and effect.
 * type selects both the procedural drawing and the sprite set; a type outside 0..7 without sprite
 * frames gets only the halo, the shadows and the particles.
 */
class Obstacle(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    val type: Int,
    private val screenHeight: Float
) {
    private companion object {
        /**
         * Spark colors picked in advanceSparks, which uses the hot one when rnd() > 0.45, so for
         * about 55% of sparks.
         */
        const val SPARK_HOT = 0xFFFFF0A0.toInt()
        const val SPARK_COOL = 0xFFFF7A22.toInt()
        /**
         * Trail ring-buffer capacity and the sampling interval in seconds, so the trail spans
         * about 8 × 0.025 = 0.2 s of motion.
         */
        const val TRAIL_N = 8
        const val TRAIL_SAMPLE = 0.025f

        // --- Sprite tint filters ---
        val RIM_FILTER = PorterDuffColorFilter(0xFFFFF3D0.toInt(), PorterDuff.Mode.SRC_IN)
        /**
         * SRC_IN keeps each sprite pixel's alpha but replaces its color, so these filters turn the
         * sprite into flat silhouettes for the rim, aura and light bands.
         */
        val DARK_FILTER = PorterDuffColorFilter(0xFF000000.toInt(), PorterDuff.Mode.SRC_IN)
        val LITE_FILTER = PorterDuffColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_IN)

        // --- Particle system ---
        const val P_COUNT = 12
        const val DUST_COLOR = 0x8CD9C6A8.toInt()
        /**
         * Gravity for grounded obstacles' particles, in pixels per second squared before
         * scaleFactor; flyers use SPARK_GRAVITY instead.
         */
        const val DUST_GRAVITY = 90f

        // --- Hop rhythm ---
        const val HOP_PERIOD = 0.62f
        /**
         * Seconds per full hop. hopPhase advances by dt/period, so a boss lands about 1.25 times a
         * second and a normal hopper about 1.6 times.
         */
        const val BOSS_HOP_PERIOD = 0.80f
        /**
         * Phase thresholds inside one hop: 0 to 0.20 is planted, 0.20 to 0.44 is anticipation, and
         * 0.44 to 1 is flight. At 0.62 s per hop the flight part lasts 0.56 × 0.62 ≈ 0.35 s.
         */
        const val LAND_END = 0.20f
        const val ANT_END = 0.44f
        /**
         * Peak squash amounts; hopCurve uses positive hopSquash for compression and negative
         * hopSquash (TAKEOFF_STRETCH) for stretch.
         */
        const val LAND_SQUASH = 0.62f
        const val ANT_SQUASH = 0.45f
        /**
         * Lifetime of the boss stomp ring in seconds; drawStompRing turns the remaining time into
         * a 0..1 progress value.
         */
        const val STOMP_RING_TIME = 0.38f
        const val TAKEOFF_STRETCH = 0.30f

        // --- Boss signature ---
        val AURA_FILTER = android.graphics.PorterDuffColorFilter(0xFFFF3B00.toInt(), PorterDuff.Mode.SRC_IN)

        // --- Procedural specular ---
        val SPEC_SHADER: Shader = RadialGradient(
            0f, 0f, 1f,
            intArrayOf(0xC8FFFFFF.toInt(), 0x30FFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        /**
         * SPEC_SHADER and SHADER_MATRIX live in the companion object, so every Obstacle shares
         * them; mapRadial rewrites the shader's local matrix immediately before each use, so
         * nothing may rely on a mapping left over from an earlier call.
         */
        val SHADER_MATRIX = Matrix()

        // --- Spark physics ---
        const val SPARK_GRAVITY = 620f
    }

    /**
     * A public var: it picks the bob offset or the hop offset, the particle gravity and the shadow
     * shape.
     */
    var isFlying = (type == 4 || type == 7)
    var isBoss = false
    var passed = false
    /**
     * Distance scrolled since construction; it drives only the sprite fade-in.
     */
    private var travel = 0f


    /**
     * Computed once at construction, so changing isFlying later does not switch an obstacle into
     * or out of hopping.
     */
    private val isHopper = (!isFlying && type != 5)
    /**
     * Seeding from x staggers neighbours' hops; for example x = 1050 gives 13.65 % 1 = 0.65, so
     * that obstacle starts in mid-flight.
     */
    private var hopPhase = (x * 0.013f) % 1f    // landed-stance offset
    /**
     * The 0..1 hop height; draw and getRect raise the body by hopLift × height × 0.08, so a full
     * hop lifts it 8% of its height.
     */
    private var hopLift = 0f
    private var hopSquash = 0f
    /**
     * Holds sin(time × 10), between -1 and 1; drawFlying uses it to move the wing tips in opposite
     * directions.
     */
    private var wingAngle = 0f
    var groundY = 0f                            // world Y of ground contact
    /**
     * Stays -1 until resolveSprite finds frames for this type, and then equals type.
     */
    var spriteIndex = -1; private set

    /**
     * These paints and paths are reused on every frame; each drawer sets the style, color and
     * shader it needs and clears any shader it set, because the next shape reads the same objects.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)       // for drawing specular
    private val path = Path()
    private val detailPath = Path()
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fxPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Set in drawSprite before drawBossAura, drawRimPass and drawLightBands run, and all three
     * read it, so they depend on that order.
     */
    private val spriteRect = RectF()

    private val fxRect = RectF()
    /**
     * Used only for the hazard stripes on the low wall.
     */
    private val backdropPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by the halo, the hot rim and the specular highlight, and each of them sets the
     * shader, style and alpha it needs.
     */
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Scratch rectangles overwritten by each drawing step.
     */
    private val oTmp = RectF()
    private val oGlow = RectF()
    /**
     * Index of the current sprite frame; update() advances it once per 0.1 s, wrapping at
     * spriteFrameCount.
     */
    private var spriteFrame = 0
    private var spriteFrameCount = 0
    private var spriteAnimTimer = 0f
    /**
     * Seconds since construction; every sine-based animation reads it.
     */
    private var time = 0f

    /**
     * A pool of P_COUNT particles stored as parallel arrays. A slot is live while pLife > 0, and
     * pKind 0 draws as a dust circle while any other value draws as a spark streak.
     */
    private val pX = FloatArray(P_COUNT); private val pY = FloatArray(P_COUNT)
    private val pVX = FloatArray(P_COUNT); private val pVY = FloatArray(P_COUNT)
    private val pLife = FloatArray(P_COUNT); private val pMaxLife = FloatArray(P_COUNT)
    private val pR = FloatArray(P_COUNT); private val pColor = IntArray(P_COUNT); private val pKind = IntArray(P_COUNT)
    /**
     * The next slot emit() writes; it cycles, so once all slots are live the oldest emission is
     * overwritten.
     */
    private var pNext = 0
    /**
     * Shared by advanceRollDust and advanceSparks; each type runs at most one of them, so they
     * never contend.
     */
    private var emitTimer = 0f
    /**
     * Ring buffer of trail centres: trHead is the next write index and trCount, capped at TRAIL_N,
     * is how many samples are valid.
     */
    private val trX = FloatArray(TRAIL_N); private val trY = FloatArray(TRAIL_N)
    private var trHead = 0; private var trCount = 0; private var trTimer = 0f
    /**
     * Vertical bob of a flyer; it stays 0 for every other obstacle.
     */
    private var flyOffset = 0f
    /**
     * stompRing is the remaining ring time in seconds, and stompX is its world x, scrolled with
     * the world in update().
     */
    private var stompRing = 0f; private var stompX = 0f
    /**
     * Seeded from the raw float bits of x, so obstacles spawned at the same x replay the same
     * effect sequence; `or 1` makes the seed odd.
     */
    private var rndState = (x.toRawBits().toLong() * 0x9E3779B1L).toInt() or 1
    /**
     * Returned by getRect() and overwritten on every call.
     */
    private val hitRect = RectF()

    /**
     * Looks the sprite up once here; update() retries on each frame while spriteIndex is still
     * negative.
     */
    init { resolveSprite() }

    /** Cheap deterministic 0..1 noise (no java.util.Random allocs). */
    private fun rnd(): Float {
        // A linear congruential step whose Int overflow wraps mod 2^32. Bits 8..23 are then taken
        // and divided by 65535, giving 0..1 inclusive; for example 0xFFFF maps to exactly 1.0.
        rndState = rndState * 1664525 + 1013904223
        return ((rndState ushr 8) and 0xFFFF) / 65535f
    }

    private fun emit(px: Float, py: Float, vx: Float, vy: Float, r: Float, life: Float, color: Int, kind: Int) {
        // Overwrites slot pNext whether or not it is still live; with 12 slots the 13th emission
        // reuses slot 0. pMaxLife keeps the starting life so drawParticles can fade by the
        // remaining fraction.
        val i = pNext; pNext = (pNext + 1) % P_COUNT
        pX[i] = px; pY[i] = py; pVX[i] = vx; pVY[i] = vy
        pR[i] = r; pLife[i] = life; pMaxLife[i] = life; pColor[i] = color; pKind[i] = kind
    }

    /**
     * Layers back to front: contact shadow, stomp ring, particles and trail first, then the sprite
     * or the procedural body on top. draw() only reads state that update() advanced.
     */
    fun draw(canvas: Canvas) {
        // Flyers bob on a sine; hoppers rise with the hop lift
        val drawY = if (isFlying) y + flyOffset
                    else y - hopLift * height * 0.080f

        val centerX = x + width / 2f
        val centerY = drawY + height / 2f
        val bottom = drawY + height
        // The larger side sets the halo radius; for example an 80×60 obstacle gets a gradient
        // radius of 0.95 × 80 = 76.
        val scale = width.coerceAtLeast(height)

        // Sprites fade in over the first stretch of travel
        val fade = (travel / (GameConstants.scaleFactor * 90f)).coerceIn(0f, 1f) * 0.45f + 0.55f
        // fade ramps from 0.55 to 1 over 90 × scaleFactor pixels of travel; for example, halfway
        // it is 0.5 × 0.45 + 0.55 = 0.775. Only the sprite path uses it, and approach is fixed at
        // 1 here.
        drawContactShadow(canvas, centerX, 1f)

        // Stomp impact shockwave
        if (isHopper) drawStompRing(canvas)
        // Particles and the stomp ring are drawn for both the sprite path and the procedural path.
        drawParticles(canvas)
        // Only type 4 samples a trail in update(), so only type 4 draws one.
        if (type == 4) drawTrail(canvas)

        // Imported sprite frames replace the procedural shapes
        val frame = if (spriteIndex >= 0) SpriteManager.getObstacleFrame(spriteIndex, spriteFrame) else null
        // The sprite path returns early, so the ShadowRenderer drop shadow and the halo are drawn
        // only for procedural obstacles.
        if (frame != null) {
            drawSprite(canvas, frame, drawY, centerX, centerY, bottom, 1f, fade)
            return
        }

        // Needs a known ground line; while groundY is 0 or below no drop shadow is drawn.
        if (groundY > 0f) {
            ShadowRenderer.drawDropShadow(canvas, centerX, bottom, groundY, width)
        }

        // Each halo color fades to transparent at the gradient radius, so only its hue and
        // starting alpha matter.
        val baseColor = when (type) {
            0 -> 0x77FF2200 // cactus
            1 -> 0x77CC44FF // crystal
            2 -> 0x77FF8800 // rock
            3 -> 0x7744AAFF // ice
            4 -> 0x7700DDFF // flying
            5 -> 0x77FF1111 // spike ball
            6 -> 0x77FFCC00 // low wall
            7 -> 0x77FF3300 // buzz saw
            else -> 0x77FF4400
        }

        // Soft halo sized to the larger side of the prop. drawHotRim leaves a low alpha on
        // glowPaint, which would scale the gradient.
        glowPaint.alpha = 255
        glowPaint.shader = RadialGradient(centerX, centerY, scale * 0.95f,
            baseColor, 0, Shader.TileMode.CLAMP)
        // Glow oval extends past the obstacle on every side
        oGlow.set(x - width * 0.28f, drawY - height * 0.18f,
            x + width * 1.28f, drawY + height * 1.18f)
        // The oval reaches 28% of width past each side and 18% of height above and below, so the
        // glow is visible around the body.
        canvas.drawOval(oGlow, glowPaint)
        // Cleared so that later users of glowPaint, such as drawHotRim, do not inherit this
        // gradient.
        glowPaint.shader = null

        when (type) {
            0 -> drawCactus(canvas, drawY)
            1 -> drawCrystal(canvas, drawY)
            2 -> drawRock(canvas, drawY)
            3 -> drawIce(canvas, drawY)
            4 -> drawFlying(canvas, drawY)
            5 -> drawSpikeBall(canvas, drawY)
            6 -> drawLowWall(canvas, drawY)
            7 -> drawBuzzSaw(canvas, drawY)
        }
    }

    /**
     * Builds the cactus from a shaded trunk over the middle half of the width, a domed cap, two
     * arms each made of a horizontal bar, an upright bar and a round tip, spines and a highlight
     * stripe. Several offsets (4, 16, 7 px) are absolute, so they do not grow with width.
     */
    private fun drawCactus(canvas: Canvas, drawY: Float) {
        val cx = x + width / 2
        // The trunk spans the middle half; for example width 60 puts it from x + 15 to x + 45.
        val left = x + width * 0.25f
        val right = x + width * 0.75f
        // Trunk: rounded column shaded across its width
        paint.shader = LinearGradient(left, drawY, right, drawY,
            intArrayOf(0xFF2E7D32.toInt(), 0xFF66BB6A.toInt(), 0xFF81C784.toInt(), 0xFF66BB6A.toInt(), 0xFF2E7D32.toInt()),
            floatArrayOf(0f, 0.25f, 0.45f, 0.7f, 1f), Shader.TileMode.CLAMP)
        // The trunk starts 4 px below the top so that the domed cap overlaps the joint.
        oTmp.set(left, drawY + 4f, right, drawY + height)
        canvas.drawRoundRect(oTmp, 10f, 6f, paint)
        paint.shader = null
        // Domed top
        paint.shader = RadialGradient(cx, drawY + 8f, (right - left) * 0.6f,
            0xFF81C784.toInt(), 0xFF388E3C.toInt(), Shader.TileMode.CLAMP)
        oTmp.set(left, drawY, right, drawY + 16f)
        canvas.drawOval(oTmp, paint)
        paint.shader = null

        // Left arm
        val leftArmY = drawY + height * 0.25f
        val leftArmTop = drawY + height * 0.12f
        paint.shader = LinearGradient(x, leftArmY, x + width * 0.35f, leftArmY,
            intArrayOf(0xFF2E7D32.toInt(), 0xFF66BB6A.toInt(), 0xFF2E7D32.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        // The horizontal bar runs from the left edge into the trunk, and the next rectangle rises
        // from it to leftArmTop to form the upright.
        oTmp.set(x + 2f, leftArmY - 6f, left + 4f, leftArmY + 6f)
        canvas.drawRoundRect(oTmp, 6f, 6f, paint)
        oTmp.set(x + 2f, leftArmTop, x + width * 0.17f, leftArmY + 2f)
        canvas.drawRoundRect(oTmp, 6f, 6f, paint)
        paint.shader = RadialGradient(x + width * 0.1f, leftArmTop + 4f, 8f,
            0xFF81C784.toInt(), 0xFF388E3C.toInt(), Shader.TileMode.CLAMP)
        // Round tip capping the upright part of the arm.
        canvas.drawCircle(x + width * 0.1f, leftArmTop + 2f, 7f, paint)
        paint.shader = null

        // Right arm
        val rightArmY = drawY + height * 0.4f
        val rightArmTop = drawY + height * 0.22f
        paint.shader = LinearGradient(x + width * 0.65f, rightArmY, x + width, rightArmY,
            intArrayOf(0xFF2E7D32.toInt(), 0xFF66BB6A.toInt(), 0xFF2E7D32.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        // The right arm mirrors the left one, sitting lower at 40% of height.
        oTmp.set(right - 4f, rightArmY - 6f, x + width - 2f, rightArmY + 6f)
        canvas.drawRoundRect(oTmp, 6f, 6f, paint)
        oTmp.set(x + width * 0.83f, rightArmTop, x + width - 2f, rightArmY + 2f)
        canvas.drawRoundRect(oTmp, 6f, 6f, paint)
        paint.shader = RadialGradient(x + width * 0.9f, rightArmTop + 4f, 8f,
            0xFF81C784.toInt(), 0xFF388E3C.toInt(), Shader.TileMode.CLAMP)
        canvas.drawCircle(x + width * 0.9f, rightArmTop + 2f, 7f, paint)
        paint.shader = null

        // Spines along both sides of the trunk
        detailPaint.color = 0xFFE0E0E0.toInt()
        detailPaint.strokeWidth = 1.2f
        detailPaint.style = Paint.Style.STROKE
        // Six spine rows start 12 px down and are spaced (height - 16)/6 apart; height 96 gives a
        // row every 13.3 px. Each spine angles outward and 3 px up.
        for (i in 0 until 6) {
            val sy = drawY + 12f + (height - 16f) * i / 6f
            canvas.drawLine(left + 2f, sy, left - 5f, sy - 3f, detailPaint)
            canvas.drawLine(right - 2f, sy, right + 5f, sy - 3f, detailPaint)
        }
        // detailPaint is shared, so its style goes back to FILL for the next drawer.
        detailPaint.style = Paint.Style.FILL
        highlightPaint.color = 0x33FFFFFF
        oTmp.set(cx - 3f, drawY + 10f, cx + 1f, drawY + height * 0.7f)
        canvas.drawRoundRect(oTmp, 2f, 2f, highlightPaint)
    }

    /**
     * Draws a seven-point gem outline with a diagonal gradient, then translucent facet fills,
     * stroked edges, a moving twinkle and a glow at the base.
     */
    private fun drawCrystal(canvas: Canvas, drawY: Float) {
        val cx = x + width / 2
        // Gem outline
        path.reset()
        path.moveTo(cx, drawY)
        path.lineTo(x + width * 0.85f, drawY + height * 0.3f)
        path.lineTo(x + width * 0.9f, drawY + height * 0.65f)
        path.lineTo(x + width * 0.7f, drawY + height)
        path.lineTo(x + width * 0.3f, drawY + height)
        path.lineTo(x + width * 0.1f, drawY + height * 0.65f)
        path.lineTo(x + width * 0.15f, drawY + height * 0.3f)
        path.close()
        paint.shader = LinearGradient(x, drawY, x + width, drawY + height,
            intArrayOf(0xFFCE93D8.toInt(), 0xFF9C27B0.toInt(), 0xFF6A1B9A.toInt(), 0xFF4A148C.toInt()),
            floatArrayOf(0f, 0.3f, 0.7f, 1f), Shader.TileMode.CLAMP)
        canvas.drawPath(path, paint)
        paint.shader = null

        // Shaded left facet
        detailPath.reset()
        detailPath.moveTo(cx, drawY)
        detailPath.lineTo(x + width * 0.15f, drawY + height * 0.3f)
        detailPath.lineTo(x + width * 0.1f, drawY + height * 0.65f)
        detailPath.lineTo(x + width * 0.3f, drawY + height)
        detailPath.lineTo(cx, drawY + height * 0.5f)
        detailPath.close()
        // The shader was cleared above, so this translucent color is what darkens the left facet.
        paint.color = 0x227B1FA2
        canvas.drawPath(detailPath, paint)

        // Lit right facet
        detailPath.reset()
        detailPath.moveTo(cx, drawY)
        detailPath.lineTo(x + width * 0.85f, drawY + height * 0.3f)
        detailPath.lineTo(x + width * 0.9f, drawY + height * 0.65f)
        detailPath.lineTo(cx + width * 0.1f, drawY + height * 0.6f)
        detailPath.lineTo(cx, drawY + height * 0.3f)
        detailPath.close()
        paint.color = 0x22FFFFFF
        canvas.drawPath(detailPath, paint)

        // Facet edges
        detailPaint.color = 0x55E1BEE7
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 1.5f
        canvas.drawPath(path, detailPaint)
        canvas.drawLine(cx, drawY + 2f, cx, drawY + height * 0.5f, detailPaint)
        canvas.drawLine(cx, drawY + height * 0.5f, x + width * 0.3f, drawY + height - 2f, detailPaint)
        canvas.drawLine(cx, drawY + height * 0.5f, x + width * 0.7f, drawY + height - 2f, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Twinkling star glint
        val sparkleAlpha = ((sin(time * 4f) + 1f) / 2f * 200).toInt().coerceIn(0, 200)
        // The alpha swings 0..200 with sin(time × 4), and coerceIn guards the rounded ends; the
        // glint slides ±10% of width at half that rate.
        highlightPaint.color = Color.argb(sparkleAlpha, 255, 255, 255)
        val sx = cx - width * 0.1f + sin(time * 2f) * width * 0.1f
        val sy = drawY + height * 0.25f
        canvas.drawCircle(sx, sy, 4f, highlightPaint)
        highlightPaint.strokeWidth = 1.5f
        // Switched to STROKE for the cross arms of the star and back to FILL right after it,
        // because highlightPaint is shared.
        highlightPaint.style = Paint.Style.STROKE
        canvas.drawLine(sx - 8f, sy, sx + 8f, sy, highlightPaint)
        canvas.drawLine(sx, sy - 8f, sx, sy + 8f, highlightPaint)
        highlightPaint.style = Paint.Style.FILL
        highlightPaint.color = 0x88FFFFFF.toInt()
        canvas.drawCircle(cx + width * 0.15f, drawY + height * 0.6f, 2.5f, highlightPaint)

        // Purple glow pooled at the base
        paint.shader = RadialGradient(cx, drawY + height, width * 0.4f, 0x339C27B0, 0,
            Shader.TileMode.CLAMP)
        // A flat oval 16 px tall straddling the base line.
        oTmp.set(cx - width * 0.5f, drawY + height - 8f, cx + width * 0.5f, drawY + height + 8f)
        canvas.drawOval(oTmp, paint)
        paint.shader = null
    }

    /**
     * The main sphere's bottom touches drawY + height (cy = bottom - r), and r = 0.46w gives a
     * diameter of 92% of width. The cracks branch from a point r × 0.2 below the centre.
     */
    private fun drawRock(canvas: Canvas, drawY: Float) {
        val cx = x + width / 2
        val r = width * 0.46f
        val cy = drawY + height - r
        Render3D.sphere(canvas, cx, cy, r, 0xFF9E9E9E.toInt(), 225f)
        // Top bump + cracks
        Render3D.sphere(canvas, cx + width * 0.06f, drawY + height * 0.22f, width * 0.24f,
            0xFFB0A69C.toInt(), 225f)
        detailPaint.color = 0xFF5D4037.toInt()
        detailPaint.style = Paint.Style.STROKE
        // Crack thickness scales with prop width
        detailPaint.strokeWidth = max(1.5f, width * 0.022f)
        detailPaint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx - r * 0.3f, cy - r * 0.1f, cx, cy + r * 0.2f, detailPaint)
        canvas.drawLine(cx, cy + r * 0.2f, cx - r * 0.2f, cy + r * 0.6f, detailPaint)
        canvas.drawLine(cx, cy + r * 0.2f, cx + r * 0.45f, cy + r * 0.4f, detailPaint)
        detailPaint.style = Paint.Style.FILL
        detailPaint.color = 0xFF8D6E63.toInt()
        // Two pebbles just above the base line at the left and right.
        canvas.drawCircle(x + width * 0.15f, drawY + height - 2f, 3f, detailPaint)
        canvas.drawCircle(x + width * 0.82f, drawY + height - 1.5f, 2.5f, detailPaint)
    }

    /**
     * Draws a peaked ice block with a diagonal gradient, darker and lighter faces, two side
     * shards, edge lines, a glossy streak, a moving glint, bobbing frost beads and a blue base
     * glow.
     */
    private fun drawIce(canvas: Canvas, drawY: Float) {
        val cx = x + width / 2
        // Main block
        path.reset()
        path.moveTo(cx, drawY)
        path.lineTo(x + width * 0.88f, drawY + height * 0.8f)
        path.lineTo(x + width * 0.95f, drawY + height)
        path.lineTo(x + width * 0.05f, drawY + height)
        path.lineTo(x + width * 0.12f, drawY + height * 0.8f)
        path.close()
        paint.shader = LinearGradient(x, drawY, x + width, drawY + height,
            intArrayOf(0xFFE3F2FD.toInt(), 0xFF64B5F6.toInt(), 0xFF1E88E5.toInt(), 0xFF0D47A1.toInt()),
            floatArrayOf(0f, 0.25f, 0.6f, 1f), Shader.TileMode.CLAMP)
        canvas.drawPath(path, paint)
        paint.shader = null

        // Shaded left face
        detailPath.reset()
        detailPath.moveTo(cx, drawY)
        detailPath.lineTo(x + width * 0.12f, drawY + height * 0.8f)
        detailPath.lineTo(x + width * 0.05f, drawY + height)
        detailPath.lineTo(cx - width * 0.05f, drawY + height)
        detailPath.lineTo(cx, drawY + height * 0.4f)
        detailPath.close()
        paint.color = 0x220D47A1
        canvas.drawPath(detailPath, paint)

        // Lit right facet
        detailPath.reset()
        detailPath.moveTo(cx, drawY)
        detailPath.lineTo(cx + width * 0.15f, drawY + height * 0.4f)
        detailPath.lineTo(x + width * 0.7f, drawY + height * 0.7f)
        detailPath.close()
        paint.color = 0x33FFFFFF
        canvas.drawPath(detailPath, paint)

        // Right side shard
        detailPath.reset()
        detailPath.moveTo(x + width * 0.72f, drawY + height * 0.4f)
        detailPath.lineTo(x + width * 0.92f, drawY + height)
        detailPath.lineTo(x + width * 0.62f, drawY + height)
        detailPath.close()
        paint.shader = LinearGradient(x + width * 0.62f, drawY + height * 0.4f, x + width * 0.92f,
            drawY + height, 0xFF90CAF9.toInt(), 0xFF1565C0.toInt(), Shader.TileMode.CLAMP)
        canvas.drawPath(detailPath, paint)
        paint.shader = null

        // Left side shard
        detailPath.reset()
        detailPath.moveTo(x + width * 0.22f, drawY + height * 0.55f)
        detailPath.lineTo(x + width * 0.38f, drawY + height)
        detailPath.lineTo(x + width * 0.08f, drawY + height)
        detailPath.close()
        paint.color = 0xFF42A5F5.toInt()
        canvas.drawPath(detailPath, paint)

        // Facet edges
        detailPaint.color = 0x55BBDEFB
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 1f
        canvas.drawLine(cx, drawY + 3f, cx, drawY + height * 0.4f, detailPaint)
        canvas.drawLine(cx, drawY + height * 0.4f, x + width * 0.12f, drawY + height * 0.8f, detailPaint)
        canvas.drawLine(cx, drawY + height * 0.4f, x + width * 0.88f, drawY + height * 0.8f, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Glossy streak
        highlightPaint.color = 0x55FFFFFF
        detailPath.reset()
        detailPath.moveTo(cx - 4f, drawY + height * 0.1f)
        detailPath.lineTo(cx + 3f, drawY + height * 0.15f)
        detailPath.lineTo(cx - 2f, drawY + height * 0.55f)
        detailPath.lineTo(cx - 6f, drawY + height * 0.5f)
        detailPath.close()
        canvas.drawPath(detailPath, highlightPaint)

        // Drifting glint
        val glintAlpha = ((sin(time * 5f) + 1f) / 2f * 180).toInt().coerceIn(0, 180)
        highlightPaint.color = Color.argb(glintAlpha, 255, 255, 255)
        canvas.drawCircle(cx + sin(time * 1.5f) * width * 0.15f,
            drawY + height * 0.2f, 3f, highlightPaint)

        // Frost beads bobbing along the base
        detailPaint.color = 0x66BBDEFB
        // Four beads at 10%, 35%, 60% and 85% of width, each with its bob phase offset by its
        // index so they ripple.
        for (i in 0 until 4) {
            val bx = x + width * 0.1f + width * i * 0.25f
            val by = drawY + height - 3f + sin(time + i) * 2f
            canvas.drawCircle(bx, by, 2f, detailPaint)
        }

        // Blue glow pooled at the base
        paint.shader = RadialGradient(cx, drawY + height, width * 0.5f, 0x331E88E5, 0,
            Shader.TileMode.CLAMP)
        oTmp.set(cx - width * 0.6f, drawY + height - 6f, cx + width * 0.6f, drawY + height + 6f)
        canvas.drawOval(oTmp, paint)
        paint.shader = null
    }

    /**
     * Draws a bird-like body oval with a belly, two curved wings flapping by wingAngle, a tail, an
     * eye, a beak and a sheen; the wings, tail and beak reach past the box.
     */
    private fun drawFlying(canvas: Canvas, drawY: Float) {
        val cx = x + width / 2
        val cy = drawY + height / 2
        // Body
        paint.shader = RadialGradient(cx - width * 0.05f, cy - height * 0.08f, width * 0.4f,
            intArrayOf(0xFFFF8A65.toInt(), 0xFFFF5722.toInt(), 0xFFBF360C.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        oTmp.set(x + width * 0.18f, drawY + height * 0.22f, x + width * 0.82f, drawY + height * 0.78f)
        canvas.drawOval(oTmp, paint)
        paint.shader = null
        // Belly
        paint.color = 0x33FFCCBC
        oTmp.set(x + width * 0.3f, cy, x + width * 0.65f, drawY + height * 0.72f)
        canvas.drawOval(oTmp, paint)

        // Wings flap in opposite directions
        val wingSpan = width * 0.6f
        // Opposite signs flap the wings against each other; wingAngle = 1 puts the left tip 0.35 ×
        // height below the centre and the right tip the same distance above.
        val leftWingY = cy + wingAngle * height * 0.35f
        val rightWingY = cy - wingAngle * height * 0.35f

        // Left wing
        paint.shader = LinearGradient(x - wingSpan * 0.2f, leftWingY - height * 0.3f, cx, cy,
            0xFFFF7043.toInt(), 0xFFBF360C.toInt(), Shader.TileMode.CLAMP)
        detailPath.reset()
        detailPath.moveTo(cx - width * 0.15f, cy)
        detailPath.quadTo(x - wingSpan * 0.25f, leftWingY - height * 0.45f, x - wingSpan * 0.1f, leftWingY)
        detailPath.quadTo(x + width * 0.05f, cy + 6f, cx - width * 0.15f, cy)
        canvas.drawPath(detailPath, paint)
        paint.shader = null
        detailPaint.color = 0x44000000
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 1f
        canvas.drawLine(cx - width * 0.15f, cy, x - wingSpan * 0.05f, leftWingY - height * 0.2f, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Right wing
        paint.shader = LinearGradient(cx, cy, x + width + wingSpan * 0.2f, rightWingY - height * 0.3f,
            0xFFBF360C.toInt(), 0xFFFF7043.toInt(), Shader.TileMode.CLAMP)
        detailPath.reset()
        detailPath.moveTo(cx + width * 0.15f, cy)
        detailPath.quadTo(x + width + wingSpan * 0.25f, rightWingY - height * 0.45f,
            x + width + wingSpan * 0.1f, rightWingY)
        detailPath.quadTo(x + width - width * 0.05f, cy + 6f, cx + width * 0.15f, cy)
        canvas.drawPath(detailPath, paint)
        paint.shader = null
        detailPaint.color = 0x44000000
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 1f
        canvas.drawLine(cx + width * 0.15f, cy, x + width + wingSpan * 0.05f,
            rightWingY - height * 0.2f, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Tail feathers
        paint.color = 0xFFFF5722.toInt()
        // The tail path is left open, and filling it still closes it back to its start.
        detailPath.reset()
        detailPath.moveTo(x + width * 0.2f, cy - 3f)
        detailPath.lineTo(x - 8f, cy - 10f)
        detailPath.lineTo(x + width * 0.18f, cy)
        detailPath.lineTo(x - 10f, cy + 2f)
        detailPath.lineTo(x + width * 0.2f, cy + 3f)
        detailPath.lineTo(x - 6f, cy + 12f)
        detailPath.lineTo(x + width * 0.22f, cy + 5f)
        canvas.drawPath(detailPath, paint)

        // Eye
        paint.color = Color.WHITE
        // Eye white, then a pupil shifted forward, then a small catchlight.
        canvas.drawCircle(cx + width * 0.16f, cy - height * 0.06f, 6f, paint)
        paint.color = Color.BLACK
        canvas.drawCircle(cx + width * 0.18f, cy - height * 0.06f, 3f, paint)
        highlightPaint.color = Color.WHITE
        canvas.drawCircle(cx + width * 0.19f, cy - height * 0.09f, 1.5f, highlightPaint)

        // Beak
        detailPath.reset()
        // The beak tip sits 12 px past the right edge of the box.
        detailPath.moveTo(x + width * 0.78f, cy - 2f)
        detailPath.lineTo(x + width + 12f, cy + 3f)
        detailPath.lineTo(x + width * 0.78f, cy + 8f)
        detailPath.close()
        paint.shader = LinearGradient(x + width * 0.78f, cy - 2f, x + width + 12f, cy + 8f,
            0xFFFFEE58.toInt(), 0xFFF9A825.toInt(), Shader.TileMode.CLAMP)
        canvas.drawPath(detailPath, paint)
        paint.shader = null
        detailPaint.color = 0xFFF57F17.toInt()
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 1f
        canvas.drawLine(x + width * 0.78f, cy + 3f, x + width + 10f, cy + 3f, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Body sheen
        highlightPaint.color = 0x33FFFFFF
        oTmp.set(cx - width * 0.08f, cy - height * 0.18f, cx + width * 0.12f, cy - height * 0.02f)
        canvas.drawOval(oTmp, highlightPaint)
    }

    /**
     * Eight triangular spikes turn at -4 rad/s around a shaded hub. The tips reach 1.65 × baseR
     * from the centre, so on a square box of side s they stick out to 0.825s, past the box.
     */
    private fun drawSpikeBall(canvas: Canvas, drawY: Float) {
        val cx = x + width / 2
        val cy = drawY + height / 2
        val baseR = min(width, height) / 2
        val spikeLen = baseR * 0.65f
        val rot = -time * 4f
        detailPaint.style = Paint.Style.FILL
        for (i in 0 until 8) {
            val angle = rot + (Math.PI.toFloat() * 2f / 8 * i)
            val cosA = cos(angle); val sinA = sin(angle)
            val bx = cx + cosA * baseR; val by = cy + sinA * baseR
            val tx = cx + cosA * (baseR + spikeLen); val ty = cy + sinA * (baseR + spikeLen)
            // Each spike shades from the body out to a dark tip
            detailPaint.shader = LinearGradient(bx, by, tx, ty,
                0xFFDD4444.toInt(), 0xFF880000.toInt(), Shader.TileMode.CLAMP)
            path.reset(); path.moveTo(tx, ty)
            val hw = baseR * 0.18f  // half-width of the spike base
            // Adding π/2 to angle gives the direction perpendicular to the spike, so the two base
            // corners sit hw on either side of its axis.
            path.lineTo(bx + cos(angle + 1.5707964f) * hw, by + sin(angle + 1.5707964f) * hw)
            path.lineTo(bx - cos(angle + 1.5707964f) * hw, by - sin(angle + 1.5707964f) * hw)
            path.close()
            canvas.drawPath(path, detailPaint)
            detailPaint.shader = null
        }
        // The hub is drawn after the spikes so it covers their bases.
        Render3D.sphere(canvas, cx, cy, baseR, 0xFF7A1414.toInt(), 225f) // dark red hub
        // Faint red belt around the hub
        detailPaint.color = 0x33FF0000
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 2.5f
        canvas.drawCircle(cx, cy, baseR * 0.55f, detailPaint)
        detailPaint.style = Paint.Style.FILL
    }

    /**
     * Draws the wall in layers: beveled body, then the clipped stripes, then a beveled rail on
     * top, and rivets last.
     */
    private fun drawLowWall(canvas: Canvas, drawY: Float) {
        // Beveled barrier body with diagonal hazard stripes, a top rail and rivets.
        val cx = x + width / 2
        // With width 160 each stripe is 20 px wide and stripes start every 40 px. The loop starts
        // at i = -1 because each stripe leans a full stripe width to the right across the height.
        val stripeW = width / 8f
        // Bevel depth, at least 4px
        val depth = maxOf(4f, height * 0.16f)
        val top = height * 0.20f
        oGlow.set(x, drawY, x + width, drawY + height)
        Render3D.beveledRect(canvas, oGlow, 0xFF4E4E4E.toInt(), depth, top)

        // Stripes stay above the bottom bevel
        canvas.save()
        // The clip leaves out the bottom 20% of height (the value named top), so the stripes stop
        // above the lower bevel.
        canvas.clipRect(x, drawY, x + width, drawY + height - top)

        // Alternating diagonal hazard stripes across the face
        for (i in -1..9) {
            val sx = x + (i.toFloat() * stripeW * 2f)
            // Stripes alternate by parity, and i = -1 takes the dark color because -1 % 2 is -1 in
            // Kotlin.
            backdropPaint.color = if (i % 2 == 0) 0x99FFD600.toInt() else 0x99212121.toInt()
            path.reset()
            path.moveTo(sx, drawY)
            path.lineTo(sx + stripeW, drawY)
            path.lineTo(sx + stripeW * 2f, drawY + height)
            path.lineTo(sx + stripeW, drawY + height)
            path.close()
            canvas.drawPath(path, backdropPaint)
        }
        // Restores before the rail so that it is not clipped.
        canvas.restore()

        // Light top rail
        oTmp.set(x - 4f, drawY - 5f, x + width + 4f, drawY + 10f)
        // The rail overhangs by 4 px on each side and 5 px above the wall.
        Render3D.beveledRect(canvas, oTmp, 0xFFAFAFAF.toInt(), 4f, 3f)
        // Rivets at both ends, plus a center one on wide walls
        detailPaint.color = 0xFF757575.toInt()
        // Rivets sit 16 px in from each end; a middle rivet is added only when the wall is wider
        // than 100 px.
        canvas.drawCircle(x + 16f, drawY + height / 2, 5f, detailPaint)
        canvas.drawCircle(x + width - 16f, drawY + height / 2, 5f, detailPaint)
        if (width > 100f) {
            canvas.drawCircle(cx, drawY + height / 2, 5f, detailPaint)
        }
        detailPaint.color = 0xFF424242.toInt()
        canvas.drawCircle(x + 16f, drawY + height / 2, 2.5f, detailPaint)
        canvas.drawCircle(x + width - 16f, drawY + height / 2, 2.5f, detailPaint)
        if (width > 100f) {
            canvas.drawCircle(cx, drawY + height / 2, 2.5f, detailPaint)
        }
    }

    // ==================== JUICE: landing particles + rolling dust + stomp ring ====================

    private fun drawParticles(canvas: Canvas) {
        // Alpha scales with the remaining life fraction; life 0.2 of a 0.4 maximum halves it. Dust
        // draws as a filled circle, and a spark draws as a line pointing back along its velocity
        // for 0.022 s of travel.
        for (i in 0 until P_COUNT) {
            val life = pLife[i]
            if (life <= 0f) continue

            val k = (life / pMaxLife[i]).coerceIn(0f, 1f)
            val a = (Color.alpha(pColor[i]) * k).toInt()
            if (a <= 0) continue
            if (pKind[i] == 0) {
                // dust puff
                particlePaint.style = Paint.Style.FILL
                particlePaint.color = Color.argb(a, Color.red(pColor[i]), Color.green(pColor[i]), Color.blue(pColor[i]))
                canvas.drawCircle(pX[i], pY[i], pR[i], particlePaint)
            } else {
                // spark — thin streak along its velocity vector
                particlePaint.style = Paint.Style.STROKE
                particlePaint.strokeCap = Paint.Cap.ROUND
                particlePaint.strokeWidth = pR[i]
                particlePaint.color = Color.argb(a, Color.red(pColor[i]), Color.green(pColor[i]), Color.blue(pColor[i]))
                val dt = 0.022f
                canvas.drawLine(pX[i], pY[i], pX[i] - pVX[i] * dt, pY[i] - pVY[i] * dt, particlePaint)
            }
        }
        // Restores FILL after any spark strokes.
        particlePaint.style = Paint.Style.FILL

    }

    /**
     * Flyers get a small, faint ellipse on the ground; grounded types get a larger, darker one
     * shifted right by 6% of width. Width 100 gives rx 42 and ry 12.6, centred 3.15 px above
     * groundY.
     */
    private fun drawContactShadow(canvas: Canvas, cx: Float, approach: Float) {
        if (groundY <= 0f) return
        if (isFlying) {
            Render3D.softShadowEllipse(canvas, cx, groundY, width * 0.30f, width * 0.09f, 0x2C)
        } else {
            val rx = width * 0.42f * approach
            val ry = rx * 0.30f
            Render3D.softShadowEllipse(canvas, cx + width * 0.06f, groundY - ry * 0.25f, rx, ry, 0x69)
        }
    }

    /**
     * Order matters: the body moves first, then the bob or hop and the emitters run, and
     * advanceParticles comes last so that new particles move on the same frame.
     */
    fun update(dt: Float, speed: Float) {
        x -= speed * dt
        time += dt
        travel += speed * dt

        if (isFlying) {
            // At 10 rad/s one wing beat takes about 0.63 s.
            wingAngle = sin(time * 10f)
            // Decorative vertical float: amount adjusted based on flight pattern
            flyOffset = when (type) {
                4 -> sin(time * 3f) * 16f    // flyer glide
                7 -> sin(time * 2.2f) * 14f  // saw hover
                else -> sin(time * 3f) * 24f
            }
        }
        // Hop rhythm: each hop lands planted, compresses (anticipation), leaps with
        // overshoot — and onLand() fires the dust burst (+ stomp ring for bosses).
        if (isHopper) advanceHop(dt)

        if (type == 4) advanceTrail(dt)
        if (type == 5) advanceRollDust(dt)
        if (type == 7) advanceSparks(dt)
        // Passing speed lets particles scroll with the world instead of staying fixed on screen.
        advanceParticles(dt, speed)

        // The ring's x is moved with the world so that it stays where the landing happened.
        if (stompRing > 0f) { stompRing -= dt; stompX -= speed * dt }

        // Keeps asking until sprite frames for this type become available.
        if (spriteIndex < 0) resolveSprite()
        if (spriteFrameCount > 0) {
            spriteAnimTimer += dt
            // The while loop catches up after long frames; dt = 0.25 steps two frames and leaves
            // 0.05 s on the timer.
            while (spriteAnimTimer >= 0.1f) {
                spriteAnimTimer -= 0.1f
                spriteFrame = (spriteFrame + 1) % spriteFrameCount
            }
        }
    }

    /**
     * Uses the same drawY formula as draw(). Types 4, 5 and 7 shrink by 10% on each side, leaving
     * 80% of width and height. The same RectF comes back on every call, so a caller that keeps it
     * must copy it.
     */
    fun getRect(): RectF {
        val drawY = if (isFlying) y + flyOffset else y - hopLift * height * 0.080f
        hitRect.set(x, drawY, x + width, drawY + height)
        // Tighter hitbox for the flyer, spike ball and saw
        when (type) {
            4, 5, 7 -> hitRect.inset(width * 0.10f, height * 0.10f)
        }
        return hitRect
    }

    /**
     * True only once the right edge is more than 50 px past the left screen edge.
     */
    fun isOffScreen(): Boolean = x + width < -50f

    // ==================== PROCEDURAL SPRITE SUPPORT ====================

    /** Boss aura: a pulsing, jittering tinted copy of the sprite drawn behind it. */
    private fun drawBossAura(canvas: Canvas, frame: Bitmap) {
        // pulse cycles 0..1; the copy grows by 3% to 4.6% of width on each side (3 to 4.6 px at
        // width 100), jitters ±0.4% of width, and its alpha runs 46..90.
        val pulse = (sin(time * 5.5f) + 1f) * 0.5f
        val growth = (pulse * 0.016f + 0.030f) * width
        // Fast horizontal jitter
        val drift = sin(time * 34f) * width * 0.004f
        fxPaint.colorFilter = AURA_FILTER
        fxPaint.alpha = (46 + pulse * 44).toInt()
        fxRect.set(spriteRect.left - growth + drift, spriteRect.top - growth,
                   spriteRect.right + growth + drift, spriteRect.bottom + growth)
        canvas.drawBitmap(frame, null, fxRect, fxPaint)
        fxPaint.colorFilter = null
    }

    private fun advanceHop(dt: Float) {
        // hopPhase advances by dt/period.
        val period = if (isBoss) BOSS_HOP_PERIOD else HOP_PERIOD
        hopPhase += dt / period
        // Subtracting the integer part keeps the phase in 0..1 even when dt spans more than one
        // period, though onLand fires once. For example 0.95 plus 0.1/0.62 gives 1.111, which
        // wraps to 0.111 with one landing, so that frame shows the planted squash.
        if (hopPhase >= 1f) { hopPhase -= hopPhase.toInt(); onLand() }
        hopCurve(hopPhase)
    }

    private fun advanceParticles(dt: Float, speed: Float) {
        // Because the choice depends on isFlying, type 7 sparks fall under the heavier
        // SPARK_GRAVITY.
        val gravity = if (isFlying) SPARK_GRAVITY else DUST_GRAVITY
        for (i in 0 until P_COUNT) {
            if (pLife[i] <= 0f) continue
            pLife[i] -= dt
            // Subtracting speed makes each particle drift with the scrolling ground; position
            // moves before velocity is updated.
            pX[i] += (pVX[i] - speed) * dt
            pY[i] += pVY[i] * dt
            pVY[i] += gravity * dt * GameConstants.scaleFactor
            // Horizontal velocity loses 6% on each update call.
            pVX[i] *= 0.94f
            if (pKind[i] == 0) pR[i] += 22f * GameConstants.scaleFactor * dt // dust fluffs up as it ages
        }
    }

    /** Dust kicked up behind the rolling ball. */
    private fun advanceRollDust(dt: Float) {
        // Every 0.06 s, one puff appears at the ground, a quarter of the way in from the left
        // edge, with forward-and-up velocity in world terms. It has radius 2.5 to 6 and life 0.26
        // to 0.44 s, both scaled by scaleFactor for radius. Resetting the timer to 0 drops any
        // overshoot.
        if (groundY <= 0f) return
        emitTimer += dt
        if (emitTimer < 0.060f) return
        emitTimer = 0f
        emit(x + width * 0.25f, groundY - rnd() * 3f * GameConstants.scaleFactor,
            (40f + rnd() * 70f) * GameConstants.scaleFactor, -(25f + rnd() * 55f) * GameConstants.scaleFactor,
            GameConstants.scaleFactor * (2.5f + rnd() * 3.5f), 0.26f + rnd() * 0.18f, DUST_COLOR, 0)
    }

    /** Buzz saw: sparks flung tangentially off the rim. */
    private fun advanceSparks(dt: Float) {
        emitTimer += dt
        if (emitTimer < 0.045f) return
        emitTimer = 0f
        val cx = x + width * 0.5f
        // Uses y + flyOffset to match the height at which the saw is drawn.
        val cy = y + flyOffset + height * 0.5f
        val r = min(width, height) * 0.5f
        val a = rnd() * 6.2832f
        val speed = (260f + rnd() * 240f) * GameConstants.scaleFactor
        // The velocity (-sin a, cos a) is perpendicular to the radius at angle a, so sparks leave
        // along the tangent at 260 to 500 px/s scaled; life is 0.14 to 0.28 s.
        emit(cx + cos(a) * r, cy + sin(a) * r,
            -sin(a) * speed, cos(a) * speed,
            GameConstants.scaleFactor * (1.6f + rnd() * 1.6f), 0.14f + rnd() * 0.14f,
            if (rnd() > 0.45f) SPARK_HOT else SPARK_COOL, 1)
    }

    /** Flyer: samples its center into a ring buffer for the motion trail. */
    private fun advanceTrail(dt: Float) {
        // Every 0.025 s the centre is written at trHead, which then wraps modulo TRAIL_N. trCount
        // stops at TRAIL_N, so the oldest sample is overwritten after that.
        trTimer += dt
        if (trTimer < TRAIL_SAMPLE) return
        trTimer = 0f
        trX[trHead] = x + width * 0.5f; trY[trHead] = y + flyOffset + height * 0.5f
        trHead = (trHead + 1) % TRAIL_N
        if (trCount < TRAIL_N) trCount++
    }

    /**
     * Twelve teeth and six spokes turn at 8 rad/s around a shaded disc, with a pulsing hot rim and
     * three chain links stacked above the box. The tooth tips reach 1.28R, past the box.
     */
    private fun drawBuzzSaw(canvas: Canvas, drawY: Float) {
        val cx = x + width / 2
        val cy = drawY + height / 2
        val R = min(width, height) / 2
        val rot = time * 8f
        val teeth = 12

        // Teeth: short triangles around the disc
        detailPaint.color = 0xFFB0BEC5.toInt()
        detailPaint.style = Paint.Style.FILL
        for (i in 0 until teeth) {
            val a = rot + (Math.PI.toFloat() * 2f / teeth * i)
            // Each tooth spans half an angular step (π/12 from its base start to its base end),
            // leaving an equal gap, and its tip leans 40% into that span.
            val half = Math.PI.toFloat() / teeth
            path.reset()
            path.moveTo(cx + cos(a) * R * 0.75f, cy + sin(a) * R * 0.75f)
            path.lineTo(cx + cos(a + half * 0.4f) * R * 1.28f,
                        cy + sin(a + half * 0.4f) * R * 1.28f)
            path.lineTo(cx + cos(a + half) * R * 0.75f, cy + sin(a + half) * R * 0.75f)
            path.close()
            canvas.drawPath(path, detailPaint)
        }
        // Body disc + spokes (spinning)
        Render3D.sphere(canvas, cx, cy, R * 0.75f, 0xFFBDBDBD.toInt(), 225f)
        detailPaint.color = 0xFF9E9E9E.toInt()
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 2.5f
        for (i in 0 until 6) {
            val a = rot + (Math.PI.toFloat() / 3 * i)
            canvas.drawLine(cx + cos(a) * R * 0.15f, cy + sin(a) * R * 0.15f,
                            cx + cos(a) * R * 0.70f, cy + sin(a) * R * 0.70f, detailPaint)
        }
        detailPaint.style = Paint.Style.FILL
        Render3D.sphere(canvas, cx, cy, R * 0.18f, 0xFFDDDDDD.toInt(), 225f)
        detailPaint.color = 0xFF424242.toInt()
        canvas.drawCircle(cx, cy, R * 0.08f, detailPaint)
        drawHotRim(canvas, cx, cy)

        // Chain rings above the saw
        detailPaint.color = 0xFF9E9E9E.toInt()
        detailPaint.style = Paint.Style.STROKE
        detailPaint.strokeWidth = 3f
        for (i in 0 until 3) {
            // Links are stacked upward from just above drawY, 0.15R apart.
            val sy = drawY - R * 0.15f - i * R * 0.15f
            oTmp.set(cx - 5f, sy - 8f, cx + 5f, sy)
            canvas.drawOval(oTmp, detailPaint)
        }
        detailPaint.style = Paint.Style.FILL
    }

    /**
     * Pulses at 9 rad/s, with alpha 60..130 and a stroke 10% of the radius at 0.97r. The shader is
     * cleared first because glowPaint may still hold one, and the style goes back to FILL at the
     * end.
     */
    private fun drawHotRim(canvas: Canvas, cx: Float, cy: Float) {
        val r = min(width, height) * 0.5f
        val pulse = (sin(time * 9f) + 1f) * 0.5f
        glowPaint.shader = null
        glowPaint.style = Paint.Style.STROKE
        glowPaint.strokeWidth = r * 0.10f
        glowPaint.color = Color.argb((60 + pulse * 70).toInt(), 255, 95, 25)
        canvas.drawCircle(cx, cy, r * 0.97f, glowPaint)
        glowPaint.style = Paint.Style.FILL
    }

    private fun drawRimPass(canvas: Canvas, frame: Bitmap) {
        // Stamp the sprite in the rim color behind itself, shifted toward the
        // upper-left, so the silhouette reads as an outline.
        val px = max(1.5f, width * 0.035f)
        fxPaint.colorFilter = RIM_FILTER
        fxPaint.alpha = 120
        fxRect.set(spriteRect.left - px, spriteRect.top - px,
                   spriteRect.right - px, spriteRect.bottom - px)
        canvas.drawBitmap(frame, null, fxRect, fxPaint)
        fxPaint.colorFilter = null
    }

    private fun drawLightBands(canvas: Canvas, frame: Bitmap) {
        val top = spriteRect.top
        // This local height is the sprite rectangle's height and hides the property of the same
        // name inside this method.
        val height = spriteRect.height()
        val l = spriteRect.left
        val r = spriteRect.right
        val bottom = spriteRect.bottom

        // Light band over the top 30%
        canvas.save()
        canvas.clipRect(l, top, r, top + height * 0.30f)
        fxPaint.colorFilter = LITE_FILTER
        fxPaint.alpha = 15
        canvas.drawBitmap(frame, null, spriteRect, fxPaint)
        canvas.restore()
        // Two stacked shadow bands toward the bottom
        fxPaint.colorFilter = DARK_FILTER

        canvas.save()
        canvas.clipRect(l, bottom - height * 0.42f, r, bottom)
        fxPaint.alpha = 14
        canvas.drawBitmap(frame, null, spriteRect, fxPaint)
        canvas.restore()

        // Overlaps the previous band, so the bottom 18% gets both dark passes and reads darkest.
        canvas.save()
        canvas.clipRect(l, bottom - height * 0.18f, r, bottom)
        fxPaint.alpha = 16
        canvas.drawBitmap(frame, null, spriteRect, fxPaint)
        canvas.restore()

        // Resets the filter and alpha so later fxPaint users start from opaque and unfiltered.
        fxPaint.colorFilter = null
        fxPaint.alpha = 255
    }

    /**
     * Scaling around (cx, footY) keeps the sprite's base in place. canvas.rotate takes degrees, so
     * type 4 sways ±2°, type 5 spins 160°/s and type 7 spins 420°/s. All of it sits between save
     * and restore, so the transforms do not leak. Draw order is aura, rim, sprite, light bands and
     * then the hot rim.
     */
    private fun drawSprite(canvas: Canvas, frame: Bitmap, drawY: Float,
                           cx: Float, cy: Float, footY: Float, approach: Float, fade: Float) {
        // Spinning sprites (spike ball, saw) skip the aura, rim and light bands.
        val drawExtras = type != 5 && type != 7

        canvas.save()
        canvas.scale(approach, approach, cx, footY)
        when (type) {
            4 -> canvas.rotate(sin(time * 6f) * 2f, cx, cy)
            5 -> canvas.rotate(time * 160f, cx, cy)
            7 -> canvas.rotate(time * 420f, cx, cy)
        }
        spriteRect.set(x, drawY, x + width, drawY + height)
        if (this.isBoss && drawExtras) drawBossAura(canvas, frame)
        if (drawExtras) drawRimPass(canvas, frame)
        spritePaint.colorFilter = null
        spritePaint.alpha = (fade * 255f).toInt().coerceIn(0, 255)
        canvas.drawBitmap(frame, null, spriteRect, spritePaint)
        if (drawExtras) drawLightBands(canvas, frame)
        if (type == 7) drawHotRim(canvas, cx, cy)
        canvas.restore()

        // Drawn after restore, so the highlight stays fixed while the ball spins beneath it.
        if (type == 5) drawWorldSpecular(canvas, cx, cy, approach)
    }

    /**
     * Sets hopSquash and hopLift for phase p. For example p = 0.1 gives q = 0.5 and squash 0.62 ×
     * 0.25 = 0.155, and p = 0.32 gives 0.45 × 0.25 = 0.1125.
     */
    private fun hopCurve(p: Float) {
        if (p < LAND_END) {
            // PLANTED: full squash, settling back out over the first 20%
            val q = 1f - p / LAND_END
            hopSquash = LAND_SQUASH * q * q; hopLift = 0f
        } else if (p < ANT_END) {
            // ANTICIPATION: compress under load before the leap
            val q = (p - LAND_END) / (ANT_END - LAND_END)
            hopSquash = ANT_SQUASH * q * q; hopLift = 0f
        } else {
            // FLIGHT: fast up (overshoot ease), long float down
            val q = (p - ANT_END) / (1f - ANT_END)
            // The rise uses the first 40% of flight and the fall uses the rest as 1 - f², which
            // returns to 0 at q = 1, ready for the next landing.
            hopLift = if (q < 0.4f) ShadowRenderer.easeOutBack(q / 0.4f)
                      else { val f = (q - 0.4f) / 0.6f; 1f - f * f }
            // Airborne body stretch, strongest near the ground
            val falling = ((1f - hopLift * hopLift).coerceIn(0f, 1f))
            // Stretch is full at lift 0 and gone at lift 1, since falling = 1 - hopLift².
            hopSquash = -TAKEOFF_STRETCH * falling
        }
    }

    /** Landing: dust burst on contact, plus a stomp ring for bosses. */
    private fun onLand() {
        // Without a ground line there is nowhere to put dust, so landing effects are skipped.
        if (groundY <= 0f) return
        val cx = x + width * 0.5f
        // Bosses emit 6 puffs instead of 3, with 1.6× speed and 1.5× size; s alternates so puffs
        // split left and right.
        val count = if (isBoss) 6 else 3
        for (side in 0 until count) {
            val s = if (side % 2 == 0) 1f else -1f
            emit(cx + (rnd() - 0.5f) * width * 0.7f,
                groundY - rnd() * 4f * GameConstants.scaleFactor,
                s * (30f + rnd() * 90f) * GameConstants.scaleFactor * (if (isBoss) 1.6f else 1f),
                -(20f + rnd() * 60f) * GameConstants.scaleFactor,
                GameConstants.scaleFactor * (3f + rnd() * 4f) * (if (isBoss) 1.5f else 1f),
                0.32f + rnd() * 0.22f, DUST_COLOR, 0)
        }
        // Starts the ring timer at the landing point; drawStompRing reads both values.
        if (isBoss) { stompRing = STOMP_RING_TIME; stompX = cx }
    }

    private fun drawStompRing(canvas: Canvas) {
        if (stompRing <= 0f || groundY <= 0f) return
        // prog runs 0 to 1 over STOMP_RING_TIME. The radius grows from 0.35w to 1.15w while alpha
        // drops from 130 to 0; at prog 0.5 the radius is 0.75w and alpha 65.
        val prog = 1f - (stompRing / STOMP_RING_TIME).coerceIn(0f, 1f)
        val radius = (prog * 0.8f + 0.35f) * width
        val squash = radius * 0.26f // shockwave reads as a flattened ground disc
        ringPaint.color = Color.argb((130f * (1f - prog)).toInt().coerceIn(0, 255), 226, 208, 176)
        ringPaint.strokeWidth = max(1f, 6f * GameConstants.scaleFactor * (1f - prog))
        oTmp.set(stompX - radius, groundY - squash, stompX + radius, groundY + squash)
        canvas.drawOval(oTmp, ringPaint)
    }

    /** Motion trail, fading from the newest sample to the oldest. */
    private fun drawTrail(canvas: Canvas) {
        // At least two samples are needed for a segment.
        if (trCount < 2) return
        val n = trCount - 1
        for (i in 0 until n) {
            // Adding TRAIL_N keeps the index non-negative, because Kotlin's % keeps the sign of
            // the dividend. With trHead 0 and i 0 the segment joins slots 7 and 6.
            val i1 = (trHead - 1 - i + TRAIL_N) % TRAIL_N
            val i2 = (trHead - 2 - i + TRAIL_N) % TRAIL_N
            // k falls from 1 at the newest segment to 1/n at the oldest, and both alpha (85k²) and
            // width follow it.
            val k = 1f - i / n.toFloat()
            trailPaint.color = Color.argb((85f * k * k).toInt().coerceIn(0, 255), 255, 236, 200)
            trailPaint.strokeWidth = max(1f, height * 0.30f * k)
            canvas.drawLine(trX[i1], trY[i1], trX[i2], trY[i2], trailPaint)
        }
    }

    /** Specular highlight drawn in world space over the spinning sprite. */
    private fun drawWorldSpecular(canvas: Canvas, cx: Float, cy: Float, approach: Float) {
        // approach scales the highlight with the sprite.
        val rr = min(width, height) * 0.5f * approach
        // The highlight sits 0.4rr up and left of the centre as an ellipse 0.3rr wide and 0.234rr
        // tall; the oval rect matches the mapped gradient exactly.
        val rx = rr * 0.30f
        val left = cx - rr * 0.4f
        val top = cy - rr * 0.4f
        mapRadial(SPEC_SHADER, left, top, rx, rx * 0.78f)
        glowPaint.shader = SPEC_SHADER
        // glowPaint is shared, so its alpha is forced back to opaque here.
        glowPaint.alpha = 255
        oTmp.set(left - rx, top - rx * 0.78f, left + rx, top + rx * 0.78f)
        canvas.drawOval(oTmp, glowPaint)
        glowPaint.shader = null
    }

    /** Maps the unit radial shader onto an ellipse centered at (cx, cy). */
    private fun mapRadial(shader: Shader, cx: Float, cy: Float, rx: Float, ry: Float) {
        // setScale replaces the previous matrix and postTranslate then moves the unit gradient's
        // centre to (cx, cy). The 0.01 floor keeps the scale from collapsing to zero.
        SHADER_MATRIX.setScale(max(0.01f, abs(rx)), max(0.01f, abs(ry))) // abs keeps the scale positive
        SHADER_MATRIX.postTranslate(cx, cy)
        shader.setLocalMatrix(SHADER_MATRIX)
    }

    private fun resolveSprite() {
        if (spriteIndex >= 0) return

        // No frames for this type means spriteIndex stays -1, spriteFrameCount stays 0, and
        // update() keeps retrying.
        if (SpriteManager.getObstacleFrameCount(type) <= 0) return

        spriteIndex = type
        // Storing the count lets update() wrap spriteFrame without asking SpriteManager again.
        spriteFrameCount = SpriteManager.getObstacleFrameCount(spriteIndex)
    }
}
