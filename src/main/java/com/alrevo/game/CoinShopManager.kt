/*
 * Stores the player's coin balances, unlocked characters, owned and equipped cosmetics, and
 * power-up upgrade levels in one SharedPreferences file. There are two balances: a lifetime total
 * and a spendable balance; addCoins raises both and each purchase lowers only the spendable one.
 * Purchases check and deduct inside BALANCE_LOCK, which the companion shares across all instances,
 * and write with apply, whose new values later reads see at once. Construction and upgrade
 * purchases copy saved state into the global Upgrades and Cosmetics objects, which the rest of the
 * game reads.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences

class CoinShopManager(context: Context) {

        companion object {
            private const val PREFS_NAME           = "pixel_runner_shop"
            private const val KEY_UNLOCKED         = "unlocked_characters"
            private const val KEY_TOTAL_COINS      = "total_coins"
            private const val KEY_SPENDABLE_COINS  = "spendable_coins"

            /** Guards read-modify-write sequences on the coin balances
             *  (addCoins / spend / purchases). */
            val BALANCE_LOCK = Any()

            /** Character prices in coins */
            private val PRICES: Map<CharacterType, Int> = mapOf(
                CharacterType.CORAL_BLOB to 0,
                CharacterType.NINJA      to 500,
                CharacterType.ROBOT      to 800,
                CharacterType.PRINCESS   to 1000,
                CharacterType.ALIEN      to 1500,
                CharacterType.FIRE       to 2000
            )

            /**
             * Levels run from 0 to 3, and each adds 2 s, so the largest bonus is 6 s.
             */
            const val MAX_UPGRADE_LEVEL: Int = 3
            // Power-ups with purchasable duration upgrades: +2s per level.
            val UPGRADABLE: List<PowerUpType> = listOf(
                PowerUpType.SHIELD, PowerUpType.MAGNET,
                PowerUpType.DOUBLE_SCORE, PowerUpType.SLOW_MO
            )
        }

        private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Runs at construction, so creating the manager is what pushes the saved upgrades and
         * cosmetics into the global objects.
         */
        init {
            // Apply saved upgrade levels and equipped cosmetics at startup.
            loadUpgrades()
            loadCosmetics()
        }

        private fun loadCosmetics() {
            // An unknown saved name makes valueOf throw, and the catch falls back to NONE instead
            // of failing construction.
            Cosmetics.hat = try {
                Cosmetics.Hat.valueOf(prefs.getString("equipped_hat", "NONE") ?: "NONE")
            } catch (e: Exception) { Cosmetics.Hat.NONE }
            Cosmetics.trail = try {
                Cosmetics.Trail.valueOf(prefs.getString("equipped_trail", "NONE") ?: "NONE")
            } catch (e: Exception) { Cosmetics.Trail.NONE }
        }

        private fun loadUpgrades() {
            // Recomputes each upgradable type's bonus from its saved level; level 2 gives 4 s.
            UPGRADABLE.forEach { type ->
                Upgrades.bonusSeconds[type] = getUpgradeLevel(type) * 2f
            }
        }

        // ── Coins ────────────────────────────────────────────────────

        fun getTotalCoins(): Int = prefs.getInt(KEY_TOTAL_COINS, 0)

        fun getSpendableCoins(): Int = prefs.getInt(KEY_SPENDABLE_COINS, 0)

        fun addCoins(amount: Int) {
            // Both keys change in one edit under the lock, so a purchase cannot deduct from a
            // spendable value read mid-update.
            synchronized(BALANCE_LOCK) {
                prefs.edit()
                    .putInt(KEY_TOTAL_COINS,     getTotalCoins() + amount)
                    .putInt(KEY_SPENDABLE_COINS, getSpendableCoins() + amount)
                    .apply()
            }
        }

        /** Spend coins — returns true if enough and deducted. */
        fun spend(amount: Int): Boolean {
            synchronized(BALANCE_LOCK) {
                val current = getSpendableCoins()
                // Amounts of zero or less are refused, so spend(0) returns false and writes
                // nothing.
                if (amount > 0 && current >= amount) {
                    prefs.edit().putInt(KEY_SPENDABLE_COINS, current - amount).apply()
                    return true
                }
                return false
            }
        }

        // ── Characters ───────────────────────────────────────────────

        fun isUnlocked(type: CharacterType): Boolean =
            type == CharacterType.CORAL_BLOB || unlockedSet().contains(type.name)

        /**
         * Any type missing from PRICES costs 0.
         */
        fun getPrice(type: CharacterType): Int = PRICES[type] ?: 0

        /** Returns true if purchase succeeded. */
        fun purchase(type: CharacterType): Boolean {
            synchronized(BALANCE_LOCK) {
                // A character already owned returns false and leaves the balance untouched.
                if (isUnlocked(type)) return false
                val cost = getPrice(type)
                if (getSpendableCoins() < cost) return false
                // Copied because the set returned by getStringSet should not be modified in place.
                val newSet = unlockedSet().toMutableSet()
                newSet.add(type.name)
                // The deduction and the unlock go in one edit, so neither is saved without the
                // other.
                prefs.edit()
                    .putInt(KEY_SPENDABLE_COINS, getSpendableCoins() - cost)
                    .putStringSet(KEY_UNLOCKED, newSet)
                    .apply()
                return true
            }
        }

        fun getUnlockedCharacters(): Set<CharacterType> {
            val names = unlockedSet()
            // The starter character is always included even though it is never written to the
            // stored set; names that no longer match an enum constant are skipped.
            val result = mutableSetOf(CharacterType.CORAL_BLOB)
            names.forEach { name ->
                try { result.add(CharacterType.valueOf(name)) } catch (_: Exception) {}
            }
            return result
        }

        private fun unlockedSet(): Set<String> =
            prefs.getStringSet(KEY_UNLOCKED, emptySet()) ?: emptySet()

        // ── Cosmetics (hats + trails, bought with coins, persisted) ──
        // The equipped cosmetics live in the global `Cosmetics` object;
        // CoinShopManager owns ownership + persistence.

        fun isHatOwned(h: Cosmetics.Hat) = h == Cosmetics.Hat.NONE || prefs.getBoolean("hat_${h.name}", false)
        fun isTrailOwned(t: Cosmetics.Trail) = t == Cosmetics.Trail.NONE || prefs.getBoolean("trail_${t.name}", false)

        fun purchaseHat(h: Cosmetics.Hat): Boolean = synchronized(BALANCE_LOCK) {
            // The return inside synchronized exits purchaseHat itself with false; NONE counts as
            // owned, so it can never be bought.
            if (isHatOwned(h) || getSpendableCoins() < h.price) return false
            prefs.edit().putInt(KEY_SPENDABLE_COINS, getSpendableCoins() - h.price)
                .putBoolean("hat_${h.name}", true).apply()
            true
        }

        fun purchaseTrail(t: Cosmetics.Trail): Boolean = synchronized(BALANCE_LOCK) {
            if (isTrailOwned(t) || getSpendableCoins() < t.price) return false
            prefs.edit().putInt(KEY_SPENDABLE_COINS, getSpendableCoins() - t.price)
                .putBoolean("trail_${t.name}", true).apply()
            true
        }

        /** Equip only if owned (NONE is always owned). */
        fun equipHat(h: Cosmetics.Hat) {
            // Unowned items are ignored without error; the choice goes to Cosmetics and is saved
            // under the key that loadCosmetics reads.
            if (!isHatOwned(h)) return
            Cosmetics.hat = h
            prefs.edit().putString("equipped_hat", h.name).apply()
        }

        fun equipTrail(t: Cosmetics.Trail) {
            if (!isTrailOwned(t)) return
            Cosmetics.trail = t
            prefs.edit().putString("equipped_trail", t.name).apply()
        }

        // ── Power-up upgrades (permanent, scaling duration bonus) ────

        fun getUpgradeLevel(type: PowerUpType): Int =
            prefs.getInt("upgrade_${type.name}", 0)

        fun canUpgrade(type: PowerUpType): Boolean =
            getUpgradeLevel(type) < MAX_UPGRADE_LEVEL

        /**
         * Cost grows with the level being bought: 300, then 600, then 900, for 1800 coins in all.
         */
        fun getUpgradeCost(type: PowerUpType): Int = (getUpgradeLevel(type) + 1) * 300

        /** Buy the next level (+2s). Returns true if purchased and applied. */
        fun purchaseUpgrade(type: PowerUpType): Boolean = synchronized(BALANCE_LOCK) {
            // At MAX_UPGRADE_LEVEL the purchase is refused before any cost is checked.
            if (!canUpgrade(type)) return false
            val cost = getUpgradeCost(type)
            if (getSpendableCoins() < cost) return false
            prefs.edit()
                .putInt(KEY_SPENDABLE_COINS, getSpendableCoins() - cost)
                .putInt("upgrade_${type.name}", getUpgradeLevel(type) + 1)
                .apply()
            // Applies the new bonus at once; apply has already updated the in-memory values, so
            // the new level is read back.
            loadUpgrades()
            true
        }

}
