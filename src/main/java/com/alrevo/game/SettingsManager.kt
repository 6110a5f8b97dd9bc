/*
 * Exposes one private SharedPreferences file as typed properties. Each getter returns a default
 * when its key is absent, and each setter writes through an edit block at once. Some setters clamp
 * to a range. Only the mathAge getter clamps what it reads; the other getters return stored values
 * unchanged.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class SettingsManager(context: Context) {
    private val prefs = context.getSharedPreferences("pixel_runner_settings", Context.MODE_PRIVATE)

    var parentGate: Boolean
        get() = prefs.getBoolean("parent_gate", true)
        set(value) = prefs.edit { putBoolean("parent_gate", value) }

    var soundEnabled: Boolean
        get() = prefs.getBoolean("sound_enabled", true)
        set(value) = prefs.edit { putBoolean("sound_enabled", value) }

    var musicEnabled: Boolean
        get() = prefs.getBoolean("music_enabled", true)
        set(value) = prefs.edit { putBoolean("music_enabled", value) }

    var hapticEnabled: Boolean
        get() = prefs.getBoolean("haptic_enabled", true)
        set(value) = prefs.edit { putBoolean("haptic_enabled", value) }

    var mathAge: Int
        get() {
            // -1 means the newer key has never been written.
            val saved = prefs.getInt("math_age_v2", -1)
            if (saved >= 0) return saved.coerceIn(0, 3)
            // Migrates the older key by adding one. An old 2 becomes 3, and a missing old key
            // gives 1 + 1 = 2. Saving the result makes later reads take the branch above.
            val legacy = (prefs.getInt("math_age", 1) + 1).coerceIn(0, 3)
            prefs.edit { putInt("math_age_v2", legacy) }
            return legacy
        }
        set(value) = prefs.edit { putInt("math_age_v2", value.coerceIn(0, 3)) }

    var mathTopic: Int
        get() = prefs.getInt("math_topic", 6)
        set(value) = prefs.edit { putInt("math_topic", value.coerceIn(0, 7)) }

    var practiceTopic: Int
        get() = prefs.getInt("practice_topic", 6)
        set(value) = prefs.edit { putInt("practice_topic", value.coerceIn(0, 7)) }

    var batterySaver: Boolean
        get() = prefs.getBoolean("battery_saver", false)
        set(value) = prefs.edit { putBoolean("battery_saver", value) }

    var showFps: Boolean
        get() = prefs.getBoolean("show_fps", false)
        set(value) = prefs.edit { putBoolean("show_fps", value) }

    var colorMode: Int
        get() = prefs.getInt("color_mode", ColorAccessibility.OFF)
        set(value) = prefs.edit { putInt("color_mode", value.coerceIn(ColorAccessibility.OFF, ColorAccessibility.COLORBLIND)) }

    var language: String
        get() = prefs.getString("language", "en") ?: "en"
        set(value) = prefs.edit { putString("language", value) }

    var tutorialDone: Boolean
        get() = prefs.getBoolean("tutorial_done", false)
        set(value) = prefs.edit { putBoolean("tutorial_done", value) }

    var onboardingDone: Boolean
        get() = prefs.getBoolean("onboarding_done", tutorialDone)
        set(value) = prefs.edit { putBoolean("onboarding_done", value) }

    var reducedMotion: Boolean
        get() = prefs.getBoolean("reduced_motion", false)
        set(value) = prefs.edit { putBoolean("reduced_motion", value) }

    var reminderEnabled: Boolean
        get() = prefs.getBoolean("reminder_enabled", false)
        set(value) = prefs.edit { putBoolean("reminder_enabled", value) }
}
