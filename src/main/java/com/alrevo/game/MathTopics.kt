package com.alrevo.game

import java.util.Random
import kotlin.math.min

/**
 * Generates exercises for a topic, given difficulty (0..2) and age group (0..3).
 * Takes a seeded Random, so each exercise is reproducible.
 */
object MathTopics {

    /**
     * Upper bound shared by every generator in this object. Changing it affects all exercises
     * produced after the change.
     */
    var maxNumber = 100

    private fun addOrSub(cap: Int, age: Int, rnd: Random): Exercise {
        return if (rnd.nextBoolean()) {
            // Addition keeps a + b <= cap, because b is at most cap − a.
            val a = range(rnd, 2, cap - 2)
            val b = range(rnd, 1, (cap - a).coerceAtLeast(1))
            WordProblems.maybe(ex("$a + $b = ?", a + b), '+', a, b, age, rnd)
        } else {
            // Subtraction keeps the result >= 1, because b <= a − 1.
            val a = range(rnd, cap / 2, cap)
            val b = range(rnd, 1, (a - 1).coerceAtLeast(1))
            WordProblems.maybe(ex("$a − $b = ?", a - b), '-', a, b, age, rnd)
        }
    }

    /** Addition/subtraction — by difficulty, and level up with age (not only maxNumber). */
    private fun addSub(level: Int, age: Int, rnd: Random): Exercise {
        val m = ageMul(age)
        return when (level) {
            // With age 0 (m = 0.6), 20 × 0.6 = 12, which stays inside 10..40. The cap is then 12
            // unless maxNumber is lower.
            0 -> addOrSub(capped((20 * m).toInt().coerceIn(10, 40)), age, rnd)
            1 -> addOrSub(capped((100 * m).toInt().coerceIn(40, 160)), age, rnd)
            else -> if (rnd.nextBoolean()) {
                // Two steps: a + b − c
                val allot = capped((60 * m).toInt().coerceIn(30, 120)) / 2
                val a = range(rnd, 10, allot); val b = range(rnd, 10, allot)
                val sum = a + b
                // Because c <= sum − 1, the answer is always >= 1.
                val c = range(rnd, 1, (sum - 1).coerceAtLeast(1))
                ex("$a + $b − $c = ?", sum - c)
            } else {
                addOrSub(capped((1000 * m).toInt().coerceIn(300, 1500)), age, rnd)
            }
        }
    }

    /** Number scale by age (group 0..2): younger — smaller numbers. */
    private fun ageMul(age: Int): Float = when (age) {
        // Age 2 and any higher value get the same scale.
        0 -> 0.6f; 1 -> 1.0f; 2 -> 1.4f; else -> 1.4f
    }

    /**
     * Clamped to maxNumber, but never below 10. With maxNumber = 5 the result is 10, which exceeds
     * maxNumber.
     */
    private fun capped(v: Int): Int = min(v, maxNumber).coerceAtLeast(10)

    private fun clock(rnd: Random): Exercise {
        val h = rnd.nextInt(12) + 1
        return Exercise(L10n.t("clock_q"), h, true, h)
    }

    private fun division(level: Int, age: Int, rnd: Random): Exercise {
        val (tMax, dMax) = when (level) {
            0 -> (5 to when (age) { 0 -> 4; 1 -> 5; else -> 6 })
            1 -> when (age) { 0 -> 8 to 8; 1 -> 10 to 10; else -> 12 to 12 }
            else -> when (age) { 0 -> 9 to 9; 1 -> 12 to 12; else -> 15 to 12 }
        }
        val divisor = range(rnd, 2, dMax)
        // Keeps dividend <= maxNumber where tMax allows. With maxNumber 100 and divisor 12, 100 /
        // 12 = 8, so the dividend is at most 96.
        val quotient = range(rnd, 2, (maxNumber / divisor.coerceAtLeast(1)).coerceIn(2, tMax))
        // Built as a product, so the division is always exact.
        val dividend = divisor * quotient
        return WordProblems.maybe(ex("$dividend ÷ $divisor = ?", quotient), '/', dividend, divisor, age, rnd)
    }

    private fun ex(question: String, answer: Int) = Exercise(question, answer, false, 0)

