/*
 * Supplies user-facing text for the game in several languages from one table, where each key maps
 * to a list of translations. The only entry point, t, finds the active language's position in
 * L10n.LANGS and uses that number as an index into the key's list. Keys that are not in the table
 * are handed to L10n.t, so callers can ask for any key without knowing which source owns it. The
 * lists hold no language codes, so the order of entries in every list must match the order of
 * L10n.LANGS. Some strings carry format placeholders, and callers fill those in after lookup.
 */
package com.alrevo.game

/** UI copy in every supported language. */
object UxText {
    /**
     * Every list here holds five translations in the same order: English, Hebrew, Arabic, Russian,
     * then French. A new key needs all five in that order, because t picks an entry by position
     * alone and a short or reordered list would give the wrong language or fail. In each key that
     * has placeholders, every translation has the same number and kind of them in the same order,
     * so one format call works in every language. For example, summary_count has two %d and
     * remaining has three %d in all five entries. The map is private and read-only, so only t
     * reads it.
     */
    private val copy = mapOf(
        "max_upgrade" to listOf("Fully upgraded · +%d seconds", "שדרוג מרבי · תוספת %d שניות", "ترقية كاملة · زيادة %d ثانية", "Максимум · +%d секунд", "Amélioration maximale · +%d secondes"),
        "delete_child" to listOf("Delete %s? Their saved progress and purchases with game coins will be removed.", "למחוק את %s? ההתקדמות והרכישות במטבעות המשחק יימחקו.", "حذف %s؟ سيُحذف التقدم المحفوظ والمشتريات بعملات اللعبة.", "Удалить профиль %s? Прогресс и покупки за игровые монеты будут удалены.", "Supprimer %s ? La progression et les achats en pièces du jeu seront effacés."),
        "delete" to listOf("Delete profile", "מחיקת פרופיל", "حذف الملف", "Удалить профиль", "Supprimer le profil"),
        "edit" to listOf("Edit name", "עריכת שם", "تعديل الاسم", "Изменить имя", "Modifier le nom"),
        "reminders" to listOf("Daily reminder", "תזכורת יומית", "تذكير يومي", "Ежедневное напоминание", "Rappel quotidien"),
        "comfort" to listOf("Comfort", "נוחות", "الراحة", "Удобство", "Confort"),
        "motion" to listOf("Reduce motion & flashes", "הפחתת תנועה והבזקים", "تقليل الحركة والوميض", "Меньше движения и вспышек", "Réduire mouvements et flashs"),
        "help" to listOf("How to play", "איך משחקים?", "كيف نلعب؟", "Как играть", "Comment jouer"),
        "help_body" to listOf("Tap to jump. Tap again in the air for a second jump. Swipe down to duck. Solve a question to return to the run.", "נוגעים כדי לקפוץ. נגיעה נוספת באוויר מוסיפה קפיצה. מחליקים מטה כדי להתכופף. פותרים תרגיל כדי לחזור לריצה.", "المس للقفز، والمس مرة أخرى في الهواء للقفزة الثانية. اسحب لأسفل للانحناء. حل سؤالاً للعودة إلى الجري.", "Коснитесь экрана для прыжка, ещё раз в воздухе — для второго. Проведите вниз, чтобы пригнуться. Решите задачу, чтобы вернуться к бегу.", "Touchez pour sauter, puis à nouveau en l’air pour un second saut. Glissez vers le bas pour vous baisser. Résolvez une question pour reprendre la course."),
        "try_run" to listOf("Try jumping", "ננסה לקפוץ", "جرّب القفز", "Попробовать прыжки", "Essayer de sauter"),
        "try_math" to listOf("Try a question", "ננסה תרגיל", "جرّب سؤالاً", "Попробовать задачу", "Essayer une question"),
        "welcome" to listOf("Let's get ready", "בואו נתחיל", "لنستعد", "Подготовимся", "Préparons-nous"),
        "choose_language" to listOf("Choose your language", "באיזו שפה משחקים?", "اختر اللغة", "Выберите язык", "Choisissez la langue"),
        "choose_age" to listOf("Choose the child's age", "מה גיל הילד או הילדה?", "اختر عمر الطفل", "Выберите возраст ребёнка", "Choisissez l’âge de l’enfant"),
        "continue" to listOf("Continue", "המשך", "متابعة", "Продолжить", "Continuer"),
        "finish" to listOf("Finish practice", "סיום תרגול", "إنهاء التدريب", "Завершить тренировку", "Terminer l’entraînement"),
        "summary" to listOf("Practice summary", "סיכום התרגול", "ملخص التدريب", "Итоги тренировки", "Bilan de l’entraînement"),
        "summary_count" to listOf("%d solved · %d coins", "%d תרגילים נפתרו · %d מטבעות", "تم حل %d · %d عملة", "Решено: %d · Монеты: %d", "%d résolus · %d pièces"),
        "review" to listOf("Practice mistakes", "תרגול טעויות", "تدريب على الأخطاء", "Работа над ошибками", "Revoir les erreurs"),
        "no_errors" to listOf("No mistakes to review yet", "עדיין אין טעויות לתרגול חוזר", "لا توجد أخطاء للمراجعة بعد", "Пока нет ошибок для повторения", "Pas encore d’erreurs à revoir"),
        "review_hint" to listOf("New questions from topics you found difficult", "תרגילים חדשים בנושאים שהיו מאתגרים", "أسئلة جديدة في المواضيع التي صعبت عليك", "Новые задачи по сложным для вас темам", "De nouvelles questions sur les sujets difficiles"),
        "solution" to listOf("Let's work it out", "נפתור יחד", "لنحلها معاً", "Разберём решение", "Résolvons ensemble"),
        "retry" to listOf("Try this question again", "ננסה שוב את התרגיל", "حاول هذا السؤال مجدداً", "Попробовать задачу снова", "Réessayer cette question"),
        "next_question" to listOf("Next question", "לתרגיל הבא", "السؤال التالي", "Следующая задача", "Question suivante"),
        "answer" to listOf("Correct answer: %s", "התשובה הנכונה: %s", "الإجابة الصحيحة: %s", "Правильный ответ: %s", "Bonne réponse : %s"),
        "hint_add" to listOf("Add the two groups. For subtraction, start with the first group and take away the second.", "בחיבור מצרפים את שתי הקבוצות. בחיסור מתחילים בקבוצה הראשונה ומורידים ממנה את השנייה.", "اجمع المجموعتين. للطرح، ابدأ بالمجموعة الأولى واحذف منها الثانية.", "При сложении объедините две группы. При вычитании уберите вторую группу из первой.", "Pour additionner, réunissez les deux groupes. Pour soustraire, retirez le second du premier."),
        "hint_mult" to listOf("Multiplication counts equal groups. Add the same amount once for each group.", "כפל סופר קבוצות שוות. מחברים את אותה הכמות פעם אחת לכל קבוצה.", "الضرب يعد مجموعات متساوية. اجمع الكمية نفسها مرة لكل مجموعة.", "Умножение считает равные группы. Складывайте одинаковое количество для каждой группы.", "La multiplication compte des groupes égaux. Additionnez la même quantité pour chaque groupe."),
        "hint_div" to listOf("Share the total equally between the groups. Count how much each group gets.", "מחלקים את הכמות לקבוצות שוות ובודקים כמה יש בכל קבוצה.", "وزّع العدد بالتساوي على المجموعات واحسب نصيب كل مجموعة.", "Разделите общее количество поровну между группами и посчитайте долю каждой.", "Partagez le total en groupes égaux et comptez la quantité dans chaque groupe."),
        "hint_fraction" to listOf("Divide the whole into equal parts, then count the requested parts.", "מחלקים את השלם לחלקים שווים ולוקחים את מספר החלקים המבוקש.", "قسّم الكل إلى أجزاء متساوية ثم عد الأجزاء المطلوبة.", "Разделите целое на равные части, затем возьмите нужное число частей.", "Divisez le tout en parts égales, puis comptez les parts demandées."),
        "hint_sequence" to listOf("Compare consecutive numbers. Find the change and apply it to the last number.", "משווים בין מספרים סמוכים, מגלים את השינוי וממשיכים אותו מהמספר האחרון.", "قارن الأعداد المتتالية واكتشف التغيير ثم طبقه على العدد الأخير.", "Сравните соседние числа, найдите изменение и примените его к последнему числу.", "Comparez les nombres voisins, trouvez la variation et appliquez-la au dernier nombre."),
        "hint_clock" to listOf("The short hand shows the hour. Move it to the hour in the question, or type that hour.", "המחוג הקצר מראה את השעה. מזיזים אותו לשעה שבשאלה או מקלידים אותה.", "العقرب القصير يدل على الساعة. حرّكه إلى الساعة المطلوبة أو اكتبها.", "Короткая стрелка показывает час. Передвиньте её на нужный час или введите число.", "La petite aiguille indique l’heure. Déplacez-la vers l’heure demandée ou saisissez cette heure."),
        "hint_reading" to listOf("Read the question again and compare each word with the requested sound or meaning.", "קוראים שוב את השאלה ומשווים כל מילה לצליל או למשמעות המבוקשים.", "اقرأ السؤال مجدداً وقارن كل كلمة بالصوت أو المعنى المطلوب.", "Прочитайте вопрос ещё раз и сравните слова с нужным звуком или значением.", "Relisez la question et comparez chaque mot au son ou au sens demandé."),
        "hint_general" to listOf("Read the question one step at a time. Use objects or a drawing to check your answer.", "קוראים את השאלה שלב אחר שלב. אפשר להיעזר בחפצים או בציור כדי לבדוק את התשובה.", "اقرأ السؤال خطوة بخطوة واستعن بأشياء أو رسم للتحقق.", "Разберите вопрос по шагам. Используйте предметы или рисунок для проверки.", "Lisez la question étape par étape. Utilisez des objets ou un dessin pour vérifier."),
        "restart" to listOf("Start again", "התחלה מחדש", "البدء مجدداً", "Начать заново", "Recommencer"),
        "leave_run" to listOf("Leave this run? Its unfinished progress will be lost.", "לעזוב את הריצה? ההתקדמות בריצה שטרם הסתיימה תאבד.", "مغادرة هذه الجولة؟ سيُفقد تقدم الجولة غير المكتملة.", "Выйти из забега? Прогресс незавершённого забега будет потерян.", "Quitter cette course ? La progression de la course inachevée sera perdue."),
        "remaining" to listOf("%d / %d · %d remaining", "%d מתוך %d · עוד %d להשלמה", "%d من %d · يتبقى %d", "%d из %d · осталось %d", "%d sur %d · reste %d"),
        "filters" to listOf("Filter activity", "סינון פעילות", "تصفية النشاط", "Фильтр активности", "Filtrer l’activité"),
        "all" to listOf("All", "הכול", "الكل", "Всё", "Tout"),
        "today" to listOf("Today", "היום", "اليوم", "Сегодня", "Aujourd’hui"),
        "week" to listOf("Last 7 days", "7 ימים אחרונים", "آخر 7 أيام", "Последние 7 дней", "7 derniers jours"),
        "run" to listOf("Running", "ריצה", "الجري", "Бег", "Course"),
        "practice" to listOf("Practice", "תרגול", "التدريب", "Тренировка", "Entraînement"),
        "history_scope" to listOf("Filtered views use the latest 2,000 recorded exercises. Older records have no date or activity type.", "הסינון מבוסס על 2,000 התרגילים האחרונים שנשמרו. לרשומות ישנות אין תאריך או סוג פעילות.", "التصفية تشمل آخر 2000 تمرين محفوظ. السجلات القديمة بلا تاريخ أو نوع نشاط.", "Фильтры охватывают последние 2000 задач. У старых записей нет даты и типа активности.", "Les filtres couvrent les 2 000 derniers exercices enregistrés. Les anciens n’ont ni date ni type d’activité."),
        "reset_scope" to listOf("Clear exercise results and history? Daily activity, learning difficulty, coins and achievements will stay saved.", "למחוק תוצאות והיסטוריית תרגילים? הפעילות היומית, רמת הלמידה, המטבעות וההישגים יישארו שמורים.", "مسح نتائج التمارين وسجلها؟ سيبقى النشاط اليومي ومستوى التعلم والعملات والإنجازات محفوظة.", "Очистить результаты и историю задач? Дневная активность, сложность, монеты и достижения сохранятся.", "Effacer les résultats et l’historique ? L’activité quotidienne, la difficulté, les pièces et les succès seront conservés."),
        "enough_data" to listOf("Solve at least 5 exercises in a topic for a useful recommendation.", "כדאי לפתור לפחות 5 תרגילים בנושא כדי לקבל המלצה מבוססת.", "حل 5 تمارين على الأقل في موضوع للحصول على توصية مفيدة.", "Решите хотя бы 5 задач по теме, чтобы получить полезную рекомендацию.", "Résolvez au moins 5 exercices d’un sujet pour obtenir un conseil utile."),
        "recommend" to listOf("Worth practicing: %s", "כדאי לתרגל: %s", "يُستحسن تدريب: %s", "Стоит потренировать: %s", "À travailler : %s"),
        "strength" to listOf("Doing well in: %s", "הצלחה יפה בנושא: %s", "أداء جيد في: %s", "Хорошие результаты: %s", "De bons résultats en : %s"),
        "legacy" to listOf("Older record · date unavailable", "רשומה ישנה · התאריך אינו זמין", "سجل قديم · التاريخ غير متاح", "Старая запись · дата неизвестна", "Ancien exercice · date inconnue"),
        "zoom" to listOf("Read full text", "קריאת הטקסט המלא", "قراءة النص الكامل", "Прочитать весь текст", "Lire le texte intégral"),
        "key_delete" to listOf("Delete last digit", "מחיקת הספרה האחרונה", "حذف آخر رقم", "Удалить последнюю цифру", "Effacer le dernier chiffre"),
        "key_submit" to listOf("Check answer", "בדיקת תשובה", "تحقق من الإجابة", "Проверить ответ", "Vérifier la réponse"),
        "pause" to listOf("Pause", "השהיה", "إيقاف مؤقت", "Пауза", "Pause"),
        "preview" to listOf("Preview", "תצוגה מקדימה", "معاينة", "Предпросмотр", "Aperçu")
    )

    /** Returns the string for the active language, or the L10n translation as fallback. */
    fun t(key: String): String {
        // The key lookup is an exact string match on the map. When the key is missing, the method
        // returns at once with L10n.t(key), and the language index is never computed. Keys such as
        // shared labels that exist only in L10n therefore still resolve through this object. A
        // misspelled key also goes to L10n rather than failing here, so a typo can go unnoticed
        // until the screen shows whatever L10n returns for it.
        val values = copy[key] ?: return L10n.t(key)
        // indexOf returns -1 when L10n.lang is not in L10n.LANGS, and coerceAtLeast(0) turns that
        // into 0, so an unknown language falls back to the first entry, the English text. For
        // example, if L10n.lang sits third in LANGS, the index is 2 and the third entry, the
        // Arabic text, is returned. If it is missing, the index becomes 0 and "Continue" is
        // returned for the continue key. The index is used without an upper-bound check, so
        // L10n.LANGS must not list more languages than each list here holds.
        return values[L10n.LANGS.indexOf(L10n.lang).coerceAtLeast(0)] ?: L10n.t(key)
    }
}
