/*
 * Produces a repeating four-beat course of jumps, ducks and rests. peek describes the beat at the
 * current position without changing anything, and advance moves on, choosing a new pattern after
 * every fourth beat. The first section uses only jumps and rests, and so does every section when
 * age is 0. The companion turns speed and player width into a minimum spacing between obstacles.
 */
package com.alrevo.game

import java.util.Random
import kotlin.math.sqrt

/** Generates jump/duck/rest patterns. */
class RunDirector(seed: Long = System.nanoTime()) {
    enum class Action { JUMP, DUCK, REST }
    /**
     * One obstacle to clear, with its size, the recovery time after it, and a reward flag that is
     * set only on rest beats.
     */
    data class Beat(val action: Action, val width: Float, val height: Float, val recovery: Float, val reward: Boolean)

    private val random = Random(seed)
    /**
     * Every pattern ends in REST, so the fourth beat of each section is a rest in every mode.
     */
    private val patterns = listOf(
        listOf(Action.JUMP, Action.JUMP, Action.JUMP, Action.REST),
        listOf(Action.JUMP, Action.DUCK, Action.JUMP, Action.REST),
        listOf(Action.DUCK, Action.DUCK, Action.JUMP, Action.REST),
        listOf(Action.JUMP, Action.JUMP, Action.DUCK, Action.REST)
    )
    private var pattern = 0
    private var index = 0
    private var section = 0
    private var previousPattern = -1

    fun peek(age: Int): Beat {
        val action = if (section == 0 || age == 0) if (index == 3) Action.REST else Action.JUMP else patterns[pattern][index]
        // Only the third beat is tall. When age is 0, height is 120 on every beat, but width still
        // widens.
        val tall = index == 2
        return Beat(
            action = action,
            width = if (tall) 190f else 150f,
            height = if (age == 0) 120f else if (tall) 230f else 160f,
            recovery = if (action == Action.REST) 3.6f else if (age <= 1) 2.6f else 2.1f,
            reward = action == Action.REST
        )
    }

    fun advance() {
        index += 1
        if (index == 4) {
            index = 0
            section += 1
            previousPattern = pattern
            // Redraws until the pattern differs from the last one, so no pattern plays twice in a
            // row. With four patterns, this loop always ends.
            do { pattern = random.nextInt(patterns.size) } while (pattern == previousPattern)
        }
    }

    fun reset() { pattern = 0; index = 0; section = 0; previousPattern = -1 }

    companion object {
        fun clearanceSeconds(speed: Float, playerWidth: Float, age: Int): Float {
            val airtime = 0.9075f + sqrt(2 * 918.1125f / GameConstants.BASE_GRAVITY_DOWN)
            val landingRoll = playerWidth / speed.coerceAtLeast(1f)
            return landingRoll + airtime + if (age <= 1) 0.45f else 0.30f
        }
        fun minimumGap(speed: Float, playerWidth: Float, age: Int): Float {
            val seconds = clearanceSeconds(speed, playerWidth, age)
            // Example: at speed 2, speed * seconds is below seconds * 4, so the floor sets the
            // gap.
            return (speed * seconds).coerceAtLeast(seconds * 4f)
        }
    }
}
