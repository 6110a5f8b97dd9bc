/*
 * Function object that forwards each call to the view's actuallyDie.
 */
package com.alrevo.game

class ActuallyDieAction(private val view: GameView) : () -> Unit {
    override fun invoke() { view.actuallyDie() }
}
