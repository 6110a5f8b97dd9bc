/*
 * Holds one daily goal: its text, metric type, threshold and coin reward.
 */
package com.alrevo.game

data class DailyChallenge(
    val description: String,
    val targetType: String,
    val target: Int,
    val coinReward: Int
)
