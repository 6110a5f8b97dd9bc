/*
 * Keeps achievement state in a private SharedPreferences file: unlock flags under "unlocked_" plus
 * id, a games-played counter, and the best value seen per category under "best_" plus the category
 * code. checkAchievements first raises those stored bests, then tests each locked achievement
 * against the values passed in and returns the English titles it unlocked. getProgress turns the
 * stored bests into a 0 to 1 fraction for display. The games count given to checkAchievements is
 * separate from the stored counter that incrementGamesPlayed raises, so the caller's order of the
 * two calls decides whether the current run is counted.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences

class AchievementManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_achievements", Context.MODE_PRIVATE)

    /**
     * The ICON codes are category keys shared with AchievementCopy and form the suffix of the
     * "best_" preference keys.
     */
    companion object {
        private const val KEY_UNLOCKED_PREFIX = "unlocked_"
        private const val KEY_GAMES_PLAYED = "games_played"
        const val ICON_RUN = 0
        const val ICON_SCORE = 1
        const val ICON_COIN = 2
        const val ICON_COMBO = 3
        const val ICON_GAMES = 4
        const val ICON_CHARS = 5
    }

    /**
     * Each id is also the unlock key and the lookup key for translations; requirement is the
     * threshold compared with ">=".
     */
    private val achievements = listOf(
        Achievement("first_run", "First Steps", "Complete your first run", ICON_RUN, 1),
        Achievement("score_100", "Getting Started", "Score 100 points", ICON_SCORE, 100),
        Achievement("score_500", "Runner Up", "Score 500 points", ICON_SCORE, 500),
        Achievement("score_1000", "Pro Runner", "Score 1000 points", ICON_SCORE, 1000),
        Achievement("score_5000", "Legendary", "Score 5000 points", ICON_SCORE, 5000),
        Achievement("coins_50", "Coin Collector", "Collect 50 coins in one run", ICON_COIN, 50),
        Achievement("coins_100", "Gold Rush", "Collect 100 coins in one run", ICON_COIN, 100),
        Achievement("combo_5", "Combo Master", "Get a 5x combo", ICON_COMBO, 5),
        Achievement("combo_10", "Combo King", "Get a 10x combo", ICON_COMBO, 10),
        Achievement("games_10", "Dedicated", "Play 10 games", ICON_GAMES, 10),
        Achievement("games_50", "Experienced", "Play 50 games", ICON_GAMES, 50),
        Achievement("all_chars", "Collector", "Unlock all characters", ICON_CHARS, 6)
    )

    fun isUnlocked(id: String): Boolean = prefs.getBoolean(KEY_UNLOCKED_PREFIX + id, false)

    val gamesPlayed: Int
        get() = prefs.getInt(KEY_GAMES_PLAYED, 0)

    /**
     * The gamesPlayed parameter shadows the stored property, so unlock checks use whatever count
     * the caller passes.
     */
    fun checkAchievements(
        score: Int,
        coins: Int,
        combo: Int,
        gamesPlayed: Int,
        unlockedChars: Int
    ): List<String> {
        val newlyUnlocked = mutableListOf<String>()
        // ICON_RUN and ICON_GAMES both track the games count, so "best_0" and "best_4" hold the
        // same maximum.
        val progressUpdates = mapOf(
            ICON_RUN to gamesPlayed,
            ICON_SCORE to score,
            ICON_COIN to coins,
            ICON_COMBO to combo,
            ICON_GAMES to gamesPlayed,
            ICON_CHARS to unlockedChars
        )
        val editor = prefs.edit()
        for ((iconType, value) in progressUpdates) {
            // Only a higher value overwrites: a stored 300 with a run value of 120 stays 300.
            editor.putInt("best_$iconType", maxOf(prefs.getInt("best_$iconType", 0), value))
        }
        editor.apply()

        for (achievement in achievements) {
            // Skipping unlocked entries means a title is reported only in the call that first
            // meets its condition.
            if (isUnlocked(achievement.id)) continue
            // Conditions are chosen by id, so a new achievement needs an id here or it falls to
            // false and never unlocks.
            val conditionMet = when (achievement.id) {
                "first_run", "games_10", "games_50" -> gamesPlayed >= achievement.requirement
                "score_100", "score_500", "score_1000", "score_5000" -> score >= achievement.requirement
                "coins_50", "coins_100" -> coins >= achievement.requirement
                "combo_5", "combo_10" -> combo >= achievement.requirement
                "all_chars" -> unlockedChars >= achievement.requirement
                else -> false
            }
            if (conditionMet) {
                prefs.edit().putBoolean(KEY_UNLOCKED_PREFIX + achievement.id, true).apply()
                newlyUnlocked.add(achievement.title)
            }
        }
        return newlyUnlocked
    }

    val allAchievements: List<Achievement> get() = achievements

    /**
     * Unknown ids give 0 and unlocked ones give 1, without reading any best value.
     */
    fun getProgress(id: String): Float {
        val achievement = achievements.find { it.id == id } ?: return 0f
        if (isUnlocked(id)) return 1f
        // The games achievements read the stored counter; all others, including "first_run", read
        // the category best, e.g. score_500 with best_1 at 250 gives 0.5.
        val current = when (id) {
            "games_10", "games_50" -> gamesPlayed
            else -> prefs.getInt("best_${achievement.iconType}", 0)
        }
        // coerceIn caps values above the threshold at 1; every listed requirement is positive, so
        // the division never hits zero.
        return (current.toFloat() / achievement.requirement).coerceIn(0f, 1f)
    }

    fun getUnlockedCount(): Int = achievements.count { isUnlocked(it.id) }
    /**
     * Adds one to the stored counter, which reads as 0 before the first call.
     */
    fun incrementGamesPlayed() {
        prefs.edit().putInt(KEY_GAMES_PLAYED, gamesPlayed + 1).apply()
    }
}
