/*
 * Models the runner's vertical physics, ducking and jump state, plus the timers that feed its
 * drawn animation. The owner calls init with the ground line before use, then update(dt) every
 * frame and draw afterwards. jump, boostJump, startDuck and stopDuck change velocity and the
 * hitbox between frames, and consumeJustLanded and consumeStep are one-shot signals read after
 * update. Upward motion is negative velocityY. Landing and ducking both keep the box's bottom edge
 * on groundY, so rect always matches the current hitbox.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.RectF
import com.alrevo.game.GameConstants.DOUBLE_JUMP_VELOCITY
import com.alrevo.game.GameConstants.GRAVITY_DOWN
import com.alrevo.game.GameConstants.GRAVITY_UP
import com.alrevo.game.GameConstants.INITIAL_SPEED
import com.alrevo.game.GameConstants.JUMP_VELOCITY
import com.alrevo.game.GameConstants.PLAYER_HEIGHT
import com.alrevo.game.GameConstants.PLAYER_WIDTH
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

class Player(
    private val screenWidth: Float,
    private val screenHeight: Float
) {
    var x = screenWidth * GameConstants.PLAYER_X_POSITION
    var y = 0f
    var width = PLAYER_WIDTH
    var height = PLAYER_HEIGHT
    var velocityY = 0f
    var isOnGround = true
    var isDucking = false
    var accessories: AvatarCustomization? = null
    var characterType = CharacterType.CORAL_BLOB
    var speedRatio: Float = 0f
    var reducedMotion: Boolean = false
    private var lastStepIndex = 0
    private var previousFrame = 0; private var previousVelocity = 0f; private var poseBlend = 1f
    private var lastVelocity = 0f
    /** Continuous step phase used by the run animation and by consumeStep. */
    private var runPhase = 0f
    private var justLanded = false

    /**
     * Builds a fresh snapshot on every read; draw reads it once per frame and passes that copy to
     * the renderer.
     */
    val animState get() = AnimState(
        totalTimer, animFrame, scarfAngle, eyeBlink, isDucking,
        isOnGround, velocityY, runPhase, duckLerp, previousPose, previousFrame, previousVelocity, poseBlend
    )

    /**
     * Allocates a new RectF on each access, so callers may keep or change it without affecting the
     * player.
     */
    val rect: RectF
        get() = RectF(x, y, x + width, y + height)

    /**
     * Returns true once per landing and then clears the flag, so only the first caller after a
     * landing sees it.
     */
    fun consumeJustLanded(): Boolean { val v = justLanded; justLanded = false; return v }
    fun consumeStep(): Boolean {
        // A step is one half-cycle of runPhase (π radians). For example, runPhase 3.3 gives step
        // 1, and the next true comes when runPhase reaches 2π, about 6.28, giving step 2. The
        // index still updates when airborne or ducking, but then false is returned.
        val step = (runPhase / PI).toInt(); if (step == lastStepIndex) return false
        lastStepIndex = step; return isOnGround && !isDucking
    }

    // Jump count tracking for double-jump
    var jumpCount = 0

    // Animation state for characters
    private var animFrame = 0
    private var animTimer = 0f
    private var groundY = 0f
    /** Physical forward speed; drives the stride timing. */
    var worldSpeed: Float = INITIAL_SPEED

    // Style state
    private var totalTimer = 0f
    private var scarfAngle = 0f
    private var eyeBlink = 0f
    private var blinkTimer = 0f
    private var previousPose = -1; private var poseMode = 0
    private var squashX = 1f; private var squashY = 1f; private var duckLerp = 0f; private var visualTilt = 0f

    /**
     * Must run before update: groundY starts at 0, and landing and ducking measure from it.
     */
    fun init(groundLevel: Float) {
        groundY = groundLevel
        height = PLAYER_HEIGHT
        y = groundY - height
        velocityY = 0f
        jumpCount = 0
        isDucking = false
        isOnGround = true
        animTimer = 0f
        totalTimer = 0f
        animFrame = 0
        squashX = 1f; squashY = 1f; duckLerp = 0f; justLanded = false
        runPhase = 0f; lastStepIndex = 0; visualTilt = 0f; poseMode = 0; previousPose = -1; poseBlend = 1f
    }

    fun jump(): Boolean {
        if (jumpCount < GameConstants.MAX_JUMPS) {
            // The first jump from the ground uses JUMP_VELOCITY and any later air jump uses
            // DOUBLE_JUMP_VELOCITY, up to MAX_JUMPS in total until landing resets jumpCount.
            velocityY = if (jumpCount == 0) JUMP_VELOCITY else DOUBLE_JUMP_VELOCITY
            jumpCount++
            isOnGround = false
            // Jumping out of a duck restores full height upward, keeping the bottom edge where it
            // was.
            if (isDucking) {
                val oldHeight = height
                height = PLAYER_HEIGHT
                y -= (height - oldHeight)
            }
            isDucking = false
            squashX = 0.74f; squashY = 1.26f
            return true
        }
        return false
    }

    fun startDuck() {
        // Only allowed on the ground. Moving y down by the height lost keeps the feet in place,
        // and a second call changes nothing because oldHeight already equals the duck height.
        if (isOnGround) {
            isDucking = true
            val oldHeight = height
            height = PLAYER_HEIGHT * GameConstants.PLAYER_DUCK_HEIGHT_RATIO
            y += (oldHeight - height)
        }
    }

    fun stopDuck() {
        if (isDucking) {
            isDucking = false
            val oldHeight = height
            height = PLAYER_HEIGHT
            y -= (height - oldHeight)
        }
    }

    /**
     * Only acts while rising. Hold time is clamped to 0..300 ms, so 150 ms adds 0.175 ×
     * JUMP_VELOCITY; each call adds again, so repeated calls accumulate.
     */
    fun boostJump(holdTimeMs: Long) {
        if (!isOnGround && velocityY < 0f) {
            val normalizedTime = holdTimeMs.coerceIn(0L, 300L) / 300f
            // Add a small boost to upwards velocity based on hold time
            velocityY += (JUMP_VELOCITY * 0.35f) * normalizedTime
        }
    }

    fun celebrate() { squashX = 0.7f; squashY = 1.3f }

    fun update(dt: Float) {
        // Apply gravity
        if (!isOnGround) {
            // Velocity is updated before position; rising and falling use different gravity
            // constants, so jump arcs need not be symmetric.
            val gravity = if (velocityY < 0) GRAVITY_UP else GRAVITY_DOWN
            velocityY += gravity * dt
            y += velocityY * dt

            // Ceiling bump
            val ceilingY = screenHeight * 0.03f
            // The ceiling sits at 3% of screen height; upward velocity is zeroed there so gravity
            // starts the descent at once.
            if (y < ceilingY) {
                y = ceilingY
                if (velocityY < 0) velocityY = 0f
            }

            // Ground collision
            if (y >= groundY - height) {
                y = groundY - height
                velocityY = 0f
                isOnGround = true
                jumpCount = 0
                squashX = 1.30f; squashY = 0.72f; justLanded = true
            }
        }
        // Exponential easing that stays consistent across frame rates: at dt = 1/60, recover is
        // about 0.167, closing roughly a sixth of the remaining squash each frame.
        val recover = 1f - exp(-dt * 11f); squashX += (1f - squashX) * recover; squashY += (1f - squashY) * recover
        if (isOnGround && !isDucking) {
            val impact = sin(totalTimer * 3f) * 0.006f; squashY += impact * 0.5f; squashX -= impact * 0.3f
            // runPhase gains 2π for every PLAYER_WIDTH × 1.9 of distance covered at worldSpeed; a
            // negative speed is clamped so the stride never runs backwards.
            runPhase += dt * 2f * PI.toFloat() * (worldSpeed / (PLAYER_WIDTH * 1.9f)).coerceAtLeast(0f)
        }
        duckLerp += (1f - exp(-dt * 18f)) * ((if (isDucking) 1f else 0f) - duckLerp)
        val pose = when { isDucking -> 2; !isOnGround -> 1; else -> 0 }
        // On a pose change (0 run, 1 air, 2 duck), the old pose, its run frame out of 8, and its
        // velocity are stored, and poseBlend restarts at 0 so the renderer can cross-fade.
        if (pose != poseMode) { previousPose = poseMode; previousFrame = ((runPhase / (2f * PI)) * 8).toInt() % 8; previousVelocity = lastVelocity; poseMode = pose; poseBlend = 0f }
        // The blend reaches 1 after 0.12 s; reduced motion skips the cross-fade entirely.
        poseBlend = if (reducedMotion) 1f else (poseBlend + dt / 0.12f).coerceAtMost(1f); lastVelocity = velocityY
        // In the air, tilt follows velocity scaled by 22 / GRAVITY_DOWN and is clamped to -9..13
        // degrees; on the ground it leans 2 degrees plus up to 4 more as speedRatio grows.
        val targetTilt = if (!isOnGround) (velocityY / GRAVITY_DOWN * 22f).coerceIn(-9f, 13f) else 2f + speedRatio * 4f
        visualTilt += (1f - exp(-dt * 15f)) * (targetTilt - visualTilt)
        totalTimer += dt

        // Advance animation frame
        animTimer += dt
        // A loop rather than an if, so a long frame still advances the right number of 0.08 s
        // frames; for example, dt = 0.2 advances two frames and leaves 0.04 s.
        while (animTimer >= 0.08f) {
            animTimer -= 0.08f
            animFrame = (animFrame + 1) % 4
        }

        // Style updates: scarf and blink
        scarfAngle += dt * 8f
        blinkTimer += dt
        // After 3 s the eyes close, and about 0.15 s later they reopen and the cycle restarts.
        if (blinkTimer > 3f) {
            eyeBlink = 1f
            if (blinkTimer > 3.15f) {
                eyeBlink = 0f; blinkTimer = 0f
            }
        }
    }

    fun draw(canvas: Canvas) {
        val playerCenterX = x + width / 2f
        ShadowRenderer.drawDropShadow(canvas, playerCenterX, y + height, groundY, width)

        val anim = animState
        canvas.save()
        // In the air the sprite rotates about its center. When running, it rotates about its feet
        // and bobs upward by up to s(4) along with the stride; ducking gets neither.
        if (!isOnGround) {
            canvas.rotate(visualTilt, playerCenterX, y + height / 2f)
        } else if (!isDucking) {
            val motion = if (reducedMotion) 0f else -abs(sin(runPhase)) * GameConstants.s(4f)
            canvas.rotate(visualTilt + (if (reducedMotion) 0f else sin(runPhase * 2f) * 2.5f) * 0.45f, playerCenterX, y + height)
            canvas.translate(0f, motion)
        }
        // Squash and stretch is applied only to CORAL_BLOB; every other character gets a scale of
        // exactly 1.
        canvas.scale(1f + (squashX - 1f) * (if (characterType == CharacterType.CORAL_BLOB) 1f else 0f), 1f + (squashY - 1f) * (if (characterType == CharacterType.CORAL_BLOB) 1f else 0f), playerCenterX, y + height)

        val hasDuckSprite = SpriteManager.hasDuckFrames(characterType)
        if (isDucking && hasDuckSprite) {
            CharacterRenderer.draw(canvas, characterType, x, y, width, height, anim)
        } else if (isDucking && !hasDuckSprite) {
            // No crouch frames: draw the standing sprite rotated by 56° and fit its rotated bounds
            // into the ducking box.
            val fullHeight = PLAYER_HEIGHT
            val angle = Math.toRadians(56.0); val sine = sin(angle).toFloat(); val cosine = cos(angle).toFloat()
            // Rotating clockwise by 56° about the origin moves the bottom-left corner to x =
            // -fullHeight·sin, so the translate shifts it back. The scale then fits the rotated
            // bounds (width·cos + fullHeight·sin wide, fullHeight·cos + width·sin tall) into the
            // duck box.
            canvas.save(); canvas.translate(x, y); canvas.scale(width / (width * cosine + fullHeight * sine), height / (fullHeight * cosine + width * sine)); canvas.translate(fullHeight * sine, 0f); canvas.rotate(56f)
            // The copy draws the standing pose with no pose transition, because the rotation
            // already stands in for the crouch.
            CharacterRenderer.draw(canvas, characterType, 0f, 0f, width, fullHeight, anim.copy(isDucking = false, poseBlend = 1f))
            canvas.restore()
        } else {
            CharacterRenderer.draw(canvas, characterType, x, y, width, height, anim)
            // The hat is drawn only in this standing or jumping branch.
            Cosmetics.drawHat(canvas, Cosmetics.hat, x + width * 0.55f, y + height * 0.08f, width * 0.5f)
        }
        // Accessories are drawn inside the same save, so they share the tilt, bob and squash
        // applied above.
        accessories?.drawOnHero(canvas, playerCenterX, y, width, height, characterType, isDucking)
        // Matches the save made before the transforms; the inner save and restore in the ducking
        // branch are balanced separately.
        canvas.restore()
    }

}
