package com.alrevo.game

/** A single exercise. */
data class Exercise(
    val question: String,
    val answer: Int,
    val isClock: Boolean,
    val clockHour: Int,
    val choices: List<String>? = null,
)
