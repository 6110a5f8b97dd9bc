/*
 * Tests GameServices against a fake Play Games backend. setUp resets the SDK and GameServices
 * statics and builds a bare activity. Each test calls init and idles the main looper so sign-in
 * settles, then checks the available and signedIn flags, the scores and unlocks the backend
 * recorded, and which activity the leaderboard and achievements calls start. resetPlayGames and
 * idleMain are top-level functions so other test classes in the package, such as CloudSaveTest,
 * share them.
 */
package com.alrevo.game

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import client.ActivityTracker
import games.connect.AuthenticatorFactory
import games.connect.PlayGamesBackend
import games.connect.PlayGamesSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Clears what PlayGamesSdk and GameServices keep between tests. */
fun resetPlayGames() {
    // Clears the SDK instance, its initialised flag, the authenticator factory and the activity
    // tracker, each held statically, so no signed-in state leaks from one test into the next.
    PlayGamesSdk.instance.set(null)
    PlayGamesSdk.initialized = false
    AuthenticatorFactory.factory.set(null)
    ActivityTracker.instanceRef.set(null)
    for (name in listOf("available", "signedIn")) {
        // setBoolean with a null receiver writes the static flags on GameServices.
        GameServices::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
    }
}

/**
 * Runs every task queued on the main looper, including callbacks posted by asynchronous calls.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class GameServicesTest {
    private lateinit var activity: Activity
    // A getter, since activity is only assigned in setUp.
    private val backend get() = PlayGamesBackend.forApplication(activity.application)

    @Before
    fun setUp() {
        resetPlayGames()
        activity = Robolectric.buildActivity(Activity::class.java).create().get()
    }

    @After
    fun tearDown() = resetPlayGames()

    @Test
    fun initSignsInAtStart() {
        GameServices.init(activity)
        idleMain()
        assertTrue(GameServices.available)
        assertTrue(GameServices.signedIn)
    }

    @Test
    fun submitScoreThenShowLeaderboardOpensTheLeaderboard() {
        GameServices.init(activity)
        idleMain()
        GameServices.submitScore(activity, 120L)
        // showLeaderboard returns true once it has started opening the screen; the looper is idled
        // afterwards so the started activity is recorded.
        assertTrue(GameServices.showLeaderboard(activity))
        idleMain()
        val boardId = activity.getString(R.string.leaderboard_highscores)
        // The backend keeps each submitted score under the leaderboard's string-resource ID.
        assertEquals(120L, backend.submittedScores[boardId])
        val started = shadowOf(activity).nextStartedActivityForResult
        // The leaderboard is started for a result with request code 9004 into LeaderboardActivity.
        assertEquals(9004, started.requestCode)
        assertEquals(LeaderboardActivity::class.java.name, started.intent.component!!.className)
    }

    @Test
    fun unlockThenShowAchievementsOpensTheAchievements() {
        val view = Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
        // The Play Games app, which shows achievements.
        shadowOf(activity.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.android.play.games"; name = "Achievements" }
        })
        GameServices.init(activity)
        idleMain()
        GameServices.unlock(activity, R.string.achievement_first_run)
        assertTrue(GameServices.showAchievements(activity))
        idleMain()
        assertEquals(setOf(activity.getString(R.string.achievement_first_run)), backend.unlockedAchievements)
        val started = shadowOf(activity).nextStartedActivityForResult
        // Achievements are started for a result with request code 9003, using the view action
        // itself.
        assertEquals(9003, started.requestCode)
        assertEquals(view.action, started.intent.action)
    }

    @Test
    fun aSignedOutPlayerGetsNoScreensAndUnlocksNothing() {
        // The backend refuses authentication for this test.
        backend.authenticated = false
        GameServices.init(activity)
        idleMain()
        // available stays true while signedIn is false, so the two flags are set separately.
        assertTrue(GameServices.available)
        assertFalse(GameServices.signedIn)
        GameServices.unlock(activity, R.string.achievement_first_run)
        assertFalse(GameServices.showLeaderboard(activity))
        assertFalse(GameServices.showAchievements(activity))
        // An unlock while signed out records nothing in the backend.
        assertTrue(backend.unlockedAchievements.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
