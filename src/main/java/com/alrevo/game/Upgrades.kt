package com.alrevo.game

import java.util.concurrent.ConcurrentHashMap

/**
 * Pure state holder for upgrade bonus seconds per power-up type.
 */
object Upgrades {
    /**
     * Concurrent map so it can be read and written from different threads. It cannot hold null
     * values.
     */
    val bonusSeconds = ConcurrentHashMap<PowerUpType, Float>()

    /**
     * Types with no entry give 0 bonus seconds.
     */
    fun bonus(type: PowerUpType): Float =
        bonusSeconds[type] ?: 0f
}
