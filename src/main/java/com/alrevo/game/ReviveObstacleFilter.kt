/*
 * Predicate that is true for obstacles left of the screen's horizontal midpoint.
 */
package com.alrevo.game

internal class ReviveObstacleFilter(private val view: GameView) : (Obstacle) -> Boolean {
    override fun invoke(obstacle: Obstacle): Boolean = obstacle.x < view.sw * 0.5f
}
