/*
 * Holds one leaderboard row: a run's score, coins and formatted date.
 */
package com.alrevo.game

data class LeaderboardEntry(
    val score: Int,
    val coins: Int,
    val date: String
)
