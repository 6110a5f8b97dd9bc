package com.alrevo.game

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore.LogExceptionTask
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore.LogTask
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore.SetCustomKeyTask
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.RemoteConfigComponent
import com.google.firebase.remoteconfig.SetConfigSettingsCall
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler

import org.json.JSONException

/**
 * Firebase wrapper (Crashlytics + Remote Config), crash-safe.
 *
 * Everything is wrapped in `try { … } catch (t: Throwable)` so even a
 * broken install (missing `google-services.json`, no Firebase project
 * configured, etc.) silently no-ops instead of crashing the game.
 * Analytics is off: [logEvent] and [setUserProperty] do nothing.
 */
object FirebaseManager {

    private const val TAG = "FirebaseManager"

    /** True once init() succeeded. False = every call is a no-op. */
    @Volatile
    var available: Boolean = false
        private set

    // Cached SDK references, set by init().
    private var crashlytics: FirebaseCrashlytics? = null
    private var remoteConfig: FirebaseRemoteConfig? = null

    private val evtParams = Bundle()

    // Remote Config defaults, used when the fetched config has no value
    // for a key.
    private val configDefaults: Map<String, Any> = mapOf(
        "topic_boss_interval" to 6000L,
        "daily_goal_default" to 5L,
        "welcome_message" to ""
    )

