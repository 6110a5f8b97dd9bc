/*
 * Saves crash stack traces to a small file when the process dies, and later offers them in a
 * confirmation dialog as part of a feedback report opened in a browser. install replaces the
 * process-wide uncaught exception handler so that it writes sanitized output to pilot-crash.txt in
 * the no-backup directory and then hands the crash to the earlier handler. show reads that same
 * file back if it is under a week old, and passes its text to openFeedbackForm when the user
 * confirms. The crash path and the dialog path share only that file name and directory, so the two
 * must change together.
 */
package com.alrevo.game

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import org.json.JSONObject
import java.io.File
import kotlin.system.exitProcess

object PilotFeedback {
    private var installed = false

    private fun openFeedbackForm(
        diagnostics: String,
        context: Context,
        hebrew: Boolean,
        dialog: DialogInterface,
        which: Int,
    ) {
        // The report is built as JSON and then URL-encoded whole into the fragment, so quotes,
        // newlines and non-ASCII text survive the trip into the browser.
        val payload = JSONObject()
            .put("version", "4.5")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", Build.VERSION.RELEASE)
            .put("diagnostics", diagnostics)
        // Open the feedback website in a browser; the prefilled report travels in the URL fragment.
        val url = Uri.parse("https://game-site.example/feedback/#" + Uri.encode(payload.toString()))
        // startActivity throws when no installed app handles ACTION_VIEW for this URL; the catch
        // turns that into a plain dialog instead of a crash.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
        catch (e: Exception) {
            AlertDialog.Builder(context)
                .setMessage(if (hebrew) "לא ניתן לפתוח דפדפן. אפשר להגיע לטופס דרך אתר המשחק." else "A browser could not be opened. Visit the feedback form on the game website.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    @Synchronized
    fun install(context: Context) {
        // Together with @Synchronized, this flag makes repeated calls a no-op, so the handler
        // never wraps itself and writes the file twice.
        if (installed) return
        installed = true
        // Only the application context is captured, so the handler does not keep an Activity alive
        // after it is destroyed.
        val appContext = context.applicationContext
        // The old handler is read before replacement so the new one can delegate to it; without it
        // the process is killed directly with exit code 10.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Best effort only: never allow diagnostics storage to hide the real crash.
            runCatching { File(appContext.noBackupFilesDir, "pilot-crash.txt").writeText(sanitized(error)) }
            // Preserve normal Android/Play crash handling after saving the scrubbed report.
            if (previous != null) previous.uncaughtException(thread, error) else { Process.killProcess(Process.myPid()); exitProcess(10) }
        }
    }

    /** Builds a bounded diagnostic report without user identifiers or learning data. */
    internal fun sanitized(error: Throwable): String {
        // Walks at most three throwables down the cause chain, each adding its class name and one
        // class.method:line entry per stack frame; exception messages are never read. For example,
        // a chain of four nested causes contributes only the outer three, and a cause that points
        // to itself ends the walk.
        val causes = ArrayList<String>()
        var current: Throwable? = error
        repeat(3) {
            // Once the chain runs out, the remaining iterations of repeat return immediately and
            // add nothing.
            val item = current ?: return@repeat
            causes += item.javaClass.name
            item.stackTrace.forEach { causes += "${it.className}.${it.methodName}:${it.lineNumber}" }
            current = item.cause.takeIf { it !== item }
        }
        // A fixed header line comes first, and the joined text is cut to 5800 characters.
        return (listOf("Mathlon 4.5 (24)") + causes)
            .joinToString(separator = "\n").take(5800)
    }

    fun show(context: Context) {
        val he = L10n.lang == "he"
        val crashFile = File(context.noBackupFilesDir, "pilot-crash.txt")

        // Offer a crash report saved within the last week, capped at 6000 characters.
        val diagnostics = try {
            // The file is used only if it exists and was modified less than 604,800,000 ms (seven
            // days) ago; any read error also yields an empty string.
            if (crashFile.exists() && System.currentTimeMillis() - crashFile.lastModified() < 7L * 24 * 60 * 60 * 1000) {
                crashFile.readText().take(6000)
            } else ""
        } catch (e: Exception) {
            ""
        }
        // The extra crash paragraph is appended only when recent diagnostics were found.
        val message = (if (he)
            "ייפתח טופס באתר Mathlon. גרסת המשחק, דגם המכשיר וגרסת Android ימולאו לעיונכם. תוכלו לערוך אותם, לצרף צילום ולשלוח רק לאחר אישור. לא מצורפים שם הילד או תשובות לימודיות."
        else "The Mathlon website will open. Game version, device model and Android version will be filled for review. You can edit them, attach a screenshot and submit only after confirmation. No child name or learning answers are attached.") +
            if (diagnostics.isNotEmpty()) (if (he) "\n\nנשמרו פרטים טכניים של קריסה אחרונה. בטופס תוכלו לבחור אם לצרף אותם." else "\n\nRecent crash diagnostics are available. You can choose whether to attach them.") else ""

        // The diagnostics text is captured when the dialog is built, so a later change to the file
        // does not affect what the button sends.
        AlertDialog.Builder(context)
            .setTitle(if (he) "פידבק ודיווח תקלה" else "Feedback and bug report")
            .setMessage(message)
            .setNegativeButton(if (he) "ביטול" else "Cancel", null)
            .setPositiveButton(if (he) "פתיחת הטופס" else "Open form") { d, w ->
                openFeedbackForm(diagnostics, context, he, d, w)
            }
            .show()
    }
}
