/*
 * Defines the six playable characters with their display name, colours and eye style. Declaration
 * order fixes each ordinal, which the select screen uses both to pick a page (ordinal / 3) and to
 * build the ui_hero_ text key.
 */
package com.alrevo.game

enum class CharacterType(
    val displayName: String,
    val bodyColor: Int,
    val accentColor: Int,
    val eyeStyle: EyeStyle,
    val trailColor: Int
) {
    /**
     * Hex colour literals with the top byte set exceed Int range and are Longs in Kotlin, so
     * toInt() stores them as signed ARGB Int values.
     */
    CORAL_BLOB(
        displayName = "Coral",
        bodyColor = 0xFFFF6B6B.toInt(),
        accentColor = 0xFF64C8FF.toInt(),
        eyeStyle = EyeStyle.ROUND,
        trailColor = 0xFFC8A882.toInt()
    ),
    NINJA(
        displayName = "Ninja",
        bodyColor = 0xFF2C2C2C.toInt(),
        accentColor = 0xFFCC0000.toInt(),
        eyeStyle = EyeStyle.NARROW,
        trailColor = 0xFF333333.toInt()
    ),
    ROBOT(
        displayName = "Robot",
        bodyColor = 0xFF90A4AE.toInt(),
        accentColor = 0xFF00BCD4.toInt(),
        eyeStyle = EyeStyle.SQUARE,
        trailColor = 0xFF78909C.toInt()
    ),
    PRINCESS(
        displayName = "Princess",
        bodyColor = 0xFFFF69B4.toInt(),
        accentColor = 0xFFFFB6C1.toInt(),
        eyeStyle = EyeStyle.LASHES,
        trailColor = 0xFFFF1493.toInt()
    ),
    ALIEN(
        displayName = "Alien",
        bodyColor = 0xFF76FF03.toInt(),
        accentColor = 0xFF00E676.toInt(),
        eyeStyle = EyeStyle.LARGE,
        trailColor = 0xFF69F0AE.toInt()
    ),
    FIRE(
        displayName = "Fire",
        bodyColor = 0xFFFF6D00.toInt(),
        accentColor = 0xFFFF3D00.toInt(),
        eyeStyle = EyeStyle.ANGRY,
        trailColor = 0xFFFF9100.toInt()
    );
}
