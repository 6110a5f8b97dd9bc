/*
 * Gates Play Games features behind two volatile flags: init sets available once the project id
 * passes isConfigured and the SDK initializes, and a silent sign-in check later sets signedIn. The
 * show methods need both flags and return whether a request was started, while unlock and
 * submitScore need only available and report nothing. Each call checks that the SDK is
 * initialized, builds a backend for the SDK's application and runs one call through
 * GamesCallRunner. Any Throwable is logged and swallowed, so callers never see an exception. init
 * must run first, because available starts false.
 */
package com.alrevo.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskExecutors
import games.connect.AchievementsIntentCall
import games.connect.GameRunTokenCall
import games.connect.GamesCallRunner
import games.connect.IntentResultCall
import games.connect.PlayGamesBackend
import games.connect.PlayGamesSdk
import games.connect.RunTokenWithTimeCall

/**
 * Wrapper over Play Games Services: sign-in, achievements and the high-score leaderboard.
 * Any failure marks it unavailable and the game carries on with local scores.
 */
object GameServices {
    private const val TAG = "GameServices"
    /**
     * Value the project-id resource holds when it has not been filled in; isConfigured treats it
     * as unconfigured.
     */
    private const val PLACEHOLDER_ID = "000000000000"

    /**
     * Set true only inside init after PlayGamesSdk.initialize returns, and set false again if
     * anything later in init throws; every other method returns early while it is false.
     */
    @Volatile var available = false
        private set
    /**
     * Written by the sign-in completion listener after init has returned, so it stays false until
     * that listener reports an authenticated result.
     */
    @Volatile var signedIn = false
        private set

    /** True only once the project number is filled in. */
    fun isConfigured(context: Context): Boolean {
        val id = context.getString(R.string.game_services_project_id)
        // Rejects a blank id, the placeholder, or any id containing a non-digit; for example
        // "12a4" fails the all-digits test.
        if (id.isBlank() || id == PLACEHOLDER_ID || !id.all { it.isDigit() }) return false
        return true
    }

    /** Call once at launch. */
    fun init(activity: Activity) {
        // Unconfigured builds never touch the SDK, so available stays false and every other method
        // returns early.
        if (!isConfigured(activity)) {
            Log.i(TAG, "Play Games not configured (placeholder id) \u2014 using local scores.")
            return
        }
        try {
            PlayGamesSdk.initialize(activity)
            // Raised before the remaining setup, so if the state check or the sign-in wiring
            // throws, the catch below lowers it again.
            available = true
            Preconditions.checkState(PlayGamesSdk.initialized,
                "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.")
            val client = PlayGamesBackend.forApplication(PlayGamesSdk.getApplication())
            val authSource = client.pendingAuth.get()
            // Sign in silently at launch. The game runs whether it succeeds or not.
            PlayGamesBackend.isAuthenticated(client.application, authSource).addOnCompleteListener { task ->
                signedIn = task.isSuccessful && task.result.isAuthenticated
                Log.i(TAG, "Play Games sign-in: $signedIn")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Play Games init failed \u2014 falling back to local.", t)
            available = false
        }
    }

    /** Opens the achievements screen; false if unavailable or not signed in. */
    fun showAchievements(activity: Activity): Boolean {
        // Both flags are required, so until the asynchronous sign-in succeeds this returns false
        // without calling the SDK.
        if (!available || !signedIn) return false
        return try {
            Preconditions.checkState(PlayGamesSdk.initialized,
                "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.")
            val application = PlayGamesSdk.getApplication()
            val task = GamesCallRunner(PlayGamesBackend.forApplication(application), 10).run(AchievementsIntentCall(10))
            // The screen opens later, on the main thread, only if the task succeeds; returning
            // true means only that the request was started.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { intent -> activity.startActivityForResult(intent as Intent, 9003) }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "showAchievements failed", t)
            false
        }
    }

    /** Opens the leaderboard screen; false if unavailable, not signed in or the id is a placeholder. */
    fun showLeaderboard(activity: Activity): Boolean {
        if (!available || !signedIn) return false
        return try {
            val boardId = activity.getString(R.string.leaderboard_highscores)
            // An id still containing the YOUR_ marker counts as unset; this return leaves the try
            // without logging anything.
            if (boardId.contains("YOUR_")) return false
            Preconditions.checkState(PlayGamesSdk.initialized,
                "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.")
            val application = PlayGamesSdk.getApplication()
            val task = GamesCallRunner(PlayGamesBackend.forApplication(application), 10).run(IntentResultCall(boardId, -1, -1))
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { intent -> activity.startActivityForResult(intent as Intent, 9004) }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "showLeaderboard failed", t)
            false
        }
    }

    /** Unlocks the achievement whose id is in [achievementResId]. Silent no-op if unavailable/placeholder. */
    fun unlock(activity: Activity, achievementResId: Int) {
        // Only available is checked here, not signedIn, so this goes ahead even before sign-in
        // completes.
        if (!available) return
        try {
            val id = activity.getString(achievementResId)
            if (id.contains("YOUR_")) return
            Preconditions.checkState(PlayGamesSdk.initialized,
                "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.")
            val application = PlayGamesSdk.getApplication()
            // The returned task is not observed, so the caller never learns whether the unlock
            // succeeded.
            GamesCallRunner(PlayGamesBackend.forApplication(application), 10).run(GameRunTokenCall(id))
        } catch (t: Throwable) {
            Log.w(TAG, "unlock failed", t)
        }
    }

    /** Submits [score] to the high-score leaderboard. Silent no-op if unavailable/placeholder. */
    fun submitScore(activity: Activity, score: Long) {
        if (!available) return
        try {
            val boardId = activity.getString(R.string.leaderboard_highscores)
            if (boardId.contains("YOUR_")) return
            Preconditions.checkState(PlayGamesSdk.initialized,
                "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.")
            val application = PlayGamesSdk.getApplication()
            // As in unlock, the task result is ignored, so a failed submission is never reported.
            GamesCallRunner(PlayGamesBackend.forApplication(application), 10).run(RunTokenWithTimeCall(boardId, score))
        } catch (t: Throwable) {
            Log.w(TAG, "submitScore failed", t)
        }
    }
}
