package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * Misiones diarias: 3 objetivos que se renuevan cada dia (semilla por fecha).
 * Progreso local; al completar da monedas al instante.
 */
class MissionManager(context: Context, private val shop: CoinShopManager) {

    enum class Kind { COINS, JUMPS, DUCKS, SCORE, NEAR_MISS, POWERUPS, RUNS, MATH }

    class Mission(val kind: Kind, val target: Int, val reward: Int) {
        var progress: Int = 0
        var claimed: Boolean = false
        val done: Boolean get() = progress >= target
    }

    private val prefs = context.getSharedPreferences("pixel_runner_missions", Context.MODE_PRIVATE)
    @Volatile
    private var day: String = ""
    @Volatile
    var missions: List<Mission> = emptyList()
        private set

    var onMissionComplete: ((Mission) -> Unit)? = null

    // Pool de misiones posibles; cada dia elegimos 3 de forma determinista (seed por fecha).
    private val pool: List<Mission> = listOf(
        Mission(Kind.COINS, 60, 120), Mission(Kind.COINS, 150, 250),
        Mission(Kind.JUMPS, 40, 100), Mission(Kind.JUMPS, 90, 200),
        Mission(Kind.DUCKS, 12, 120), Mission(Kind.DUCKS, 25, 220),
        Mission(Kind.SCORE, 1500, 150), Mission(Kind.SCORE, 4000, 300),
        Mission(Kind.NEAR_MISS, 6, 150), Mission(Kind.NEAR_MISS, 15, 280),
        Mission(Kind.POWERUPS, 4, 120), Mission(Kind.POWERUPS, 10, 240),
        Mission(Kind.RUNS, 3, 100), Mission(Kind.RUNS, 8, 220),
        Mission(Kind.MATH, 2, 150), Mission(Kind.MATH, 5, 300)
    )

    init { rollover() }

    private fun today(): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    fun label(m: Mission): String = when (m.kind) {
        Kind.COINS -> String.format(L10n.t("mis_coins"), m.target)
        Kind.JUMPS -> String.format(L10n.t("mis_jumps"), m.target)
        Kind.DUCKS -> String.format(L10n.t("mis_ducks"), m.target)
        Kind.SCORE -> String.format(L10n.t("mis_score"), m.target)
        Kind.NEAR_MISS -> String.format(L10n.t("mis_near"), m.target)
        Kind.POWERUPS -> String.format(L10n.t("mis_power"), m.target)
        Kind.RUNS -> String.format(L10n.t("mis_runs"), m.target)
        Kind.MATH -> String.format(L10n.t("mis_math"), m.target)
    }

    @Synchronized
    fun onEvent(kind: Kind, amount: Int = 1) {
        rollover()
        missions.forEachIndexed { i, m ->
            if (m.kind != kind || m.claimed) return@forEachIndexed
            m.progress = when (kind) {
                // SCORE keeps the best single value, while other kinds accumulate. Both stop at
                // target, so progress never passes it.
                Kind.SCORE -> maxOf(m.progress, amount)   // mejor score de la partida
                else -> m.progress + amount               // acumular sesion/partida
            }.coerceAtMost(m.target)
            // Claimed is set before paying, and claimed missions are skipped above, so each reward
            // is paid once.
            if (m.done && !m.claimed) {
                m.claimed = true
                shop.addCoins(m.reward)
                onMissionComplete?.invoke(m)
            }
            // Keys combine the day and the slot index, so saved progress only matches if that day
            // always picks the same missions in the same order.
            prefs.edit().putInt("p_${day}_$i", m.progress).putBoolean("c_${day}_$i", m.claimed).apply()
        }
    }

    @Synchronized
    fun rollover() {
        val todayKey = today()
        // onEvent calls this first, so a date change mid-session swaps in the new day's missions.
        if (todayKey == day && missions.isNotEmpty()) return
        // Nuevo dia -> borra el progreso de los dias ANTERIORES. Usa las claves leidas
        // directamente (NO missions.size: tras reiniciar la app la lista de memoria esta vacia).
        if (day.isNotEmpty() || missions.isEmpty()) {
            // Any key without today's date counts as stale, but only p_ and c_ keys are removed
            // below.
            val stale = prefs.all.keys.filter { !it.endsWith("_$todayKey") && !it.contains("_${todayKey}_") }
            if (stale.isNotEmpty()) {
                prefs.edit().apply { stale.forEach { k -> if (k.startsWith("p_") || k.startsWith("c_")) if (!k.startsWith("p_$todayKey") && !k.startsWith("c_$todayKey")) remove(k) } }.apply()
            }
        }
        day = todayKey
        // Seeding by the date gives the same three missions after a restart, which keeps slot
        // indexes aligned with the saved keys.
        val rnd = Random(todayKey.toLong())
        // No repetir KIND entre las 3 del dia (evita dos misiones de lo mismo).
        val used = java.util.LinkedHashSet<Kind>()
        val picked = mutableListOf<Mission>()
        for (m in pool.shuffled(rnd)) {
            // Copies keep the pool entries at zero progress across days.
            if (used.add(m.kind)) picked += Mission(m.kind, m.target, m.reward)  // copia (progreso propio)
            if (picked.size == 3) break
        }
        missions = picked
        // Recupera progreso/claimed guardado HOY (sobrevive a un reinicio de la app).
        missions.forEachIndexed { i, m ->
            m.progress = prefs.getInt("p_${day}_$i", 0)
            m.claimed = prefs.getBoolean("c_${day}_$i", false)
        }
    }
}
