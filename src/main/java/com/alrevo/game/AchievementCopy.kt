/*
 * Picks the display title and description for an Achievement from the current L10n.lang. Arabic,
 * Russian and French look up lists by position, Hebrew uses inline branches, and any other
 * language returns the Achievement's own English fields. Titles are matched by id, while
 * descriptions are built from iconType and requirement, so a changed threshold shows up in the
 * translated text.
 */
package com.alrevo.game

/** Localized achievement strings for Arabic, Russian, French and Hebrew; other languages keep the English defaults. */
object AchievementCopy {
    /**
     * Each list must stay in ar, ru, fr order to match translationIndex; an id missing here falls
     * back to the English title.
     */
    private val titles: Map<String, List<String>> = mapOf(
        "first_run" to listOf("الخطوات الأولى", "Первые шаги", "Premiers pas"),
        "score_100" to listOf("بداية جيدة", "Хорошее начало", "Bien démarré"),
        "score_500" to listOf("عداء رائع", "Отличный бегун", "Belle course"),
        "score_1000" to listOf("إلى الأمام", "Вперёд!", "En avant"),
        "score_5000" to listOf("جولة أسطورية", "Легендарный забег", "Course légendaire"),
        "coins_50" to listOf("جامع العملات", "Коллекционер монет", "Collection de pièces"),
        "coins_100" to listOf("كنز ذهبي", "Золотой запас", "Trésor doré"),
        "combo_5" to listOf("سلسلة رائعة", "Отличная серия", "Belle série"),
        "combo_10" to listOf("بطل السلسلة", "Мастер серий", "Maître des séries"),
        "games_10" to listOf("مثابر", "Настойчивость", "Persévérance"),
        "games_50" to listOf("ذو خبرة", "Опытный игрок", "De l’expérience"),
        "all_chars" to listOf("مجموعة الشخصيات", "Коллекция героев", "Collection de héros"),
    )

    // Index into the ar/ru/fr translation lists, or -1 for any other language.
    private fun translationIndex(): Int = listOf("ar", "ru", "fr").indexOf(com.alrevo.game.L10n.lang)

    fun title(a: Achievement): String {
        if (translationIndex() >= 0) {
            // For example, lang "ru" gives index 1, which picks the second entry of the list for
            // that id; an unknown id yields null and so the English title.
            return titles[a.id]?.get(translationIndex()) ?: a.title
        }
        if (com.alrevo.game.L10n.lang != "he") return a.title
        // The else branch catches "all_chars" but also any id not listed, so a new achievement id
        // would get the characters title in Hebrew.
        return when (a.id) {
            "first_run" -> "צעדים ראשונים"
            "score_100" -> "התחלה טובה"
            "score_500" -> "ריצה מצוינת"
            "score_1000" -> "רצים קדימה"
            "score_5000" -> "ריצה אגדית"
            "coins_50" -> "אוספים מטבעות"
            "coins_100" -> "אוצר זהב"
            "combo_5" -> "רצף נהדר"
            "combo_10" -> "אלופי הרצף"
            "games_10" -> "מתמידים"
            "games_50" -> "בעלי ניסיון"
            else -> "אוסף הדמויות"
        }
    }

    fun description(a: Achievement): String {
        val langIdx = translationIndex()
        if (langIdx >= 0) {
            // The template is chosen by category, not id, and then indexed by langIdx; the last
            // branch covers ICON_CHARS and any unknown category.
            val fmt = when (a.iconType) {
                AchievementManager.ICON_RUN -> listOf("أكمل أول جولة", "Завершите первый забег", "Terminez une première course")
                AchievementManager.ICON_SCORE -> listOf("حقق %d نقطة في جولة واحدة", "Наберите %d очков за забег", "Obtenez %d points en une course")
                AchievementManager.ICON_COIN -> listOf("اجمع %d عملة في جولة واحدة", "Соберите %d монет за забег", "Ramassez %d pièces en une course")
                AchievementManager.ICON_COMBO -> listOf("حقق مضاعف سلسلة ×%d", "Достигните множителя ×%d", "Atteignez un multiplicateur ×%d")
                AchievementManager.ICON_GAMES -> listOf("العب %d جولة", "Сыграйте %d забегов", "Jouez %d courses")
                else -> listOf("افتح %d شخصيات", "Откройте %d героев", "Débloquez %d héros")
            }[langIdx]
            // The %d takes the threshold, e.g. ICON_SCORE with requirement 500 in French gives
            // "Obtenez 500 points en une course".
            return String.format(fmt, a.requirement)
        }
        if (com.alrevo.game.L10n.lang != "he") return a.description
        // Hebrew strings interpolate requirement directly instead of using format templates;
        // ICON_RUN's text ignores the threshold.
        return when (a.iconType) {
            AchievementManager.ICON_RUN -> "מסיימים ריצה ראשונה"
            AchievementManager.ICON_SCORE -> "מגיעים ל־${a.requirement} נקודות בריצה אחת"
            AchievementManager.ICON_COIN -> "אוספים ${a.requirement} מטבעות בריצה אחת"
            AchievementManager.ICON_COMBO -> "מגיעים למכפיל רצף ×${a.requirement}"
            AchievementManager.ICON_GAMES -> "משחקים ${a.requirement} ריצות"
            else -> "פותחים ${a.requirement} דמויות"
        }
    }
}
