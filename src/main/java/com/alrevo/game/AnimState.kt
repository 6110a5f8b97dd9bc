/*
 * Immutable snapshot of animation and motion values; by default there is no previous pose (-1) and
 * poseBlend is fully applied (1).
 */
package com.alrevo.game

data class AnimState(
    val animTimer: Float,
    val animFrame: Int,
    val scarfAngle: Float,
    val eyeBlink: Float,
    val isDucking: Boolean,
    val isOnGround: Boolean,
    val velocityY: Float,
    val runPhase: Float = 0f,
    val duckLerp: Float = 0f,
    val previousPose: Int = -1,
    val previousFrame: Int = 0,
    val previousVelocity: Float = 0f,
    val poseBlend: Float = 1f
)
