package com.alrevo.game

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Task
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import games.connect.SnapshotOpenCall
import games.connect.SnapshotCommitCall
import games.connect.SnapshotsClientImpl
import games.connect.PlayGamesBackend
import games.connect.PlayGamesSdk
import games.connect.GamesCallRunner
import games.model.ResultHolder
import games.model.Conflict
import games.model.SnapshotsClient
import saved.SavedData
import saved.SavedDataMetadataChange

/**
 * CloudSave — keeps the player's local progress across devices.
 *
 * The local SharedPreferences stores listed in [PREF_FILES] hold everything
 * that makes the player feel they "own" this game (coins & unlocked
 * characters, achievements, stickers, streaks, leaderboard scores, the
 * run-save, dailies, weekly report, goals, the chosen avatar/topics, etc.).
 *
 * The serialized state is stored as JSON in a SINGLE Google Play Games
 * Services **Saved Game** snapshot and restored from it after sign-in.
 * Conflicts are resolved deterministically: whichever save shows the greater
 * progress (coins + maths solved) wins.
 *
 * Every call is guarded against `Throwable` so it can never crash the game.
 */
object CloudSave {

    /**
     * Load, save and reopen all use this name. Saves written under a different name would not be
     * found.
     */
    private const val SNAPSHOT_NAME = "pixel_runner_cloud_v1"
    private const val DESCRIPTION = "Mathlon progress"
    private const val TAG = "CloudSave"

    // Type tags stored next to each value so it can be restored with the right editor call.
    private const val T_STRING = "s"
    private const val T_BOOL = "b"
    private const val T_INT = "i"
    private const val T_LONG = "l"
    private const val T_FLOAT = "f"
    private const val T_STRINGSET = "ss"

    /** Every local store that defines a child's irreplaceable progress. */
    private val PREF_FILES = arrayOf(
        "pixel_runner_achievements",
        "pixel_runner_daily",
        "pixel_runner_adaptive",
        "pixel_runner_avatar",
        "pixel_runner_character",
        "pixel_runner_shop",
        "pixel_runner_dailygoal",
        "pixel_runner_dailychallenge",
        "pixel_runner_child_name",
        "pixel_runner_runsave",
        "pixel_runner_leaderboard",
        "pixel_runner_mathstats",
        "pixel_runner_missions",
        "pixel_runner_stickers",
        "pixel_runner_streak",
        "pixel_runner_weeklyreport",
        "pixel_runner_settings",
        "pixel_runner_topics"
    )

    /** True only when Play Games Services are available and the player is signed in. */
    fun isAvailable(activity: Activity): Boolean {
        // Any exception while checking counts as unavailable.
        return try { GameServices.available && GameServices.signedIn } catch (_: Throwable) { false }
    }

    // ───────────────────────────── restore ─────────────────────────────

    /**
     * Pull the player's cloud save and restore it into local
     * SharedPreferences. `onDone(true)` if a cloud save was actually applied;
     * any failure or a "local is newer" outcome leaves local prefs untouched
     * and calls `onDone(false)` — best-effort, never disrupts gameplay.
     */
    fun load(activity: Activity, onDone: (Boolean) -> Unit) {
        if (!isAvailable(activity)) { safeDone(onDone, false); return }
        try {
            // This throws when the SDK is not initialized. The catch below turns that into
            // onDone(false).
            Preconditions.checkState(PlayGamesSdk.initialized,
                "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.")
            val backend = PlayGamesBackend.forApplication(PlayGamesSdk.getApplication())
            val runner = GamesCallRunner(backend, 10)
            val client = SnapshotsClientImpl(runner)
            runner.run(SnapshotOpenCall(-1, SNAPSHOT_NAME, false))
                .addOnCompleteListener { openTask -> onLoadOpened(onDone, activity, client, openTask) }
        } catch (t: Throwable) { Log.w(TAG, "load failed", t); safeDone(onDone, false) }
    }

    private fun onLoadOpened(onDone: (Boolean) -> Unit, activity: Activity, client: SnapshotsClient, openTask: Task<*>) {
        // A failed open leaves local prefs unchanged and reports false.
        if (!openTask.isSuccessful) { Log.i(TAG, "open(read) unavailable", openTask.exception); safeDone(onDone, false); return }
        val res = openTask.result as ResultHolder? ?: run { safeDone(onDone, false); return }
        try {
            val conflict = res.conflict
            if (conflict != null) {
                resolveThenApply(activity, client,
                    checkNotNull(conflict) { "getConflict called when there is no conflict." }, onDone)
            }
            else { applySnapshot(activity, res.getData() as SavedData?, onDone) }
        } catch (t: Throwable) { Log.w(TAG, "load handling failed", t); safeDone(onDone, false) }
    }

