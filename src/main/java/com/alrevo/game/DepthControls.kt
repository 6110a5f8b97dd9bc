package com.alrevo.game

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.Button

/**
 * Helper to centralize touch + click handling for Jump/Duck controls.
 * - Keeps gestures low-latency (ACTION_DOWN dispatches immediately)
 * - Guards against double invocation from onTouch(ACTION_UP) + onClick
 * - Optional haptic feedback
 * - Duck is toggle-oriented but clears on touch-cancel
 */
object DepthControls {
    /**
     * The action fires on ACTION_DOWN. ACTION_UP still runs performClick for click semantics, with
     * skipClick blocking a second action. Clicks not from touch still run the action.
     */
    fun jump(button: Button, haptic: Boolean, action: () -> Unit) {
        var skipClick = false
        // Click
        button.setOnClickListener {
            // skip if we just handled via touch
            if (skipClick) return@setOnClickListener
            action()
        }
        // Touch
        button.setOnTouchListener { view, event ->
            if (!view.isEnabled) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    if (haptic) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    action()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    view.isPressed = false
                    // performClick calls the click listener synchronously, so the flag is only
                    // raised during that call.
                    skipClick = true
                    view.performClick()
                    skipClick = false
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    true
                }
                else -> true
            }
        }
    }

    /**
     * Touch is hold-to-duck: true on DOWN, false on UP or CANCEL. Only clicks not from touch
     * toggle. The returned callback clears the state and reports false.
     */
    fun duck(button: Button, haptic: Boolean, action: (Boolean) -> Unit): () -> Unit {
        var ducking = false
        var skipClick = false
        val reset: () -> Unit = {
            ducking = false
            button.isSelected = false
            button.isPressed = false
            action(false)
        }
        // Click (toggle)
        button.setOnClickListener {
            if (skipClick) return@setOnClickListener
            ducking = !ducking
            button.isSelected = ducking
            action(ducking)
        }
        // Touch: low-latency update on DOWN
        button.setOnTouchListener { view, event ->
            if (!view.isEnabled) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new touch drops any toggle left by an earlier click, so the held state
                    // wins.
                    ducking = false
                    view.isSelected = false
                    view.isPressed = true
                    if (haptic) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    action(true)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    // Runs on CANCEL too, so a stolen gesture never leaves the player ducking.
                    action(false)
                    // On UP, perform the click while the toggle in the click listener is skipped
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        skipClick = true
                        view.performClick()
                        skipClick = false
                    }
                    true
                }
                else -> true
            }
        }
        return reset
    }
}
