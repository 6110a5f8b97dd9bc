/*
 * Keeps a leaderboard in private SharedPreferences as two values: a JSON list of at most 20
 * entries ordered by score, and a separate best-score integer. addScore reads the list through
 * getScores, adds a dated entry, sorts and trims it, and writes it back. It then compares the new
 * score with the stored best. Both writes use apply, so they reach disk asynchronously.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LeaderboardManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pixel_runner_leaderboard", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Dates are kept only as day/month/two-digit-year text, so entries carry no sortable time.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yy", Locale.getDefault())

    companion object {
        private const val KEY_BEST_SCORE = "best_score"
        private const val KEY_SCORES = "scores"
        private const val MAX_ENTRIES = 20
    }

    fun getBestScore(): Int = prefs.getInt(KEY_BEST_SCORE, 0)

    fun getScores(): List<LeaderboardEntry> {
        val json = prefs.getString(KEY_SCORES, null) ?: return emptyList()
        val type = object : TypeToken<List<LeaderboardEntry>>() {}.type
        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            // Stored JSON that cannot be parsed reads as an empty list, and the next addScore
            // overwrites it.
            emptyList()
        }
    }

    fun addScore(score: Int, coins: Int): Boolean {
        val scores = getScores().toMutableList()
        val date = dateFormat.format(Date())
        
        scores.add(LeaderboardEntry(score, coins, date))
        // The sort is stable and the new entry is last, so it ranks below existing equal scores.
        // When 20 entries already tie with it, take drops it.
        scores.sortByDescending { it.score }
        
        // Keep only top entries
        val json = gson.toJson(scores.take(MAX_ENTRIES))
        prefs.edit().putString(KEY_SCORES, json).apply()

        // Check if it's a new best score
        val isNewBest = score > getBestScore()
        if (isNewBest) {
            prefs.edit().putInt(KEY_BEST_SCORE, score).apply()
        }

        return isNewBest
    }
}
