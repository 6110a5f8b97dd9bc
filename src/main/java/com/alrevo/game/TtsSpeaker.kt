package com.alrevo.game

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Shared text-to-speech for math exercises and game encouragement, in the current L10n language.
 */
class TtsSpeaker(context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pendingText: String? = null
    private var utteranceId = 0
    private var cheerCounter = 0
    private var appliedLang = ""

    var enabled = true

    init {
        try {
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    ready = true
                    applyLocale()
                    // ready is already true here, so this speak call plays the text instead of
                    // storing it again.
                    pendingText?.let { speak(it) }
                } else { tts = null; ready = false }
                // Cleared on both success and failure so a stored text is never replayed twice.
                pendingText = null
            }
        } catch (_: Exception) { tts = null }
    }

    private fun applyLocale() {
        val t = tts ?: return
        appliedLang = L10n.lang
        // Any failure from the engine leaves the speaker not ready instead of crashing the game.
        val res: Int = try {
            t.setLanguage(speechLocale())
        } catch (_: Exception) {
            TextToSpeech.LANG_NOT_SUPPORTED
        }
        // Any other setLanguage result counts as usable.
        ready = res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED
    }

    private fun speechLocale(): Locale = when (L10n.lang) {
        "he" -> Locale("he", "IL"); "ar" -> Locale("ar"); "ru" -> Locale("ru", "RU")
        "fr" -> Locale.FRANCE; else -> Locale.US
    }

    /** Math question or number sequence → spoken sentence in the current UI language. */
    fun buildSpokenSentence(question: String): String = when (L10n.lang) {
        "he" -> if (question.contains(",")) {
            // A comma marks a number sequence, e.g. "2, 4, 6, ?" becomes "2, 4, 6".
            val sequence = question.replace("?", "").trim().trimEnd(',').trim()
            "$sequence. מה המספר הבא?"
        } else {
            // "3 + 4 = ?" becomes "3 + 4".
            val expr = question.replace("= ?", "").replace("=", "").replace("?", "").trim()
            // Fraction prefixes are replaced before the plain "×", so "½ × 8" is read as "half of
            // 8" and not "½ times 8". Both the Unicode minus and ASCII "-" are read as minus, and
            // before the prefixes, so the "-" of "מ-" stays.
            val spoken = expr.replace("−", " פחות ").replace("-", " פחות ")
                .replace("½ × ", "חצי מ-").replace("⅓ × ", "שליש מ-").replace("¼ × ", "רבע מ-")
                .replace("+", " ועוד ")
                .replace("×", " כפול ").replace("÷", " לחלק ל-").trim()
            "כמה זה $spoken?"
        }
        "ar" -> if (question.contains(",")) {
            val sequence = question.replace("?", "").trim().trimEnd(',').trim()
            "$sequence. ما هو الرقم التالي؟"
        } else {
            val expr = question.replace("= ?", "").replace("=", "").replace("?", "").trim()
            val spoken = expr
                .replace("½ × ", "نصف ").replace("⅓ × ", "ثلث ").replace("¼ × ", "ربع ")
                .replace("+", " زائد ").replace("−", " ناقص ").replace("-", " ناقص ")
                .replace("×", " في ").replace("÷", " تقسيم على ").trim()
            "كم يساوي $spoken؟"
        }
        "ru" -> if (question.contains(",")) {
            val sequence = question.replace("?", "").trim().trimEnd(',').trim()
            "$sequence. Какое число следующее?"
        } else {
            val expr = question.replace("= ?", "").replace("=", "").replace("?", "").trim()
            val spoken = expr
                .replace("½ × ", "половина от ").replace("⅓ × ", "треть от ").replace("¼ × ", "четверть от ")
                .replace("+", " плюс ").replace("−", " минус ").replace("-", " минус ")
                .replace("×", " умножить на ").replace("÷", " разделить на ").trim()
            "Сколько будет $spoken?"
        }
        "fr" -> if (question.contains(",")) {
            val sequence = question.replace("?", "").trim().trimEnd(',').trim()
            "$sequence. Quel est le nombre suivant ?"
        } else {
            val expr = question.replace("= ?", "").replace("=", "").replace("?", "").trim()
            val spoken = expr
                .replace("½ × ", "la moitié de ").replace("⅓ × ", "un tiers de ").replace("¼ × ", "un quart de ")
                .replace("+", " plus ").replace("−", " moins ").replace("-", " moins ")
                .replace("×", " fois ").replace("÷", " divisé par ").trim()
            "Combien font $spoken ?"
        }
        else -> if (question.contains(",")) {
            val sequence = question.replace("?", "").trim().trimEnd(',').trim()
            "$sequence. What comes next?"
        } else {
            val expr = question.replace("= ?", "").replace("=", "").replace("?", "").trim()
            val spoken = expr.replace("½ × ", "half of ").replace("⅓ × ", "a third of ").replace("¼ × ", "a quarter of ")
                .replace("+", " plus ").replace("−", " minus ").replace("-", " minus ")
                .replace("×", " times ").replace("÷", " divided by ").trim()
            "How much is $spoken?"
        }
    }

    fun speak(text: String) {
        if (!enabled || text.isEmpty()) return
        val t = tts ?: return
        // Before the engine has started (no locale applied yet) only the latest text is kept; the
        // init callback speaks it once.
        if (!ready && appliedLang.isEmpty()) { pendingText = text; return }
        // The UI language may change after init, so the locale is re-applied lazily. If the new
        // language is unsupported, ready turns false and the text is dropped below, until a
        // supported language is chosen again.
        if (appliedLang != L10n.lang) applyLocale()
        if (!ready) return
        // QUEUE_FLUSH cuts off whatever is still playing, and each call gets a distinct utterance
        // id.
        try { t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts_${utteranceId++}") } catch (_: Exception) {}
    }

    fun speakExercise(question: String) { if (!enabled) return; speak(buildSpokenSentence(question)) }
    fun speakEncouragement(success: Boolean) {
        if (!enabled) return
        val list = if (success) successPhrases(L10n.lang) else encouragePhrases(L10n.lang)
        // Cycles through the phrases in order. The extra "+ size, % size" keeps the index
        // non-negative once the counter wraps past Int.MAX_VALUE, e.g. -5 % 4 = -1, then (-1 + 4)
        // % 4 = 3.
        speak(list[(cheerCounter++ % list.size + list.size) % list.size])
    }

    fun stop() { pendingText = null; try { tts?.stop() } catch (_: Exception) {} }
    /**
     * With tts null afterwards, speak calls return without doing anything.
     */
    fun release() { stop(); try { tts?.shutdown() } catch (_: Exception) {}; tts = null; ready = false }

    private fun successPhrases(lang: String): Array<String> = when (lang) {
        "he" -> arrayOf("כל הכבוד!", "מצוין!", "יופי!", "כל הכבוד לך!")
        "ru" -> arrayOf("Молодец!", "Отлично!", "Прекрасно!", "Здорово!")
        "ar" -> arrayOf("أحسنت!", "رائع!", "ممتاز!", "عمل جيد!")
        "fr" -> arrayOf("Bravo !", "Super !", "Excellent !", "Bien joué !")
        else -> arrayOf("Well done!", "Great job!", "Awesome!", "You did it!")
    }
    private fun encouragePhrases(lang: String): Array<String> = when (lang) {
        "he" -> arrayOf("כמעט!", "נסה שוב!", "עוד קצת!", "אתה יכול!")
        "ru" -> arrayOf("Почти!", "Попробуй ещё!", "Так близко!", "Ты сможешь!")
        "ar" -> arrayOf("تقريباً!", "حاول مرة أخرى!", "اقتربت!", "يمكنك ذلك!")
        "fr" -> arrayOf("Presque !", "Essaie encore !", "Tout près !", "Tu peux le faire !")
        else -> arrayOf("Almost!", "Try again!", "So close!", "You can do it!")
    }
}
