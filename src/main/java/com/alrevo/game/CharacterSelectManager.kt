/*
 * Stores the chosen character by its enum name in private shared preferences.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences

class CharacterSelectManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_character", Context.MODE_PRIVATE)

    var selectedCharacter: CharacterType
        get() {
            val name = prefs.getString("selected_character", CharacterType.CORAL_BLOB.name)
            // A missing key, or a stored name that valueOf rejects, yields CORAL_BLOB.
            return try {
                CharacterType.valueOf(name!!)
            } catch (e: Exception) {
                CharacterType.CORAL_BLOB
            }
        }
        set(value) {
            prefs.edit().putString("selected_character", value.name).apply()
        }
}