    /** Fractions: find a fraction of a number (easy forms from times tables). */
    private fun fractions(level: Int, age: Int, rnd: Random): Exercise {
        val forms = when (level) {
            0 -> listOf(Triple("½", 1, 2))
            1 -> listOf(Triple("½", 1, 2), Triple("⅓", 1, 3), Triple("¼", 1, 4))
            else -> listOf(Triple("½", 1, 2), Triple("⅓", 1, 3), Triple("¼", 1, 4),
                Triple("¾", 3, 4), Triple("⅕", 1, 5))
        }
        val f = forms[rnd.nextInt(forms.size)]
        val maxK = (when (level) { 0 -> 6; 1 -> 10; else -> 12 } * ageMul(age)).toInt().coerceIn(4, 20)
        // The whole number is a multiple of the denominator, so the answer is an integer. For ¾
        // with k = 5, the whole is 20 and the answer is 15.
        val k = range(rnd, 2, (maxNumber / f.third.coerceAtLeast(1)).coerceIn(2, maxK))
        val whole = f.third * k
        return ex("${f.first} × $whole = ?", f.second * k)
    }

    /**
     * No else branch, so adding a MathTopic value fails to compile until it gets a key.
     */
    private fun labelKey(t: MathTopic): String = when (t) {
        MathTopic.ADD_SUB -> "topic_add_sub"
        MathTopic.MULTIPLICATION -> "topic_mult"
        MathTopic.DIVISION -> "topic_div"
        MathTopic.FRACTIONS -> "topic_frac"
        MathTopic.SEQUENCES -> "topic_seq"
        MathTopic.CLOCK -> "topic_clock"
        MathTopic.MIXED -> "topic_mixed"
        MathTopic.READING -> "topic_read"
    }

    /** Age group 0..3 → the 0..2 scale used by the topic generators. */
    private fun legacyAge(ag: Int): Int = (ag - 1).coerceIn(0, 2)

    /**
     * Random topic from a pool per difficulty (addition/subtraction weighs more at easy):
     *  • easy  — add/sub, sequences, clock,
     *  • medium and hard — add/sub, ×, ÷, fractions, sequences.
     */
    private fun mixed(level: Int, age: Int, rnd: Random): Exercise {
        val pool = when (level) {
            0 -> arrayOf(
                MathTopic.ADD_SUB, MathTopic.ADD_SUB, MathTopic.ADD_SUB,
                MathTopic.SEQUENCES, MathTopic.CLOCK,
            )
            1 -> arrayOf(
                MathTopic.ADD_SUB, MathTopic.MULTIPLICATION, MathTopic.DIVISION, MathTopic.FRACTIONS,
                MathTopic.SEQUENCES,
            )
            else -> arrayOf(
                MathTopic.MULTIPLICATION, MathTopic.DIVISION, MathTopic.FRACTIONS,
                MathTopic.SEQUENCES, MathTopic.ADD_SUB,
            )
        }
        // Pools hold neither MIXED nor READING, so the call back into generate cannot recurse
        // again. The easy pool lists ADD_SUB three times, giving it 3 in 5.
        val picked = pool[rnd.nextInt(pool.size)]
        // generate takes the age group (1..3 here), one above the 0..2 scale that age is on.
        return generate(picked, level, age + 1, rnd)
    }

    private fun multiplication(level: Int, age: Int, rnd: Random): Exercise {
        val maxA = when (level) {
            0 -> when (age) { 0 -> 4; 1 -> 5; else -> 6 }
            1 -> when (age) { 0 -> 8; 1 -> 10; else -> 12 }
            else -> when (age) { 0 -> 19; 1 -> 30; else -> 99 } // the older - the larger
        }
        // At the hard level with a large range — a two-digit factor (e.g. 17×4).
        val big = level >= 2 && maxNumber >= 60
        val aMin = if (big) 11 else 2
        val bMin = if (big) 3 else 2
        // a lies in aMin..min(maxNumber / bMin, maxA). With maxNumber 100 at the hard level, a is
        // 11..33.
        val a = range(rnd, aMin, (maxNumber / bMin).coerceAtLeast(aMin).coerceAtMost(maxA))
        // Keeps a × b <= maxNumber unless bMin forces more. For a = 30, 100 / 30 = 3, so b = 3.
        val maxB = (maxNumber / a.coerceAtLeast(1)).coerceIn(bMin, if (big) 9 else maxA)
        val b = range(rnd, bMin, maxB)
        return WordProblems.maybe(ex("$a × $b = ?", a * b), '*', a, b, age, rnd)
    }

    /**
     * Both bounds are inclusive, so range(rnd, 2, 5) gives 2..5. When hi <= lo it returns lo
     * instead of failing, which lets callers pass bounds that collapse.
     */
    private fun range(rnd: Random, lo: Int, hi: Int): Int =
        if (hi <= lo) lo else lo + rnd.nextInt(hi - lo + 1)

