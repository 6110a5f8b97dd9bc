package com.alrevo.game

/**
 * Defaults let a record omit timestamp, source and wrong attempts.
 */
data class ExerciseRecord(
    val topic: Int,
    val level: Int,
    val question: String,
    val correct: Boolean,
    val seconds: Int,
    val timestamp: Long = 0L,
    val source: String = "legacy",
    /** Incorrect attempts before the final outcome. */
    val wrongAttempts: Int = 0,
)
