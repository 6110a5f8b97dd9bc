/*
 * Wraps any lambda as a function object that calls it when invoked.
 */
package com.alrevo.game

class OnGameThreadAction(private val action: () -> Unit) : () -> Unit {
    override fun invoke() { action() }
}