    /** Reading question from HebrewReading, by difficulty. */
    private fun reading(level: Int, rnd: Random): Exercise {
        // A Kotlin Random seeded from rnd keeps the reading question reproducible from the same
        // seed. Level 0..2 maps to 1..3.
        val r = HebrewReading.generate(level + 1, kotlin.random.Random(rnd.nextLong()))
        // The answer is the index of the correct choice.
        return Exercise(r.prompt, r.correctIndex, false, 0, choices = r.choices)
    }

    /** Counting sequences, difficulty = number of members and size of step. */
    private fun sequences(level: Int, age: Int, rnd: Random): Exercise {
        val length = if (level >= 2) 4 else 3
        val maxStep = when (level) { 0 -> 3; 1 -> 6; else -> 9 }
        val start = range(rnd, 1, 6 + age * 2)
        // Step capped so the sequence stays within maxNumber.
        val step = range(rnd, 2, ((maxNumber - start) / (length + 1)).coerceAtLeast(2).coerceAtMost(maxStep))
        val parts = StringBuilder()
        for (i in 0 until length) { parts.append(start + i * step).append(", ") }
        parts.append("?")
        // The answer is the next member. For "3, 7, 11, ?" it is 15.
        return ex(parts.toString(), start + length * step)
    }

    private fun toddler(level: Int, rnd: Random): Exercise = when (level.coerceIn(0, 2)) {
        0 -> { val a = range(rnd, 1, 4); val b = range(rnd, 1, (5 - a).coerceAtLeast(1)); ex("$a + $b = ?", a + b) }     // counting, ≤ 5
        1 -> { val a = range(rnd, 1, 8); val b = range(rnd, 1, (10 - a).coerceAtLeast(1)); ex("$a + $b = ?", a + b) }    // ≤ 10
        else -> if (rnd.nextBoolean()) {                                                              // ≤ 10 add/sub
            val a = range(rnd, 2, 9); val b = range(rnd, 1, (10 - a).coerceAtLeast(1)); ex("$a + $b = ?", a + b)
        } else {
            val a = range(rnd, 2, 10); val b = range(rnd, 1, (a - 1).coerceAtLeast(1)); ex("$a − $b = ?", a - b)
        }
    }

    fun generate(topic: MathTopic, level: Int, age: Int, rnd: Random): Exercise {
        val lv = level.coerceIn(0, 2)
        val ag = age.coerceIn(0, 3)
        // Reading only where HebrewReading supports the current language;
        // otherwise toddler or mixed exercises.
        if (topic == MathTopic.READING) {
            // READING is handled before the toddler check, so age group 0 still gets reading where
            // it is available.
            return when {
                HebrewReading.availableFor(L10n.lang) -> reading(lv, rnd)
                ag == 0 -> toddler(lv, rnd)
                else -> mixed(lv, legacyAge(ag), rnd)
            }
        }
        // The youngest age group gets its own track of simple sums.
        if (ag == 0) return toddler(lv, rnd)
        // Age groups 1..3 become the 0..2 scale.
        val scaledAge = legacyAge(ag)
        return when (topic) {
            MathTopic.ADD_SUB -> addSub(lv, scaledAge, rnd)
            MathTopic.MULTIPLICATION -> multiplication(lv, scaledAge, rnd)
            MathTopic.DIVISION -> division(lv, scaledAge, rnd)
            MathTopic.FRACTIONS -> fractions(lv, scaledAge, rnd)
            MathTopic.SEQUENCES -> sequences(lv, scaledAge, rnd)
            MathTopic.CLOCK -> clock(rnd)
            MathTopic.MIXED -> mixed(lv, scaledAge, rnd)
            // Required for the exhaustive when. READING already returned above.
            MathTopic.READING -> reading(lv, rnd)
        }
    }

    /** Icon (emoji, text) for a topic in the selection list. */
    fun topicIcon(t: MathTopic): String = when (t) {
        MathTopic.ADD_SUB -> "➕"; MathTopic.MULTIPLICATION -> "\u2716\ufe0f"
        MathTopic.DIVISION -> "➗"; MathTopic.FRACTIONS -> "🍕"
        MathTopic.SEQUENCES -> "🔢"; MathTopic.CLOCK -> "🕐"
        MathTopic.MIXED -> "🎲"
        MathTopic.READING -> "📖"
    }

    fun topicLabel(t: MathTopic): String = L10n.t(labelKey(t))
}
