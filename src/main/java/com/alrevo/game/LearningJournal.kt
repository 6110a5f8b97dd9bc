/*
 * Records learning exercises in a local SQLite database and exports them as JSON files. All
 * database and file work runs on a single-thread executor, so saves, clears and exports run one at
 * a time in the order they were submitted. attach routes a trace's snapshots into queued saves.
 * clearProfile stamps a clear time that makes queued saves of older records be dropped. export
 * hands a file or a failure to its callback on the worker thread. Stored rows are pruned to 90
 * days overall and 2000 per profile.
 */
package com.alrevo.game

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object LearningJournal {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Maps each profile to the epoch-millisecond time of its last clearProfile call. It is written
     * on the caller's thread and read on the worker.
     */
    private val clearedBefore = ConcurrentHashMap<Int, Long>()

    fun attach(context: Context, profile: Int, trace: LearningTrace) {
        val appContext = context.applicationContext
        trace.onSnapshot = { record ->
            worker.execute { saveRecordWork(profile, appContext, record) }
        }
    }

    fun clearProfile(context: Context, profile: Int) {
        val appContext = context.applicationContext
        // The time is stamped before the delete is queued. A save that is already waiting for a
        // record started at or before this moment is then skipped rather than re-inserted after
        // the delete.
        clearedBefore[profile] = System.currentTimeMillis()
        worker.execute { clearProfileWork(profile, appContext) }
    }

    fun export(context: Context, profile: Int, onReady: (Result<File>) -> Unit) {
        val appContext = context.applicationContext
        worker.execute { exportWork(onReady, appContext, profile) }
    }

    /**
     * Each call opens a new connection and creates the table if it is missing. Callers close it
     * through use.
     */
    private fun database(context: Context): SQLiteDatabase {
        val file = File(context.noBackupFilesDir, "learning-journal-v1.db")
        return SQLiteDatabase.openOrCreateDatabase(file, null).also {
            it.execSQL("CREATE TABLE IF NOT EXISTS exercises (id TEXT PRIMARY KEY, profile INTEGER NOT NULL, started INTEGER NOT NULL, body TEXT NOT NULL)")
        }
    }

    private fun saveRecordWork(profile: Int, context: Context, record: LearningTrace.Record) {
        // Skip records that started before the profile was last cleared
        if (record.startedAt <= (clearedBefore[profile] ?: Long.MIN_VALUE)) return
        // The Long literals matter: 90 days is 7,776,000,000 ms, which is above Int.MAX_VALUE of
        // 2,147,483,647.
        val retentionCutoff = System.currentTimeMillis() - 90L * 24L * 60L * 60L * 1000L
        try {
            database(context).use { db ->
                val values = ContentValues().apply {
                    put("id", record.id)
                    put("profile", profile)
                    put("started", record.startedAt)
                    put("body", json(record).toString())
                }
                // Rows are keyed by record id, so a later snapshot of the same record replaces the
                // earlier one.
                db.insertWithOnConflict("exercises", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                // This retention delete is not limited to the current profile.
                db.delete("exercises", "started < ?", arrayOf(retentionCutoff.toString()))
                // Keeps only the 2000 rows with the latest start times for this profile.
                db.execSQL(
                    "DELETE FROM exercises WHERE profile=? AND id NOT IN " +
                        "(SELECT id FROM exercises WHERE profile=? ORDER BY started DESC LIMIT 2000)",
                    arrayOf(profile, profile)
                )
            }
        } catch (e: Exception) { Log.w("LearningJournal", "record not saved", e) }
    }

    private fun clearProfileWork(profile: Int, context: Context) {
        try {
            database(context).use { it.delete("exercises", "profile=?", arrayOf(profile.toString())) }
            // The dash after the profile number means profile 1 does not match the files of
            // profile 12.
            context.cacheDir.resolve("certs").listFiles()
                ?.filter { it.name.startsWith("Mathlon-learning-$profile-") && it.extension == "json" }
                ?.forEach { it.delete() }
        } catch (e: Exception) {}
    }

    private fun exportWork(onReady: (Result<File>) -> Unit, context: Context, profile: Int) {
        // Any exception becomes a failed Result, and onReady runs on the worker thread in both
        // cases.
        runCatching {
            val records = JSONArray()
            database(context).use { db ->
                db.query(
                    "exercises", arrayOf("body"), "profile=? AND started>=?",
                    arrayOf(profile.toString(), (System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000).toString()), null, null,
                    "started ASC"
                ).use { rows -> while (rows.moveToNext()) records.put(JSONObject(rows.getString(0))) }
            }
            val exportDir = File(context.cacheDir, "certs").apply { mkdirs() }
            // Removes exports of every profile that are older than 24 hours.
            exportDir.listFiles()
                ?.filter { it.name.startsWith("Mathlon-learning-") && it.extension == "json" && it.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000 }
                ?.forEach { it.delete() }
            // The random UUID keeps repeated exports of the same profile from overwriting each
            // other.
            val file = File(exportDir, "Mathlon-learning-$profile-${UUID.randomUUID()}.json")
            file.writeText(
                JSONObject()
                    .put("format", "mathlon-local-learning")
                    .put("version", 1)
                    .put("exportedAt", System.currentTimeMillis())
                    .put("records", records)
                    .toString()
            )
            file
        }.also(onReady)
    }

    /**
     * Builds the stored body of a record; exportWork later parses this JSON back as-is into the
     * records array.
     */
    private fun json(record: LearningTrace.Record): JSONObject {
        val attempts = JSONArray()
        for (attempt in record.attempts) attempts.put(
            JSONObject()
                .put("index", attempt.index)
                .put("value", attempt.value)
                .put("correct", attempt.correct)
                .put("activeMs", attempt.activeMs)
        )
        return JSONObject()
            .put("schemaVersion", record.schemaVersion)
            .put("id", record.id)
            .put("startedAt", record.startedAt)
            .put("topic", record.topic)
            .put("level", record.level)
            .put("source", record.source)
            .put("question", record.question)
            .put("expected", record.expected)
            .put("answerType", record.answerType)
            .put("choices", JSONArray(record.choices))
            .put("hints", record.hints)
            .put("activeMs", record.activeMs)
            .put("outcome", record.outcome)
            .put("attempts", attempts)
    }
}
