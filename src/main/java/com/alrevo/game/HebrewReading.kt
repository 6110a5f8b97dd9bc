/*
 * Builds random three-choice Hebrew reading questions from four fixed in-memory banks. generate
 * turns a clamped level into a call to one of four builders. Each builder draws one bank entry
 * with the caller's Random, shuffles the right answer together with its two distractors, and
 * records where the answer landed. All randomness comes from the passed Random, so a seeded
 * instance gives the same question sequence only while the order of draws stays unchanged. The
 * banks are read-only lists, and generate keeps no state between calls.
 */
package com.alrevo.game

import kotlin.random.Random

/**
 * Hebrew reading mode: multiple-choice word puzzles whose prompt and choices are plain text.
 * Level 1 = first letter / missing letter, level 2 = sentence completion,
 * level 3 = mostly antonyms with an occasional sentence.
 */
object HebrewReading {

    /**
     * choices and correctIndex belong together: correctIndex is the position of the right answer
     * in choices after shuffling, so callers must check the picked index against it and not
     * against any bank order.
     */
    data class Question(
        val prompt: String,
        val choices: List<String>,     // 3 options (letters or words)
        val correctIndex: Int,
        /** Full correct word or phrase — spoken as feedback. */
        val spoken: String,
    )

    /** Offered only for Hebrew. */
    fun availableFor(lang: String): Boolean = lang == "he"

    /**
     * Generate a question for [level] (clamped to 1‑3). Level 1 = first letter / missing letter,
     * level 2 = sentence completion, level 3 = antonym — so the modes act as difficulty tiers.
     */
    fun generate(level: Int, rnd: Random): Question {
        // Out-of-range levels are clamped, not rejected: a level of 0 or below plays as level 1,
        // and 7 plays as level 3.
        return when (level.coerceIn(1, 3)) {
            // nextBoolean takes one value from rnd before the builder draws its entry, so with a
            // fixed seed, reordering these draws changes which questions appear.
            1 -> if (rnd.nextBoolean()) firstLetter(rnd) else missingLetter(rnd)
            // In the else branch below, nextInt(4) == 0 holds for one of four equally likely
            // values, so level 3 gives a sentence about one time in four and an antonym otherwise.
            2 -> sentence(rnd)
            else -> if (rnd.nextInt(4) == 0) sentence(rnd) else opposite(rnd)   // mostly antonyms
        }
    }

    /** Sentence completion — a sentence with one blank ("___"), the right word and two wrong ones. */
    data class Sentence(val text: String, val answer: String, val distractor1: String, val distractor2: String)

    private fun firstLetter(rnd: Random): Question {
        /**
         * nextInt(size) throws on a size of zero, so each bank must be non-empty. word[0] also
         * needs a non-empty word.
         */
        val item = firstLetterBank[rnd.nextInt(firstLetterBank.size)]
        /**
         * The shuffle uses the same rnd, so both the entry draw and the choice order follow the
         * caller's seed.
         */
        val options = mutableListOf(item.word[0], item.distractor1, item.distractor2).also { it.shuffle(rnd) }
        /**
         * correctIndex comes from indexOf after the shuffle, which returns the first match. A
         * distractor equal to the answer would hide the answer's position, so each entry's
         * distractors differ from its answer.
         */
        return Question(
            prompt = "באיזו אות מתחילה המילה ${item.word}?",
            choices = options.map { it.toString() },
            correctIndex = options.indexOf(item.word[0]),
            spoken = item.word,
        )
    }

    private fun missingLetter(rnd: Random): Question {
        val item = missingLetterBank[rnd.nextInt(missingLetterBank.size)]
        // at must lie in 0 until word.length, or both word[at] and the substring calls below
        // throw.
        val correct = item.word[item.at]
        // Worked example: with at = 1 in a three-letter word, substring(0, 1) keeps letter 0, the
        // square stands in for letter 1, and substring(2) keeps letter 2. The shown word therefore
        // keeps its length.
        val shown = item.word.substring(0, item.at) + "◻" + item.word.substring(item.at + 1)
        val options = mutableListOf(correct, item.distractor1, item.distractor2).also { it.shuffle(rnd) }
        return Question(
            prompt = "איזו אות חסרה?  $shown",
            choices = options.map { it.toString() },
            correctIndex = options.indexOf(correct),
            spoken = item.word,
        )
    }

    private fun opposite(rnd: Random): Question {
        val item = oppositeBank[rnd.nextInt(oppositeBank.size)]
        val options = mutableListOf(item.answer, item.distractor1, item.distractor2).also { it.shuffle(rnd) }
        // Here the spoken feedback joins the prompt word and its answer in one phrase, while the
        // letter modes speak only the whole word.
        return Question(
            prompt = "מה ההפך של ${item.word}?",
            choices = options,
            correctIndex = options.indexOf(item.answer),
            spoken = "ההפך של ${item.word} הוא ${item.answer}",
        )
    }

    private fun sentence(rnd: Random): Question {
        val item = sentenceBank[rnd.nextInt(sentenceBank.size)]
        val options = mutableListOf(item.answer, item.distractor1, item.distractor2).also { it.shuffle(rnd) }
        // replace swaps every "___" for the answer, so a text with one blank is spoken as the
        // finished sentence. A text with no blank would be spoken unchanged.
        return Question(
            prompt = item.text,
            choices = options,
            correctIndex = options.indexOf(item.answer),
            spoken = item.text.replace("___", item.answer),
        )
    }

    // ── Word banks ────────────────────────

