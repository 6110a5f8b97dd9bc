/*
 * Shows a localized menu of actions on one profile's local learning data: sharing a report image
 * through the caller's callback, exporting the answer journal as a JSON file, deleting that
 * journal, or opening feedback. Export and delete each open a second confirmation dialog, and
 * LearningJournal is called only from its positive button. The export result is posted to the main
 * looper before any dialog or activity is started, and both its failure paths end in the same
 * error dialog.
 */
package com.alrevo.game

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider

object LearningJournalUi {
    fun show(context: Context, profile: Int, shareImage: () -> Unit) {
        // Hebrew text is used only when L10n.lang is exactly "he"; every other language value gets
        // the English strings.
        val he = L10n.lang == "he"
        val builder = AlertDialog.Builder(context).setTitle(if (he) "דוח ומעקב מקומי" else "Local learning report")
        val items = if (he) {
            arrayOf("שיתוף דוח כתמונה", "ייצוא התשובות למרכז ההורים", "מחיקת יומן התשובות המקומי", "פידבק ודיווח על תקלה")
        } else {
            arrayOf("Share report image", "Export answers to parent portal", "Delete local answer journal", "Feedback and bug report")
        }
        // which is the tapped row's index, so both item arrays must keep the same order as the
        // branches 0 to 3 below.
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> shareImage()
                1 -> AlertDialog.Builder(context)
                    .setTitle(if (he) "ייצוא תשובות" else "Export answers")
                    .setMessage(
                        if (he) "הקובץ מכיל שאלות ותשובות של הפרופיל הנוכחי, ללא שם הילד. הוא אינו נשלח אוטומטית. בחרו בעצמכם היכן לשמור או עם מי לשתף. נשמרים עד 2,000 תרגילים מ־90 הימים האחרונים, החל מהעדכון הזה."
                        else "This file contains this profile's questions and answers, without the child's name. Nothing is sent automatically. Choose where to save or share it. Up to 2,000 exercises from the last 90 days are retained, starting with this update."
                    )
                    .setNegativeButton(if (he) "ביטול" else "Cancel", null)
                    .setPositiveButton(if (he) "הכנת קובץ" else "Prepare file") { _, _ ->
                        LearningJournal.export(context, profile) { result ->
                            Handler(Looper.getMainLooper()).post {
                                // Posting to the main looper keeps the dialogs and startActivity
                                // on the UI thread, whichever thread export uses for its callback.
                                result.onSuccess { file ->
                                    try {
                                        // getUriForFile throws if the authority or the file's
                                        // folder is not covered by the app's FileProvider setup;
                                        // the catch turns that into the error dialog.
                                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                                        // The read grant lets whichever app the user picks open
                                        // the content URI without storage permission.
                                        val intent = Intent(Intent.ACTION_SEND).setType("application/json")
                                            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        context.startActivity(Intent.createChooser(intent, if (he) "שמירת דוח למרכז ההורים" else "Save learning report"))
                                    } catch (e: Exception) {
                                        error(context, he)
                                    }
                                }.onFailure { error(context, he) }
                            }
                        }
                    }.show()
                // Only the Delete button clears the journal; Cancel and dismissing leave it
                // untouched.
                2 -> AlertDialog.Builder(context)
                    .setTitle(if (he) "למחוק את יומן התשובות?" else "Delete the answer journal?")
                    .setMessage(
                        if (he) "היומן המפורט של הפרופיל הנוכחי יימחק. סיכומי הלמידה וההישגים במשחק יישארו. קבצים שכבר שיתפתם אינם נמחקים."
                        else "Detailed answers for this profile will be deleted. Game achievements and summaries remain. Previously shared copies are not deleted."
                    )
                    .setNegativeButton(if (he) "ביטול" else "Cancel", null)
                    .setPositiveButton(if (he) "מחיקה" else "Delete") { _, _ ->
                        LearningJournal.clearProfile(context, profile)
                    }.show()
                3 -> PilotFeedback.show(context)
            }
        }
        builder.setNegativeButton(if (he) "חזרה" else "Back", null).show()
    }

    /**
     * One generic message covers both a failed export and a failed share, so the exception detail
     * is not shown.
     */
    private fun error(context: Context, he: Boolean) {
        AlertDialog.Builder(context)
            .setMessage(if (he) "לא ניתן להכין או לשתף את הקובץ כרגע." else "The report could not be prepared or shared.")
            .setPositiveButton("OK", null)
            .show()
    }
}