    /** Serialize every store and write it to the snapshot, creating it if missing. */
    fun save(activity: Activity, onDone: (Boolean) -> Unit) {
        if (!isAvailable(activity)) { safeDone(onDone, false); return }
        val payload: ByteArray
        // The payload is built before opening the snapshot, so a serialization failure reports
        // false without any Play Games call.
        try { payload = serializeAll(activity).toByteArray(Charsets.UTF_8) }
        catch (t: Throwable) { Log.w(TAG, "serialize failed", t); safeDone(onDone, false); return }
        try {
            Preconditions.checkState(PlayGamesSdk.initialized,
                "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.")
            val backend = PlayGamesBackend.forApplication(PlayGamesSdk.getApplication())
            val runner = GamesCallRunner(backend, 10)
            val client = SnapshotsClientImpl(runner)
            runner.run(SnapshotOpenCall(2, SNAPSHOT_NAME, true))
                .addOnCompleteListener { openTask -> onSaveOpened(onDone, payload, client, openTask) }
        } catch (t: Throwable) { Log.w(TAG, "save failed", t); safeDone(onDone, false) }
    }

    private fun onSaveOpened(onDone: (Boolean) -> Unit, payload: ByteArray, client: SnapshotsClient, openTask: Task<*>) {
        if (!openTask.isSuccessful) { Log.w(TAG, "open(write) failed", openTask.exception); safeDone(onDone, false); return }
        val snapshot = try { (openTask.result as ResultHolder?)?.getData() as SavedData? } catch (_: Throwable) { null }
        if (snapshot == null) { safeDone(onDone, false); return }
        try {
            snapshot.snapshotContents.writeBytes(payload)
            val metadata = SavedDataMetadataChange(DESCRIPTION, null, null, null, null)
            val impl = client as SnapshotsClientImpl
            impl.runner.run(SnapshotCommitCall(snapshot, metadata))
                .addOnCompleteListener { t -> if (!t.isSuccessful) Log.w(TAG, "commitAndClose failed", t.exception); safeDone(onDone, t.isSuccessful) }
        } catch (t: Throwable) { Log.w(TAG, "write/commit failed", t); safeDone(onDone, false) }
    }

    /**
     * A throwing callback is logged, so it cannot escape into the task listener that invoked it.
     */
    private fun safeDone(onDone: (Boolean) -> Unit, ok: Boolean) {
        try { onDone(ok) } catch (t: Throwable) { Log.w(TAG, "onDone threw", t) }
    }

    private fun applySnapshot(activity: Activity, snapshot: SavedData?,
                              onDone: (Boolean) -> Unit) {
        // A null snapshot reports false without touching prefs.
        if (snapshot == null) { safeDone(onDone, false); return }
        val root: JsonObject
        try {
            val bytes: ByteArray = snapshot.snapshotContents.readFully()
            // An empty snapshot holds nothing to restore, so local prefs are kept and false is
            // reported.
            if (bytes.isEmpty()) { safeDone(onDone, false); return }
            root = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        } catch (t: Throwable) { Log.w(TAG, "decode failed — local prefs kept", t); safeDone(onDone, false); return }
        try {
            val cloudProgress = progressOfJson(root)
            val localProgress = localProgress(activity)
            // Cloud wins on a tie, so equal progress still restores. For example, 120 coins plus
            // solved_add 25 and solved_sub 5 gives 150 on both sides, and the cloud save is
            // applied.
            if (cloudProgress < localProgress) {
                Log.i(TAG, "cloud($cloudProgress) < local($localProgress) — keeping local")
                safeDone(onDone, false); return
            }
            safeDone(onDone, deserializeInto(activity, root))
        } catch (t: Throwable) { Log.w(TAG, "write-back failed", t); safeDone(onDone, false) }
    }

