/*
 * Checks the daily reminder from scheduling to posting under Robolectric. schedule sets a
 * repeating alarm, fireAlarm takes that alarm's pending intent from the shadow AlarmManager and
 * passes it straight to ReminderReceiver.onReceive, and the shadow NotificationManager shows what
 * was posted. The notification permission is granted before each test, and L10n.lang, a global, is
 * reset to English after each one.
 */
package com.alrevo.game

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyReminderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each access wraps the current system service in its shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * With POST_NOTIFICATIONS granted, a missing notification in a test comes from the receiver's
     * own check rather than a denied permission.
     */
    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    @After fun english() { L10n.lang = "en" }

    /** Schedules the reminder and delivers its alarm's intent to ReminderReceiver. */
    private fun fireAlarm() {
        DailyReminder.schedule(app)
        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm!!.interval)
        val intent = shadowOf(alarm.operation).savedIntent
        // onReceive is called directly with the saved intent; no broadcast is sent.
        ReminderReceiver().onReceive(app, intent)
    }

    @Test
    fun alarmPostsTheReminderInTheSavedLanguage() {
        // Only the saved setting changes; L10n.lang stays English until the receiver loads the
        // saved language, and the final assertion checks that it did. The expected title is read
        // after the receiver runs, so it is the French text.
        SettingsManager(app).language = "fr"
        fireAlarm()
        val posted = notifications.allNotifications
        assertEquals(1, posted.size)
        assertEquals(L10n.t("reminder_title"), shadowOf(posted[0]).contentTitle)
        assertEquals("fr", L10n.lang)
    }

    @Test
    fun aSolveTodaySkipsTheReminder() {
        // A single solve today, recorded through DailyGoalManager, is enough for the receiver to
        // post nothing.
        DailyGoalManager(app).onSolved()
        fireAlarm()
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun cancelRemovesTheAlarm() {
        DailyReminder.schedule(app)
        DailyReminder.cancel(app)
        assertNull(alarms.nextScheduledAlarm)
    }
}
