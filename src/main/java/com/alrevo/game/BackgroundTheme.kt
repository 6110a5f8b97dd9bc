/*
 * Pairs a background type with sky, ground and fog colors and a star flag.
 */
package com.alrevo.game

data class BackgroundTheme(
    val type: BackgroundType,
    val skyTop: Int,
    val skyBottom: Int,
    val groundColor: Int,
    val fogColor: Int,
    val hasStars: Boolean
)