    /**
     * Scalar weight of the save already held locally (coins + maths solved).
     * We only let a cloud snapshot clobber local prefs when it shows at least
     * this much progress.
     */
    private fun localProgress(context: Context): Long {
        var p = 0L
        try { p += context.getSharedPreferences("pixel_runner_shop", Context.MODE_PRIVATE)
            .getInt("total_coins", 0).toLong() } catch (_: Throwable) {}
        try {
            val ms = context.getSharedPreferences("pixel_runner_mathstats", Context.MODE_PRIVATE).all
            // Only Int values under keys starting with "solved_" count here. Any other type stored
            // under such a key adds nothing.
            for ((k, v) in ms) if (k.startsWith("solved_") && v is Int) p += v.toLong()
        } catch (_: Throwable) {}
        return p
    }

    // ───────────────────────── (de)serialization ───────────────────────

    /** Read every key from every store and encode it all as one JSON string. */
    private fun serializeAll(context: Context): String {
        val root = JsonObject()
        for (file in PREF_FILES) {
            val obj = JsonObject()
            try {
                for ((key, value) in context.getSharedPreferences(file, Context.MODE_PRIVATE).all) {
                    // Values encode cannot represent, such as null, are skipped rather than
                    // failing the store.
                    val encoded = encode(value) ?: continue
                    obj.add(key, encoded)
                }
            } catch (t: Throwable) { Log.w(TAG, "read pref '$file' failed — skipped", t) }
            // Every listed store gets an entry, even an empty or unreadable one, so the JSON
            // always has the same top-level keys.
            root.add(file, obj)
        }
        return root.toString()
    }

    /**
     * Restore the decoded save into each store with an atomic
     * SharedPreferences.Editor (apply()) — all keys land together.
     */
    private fun deserializeInto(context: Context, root: JsonObject): Boolean {
        var any = false
        for (file in PREF_FILES) {
            // Stores absent from the save are left untouched. No editor is cleared either, so
            // local keys missing from the cloud copy survive the restore.
            if (!root.has(file)) continue
            val storeElem = root.get(file)
            if (storeElem == null || !storeElem.isJsonObject) continue
            try {
                val storeObj = storeElem.asJsonObject
                val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                for ((key, elemAny) in storeObj.entrySet()) {
                    val elem = elemAny ?: continue
                    if (!elem.isJsonObject) continue
                    val e = elem.asJsonObject
                    // Entries without a "t" tag or a "v" value are skipped. A tag not in the list
                    // above matches no branch and is ignored too.
                    val tag = if (e.has("t")) e.get("t").asString else continue
                    val vel = if (e.has("v")) e.get("v") else continue
                    when (tag) {
                        T_STRING -> editor.putString(key, vel.asString)
                        T_BOOL -> editor.putBoolean(key, vel.asBoolean)
                        T_INT -> editor.putInt(key, vel.asInt)
                        T_LONG -> editor.putLong(key, vel.asLong)
                        T_FLOAT -> editor.putFloat(key, vel.asFloat)
                        T_STRINGSET -> {
                            val set = HashSet<String>()
                            // A non-array value restores as an empty set. Non-string members are
                            // dropped one by one, without failing the whole key.
                            if (vel.isJsonArray) for (entryElem in vel.asJsonArray) try { set.add(entryElem.asString) } catch (_: Throwable) {}
                            editor.putStringSet(key, set)
                        }
                    }
                }
                // Any becomes true once a store's editor is applied, even if it wrote no keys. One
                // failing store is logged and the rest still restore.
                editor.apply(); any = true
            } catch (t: Throwable) { Log.w(TAG, "restore pref '$file' failed — skipped", t) }
        }
        return any
    }

    private fun encode(value: Any?): JsonObject? {
        val o = JsonObject()
        when (value) {
            is String -> { o.addProperty("t", T_STRING); o.addProperty("v", value) }
            is Boolean -> { o.addProperty("t", T_BOOL); o.addProperty("v", value) }
            is Int -> { o.addProperty("t", T_INT); o.addProperty("v", value) }
            is Long -> { o.addProperty("t", T_LONG); o.addProperty("v", value) }
            is Float -> { o.addProperty("t", T_FLOAT); o.addProperty("v", value) }
            is Set<*> -> {
                o.addProperty("t", T_STRINGSET)
                // Only String members are kept. Others are silently dropped from the array.
                val arr = JsonArray(); for (s in value) if (s is String) arr.add(s); o.add("v", arr)
            }
            else -> return null
        }
        return o
    }

    // ─────────────── deterministic conflict resolution ──────────────

