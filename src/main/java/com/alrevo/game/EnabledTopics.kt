package com.alrevo.game

import android.content.Context
import java.util.Random

/**
 * On/off flags for each topic, stored as a bit mask. All topics default on.
 */
class EnabledTopics(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Ordinals outside 0–7 are never enabled.
     */
    fun isEnabled(ordinal: Int): Boolean = ordinal in 0 until COUNT && (enabledMask() ushr ordinal) and 1 == 1

    /** Highest number allowed in problems; stored clamped to 10 … 10000. */
    var maxNumber: Int
        get() = prefs.getInt(KEY_MAX_NUMBER, DEFAULT_MAX)
        set(value) = prefs.edit().putInt(KEY_MAX_NUMBER, value.coerceIn(10, 10_000)).apply()

    fun enabledMask(): Int = prefs.getInt(KEY_MASK, ALL_MASK)

    /** Uniform pick among enabled topics; default topic when none are on. */
    fun pickRandomEnabled(rnd: Random): Int {
        // Bits above the 8 topics are ignored.
        var mask = enabledMask() and ALL_MASK
        // Bit 7 (reading) is skipped when reading isn't available for the
        // current language.
        if (!HebrewReading.availableFor(L10n.lang)) {
            mask = mask and READING_BIT.inv()
        }
        val count = Integer.bitCount(mask)
        // Topic 6 is returned even when it is disabled.
        if (count == 0) return FALLBACK
        // Returns the pick-th set bit. With mask 0b101, pick 1 returns 2.
        var pick = rnd.nextInt(count)
        for (i in 0 until COUNT) {
            if ((mask ushr i) and 1 == 1) {
                if (pick == 0) return i
                pick--
            }
        }
        return FALLBACK
    }

    companion object {
        const val PREFS = "pixel_runner_topics"
        const val KEY_MASK = "enabled_mask"
        const val KEY_MAX_NUMBER = "max_number"
        const val ALL_MASK = 0xFF
        const val DEFAULT_MAX = 100
        val MAX_CHOICES = intArrayOf(20, 50, 100, 200, 500, 1000)
        private const val COUNT = 8
        private const val READING_BIT = 0x80
        private const val FALLBACK = 6
    }
}
