package com.alrevo.game

/**
 * The maths topics. Declaration order matters: stored topic numbers 0..7 index [values]
 * (settings, enabled-topic bits, per-topic stats), so new topics go at the end.
 */
enum class MathTopic { ADD_SUB, MULTIPLICATION, DIVISION, FRACTIONS, SEQUENCES, CLOCK, MIXED, READING }
