/*
 * Exercises CloudSave against the Play Games backend under Robolectric. Each test resets the
 * shared Play Games state, builds a bare activity, initialises GameServices and drains the main
 * looper, so sign-in has settled before any save or load. The save and load helpers clear result,
 * start the call with a callback that records its Boolean, then idle the main looper so the
 * callback has run before the assertions read result. The cases are a round trip of two preference
 * files, a conflict decided by progress, a cloud copy with less progress, and no cloud save at
 * all.
 */
package com.alrevo.game

import android.app.Activity
import android.content.Context
import games.connect.PlayGamesBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSaveTest {
    private lateinit var activity: Activity
    /**
     * A getter, so it is evaluated on each use, after setUp has assigned activity.
     */
    private val backend get() = PlayGamesBackend.forApplication(activity.application)
    private val shop get() = activity.getSharedPreferences("pixel_runner_shop", Context.MODE_PRIVATE)
    /**
     * Null means the callback has not run yet; save and load reset it so a result from an earlier
     * call cannot satisfy a later assertion.
     */
    private var result: Boolean? = null

    @Before
    fun setUp() {
        // Done before the activity is built, because resetPlayGames clears static state that would
        // otherwise carry over from the previous test.
        resetPlayGames()
        activity = Robolectric.buildActivity(Activity::class.java).create().get()
        GameServices.init(activity)
        idleMain()
    }

    @After
    fun tearDown() = resetPlayGames()

    private fun save() { result = null; CloudSave.save(activity) { result = it }; idleMain() }
    private fun load() { result = null; CloudSave.load(activity) { result = it }; idleMain() }

    /** A save as CloudSave writes it, holding only the coins. */
    private fun coinsSave(coins: Int) =
        """{"pixel_runner_shop":{"total_coins":{"t":"i","v":$coins}}}""".toByteArray()

    @Test
    fun saveThenLoadRestoresThePreferences() {
        // Values in two separate preference files, including a string set, so the round trip must
        // carry both files and more than one value kind.
        shop.edit().putInt("total_coins", 120).putStringSet("owned", setOf("ROBOT")).commit()
        activity.getSharedPreferences("pixel_runner_mathstats", Context.MODE_PRIVATE).edit()
            .putInt("solved_add", 25).commit()
        save()
        assertEquals(true, result)
        // Both files are cleared before loading, so the asserted values can only come from the
        // cloud copy.
        shop.edit().clear().commit()
        activity.getSharedPreferences("pixel_runner_mathstats", Context.MODE_PRIVATE).edit().clear().commit()
        load()
        assertEquals(true, result)
        assertEquals(120, shop.getInt("total_coins", 0))
        assertEquals(setOf("ROBOT"), shop.getStringSet("owned", null))
        assertEquals(25, activity.getSharedPreferences("pixel_runner_mathstats", Context.MODE_PRIVATE).getInt("solved_add", 0))
    }

    @Test
    fun aConflictKeepsTheSaveWithMoreProgress() {
        shop.edit().putInt("total_coins", 40).commit()
        save()
        // A pending conflict on the same snapshot name: the saved copy holds 40 coins and the
        // other holds 300, so load has to pick one.
        backend.pendingConflict = PlayGamesBackend.PendingConflict("pixel_runner_cloud_v1", "c1", coinsSave(300))
        shop.edit().clear().commit()
        load()
        assertEquals(true, result)
        assertEquals(300, shop.getInt("total_coins", 0))
        // The stored snapshot must equal the 300-coin copy byte for byte, so the winning copy is
        // also written back.
        assertEquals(String(coinsSave(300)), String(backend.snapshots["pixel_runner_cloud_v1"]!!))
    }

    @Test
    fun aCloudSaveWithLessProgressLeavesLocalAlone() {
        // The cloud copy is seeded directly with 10 coins against 50 held locally.
        backend.snapshots["pixel_runner_cloud_v1"] = coinsSave(10)
        shop.edit().putInt("total_coins", 50).commit()
        load()
        // Load reports false and the local 50 stays, so a copy with less progress is not applied.
        assertEquals(false, result)
        assertEquals(50, shop.getInt("total_coins", 0))
    }

    @Test
    fun loadWithoutACloudSaveReportsFalse() {
        load()
        assertFalse(result!!)
        // A load with no cloud save creates no snapshot.
        assertTrue(backend.snapshots.isEmpty())
    }
}
