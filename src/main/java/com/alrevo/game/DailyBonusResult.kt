/*
 * Holds the streak length and coins granted by one daily bonus claim.
 */
package com.alrevo.game

data class DailyBonusResult(
    val streak: Int,
    val coinsEarned: Int
)
