/*
 * Immutable record of one achievement: its key, English texts, category code and numeric
 * threshold.
 */
package com.alrevo.game

data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val iconType: Int,
    val requirement: Int
)
