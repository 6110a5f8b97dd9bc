package com.alrevo.game

import java.util.Locale
import java.util.Random

/**
 * Word-problem variant of exercises: turns an arithmetic fact into a tiny
 * story, using the localized templates word_add/sub/mul/div_0..2 for the four
 * basic operations (+, −, ×, ÷).
 *
 * - [maybe] decorates an exercise with a phrase it recognises (unknown / too
 *   large → left as the plain question), at [CHANCE_PERCENT].
 * - [phrase] turns a raw operation + operands into a flavored question; only
 *   small numbers are templated (≤200 add/sub with no negative difference,
 *   factors ≤20, divisions by 2..12 of at most 200).
 */
object WordProblems {

    /** % of eligible problems that come with a story. */
    const val CHANCE_PERCENT = 35

    private const val VARIANTS = 3

    fun maybe(base: Exercise, op: Char, a: Int, b: Int, age: Int, rnd: Random): Exercise {
        if (age < 1) return base                       // story mode: minimum age 1
        // nextInt(100) is 0..99, so values below 35 give a 35% chance.
        if (rnd.nextInt(100) >= CHANCE_PERCENT) return base
        val text = phrase(op, a, b, rnd) ?: return base
        // Only the question text changes; every other field of base is kept.
        return base.copy(question = text)
    }

    /** The flavored question, or null if the step has no template / fails the small-numbers gate. */
    fun phrase(op: Char, a: Int, b: Int, rnd: Random): String? {
        if (a < 0 || b < 0) return null
        // Each ineligible case returns before the suffix is drawn, e.g. '-' with 12 and 5 gives
        // word_sub_0..2.
        val key = when (op) {
            '+' -> if (a <= 200 && b <= 200) "word_add_" else return null
            '-' -> if (a <= 200 && b <= 200 && a >= b) "word_sub_" else return null
            '*' -> if (a <= 20 && b <= 20) "word_mul_" else return null
            '/' -> if (b in 2..12 && a <= 200) "word_div_" else return null
            else -> return null
        } + rnd.nextInt(VARIANTS)
        val t = L10n.t(key)
        // A result equal to the key is treated as a missing translation.
        if (t == key) return null                      // missing translation → fall back to plain
        return try {
            // Locale.US keeps the digits ASCII on any device; a malformed template yields null
            // instead of throwing.
            String.format(Locale.US, t, a, b)
        } catch (e: Exception) {
            null
        }
    }
}
