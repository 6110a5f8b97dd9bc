/*
 * Each power-up kind is listed with its ARGB colour, its label text and its duration; PowerUp uses
 * the colour for glows, rings and icon details.
 */
package com.alrevo.game

enum class PowerUpType(
    val color: Int,
    val label: String,
    val duration: Float
) {
    SHIELD(0xFF42A5F5.toInt(), "SHIELD", 8f),
    MAGNET(0xFFFFEB3B.toInt(), "MAGNET", 8f),
    DOUBLE_SCORE(0xFFFFD700.toInt(), "2X SCORE", 8f),
    SLOW_MO(0xFFAB47BC.toInt(), "SLOW-MO", 8f),
    SPEED_BURST(0xFFFF5722.toInt(), "SPEED!", 3f),
    GHOST(0xFFCE93D8.toInt(), "GHOST", 5f),
    ROCKET(0xFFFF6D00.toInt(), "ROCKET!", 4f)
}