    /** Progress (coins + maths solved) recorded in a snapshot; 0 if it can't be read. */
    private fun progressOf(snapshot: SavedData?): Long {
        if (snapshot == null) return 0L
        return try {
            // A snapshot without readable bytes scores 0, so any readable save beats it.
            val bytes = snapshot.snapshotContents.readFully() ?: return 0L
            val root = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
            progressOfJson(root)
        } catch (_: Throwable) { 0L }
    }

    private fun progressOfJson(root: JsonObject): Long {
        var p = 0L
        try {
            valueField(root, "pixel_runner_shop", "total_coins")?.let { p += it.asLong }
        } catch (_: Throwable) {}
        try {
            val ms = if (root.has("pixel_runner_mathstats")) root.get("pixel_runner_mathstats") else null
            if (ms != null && ms.isJsonObject) {
                for ((k, vAny) in ms.asJsonObject.entrySet()) {
                    if (!k.startsWith("solved_")) continue
                    val v = if (vAny != null && vAny.isJsonObject) vAny.asJsonObject.get("v") else null
                    // The cloud side accepts any primitive that converts to Long. One that doesn't
                    // adds 0 rather than aborting the whole sum.
                    if (v != null && v.isJsonPrimitive) p += try { v.asLong } catch (_: Throwable) { 0L }
                }
            }
        } catch (_: Throwable) {}
        return p
    }

    private fun valueField(root: JsonObject, file: String, key: String): JsonPrimitive? {
        if (!root.has(file)) return null
        val storeElem = root.get(file)
        if (storeElem == null || !storeElem.isJsonObject) return null
        // Each stored value has the shape {"t": tag, "v": value}. Only "v" is read here.
        val entry: JsonElement = storeElem.asJsonObject.get(key) ?: return null
        if (!entry.isJsonObject) return null
        val v = entry.asJsonObject.get("v")
        return if (v != null && v.isJsonPrimitive) v.asJsonPrimitive else null
    }

    /**
     * The same named snapshot exists in two versions: keep whichever shows
     * the GREATER progress (coins + maths solved), then apply the result.
     */
    private fun resolveThenApply(activity: Activity, client: SnapshotsClient, conflict: Conflict?, onDone: (Boolean) -> Unit) {
        // Without conflict data nothing is resolved and false is reported.
        if (conflict == null) { safeDone(onDone, false); return }
        try {
            val snapshot: SavedData = conflict.local
            val conflicting: SavedData = conflict.server
            // Conflicting replaces snapshot only with strictly greater progress. On a tie, or when
            // both fail to read and score 0, snapshot is kept.
            val keep = if (progressOf(conflicting) > progressOf(snapshot)) conflicting else snapshot
            client.resolveConflict(conflict.key, keep)
                .addOnCompleteListener { resTask -> onConflictResolved(onDone, activity, client, resTask) }
        } catch (t: Throwable) { Log.w(TAG, "resolveThenApply failed", t); safeDone(onDone, false) }
    }

    private fun onConflictResolved(onDone: (Boolean) -> Unit, activity: Activity, client: SnapshotsClient, resTask: Task<*>) {
        if (!resTask.isSuccessful) { Log.w(TAG, "resolveConflict failed", resTask.exception); safeDone(onDone, false); return }
        // A failed cast or missing result yields null, which leads to the reopen path below.
        val winner = try { (resTask.result as ResultHolder?)?.getData() as SavedData? } catch (_: Throwable) { null }
        if (winner != null) {
            applySnapshot(activity, winner, onDone)
        } else {
            // No snapshot came back from the resolution: reopen it and apply what that yields.
            val impl = client as SnapshotsClientImpl
            impl.runner.run(SnapshotOpenCall(4, SNAPSHOT_NAME, false))
                .addOnCompleteListener { reopenTask -> onReopened(activity, onDone, reopenTask) }
        }
    }

    private fun onReopened(activity: Activity, onDone: (Boolean) -> Unit, reopenTask: Task<*>) {
        var snapshot: SavedData? = null
        try { snapshot = (reopenTask.result as ResultHolder?)?.getData() as SavedData? } catch (_: Throwable) {}
        // Both a successful task and a non-null snapshot are needed before anything is applied.
        if (reopenTask.isSuccessful && snapshot != null) {
            applySnapshot(activity, snapshot, onDone)
        } else {
            safeDone(onDone, false)
        }
    }
}
