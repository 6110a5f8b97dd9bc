/*
 * Handles the daily reminder broadcast: it applies the saved language, then checks today's play
 * count before posting.
 */
package com.alrevo.game

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Posts the reminder only if the player hasn't played today yet.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns with nothing done.
        if (intent?.action != ACTION_REMIND) return
        L10n.lang = SettingsManager(context).language
        if (DailyGoalManager(context).todayCount() > 0) return
        DailyReminder.postReminder(context)
    }

    companion object {
        const val ACTION_REMIND = "com.alrevo.game.action.DAILY_REMIND"
    }
}
