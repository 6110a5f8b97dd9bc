package com.alrevo.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

/** The exercises that rescues and practice ask, by topic, level and age group. */
class MathTopicsTest {

    @Test
    fun mixedExercisesFollowTheAgeGroup() {
        // Age group 1 at the hard level draws from ×, ÷, fractions and sequences, not the youngest
        // group's sums up to 10.
        assertTrue((0 until 40).any { MathTopics.generate(MathTopic.MIXED, 2, 1, Random(it.toLong())).answer > 10 })
    }

    @Test
    fun readingQuestionsOfferThreeDifferentChoices() {
        for (seed in 0 until 400) {
            val q = HebrewReading.generate(1, kotlin.random.Random(seed))
            assertEquals(q.prompt, 3, q.choices.toSet().size)
        }
    }
}