    /**
     * Resolve Firebase SDK handles. Safe on any build config:
     *  - if `google-services.json` is missing → no-op
     *  - if the SDK throws during init → no-op
     */
    fun init(context: Context) {
        // Check if a Firebase app is actually configured. If not, every
        // subsequent call would throw — we just don't touch the SDK at all.
        val configured = try {
            // getApps copies the registered apps while holding FirebaseApp's lock, so the emptiness
            // check below runs on a snapshot and the lock is held only for the copy.
            val apps = FirebaseApp.getApps(context.applicationContext)
            apps.isNotEmpty()
        } catch (e: Throwable) {
            // Any failure while probing counts as not configured, so init returns before touching
            // the SDK at all.
            false
        }
        if (!configured) {
            Log.i(TAG, "Firebase not configured (no google-services.json) — no-op.")
            return
        }

        try {
            val crashlyticsInstance = FirebaseApp.getInstance().get(FirebaseCrashlytics::class.java)
                ?: throw NullPointerException("FirebaseCrashlytics component is not present.")
            crashlyticsInstance.startReporting()
            // This is assigned before Remote Config is set up. If a later step throws, available
            // stays false but crashlytics is already set, and log, setCrashKey and recordException
            // still forward, because they test crashlytics, not available.
            crashlytics = crashlyticsInstance

            // Remote Config — values editable in the Firebase Console,
            // with hard-coded defaults from configDefaults.
            val rc = FirebaseApp.getInstance().get(RemoteConfigComponent::class.java).getDefault()
            val settingsBuilder = FirebaseRemoteConfigSettings()
            settingsBuilder.minimumFetchIntervalInSeconds = 3600L  /* 1 h */
            val settings = FirebaseRemoteConfigSettings(settingsBuilder)
            Tasks.call(rc.executor, SetConfigSettingsCall(0, rc, settings))
            rc.setDefaultsAsync(configDefaults)
            // The completion callback only logs the task result; init does not wait for it, so
            // reads made before it completes use whatever is already active or the defaults.
            rc.fetchAndActivate().addOnCompleteListener { task ->
                Log.i(TAG, "Remote Config fetch: ${task.isSuccessful}")
            }
            remoteConfig = rc

            // Seed device context into every crash report.
            setCrashKey("android_sdk", Build.VERSION.SDK_INT)
            setCrashKey("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            setCrashKey("language", L10n.lang)

            // Set last, so it is true only when every step above completed.
            available = true
            Log.i(TAG, "Firebase ready (crashlytics + remote config; analytics intentionally off).")
        } catch (t: Throwable) {
            Log.w(TAG, "Firebase init failed — staying a no-op.", t)
            available = false
        }
    }

    // ── Typed wrappers (never throw) ──────────────────────────────────────

    /** Append a message to the Crashlytics log. */
    fun log(msg: String) {
        // Swallows every failure, so a logging call can never take the game down.
        try {
            val instance = crashlytics
            if (instance != null) {
                val core = instance.core
                val elapsed = System.currentTimeMillis() - core.startTime
                core.crashlyticsWorkers.common.submit(LogTask(core, elapsed, msg, 0))
            }
        } catch (e: Throwable) {
        }
    }

    /** User property — analytics is off, so this is a no-op. */
    fun setUserProperty(key: String, value: String) {
    }

    /** Event logger — analytics is off, so this is a no-op. */
    fun logEvent(name: String, params: Map<String, Any?>? = null) {
    }

    /** Convenience wrapper: game over */
    fun logGameOver(score: Int, coins: Int, rescues: Int) {
        // logEvent is empty, so this map is built and then discarded.
        logEvent("game_over", mapOf(
            "score" to score,
            "coins" to coins,
            "rescues" to rescues
        ))
    }

    /** Convenience wrapper: math gate solved */
    fun logMathSolved(topic: Int, level: Int, seconds: Float) {
        logEvent("math_solved", mapOf(
            "topic" to topic,
            "level" to level,
            "seconds" to seconds
        ))
    }

    /** Convenience wrapper: math gate failed */
    fun logMathFailed(topic: Int, level: Int) {
        logEvent("math_failed", mapOf(
            "topic" to topic,
            "level" to level
        ))
    }

    // ── Remote Config lookups ────────────────────────────────────────────

    /**
     * Read a Long flag with a stable fallback. Returns `fallback` if
     * Remote Config wasn't initialised — the caller never throws.
     */
    fun configLong(key: String, fallback: Long): Long = try {
        val rc = remoteConfig
        if (rc != null) {
            val handler = rc.getHandler
            val activeCache = handler.activatedConfigsCache
            val activeContainer = activeCache.getBlocking()
            val activeValue = if (activeContainer != null) {
                try {
                    // getLong throws JSONException when the key is absent or not numeric. That
                    // becomes null and sends the lookup to the defaults cache.
                    activeContainer.configsJson.getLong(key)
                } catch (e: JSONException) {
                    null
                }
            } else {
                null
            }
            val value = if (activeValue != null) {
                // Runs only when the active cache supplied the value; the defaults path skips it.
                handler.callListeners(activeCache.getBlocking(), key)
                activeValue
            } else {
                // Not in the active config: fall back to the defaults cache.
                val defaultsContainer = handler.defaultConfigsCache.getBlocking()
                val defaultValue = if (defaultsContainer != null) {
                    try {
                        defaultsContainer.configsJson.getLong(key)
                    } catch (e: JSONException) {
                        null
                    }
                } else {
                    null
                }
                if (defaultValue != null) {
                    defaultValue
                } else {
                    Log.w("FirebaseRemoteConfig",
                        String.format("No value of type '%s' exists for parameter key '%s'.", "Long", key))
                    // A key missing from both caches yields 0L. Since 0L is not null, the line
                    // below returns 0L rather than fallback whenever available is true.
                    0L
                }
            }
            // Even with remoteConfig set, fallback is returned until available is true.
            value.takeIf { available } ?: fallback
        } else {
            fallback
        }
    } catch (e: Throwable) {
        fallback
    }

    /** Boolean variant of [configLong]. Same fallback semantics. */
    fun configBoolean(key: String, fallback: Boolean): Boolean = try {
        (if (available) remoteConfig?.getBoolean(key) else null) ?: fallback
    } catch (e: Throwable) {
        fallback
    }

    /** String variant of [configLong]. Empty values also fall back. */
    fun configString(key: String, fallback: String): String = try {
        val rc = remoteConfig
        if (rc != null) {
            val handler = rc.getHandler
            val activeCache = handler.activatedConfigsCache
            // Order is the active cache, then the defaults cache, then an empty string.
            val value = ConfigGetParameterHandler.getStringFromCache(activeCache, key)?.also { handler.callListeners(activeCache.getBlocking(), key) }
                ?: ConfigGetParameterHandler.getStringFromCache(handler.defaultConfigsCache, key)
                ?: run {
                    Log.w("FirebaseRemoteConfig",
                        String.format("No value of type '%s' exists for parameter key '%s'.", "String", key))
                    ""
                }
            // Empty counts as missing. welcome_message defaults to "", so
            // configString("welcome_message", "Hi") returns "Hi" unless a non-empty value is
            // active.
            value.takeIf { available && it.isNotEmpty() } ?: fallback
        } else {
            fallback
        }
    } catch (e: Throwable) {
        fallback
    }

    /** Crashlytics record — caller gets their stack trace in the Firebase console. */
    fun recordException(t: Throwable) {
        try {
            val instance = crashlytics
            if (instance != null) {
                if (t == null) {
                    Log.w("FirebaseCrashlytics", "A null value was passed to recordException. Ignoring.", null)
                } else {
                    val core = instance.core
                    core.crashlyticsWorkers.common.submit(LogExceptionTask(11, core, t))
                }
            }
        } catch (e: Throwable) {
        }
    }

    fun debugForceCrash() {
    }

    /** Route a tiny context string to the next crash report. */
    fun setCrashKey(key: String, value: String) {
        try {
            val instance = crashlytics
            if (instance != null) {
                val core = instance.core
                core.crashlyticsWorkers.common.submit(SetCustomKeyTask(core, key, value, 0))
            }
        } catch (e: Throwable) {
        }
    }

    /** Integer variant (score, rescues_used, …). */
    fun setCrashKey(key: String, value: Int) {
        try {
            val instance = crashlytics
            if (instance != null) {
                val core = instance.core
                // Ints and Booleans are stored as their string form, so 42 is sent as "42" and
                // true as "true".
                core.crashlyticsWorkers.common.submit(SetCustomKeyTask(core, key, value.toString(), 0))
            }
        } catch (e: Throwable) {
        }
    }

    /** Boolean variant — flag states. */
    fun setCrashKey(key: String, value: Boolean) {
        try {
            val instance = crashlytics
            if (instance != null) {
                val core = instance.core
                core.crashlyticsWorkers.common.submit(SetCustomKeyTask(core, key, value.toString(), 0))
            }
        } catch (e: Throwable) {
        }
    }

    /** Convenience — bundles game-wide context in one call. Callers pass
     *  already-formatted state names. */
    fun setGameContext(state: String, character: String, score: Int, rescues: Int) {
        // Each call overwrites all four keys, so a crash report carries the latest values passed
        // here.
        setCrashKey("game_state", state)
        setCrashKey("character", character)
        setCrashKey("score", score)
        setCrashKey("rescues_used", rescues)
    }
}
