/*
 * Holds a fixed list of twelve themes, three for each background type, grouped in the order CITY,
 * DESERT, JUNGLE, SPACE.
 */
package com.alrevo.game

object BackgroundThemes {
    /**
     * In every entry fogColor equals skyBottom. Stars are on only for the second city, third
     * desert and second jungle themes, so no space theme has them.
     */
    val all: List<BackgroundTheme> = listOf(
        // CITY (3)
        BackgroundTheme(BackgroundType.CITY, -7876885, -3610881, -13154481, -3610881, false),
        BackgroundTheme(BackgroundType.CITY, -15918294, -14997448, -15066578, -14997448, true),
        BackgroundTheme(BackgroundType.CITY, -37023, -14020, -13816515, -14020, false),
        // DESERT (3)
        BackgroundTheme(BackgroundType.DESERT, -14774017, -338267, -1194624, -338267, false),
        BackgroundTheme(BackgroundType.DESERT, -40121, -29696, -2250402, -29696, false),
        BackgroundTheme(BackgroundType.DESERT, -15132304, -13684902, -7635557, -13684902, true),
        // JUNGLE (3)
        BackgroundTheme(BackgroundType.JUNGLE, -12010632, -6625612, -10665929, -6625612, false),
        BackgroundTheme(BackgroundType.JUNGLE, -13869267, -15058406, -12702949, -15058406, true),
        BackgroundTheme(BackgroundType.JUNGLE, -10177034, -5908825, -9614271, -5908825, false),
        // SPACE (3)
        BackgroundTheme(BackgroundType.SPACE, -14017708, -11915642, -8492114, -11915642, false),
        BackgroundTheme(BackgroundType.SPACE, -15593938, -13885096, -10661754, -13885096, false),
        BackgroundTheme(BackgroundType.SPACE, -15388594, -13936522, -9732189, -13936522, false)
    )
}