    data class FirstLetter(val word: String, val distractor1: Char, val distractor2: Char)
    /**
     * [at] is a zero-based index into [word]. The letter there is the answer, and [distractor1]
     * and [distractor2] are the wrong choices.
     */
    data class MissingLetter(val word: String, val at: Int, val distractor1: Char, val distractor2: Char)
    /**
     * word appears in the prompt, and answer is both the right choice and part of the spoken
     * feedback.
     */
    data class Opposite(val word: String, val answer: String, val distractor1: String, val distractor2: String)

    private val firstLetterBank = listOf(
        FirstLetter("אבא", 'ע', 'ה'),
        FirstLetter("אמא", 'ע', 'י'),
        FirstLetter("כלב", 'ח', 'ב'),
        FirstLetter("חתול", 'כ', 'ה'),
        FirstLetter("שמש", 'ס', 'ת'),
        FirstLetter("ירח", 'ע', 'ל'),
        FirstLetter("בית", 'ד', 'כ'),
        FirstLetter("ספר", 'ש', 'ז'),
        FirstLetter("מים", 'נ', 'ל'),
        FirstLetter("לחם", 'ר', 'ח'),
        FirstLetter("דג", 'ג', 'ז'),
        FirstLetter("פרח", 'ב', 'כ'),
        FirstLetter("עץ", 'א', 'צ'),
        FirstLetter("שולחן", 'ס', 'ת'),
        FirstLetter("כיסא", 'ק', 'ח'),
        FirstLetter("תפוח", 'ט', 'פ'),
    )

    /**
     * Each at is checked against its word's length only when missingLetter uses the entry.
     */
    private val missingLetterBank = listOf(
        MissingLetter("כלב", 1, 'ט', 'ג'),
        MissingLetter("חתול", 2, 'א', 'ב'),
        MissingLetter("שמש", 1, 'ג', 'צ'),
        MissingLetter("ספר", 1, 'ז', 'צ'),
        MissingLetter("בית", 2, 'ץ', 'ך'),
        MissingLetter("מים", 1, 'ג', 'ד'),
        MissingLetter("לחם", 1, 'ז', 'ס'),
        MissingLetter("פרח", 1, 'ז', 'ך'),
        MissingLetter("תפוח", 1, 'ג', 'ד'),
        MissingLetter("ילד", 1, 'ז', 'ט'),
        MissingLetter("ילדה", 2, 'ז', 'ט'),
        MissingLetter("עיפרון", 3, 'ב', 'ג'),
        MissingLetter("מחברת", 2, 'ג', 'ד'),
        MissingLetter("חלון", 1, 'ז', 'ט'),
        MissingLetter("דלת", 1, 'ז', 'צ'),
        MissingLetter("כדור", 2, 'ז', 'ג'),
    )

    /**
     * Each text holds exactly one "___" blank, which the prompt shows as is and the spoken
     * feedback fills with the answer.
     */
    private val sentenceBank = listOf(
        Sentence("ה___ נובח בחצר", "כלב", "חתול", "דג"),
        Sentence("ה___ זורחת ביום", "שמש", "מיטה", "נעל"),
        Sentence("הדג שוחה ב___", "מים", "חול", "אוויר"),
        Sentence("בלילה רואים את ה___", "ירח", "שולחן", "תיק"),
        Sentence("אני שותה ___ בבוקר", "חלב", "לחם", "נייר"),
        Sentence("ה___ עף גבוה בשמיים", "בלון", "כיסא", "ספר"),
        Sentence("שמים את הנעליים על ה___", "רגליים", "ידיים", "אוזניים"),
        Sentence("ה___ ירוק וגדל בגינה", "עץ", "ירח", "טלפון"),
        Sentence("אוכלים ___ בארוחת בוקר", "לחם", "חול", "גרב"),
        Sentence("ה___ מיילל על הגדר", "חתול", "כלב", "פיל"),
        Sentence("כותבים במחברת עם ___", "עיפרון", "מזלג", "כפית"),
        Sentence("ישנים בלילה על ה___", "מיטה", "שולחן", "מקרר"),
        Sentence("ה___ אדום ומתוק", "תפוח", "נעל", "כובע"),
        Sentence("פותחים את ה___ ונכנסים הביתה", "דלת", "מיטה", "צלחת"),
        Sentence("משחקים ב___ בחצר", "כדור", "מקרר", "שעון"),
        Sentence("ה___ נוסע על הכביש", "אוטו", "דג", "ספר"),
        Sentence("קוראים סיפור מתוך ___", "ספר", "כוס", "כרית"),
        Sentence("בחורף יורד ___ מהשמיים", "גשם", "חול", "דבש"),
    )

    /**
     * Only opposite reads this bank. Its answers and distractors are whole words, so they go into
     * choices without conversion.
     */
    private val oppositeBank = listOf(
        Opposite("גדול", "קטן", "רחב", "גבוה"),
        Opposite("חם", "קר", "רטוב", "מתוק"),
        Opposite("יום", "לילה", "בוקר", "צהריים"),
        Opposite("מהר", "לאט", "חזק", "רחוק"),
        Opposite("שמח", "עצוב", "עייף", "רעב"),
        Opposite("מלא", "ריק", "כבד", "פתוח"),
        Opposite("גבוה", "נמוך", "רחב", "עגול"),
        Opposite("פתוח", "סגור", "שבור", "חדש"),
        Opposite("חדש", "ישן", "נקי", "יפה"),
        Opposite("קל", "כבד", "רך", "חלק"),
        Opposite("רטוב", "יבש", "קר", "מלוח"),
        Opposite("חושך", "אור", "צל", "ערב"),
    )
}
