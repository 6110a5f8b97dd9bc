/*
 * Tests FirebaseManager against a FirebaseApp started inside Robolectric. reset clears
 * FirebaseApp's instances and sets FirebaseManager's static fields available, crashlytics and
 * remoteConfig back to false and null, before and after each test, because the object keeps them
 * between tests. startFirebase runs FirebaseInitProvider as the manifest would at app start; the
 * last test leaves it out to cover the fallback when no app exists.
 */
package com.alrevo.game

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun reset() {
        FirebaseApp.clearInstancesForTest()
        for ((name, value) in listOf("available" to false, "crashlytics" to null, "remoteConfig" to null)) {
            // The receiver is null because the fields are static on FirebaseManager.
            FirebaseManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    @Before
    fun setUp() = reset()

    @After
    fun tearDown() = reset()

    /** What the manifest's provider does when the app starts. */
    private fun startFirebase() {
        // Registers the provider under this authority and runs it, which creates the default
        // FirebaseApp.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.alrevo.game.firebaseinitprovider")
    }

    @Test
    fun initFindsTheConfiguredAppAndCrashReportsReachCrashlytics() {
        startFirebase()
        FirebaseManager.init(context)
        assertTrue(FirebaseManager.available)
        val failure = IllegalStateException("boom")
        FirebaseManager.log("run started")
        FirebaseManager.setCrashKey("score", 42)
        FirebaseManager.recordException(failure)
        // Reads the Crashlytics core of the app to see exactly what the manager sent to it.
        val core = FirebaseApp.getInstance().get(FirebaseCrashlytics::class.java).core
        // Exactly one log line is kept, and it ends with the message after a prefix.
        assertTrue(core.logs.single().endsWith(" run started"))
        assertEquals("42", core.customKeys["score"])
        // init also sets a language key equal to L10n.lang.
        assertEquals(L10n.lang, core.customKeys["language"])
        assertEquals(listOf(failure), core.nonFatals)
    }

    @Test
    fun aRemoteConfigReadReturnsTheDefault() {
        startFirebase()
        FirebaseManager.init(context)
        // The expected 6000 differs from the default 1 passed in, so the value comes from Remote
        // Config's own defaults, which win over the argument.
        assertEquals(6000L, FirebaseManager.configLong("topic_boss_interval", 1L))
        // An empty default counts as missing, and a key in neither cache reads 0.
        assertEquals("Hi", FirebaseManager.configString("welcome_message", "Hi"))
        assertEquals(0L, FirebaseManager.configLong("no_such_key", 9L))
    }

    @Test
    fun withoutAFirebaseAppEverythingFallsBack() {
        // No startFirebase here, so no FirebaseApp exists: available stays false, log does nothing
        // visible, and each config read returns the default passed in.
        FirebaseManager.init(context)
        assertFalse(FirebaseManager.available)
        FirebaseManager.log("ignored")
        assertEquals(9L, FirebaseManager.configLong("topic_boss_interval", 9L))
        assertFalse(FirebaseManager.configBoolean("flag", false))
    }
}
