/*
 * Draws one playable character into a given box on an Android Canvas, using a bitmap frame from
 * SpriteManager (painted through HeroArt) when one is returned and otherwise drawing the character
 * from shapes. draw picks the frame from AnimState: a running pose blend renders the previous and
 * current pose into two alpha layers, and otherwise the ducking, airborne and running states each
 * ask for their own sprite, falling through to the next state when it is null. The per-type shape
 * painters then build body, legs, scarf, eyes and details in back-to-front order. Every helper
 * shares the same Paint objects and one Path, so each one sets the color, width, alpha and shader
 * it needs and resets the path before each shape.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.floor

/**
 * Renders the player characters from sprite frames when available,
 * falling back to procedurally drawn shapes otherwise.
 */
object CharacterRenderer {

    /**
     * Shared fill paint for bodies, aura, headband and crown; a shader set on it must be cleared
     * afterwards, because later users only change its color.
     */
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val eyeWhitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Pupil color is reassigned by most painters before use, so this initial value only matters
     * until the first reassignment.
     */
    private val eyePupilPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF333333.toInt() }
    /**
     * setColor replaces the alpha too, so each cheek painter sets alpha again after choosing a
     * color.
     */
    private val cheekPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 120 }
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Single reusable Path for every shape; each shape starts with path.reset() or it would be
     * appended to the previous shape.
     */
    private val path = Path()
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Filled with the character box before each sprite is drawn.
     */
    private val spriteRect = RectF()

    /**
     * Draws the character with its top-left corner at (x, y), scaled to width by height, choosing
     * a sprite or a procedural fallback from the animation state.
     */
    fun draw(
        canvas: Canvas,
        type: CharacterType,
        x: Float, y: Float, width: Float, height: Float,
        anim: AnimState
    ) {
        // Cross-fade between the previous pose and the current one while a pose blend is running
        if (anim.previousPose >= 0 && anim.poseBlend < 1f) {
            // Rebuilds the old pose as a state: previousPose 2 means ducking, 1 means airborne,
            // and any other value means grounded. previousFrame / 8 * 2π maps the frame index back
            // to a run phase. For example, frame 4 gives π, which the run frame code below turns
            // back into frame 4. poseBlend = 1 stops the recursion after one level.
            val previousState = anim.copy(
                isDucking = anim.previousPose == 2,
                isOnGround = anim.previousPose != 1,
                velocityY = anim.previousVelocity,
                runPhase = anim.previousFrame / 8f * 6.2831855f,
                duckLerp = if (anim.previousPose == 2) 1f else 0f,
                poseBlend = 1f
            )
            // The layers cover the box plus 4 units on each side, so anything drawn further out,
            // such as scarf tails, is clipped while a blend runs.
            val pad = 4f
            val left = x - pad
            val top = y - pad
            val right = x + width + pad
            val bottom = y + height + pad
            // Old pose opacity falls as the blend rises: poseBlend 0.25 gives alpha (0.75 *
            // 255).toInt() = 191 for the old pose and 63 for the new one.
            val previousLayer = canvas.saveLayerAlpha(left, top, right, bottom, ((1 - anim.poseBlend) * 255f).toInt())
            draw(canvas, type, x, y, width, height, previousState)
            canvas.restoreToCount(previousLayer)
            val currentLayer = canvas.saveLayerAlpha(left, top, right, bottom, (anim.poseBlend * 255f).toInt())
            // Draws the current pose with the blend marked finished, so this call takes the
            // non-blended path.
            draw(canvas, type, x, y, width, height, anim.copy(poseBlend = 1f))
            canvas.restoreToCount(currentLayer)
            return
        }

        // A null duck frame falls through to the airborne and running checks rather than going
        // straight to shapes.
        if (anim.isDucking) {
            // Duck frame index advances ten times per unit of animTimer, e.g. animTimer 0.35 gives
            // index 3; SpriteManager receives the raw index.
            val duckBitmap = SpriteManager.getDuckFrame(type, (anim.animTimer * 10).toInt())
            if (duckBitmap != null) {
                spriteRect.set(x, y, x + width, y + height)
                HeroArt.draw(canvas, duckBitmap, type, x, y, width, height)
                return
            }
        }

        if (!anim.isOnGround) {
            // Maps vertical speed to 0..1. A velocityY of -|JUMP_VELOCITY| gives 0, zero gives 0.5
            // and +|JUMP_VELOCITY| gives 1, and coerceIn clamps faster speeds.
            val jumpProgress = (anim.velocityY / kotlin.math.abs(GameConstants.JUMP_VELOCITY) + 1f) / 2f
            val jumpBitmap = SpriteManager.getJumpFrame(type, jumpProgress.coerceIn(0f, 1f))
            if (jumpBitmap != null) {
                spriteRect.set(x, y, x + width, y + height)
                HeroArt.draw(canvas, jumpBitmap, type, x, y, width, height)
                return
            }
        }

        // Running pose loops exactly across the 8 frames of the spritesheet
        val runBitmapFrame = if (anim.isOnGround && anim.duckLerp <= 0.5f) {
            // Turns the phase in radians into cycles. The fractional part keeps the frame in range
            // for any phase, negatives included, e.g. runPhase 10 gives t ≈ 1.59, fraction 0.59
            // and frame 4.
            val t = anim.runPhase / 6.283185307179586
            val fraction = t - floor(t)
            (fraction * 8).toInt().coerceIn(0, 7)
        } else 0

        // Airborne states or states more than half way into a duck (duckLerp > 0.5) reach here
        // with frame 0.
        val sprite = SpriteManager.getCharacterFrame(type, runBitmapFrame)
        if (sprite != null) {
            spriteRect.set(x, y, x + width, y + height)
            HeroArt.draw(canvas, sprite, type, x, y, width, height)
            return
        }

        // Procedural fallback, reached only when no sprite was returned for the chosen state.
        when (type) {
            CharacterType.CORAL_BLOB -> drawCoralBlob(canvas, x, y, width, height, anim)
            CharacterType.NINJA -> drawNinja(canvas, x, y, width, height, anim)
            CharacterType.ROBOT -> drawRobot(canvas, x, y, width, height, anim)
            CharacterType.PRINCESS -> drawPrincess(canvas, x, y, width, height, anim)
            CharacterType.ALIEN -> drawAlien(canvas, x, y, width, height, anim)
            CharacterType.FIRE -> drawFire(canvas, x, y, width, height, anim)
        }
    }

    // ====== CORAL BLOB CAT ======
    private fun drawCoralBlob(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, anim: AnimState) {
        // Body centre. r is the body radius, larger when ducking (h = 100 gives 45 instead of 38).
        val cx = x + w / 2
        val cy = y + h / 2
        val bodyColor = 0xFFFF6B6B.toInt()
        val r = if (anim.isDucking) h * 0.45f else h * 0.38f // radius

        // Animated legs
        drawLegs(canvas, cx, y + h, anim, 0xFFFF6B6B.toInt())

        // 3D realistic shape and lighting
        ShadowRenderer.draw3DLighting(canvas, cx, cy, r, bodyColor)

        // Scarf
        drawScarf(canvas, cx, cy, r, x, anim.scarfAngle, GameConstants.COLOR_SCARF)

        // Animated kawaii eyes
        drawRoundEyes(canvas, cx, cy, r, anim.eyeBlink)

        // Cheeks
        cheekPaint.color = 0xFFFF9999.toInt()
        // Re-applies the translucency that setting the color just replaced with full opacity.
        cheekPaint.alpha = 120
        canvas.drawCircle(cx - r * 0.6f, cy + 5f, 5f, cheekPaint)
        canvas.drawCircle(cx + r * 0.6f, cy + 5f, 5f, cheekPaint)

        // Tiny smile mouth
        strokePaint.color = 0xFFCC4444.toInt()
        strokePaint.strokeWidth = 2f
        path.reset()
        // Mouth sits a quarter radius below centre; the control point 6 below the ends bends the
        // curve down into a smile.
        val mouthY = cy + r * 0.25f
        path.moveTo(cx - 6f, mouthY)
        path.quadTo(cx, mouthY + 6f, cx + 6f, mouthY)
        canvas.drawPath(path, strokePaint)
    }

    // ====== RUNNING FIRE FOX (upright teardrop flame body) ======
    private fun drawFire(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, anim: AnimState) {
        // Same centre and radius rule as the other characters, so every fallback body fills the
        // box alike.
        val cx = x + w / 2
        val cy = y + h / 2
        val r = if (anim.isDucking) h * 0.45f else h * 0.38f

        // Animated legs extending downward like a vertical stickman
        drawLegs(canvas, cx, y + h, anim, 0xFFFF6D00.toInt())

        // Idle/running dynamic flickering flame behind the character
        val flicker = kotlin.math.sin(anim.animTimer * 12) * 4f
        // Three sine waves with different speeds and phase offsets move separate points of the
        // flame outline, so the tip and both shoulders never move in step.
        val flicker2 = kotlin.math.sin(anim.animTimer * 15 + 1) * 3f
        val flicker3 = kotlin.math.sin(anim.animTimer * 10 + 2) * 5f

        // Main Flame Burst (translucent orange aura)
        bodyPaint.color = 0x44FFAB00
        canvas.drawCircle(cx, cy, r + 6f + flicker, bodyPaint)

        // Draw the vertical teardrop flame body (Body & Face Fused). The aura's alpha would scale
        // the gradient, so it is put back to opaque.
        bodyPaint.alpha = 255
        bodyPaint.shader = LinearGradient(
            cx, cy - r, cx, cy + r,
            0xFFFFEB3B.toInt(), 0xFFFF3D00.toInt(),
            Shader.TileMode.CLAMP
        )
        // The path starts and ends at the same flickering tip point so the four curves form one
        // closed outline.
        path.reset()
        // Teardrop shape mapping: top pointy flicker, belly circle, tapered bottom flicker
        path.moveTo(cx, cy - r - 5f + flicker3)
        // right curve of flame
        path.quadTo(cx + r * 0.6f, cy - r * 0.5f + flicker, cx + r, cy)
        // belly round part
        path.quadTo(cx + r * 0.8f, cy + r * 0.7f, cx, cy + r)
        // left curve of flame
        path.quadTo(cx - r * 0.8f, cy + r * 0.7f, cx - r, cy)
        // shoulder left side
        path.quadTo(cx - r * 0.6f, cy - r * 0.5f + flicker2, cx, cy - r - 5f + flicker3)
        path.close()
        canvas.drawPath(path, bodyPaint)
        bodyPaint.shader = null

        // Draw highly fluid fading swirl streaks behind
        accentPaint.color = 0xAAFF6D00.toInt()
        // Three streaks, each 8 units further left of the box and 3 units lower at the body, with
        // tip heights phase-shifted by 1.5 rad so they wave out of step.
        for (i in 0 until 3) {
            val tipX = x - 5f - (i * 8f)
            val tipY = cy + kotlin.math.sin(anim.scarfAngle + i * 1.5f) * 8f
            path.reset()
            path.moveTo(cx - r * 0.5f, cy + i * 3f)
            path.quadTo(tipX + 10f, tipY - 5f, tipX, tipY)
            // Returns to a point 5 below the start, giving each streak a thin filled width.
            path.quadTo(tipX + 5f, tipY + 5f, cx - r * 0.5f, cy + i * 3f + 5f)
            canvas.drawPath(path, accentPaint)
        }

        // Draw cute fox face completely integrated into the boundary
        val eyeSpacing = r * 0.32f
        val eyeY = cy - r * 0.1f

        // Eye white is set explicitly because another painter may have left a different color on
        // this shared paint.
        eyeWhitePaint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(cx - eyeSpacing, eyeY, 6f, eyeWhitePaint)
        canvas.drawCircle(cx + eyeSpacing, eyeY, 6f, eyeWhitePaint)

        eyePupilPaint.color = 0xFFBF360C.toInt()
        // Pupils are shifted 1 unit right of each eye centre on both sides.
        canvas.drawCircle(cx - eyeSpacing + 1f, eyeY, 3f, eyePupilPaint)
        canvas.drawCircle(cx + eyeSpacing + 1f, eyeY, 3f, eyePupilPaint)

        // expressive focused eyebrows
        strokePaint.color = 0xFF4E342E.toInt()
        strokePaint.strokeWidth = 2.5f
        // The brows slope from high outer ends down towards the centre, and the right line mirrors
        // the left.
        canvas.drawLine(cx - eyeSpacing - 6f, eyeY - 9f, cx - eyeSpacing + 4f, eyeY - 6f, strokePaint)
        canvas.drawLine(cx + eyeSpacing + 6f, eyeY - 9f, cx + eyeSpacing - 4f, eyeY - 6f, strokePaint)

        // Set up classic small optimistic smile mouth (integrated onto body horizontally)
        strokePaint.color = 0xFFBF360C.toInt()
        strokePaint.strokeWidth = 2f
        path.reset()
        val mouthY = cy + r * 0.3f
        path.moveTo(cx - 7f, mouthY)
        path.quadTo(cx, mouthY + 5f, cx + 7f, mouthY)
        canvas.drawPath(path, strokePaint)
    }

    // ====== ALIEN ======
    private fun drawAlien(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, anim: AnimState) {
        // Alien body uses the shared sphere lighting, then antennae, eyes and a flat mouth are
        // layered on top.
        val cx = x + w / 2
        val cy = y + h / 2
        val bodyColor = 0xFF76FF03.toInt() // alien green
        val r = if (anim.isDucking) h * 0.45f else h * 0.38f

        // Animated legs extending downward like a vertical stickman
        drawLegs(canvas, cx, y + h, anim, 0xFF69F0AE.toInt())

        // Sphere alien body
        ShadowRenderer.draw3DLighting(canvas, cx, cy, r, bodyColor)

        // Green antenna stroke
        strokePaint.color = 0xFF4CAF50.toInt()
        strokePaint.strokeWidth = 2f

        // Antennae (curvy bends with colored orbs)
        val antennaBase = 0.3f * r
        // The left antenna adds this swing and the right one subtracts it, so the two sway in
        // opposite directions.
        val antSwing = kotlin.math.sin(anim.scarfAngle) * 4f

        // left antenna
        path.reset()
        path.moveTo(cx - antennaBase, cy - r * 0.8f)
        path.quadTo(cx - r * 0.6f, cy - r * 1.4f + antSwing, cx - r * 0.5f, cy - r * 1.5f + antSwing)
        canvas.drawPath(path, strokePaint)
        detailPaint.color = 0xFF00E676.toInt()
        // Orb sits on the curve's end point so it moves with the swing.
        canvas.drawCircle(cx - r * 0.5f, cy - r * 1.5f + antSwing, 4f, detailPaint)

        // right antenna
        path.reset()
        path.moveTo(cx + antennaBase, cy - r * 0.8f)
        path.quadTo(cx + r * 0.6f, cy - r * 1.4f - antSwing, cx + r * 0.5f, cy - r * 1.5f - antSwing)
        canvas.drawPath(path, strokePaint)
        canvas.drawCircle(cx + r * 0.5f, cy - r * 1.5f - antSwing, 4f, detailPaint)

        // Big shiny eyes
        val eyeSpacing = antennaBase
        val eyeY = cy - r * 0.1f

        // eye outer, pale green
        eyeWhitePaint.color = 0xFFE0FFE0.toInt()
        canvas.drawCircle(cx - eyeSpacing, eyeY, 9f, eyeWhitePaint)
        canvas.drawCircle(cx + eyeSpacing, eyeY, 9f, eyeWhitePaint)

        // restore the shared eye white color
        eyeWhitePaint.color = 0xFFFFFFFF.toInt()

        // Big dark green pupils
        eyePupilPaint.color = 0xFF1B5E20.toInt()
        canvas.drawCircle(cx - eyeSpacing + 1f, eyeY, 5f, eyePupilPaint)
        canvas.drawCircle(cx + eyeSpacing + 1f, eyeY, 5f, eyePupilPaint)

        // Shiny sparkle detail on the big eyes
        detailPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(cx - eyeSpacing + 3f, eyeY - 2f, 2f, detailPaint)
        canvas.drawCircle(cx + eyeSpacing + 3f, eyeY - 2f, 2f, detailPaint)

        strokePaint.color = 0xFF2E7D32.toInt()
        strokePaint.strokeWidth = 1.5f
        // A flat 6-unit line drawn a little over a third of the radius below centre serves as the
        // mouth.
        canvas.drawLine(cx - 3f, cy + r * 0.35f, cx + 3f, cy + r * 0.35f, strokePaint)
    }

    // ====== LEGS ======
    private fun drawLegs(canvas: Canvas, cx: Float, bottomY: Float, anim: AnimState, color: Int) {
        // Legs are hidden while airborne or ducking.
        if (anim.isOnGround && !anim.isDucking) {
            // Draw skinny dark legs under the body for running animations
            strokePaint.color = color
            strokePaint.strokeWidth = 5f
            val legY = bottomY - 5f

            // Animate legs based on last frame bucket
            val stepX = when (anim.animFrame) {
                1 -> floatArrayOf(-12f, 4f)    // phase right-forward
                3 -> floatArrayOf(-4f, 12f)    // phase left-forward
                else -> floatArrayOf(-8f, 8f)  // neutral
            }

            // Each leg runs from 15 units above the box bottom to its bottom edge, hip at cx - 8
            // or cx + 8. For example, frame 1 puts the left foot at cx - 20 and the right foot at
            // cx + 12.
            canvas.drawLine(cx - 8f, legY - 10f, cx - 8f + stepX[0], legY + 5f, strokePaint)
            canvas.drawLine(cx + 8f, legY - 10f, cx + 8f + stepX[1], legY + 5f, strokePaint)
        }
    }

    // ====== NINJA CAT ======
    private fun drawNinja(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, anim: AnimState) {
        // Ninja body is drawn before the headband, star and eyes, which paint over it.
        val cx = x + w / 2
        val cy = y + h / 2
        val bodyColor = 0xFF2C2C2C.toInt()
        val r = if (anim.isDucking) h * 0.45f else h * 0.38f

        // Animated legs extending downward like a vertical stickman
        drawLegs(canvas, cx, y + h, anim, 0xFF2C2C2C.toInt())

        ShadowRenderer.draw3DLighting(canvas, cx, cy, r, bodyColor)

        // Red headband with a waving tail
        val bandY = cy - r * 0.15f
        bodyPaint.color = 0xFFCC0000.toInt()
        // Headband is 8 units tall and spans 0.7 r either side of centre, just above the body
        // middle.
        canvas.drawRoundRect(RectF(cx - r * 0.7f, bandY - 4f, cx + r * 0.7f, bandY + 4f), 3f, 3f, bodyPaint)
        path.reset()
        // The tail tip moves up and down by up to 6 units with the scarf angle; the last point
        // stays fixed so the tail keeps its base.
        val scarfWave = kotlin.math.sin(anim.scarfAngle) * 6f
        path.moveTo(cx - r * 0.7f, bandY)             // left side
        path.lineTo(x - 10f, bandY + scarfWave)          // tail left wave
        path.lineTo(x - 20f, bandY + scarfWave + 4f)     // tail low
        path.lineTo(x - 8f, bandY + 4f)                  // tail back up
        path.close()
        canvas.drawPath(path, bodyPaint)

        // Silver star accent
        drawStar(canvas, cx, bandY, 5f, 0xFFDDDDDD.toInt())

        // White slit eyes
        strokePaint.color = 0xFFFFFFFF.toInt()
        strokePaint.strokeWidth = 2.5f
        val eyeY = cy - r * 0.05f
        // Each slit is 10 units wide, centred 0.35 r from the middle.
        canvas.drawLine(cx - r * 0.35f - 5f, eyeY, cx - r * 0.35f + 5f, eyeY, strokePaint)
        canvas.drawLine(cx + r * 0.35f - 5f, eyeY, cx + r * 0.35f + 5f, eyeY, strokePaint)
    }

    // ====== PRINCESS CAT ======
    private fun drawPrincess(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, anim: AnimState) {
        // Princess body is drawn first, then crown, gems, scarf, eyes, cheeks and mouth.
        val cx = x + w / 2
        val cy = y + h / 2
        val bodyColor = 0xFFFF69B4.toInt()
        val r = if (anim.isDucking) h * 0.45f else h * 0.38f

        // Animated legs extending downward like a vertical stickman
        drawLegs(canvas, cx, y + h, anim, 0xFFFF69B4.toInt())

        ShadowRenderer.draw3DLighting(canvas, cx, cy, r, bodyColor)

        // Gold crown with gems
        bodyPaint.color = 0xFFFFD700.toInt()
        // Crown is built from seven points: two outer bases 10 below crownY, three peaks and two
        // dips, closed back along the base.
        val crownY = cy - r * 0.85f
        path.reset()
        path.moveTo(cx - r * 0.50f, crownY + 10f)
        path.lineTo(cx - r * 0.45f, crownY - 4f)
        path.lineTo(cx - r * 0.15f, crownY + 5f)
        path.lineTo(cx, crownY - 8f)
        path.lineTo(cx + r * 0.15f, crownY + 5f)
        path.lineTo(cx + r * 0.45f, crownY - 4f)
        path.lineTo(cx + r * 0.50f, crownY + 10f)
        path.close()
        canvas.drawPath(path, bodyPaint)

        // center red gem at the crown's apex
        detailPaint.color = 0xFFFF1744.toInt()
        canvas.drawCircle(cx, crownY - 5f, 2.5f, detailPaint)

        // Blue side gems
        detailPaint.color = 0xFF2196F3.toInt()
        // Eye spacing also places the blue side gems, so the gems line up above the eyes.
        val eyeSpacing = r * 0.35f
        val gemRadius = 2f
        canvas.drawCircle(cx - eyeSpacing, crownY - 1f, gemRadius, detailPaint)
        canvas.drawCircle(cx + eyeSpacing, crownY - 1f, gemRadius, detailPaint)

        // Scarf (light pink)
        drawScarf(canvas, cx, cy, r, x, anim.scarfAngle, 0xFFFFB6C1.toInt())

        // Princess eyes (open or closed depending on blink)
        val eyeY = cy - r * 0.15f
        // Blink values below 0.5 draw open eyes; 0.5 and above draw closed lids.
        if (anim.eyeBlink < 0.5f) {
            // ===== OPEN EYES =====
            // White base
            canvas.drawCircle(cx - eyeSpacing, eyeY, 7f, eyeWhitePaint)
            canvas.drawCircle(cx + eyeSpacing, eyeY, 7f, eyeWhitePaint)

            // Purple pupils
            eyePupilPaint.color = 0xFF6A1B9A.toInt()
            canvas.drawCircle(cx - eyeSpacing + 1.5f, eyeY, 3.5f, eyePupilPaint)
            canvas.drawCircle(cx + eyeSpacing + 1.5f, eyeY, 3.5f, eyePupilPaint)

            // Radiating lashes above each eye
            strokePaint.color = 0xFF333333.toInt()
            strokePaint.strokeWidth = 1.5f
            for (i in -1..1) {
                // Angles are -π/2 (straight up, since canvas y grows downward) and ±0.4 rad either
                // side, so three 9-unit lashes fan upward from each eye centre.
                val sw = i * 0.4 - Math.PI / 2
                val endX = (9f * kotlin.math.cos(sw)).toFloat()
                val endY = (9f * kotlin.math.sin(sw)).toFloat()
                canvas.drawLine(cx - eyeSpacing, eyeY, cx - eyeSpacing + endX, eyeY + endY, strokePaint)
                canvas.drawLine(cx + eyeSpacing, eyeY, cx + eyeSpacing + endX, eyeY + endY, strokePaint)
            }
        } else {
            // ===== CLOSED EYES =====
            strokePaint.color = 0xFF333333.toInt()
            strokePaint.strokeWidth = 2.0f
            // Draw a straight eyelid line
            canvas.drawLine(cx - eyeSpacing - 4f, eyeY, cx - eyeSpacing + 4f, eyeY, strokePaint)
            canvas.drawLine(cx + eyeSpacing - 4f, eyeY, cx + eyeSpacing + 4f, eyeY, strokePaint)
        }

        // Rose cheeks
        cheekPaint.color = 0xFFFF80AB.toInt()
        // Set after the color, which resets alpha.
        cheekPaint.alpha = 140
        canvas.drawCircle(cx - r * 0.6f, cy + 5f, 6f, cheekPaint)
        canvas.drawCircle(cx + r * 0.6f, cy + 5f, 6f, cheekPaint)

        // Curly "u" mouth (kawaii!)
        strokePaint.color = 0xFFE91E63.toInt()
        strokePaint.strokeWidth = 2f
        path.reset()
        val mouthY = cy + r * 0.25f
        path.moveTo(cx - 5f, mouthY)
        path.quadTo(cx, mouthY + 5f, cx + 5f, mouthY)
        canvas.drawPath(path, strokePaint)
    }

    // ====== ROBOT CAT ======
    private fun drawRobot(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, anim: AnimState) {
        // Robot body is lit, given a translucent sheen, then topped with antenna, screen eyes,
        // vents and scarf.
        val cx = x + w / 2
        val cy = y + h / 2
        val bodyColor = 0xFF90A4AE.toInt()
        val r = if (anim.isDucking) h * 0.45f else h * 0.38f

        // Animated legs extending downward like a vertical stickman
        drawLegs(canvas, cx, y + h, anim, 0xFF78909C.toInt())

        // Silver metallic body
        ShadowRenderer.draw3DLighting(canvas, cx, cy, r, bodyColor)

        // Metal shimmer highlight
        bodyPaint.shader = LinearGradient(
            cx - r, cy - r, cx + r, cy + r,
            0x33FFFFFF, 0x00000000, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, r, bodyPaint)
        // Cleared so later fills with this paint use plain colors.
        bodyPaint.shader = null

        // Dark grey antenna stroke
        strokePaint.color = 0xFF455A64.toInt()
        strokePaint.strokeWidth = 2.5f

        // Antenna bolt mount
        canvas.drawLine(cx, cy - r * 0.85f, cx, cy - r * 1.2f, strokePaint)

        // Pulsing antenna light
        bodyPaint.color = 0xFF00BCD4.toInt()
        // (sin + 1) / 2 maps the wave to 0..1, so alpha stays within 150..255. A sine of 0 gives
        // 150 + 52.5, truncated to 202.
        val pulseAlpha = (150 + 105 * ((kotlin.math.sin(anim.animTimer * 6) + 1f) / 2f)).toInt()
        bodyPaint.alpha = pulseAlpha
        canvas.drawCircle(cx, cy - r * 1.2f, 4f, bodyPaint)
        bodyPaint.alpha = 255

        // Big LED screen eyes (square pixel display)
        val eyeSpacing = r * 0.35f
        // Each eye is a 12 by 10 rectangle, with a 6 by 4 dark block and a sparkle inside it.
        val eyeY = cy - r * 0.1f
        bodyPaint.color = 0xFF00BCD4.toInt()
        // Left eye pixel screen
        canvas.drawRect(cx - eyeSpacing - 6f, eyeY - 5f, cx - eyeSpacing + 6f, eyeY + 5f, bodyPaint)
        // Right eye pixel screen
        canvas.drawRect(cx + eyeSpacing - 6f, eyeY - 5f, cx + eyeSpacing + 6f, eyeY + 5f, bodyPaint)

        // Dark teal pixels
        eyePupilPaint.color = 0xFF004D40.toInt()
        canvas.drawRect(cx - eyeSpacing - 3f, eyeY - 2f, cx - eyeSpacing + 3f, eyeY + 2f, eyePupilPaint)
        canvas.drawRect(cx + eyeSpacing - 3f, eyeY - 2f, cx + eyeSpacing + 3f, eyeY + 2f, eyePupilPaint)

        // Sparkle dot
        detailPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(cx - eyeSpacing + 3f, eyeY - 2f, 1.5f, detailPaint)
        canvas.drawCircle(cx + eyeSpacing + 3f, eyeY - 2f, 1.5f, detailPaint)

        // Mechanic vents/rivets
        strokePaint.color = 0xFF546E7A.toInt()
        strokePaint.strokeWidth = 1.5f
        for (i in 1..3) {
            // i from 1 to 3 gives vent lines at 0.25 r, 0.4 r and 0.55 r below centre, each 0.8 r
            // wide.
            val ly = (i * 0.15f + 0.1f) * r + cy
            canvas.drawLine(cx - r * 0.4f, ly, cx + r * 0.4f, ly, strokePaint)
        }

        // Cyan scarf
        drawScarf(canvas, cx, cy, r, x, anim.scarfAngle, 0xFF00BCD4.toInt())
    }

    // ====== SHARED ROUND EYES ======
    private fun drawRoundEyes(canvas: Canvas, cx: Float, cy: Float, r: Float, eyeBlink: Float) {
        // Shared by the coral blob. Eyes sit 0.35 r either side of centre, slightly above it, with
        // fixed 7 and 3.5 unit sizes that do not scale with r.
        val eyeSpacing = r * 0.35f
        val eyeSize = 7f
        val pupilSize = 3.5f
        val eyeY = cy - r * 0.15f

        // Same 0.5 threshold as the princess eyes, so a blink closes both kinds of eyes at the
        // same value.
        if (eyeBlink < 0.5f) {
            // ===== OPEN ANIMATED EYES =====
            // White eyes
            canvas.drawCircle(cx - eyeSpacing, eyeY, eyeSize, eyeWhitePaint)
            canvas.drawCircle(cx + eyeSpacing, eyeY, eyeSize, eyeWhitePaint)

            // Dark pupils
            eyePupilPaint.color = 0xFF333333.toInt()
            canvas.drawCircle(cx - eyeSpacing + 1.5f, eyeY, pupilSize, eyePupilPaint)
            canvas.drawCircle(cx + eyeSpacing + 1.5f, eyeY, pupilSize, eyePupilPaint)

            // Twinkle dot (white eye sparkle)
            detailPaint.color = 0xFFFFFFFF.toInt()
            canvas.drawCircle(cx - eyeSpacing + 3f, eyeY - 2f, 1.5f, detailPaint)
            canvas.drawCircle(cx + eyeSpacing + 3f, eyeY - 2f, 1.5f, detailPaint)
        } else {
            // ===== CLOSED EYES =====
            strokePaint.color = 0xFF333333.toInt()
            strokePaint.strokeWidth = 2.0f
            canvas.drawLine(cx - eyeSpacing - 4f, eyeY, cx - eyeSpacing + 4f, eyeY, strokePaint)
            canvas.drawLine(cx + eyeSpacing - 4f, eyeY, cx + eyeSpacing + 4f, eyeY, strokePaint)
        }
    }


    // ====== SCARF ======
    private fun drawScarf(canvas: Canvas, cx: Float, cy: Float, r: Float, x: Float, scarfAngle: Float, color: Int) {
        // The scarf trails left from the neck to points fixed relative to the box's left edge x,
        // not to the body. The open path is filled as if closed.
        accentPaint.color = color
        accentPaint.style = Paint.Style.FILL
        // Scarf band sits 0.2 r above centre, just under the eyes' level.
        val scarfY = cy - r * 0.2f
        path.reset()
        path.moveTo(cx - r * 0.5f, scarfY)                                    // left neck
        path.quadTo(cx, scarfY - 5f, cx + r * 0.5f, scarfY)                  // under chin
        path.lineTo(x - 5f + 10f, scarfY + 3f)                                // tail start
        // The tip and tail end share the same sine offset, up to 8 units, so the whole tail waves
        // as one.
        path.lineTo(x - 5f - 5f, scarfY + kotlin.math.sin(scarfAngle) * 8f) // wave tip
        path.lineTo(x - 5f - 15f, scarfY + kotlin.math.sin(scarfAngle) * 8f + 5f) // tail end
        canvas.drawPath(path, accentPaint)
    }

    // ====== STAR DECORATION ======
    private fun drawStar(canvas: Canvas, cx: Float, cy: Float, size: Float, color: Int) {
        // Draws a five-pointed star of radius size, with inner vertices at 0.4 of that radius.
        detailPaint.color = color
        path.reset()
        for (i in 0 until 5) {
            // Outer points are 72° apart starting at -90° (the top), and each inner point lies 36°
            // past its outer point, giving ten vertices in drawing order.
            val outerAngle = Math.toRadians((i * 72 - 90).toDouble())
            val innerAngle = Math.toRadians((i * 72 + 36 - 90).toDouble())
            val outerX = cx + (kotlin.math.cos(outerAngle) * size).toFloat()
            val outerY = cy + (kotlin.math.sin(outerAngle) * size).toFloat()
            val innerX = cx + (kotlin.math.cos(innerAngle) * size * 0.4f).toFloat()
            val innerY = cy + (kotlin.math.sin(innerAngle) * size * 0.4f).toFloat()
            // The first outer point starts the contour; every later point extends it, and close()
            // joins the last inner point back to the top.
            if (i == 0) path.moveTo(outerX, outerY)
            else path.lineTo(outerX, outerY)
            path.lineTo(innerX, innerY)
        }
        path.close()
        canvas.drawPath(path, detailPaint)
    }
}
