/*
 * Declares six eye styles as enum constants, ordered as listed.
 */
package com.alrevo.game

enum class EyeStyle { ROUND, NARROW, SQUARE, LASHES, LARGE, ANGRY }
