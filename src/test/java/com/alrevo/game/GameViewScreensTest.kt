/*
 * Drives GameView's menu screens without a real display. Helpers build a GameView, give it a
 * screen size, go to the menu, then press labelled nodes with tapNode; tests call frame() before
 * searching MenuSemantics.nodes for a label. Labels are built with L10n.t and UxText.t, so
 * expectations follow the current language. setUp marks onboarding and tutorial done, sets mathAge
 * and empties FileProvider's cache; tearDown puts back the global language and colour mode that
 * some tests change. Coins, stickers, stats and settings are read back through fresh manager
 * instances, which shows each change was stored.
 */
package com.alrevo.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** GameView's other screens, reached from the menu by taps (GameViewSteps): 1600×800 px, 1/60 s per update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
class GameViewScreensTest {
    /**
     * A getter, so each use returns the current test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Onboarding and tutorial are marked done before any GameView is built.
        SettingsManager(app).apply { onboardingDone = true; tutorialDone = true; mathAge = 2 }
        // FileProvider keeps the first test's cache folder in a static map; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        // L10n.lang and ColorAccessibility.mode are globals, and the settings test changes both.
        L10n.lang = "en"
        ColorAccessibility.mode = 0
    }

    @Test
    fun aPurchaseInTheShopSpendsCoins() {
        CoinShopManager(app).addCoins(600)
        val v = menu()
        v.tapNode(L10n.t("btn_shop"))
        assertEquals(GameState.SHOP, v.gameState)
        val buy = L10n.t("ui_buy_price").format(500)
        // The first tap opens a dialog (Back closes it in backInsideAScreenClosesItsDialogFirst);
        // the second, on the same label, buys: 600 − 500 leaves 100.
        v.tapNode(buy)
        v.tapNode(buy)
        assertEquals(100, CoinShopManager(app).getSpendableCoins())
        assertTrue(CoinShopManager(app).isUnlocked(CharacterType.NINJA))
        // The purchase also selects the new hero.
        assertEquals(CharacterType.NINJA, CharacterSelectManager(app).selectedCharacter)
        v.tapNode(L10n.t("back"))
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun aLockedHeroOpensTheShopWhichReturnsToTheHeroes() {
        val v = menu()
        v.tapNode(L10n.t("btn_heroes"))
        assertEquals(GameState.CHARACTER_SELECT, v.gameState)
        // A locked hero shows its price, and tapping it opens the shop.
        v.tapNode(L10n.t("ui_shop_price").format(500))
        assertEquals(GameState.SHOP, v.gameState)
        // Back from the shop returns to the hero list instead of the menu, so the shop remembers
        // which screen opened it.
        assertTrue(v.handleBack())
        assertEquals(GameState.CHARACTER_SELECT, v.gameState)
        v.tapNode(L10n.t("back"))
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun settingsPassTheParentGateAndPersistAfterARestart() {
        val v = menu()
        v.tapNode(L10n.t("btn_settings"))
        // Settings is reached only through the parent gate.
        assertEquals(GameState.PARENT_GATE, v.gameState)
        v.passGate()
        assertEquals(GameState.SETTINGS, v.gameState)
        // Each setting's label shows its current value, and a tap changes it: sound goes off,
        // English moves on to Hebrew, colour mode goes to high contrast and motion turns on, as
        // the checks after the restart confirm.
        v.tapNode("${L10n.t("sound")}: ${L10n.t("on")}")
        v.tapNode(L10n.t("ui_display"))
        v.tapNode("${L10n.t("language")}: English")
        v.tapNode("${L10n.t("acc_color")}: ${L10n.t("acc_off")}")
        v.tapNode(UxText.t("comfort"))
        v.tapNode("${UxText.t("motion")}: ${L10n.t("off")}")
        v.tapNode(L10n.t("back"))
        assertEquals(GameState.MENU, v.gameState)

        // The globals are reset before the new view is built, so the assertions below pass only if
        // the restarted view loads the saved values.
        L10n.lang = "en"; ColorAccessibility.mode = 0
        val restarted = GameView(app, null)
        assertFalse(restarted.soundManager.soundEnabled)
        assertEquals("he", L10n.lang)
        assertTrue(L10n.isRtl())
        assertEquals(ColorAccessibility.HIGH_CONTRAST, ColorAccessibility.mode)
        assertTrue(restarted.settings.reducedMotion)
    }

    @Test
    fun awardsShowUnlockedAchievementsAndOpenTheStickerAlbum() {
        val awards = AchievementManager(app)
        // Unlocks achievements through the manager before the view exists; the screen must then
        // show first_run as done and a count of 2 out of 12.
        awards.checkAchievements(150, 0, 0, 1, 1)
        val v = menu()
        v.tapNode(L10n.t("btn_awards"))
        assertEquals(GameState.ACHIEVEMENTS, v.gameState)
        v.frame()
        val first = awards.allAchievements.first { it.id == "first_run" }
        assertTrue(MenuSemantics.nodes.any { it.label == "✓ " + AchievementCopy.title(first) })
        assertTrue(MenuSemantics.nodes.any { it.label == "2 / 12" })
        v.tapNode(L10n.t("missions_title"))
        v.frame()
        // The missions tab lists the first mission under its own label.
        assertTrue(MenuSemantics.nodes.any { it.label == v.missionManager.label(v.missionManager.missions[0]) })
        v.tapNode(L10n.t("stickers_album"))
        assertEquals(GameState.STICKERS, v.gameState)
        v.tapNode(L10n.t("back"))
        assertEquals(GameState.ACHIEVEMENTS, v.gameState)
        assertTrue(v.handleBack())
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun aPracticeAnswerIsRecordedInMathStatsAndPaysCoins() {
        SettingsManager(app).apply { parentGate = false; practiceTopic = 0 }
        val v = learning()
        v.tapNode(L10n.t("btn_practice"))
        assertEquals(GameState.PRACTICE, v.gameState)
        // Answers the private challenge, read by reflection; the 60 following updates let the
        // answer's effects settle.
        v.answerRight(practiceChallenge(v))
        v.step(60)
        val stats = MathStats(app)
        // One practice answer shows up in topic stats, the daily goal, the coin balance and the
        // sticker album.
        assertEquals(1, stats.solvedTopic(0))
        assertEquals(1, DailyGoalManager(app).todayCount())
        assertTrue(CoinShopManager(app).getSpendableCoins() >= PracticeScreen.COIN_REWARD[0])
        assertTrue(StickerAlbum(app).isUnlocked("first_solve"))
        v.frame()
        assertTrue(MenuSemantics.nodes.any { it.label == L10n.t("sticker_new") })
        // Back shows the summary, whose Back leaves for Settings.
        assertTrue(v.handleBack())
        v.tapNode(L10n.t("back"))
        assertEquals(GameState.SETTINGS, v.gameState)
    }

    @Test
    fun theParentReportSharesItsImageAndResetsTheStats() {
        MathStats(app).recordSolvedTopic(0, 1, "2 + 3 = ?", 4f, "practice", 0)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SettingsManager(app).parentGate = false
        // Built on a real activity so the share dialog and the chooser can be started.
        val v = learning(GameView(activity, null))
        v.tapNode(L10n.t("parent_report_open"))
        assertEquals(GameState.PARENT_REPORT, v.gameState)
        v.frame()
        assertTrue(MenuSemantics.nodes.any { it.label == "${L10n.t("report_total_solved")}: 1" })
        // One answer in a topic is too few for a recommendation.
        assertTrue(MenuSemantics.nodes.any { it.label == UxText.t("enough_data") })
        v.tapNode(L10n.t("report_share"))
        // The share goes through the main looper; idling it makes the dialog appear, and the first
        // item is chosen.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(0)
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT; the report goes out as a PNG behind a
        // content URI.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.scheme)

        v.tapNode(L10n.t("report_reset"))
        // Resetting needs the confirm tap, after which the total is 0.
        v.tapNode(L10n.t("ui_reset_confirm"))
        assertEquals(0, MathStats(app).totalSolved())
        v.tapNode(L10n.t("report_back"))
        assertEquals(GameState.SETTINGS, v.gameState)
    }

    @Test
    fun theReportsExercisesTabFiltersByActivityAndOpensAnExercise() {
        MathStats(app).recordSolvedTopic(0, 1, "2 + 3 = ?", 4f, "practice", 1)
        // One solved practice exercise and one failed run exercise, in different topics.
        MathStats(app).recordFailedTopic(1, 2, "6 × 7 = ?", 9f, "run", 0)
        SettingsManager(app).parentGate = false
        val v = learning()
        v.tapNode(L10n.t("parent_report_open"))
        v.tapNode(L10n.t("ui_history"))
        v.tapNode(UxText.t("practice"))
        v.frame()
        // The practice filter hides the run exercise.
        assertFalse(MenuSemantics.nodes.any { it.label == "6 × 7 = ?" })
        v.tapNode("2 + 3 = ?")
        v.frame()
        // The opened exercise shows its wrong count and a correct mark.
        assertTrue(MenuSemantics.nodes.any { it.label == "${L10n.t("report_wrong")}: 1" })
        assertTrue(MenuSemantics.nodes.any { it.label == "✓ ${L10n.t("report_correct")}" })
        // Back closes the exercise before the report.
        assertTrue(v.handleBack())
        assertEquals(GameState.PARENT_REPORT, v.gameState)
    }

    @Test
    fun theCertificateSharesAndItsCloseRevivesTheRun() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val v = menu(GameView(activity, null))
        v.startGame()
        // The certificate is opened directly, with a pending award, over a started run; 30 updates
        // run before the tap.
        v.pendingAward = Certificate.Award("solve_10", "cert_award_solve_10", "cert_award_solve_10_sub", 1)
        v.certAnimTime = 0f
        v.gameState = GameState.CERTIFICATE
        v.step(30)
        v.tapNode(L10n.t("cert_share"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        v.tapNode(L10n.t("cert_close"))
        // Closing returns to the run and clears the award.
        assertEquals(GameState.PLAYING, v.gameState)
        assertNull(v.pendingAward)
    }

    @Test
    fun aDefeatedTopicBossCreditsItsReward() {
        SettingsManager(app).parentGate = false
        val v = learning()
        v.tapNode(L10n.t("boss_title"))
        assertEquals(GameState.TOPIC_SELECT, v.gameState)
        v.tapNode(L10n.t("topic_add_sub"))
        assertEquals(GameState.TOPIC_BOSS, v.gameState)
        v.step(75)
        // The fight gets 75 updates before three right answers and 130 after, by the end of which
        // the reward is credited and Settings is back.
        repeat(3) { v.answerRight(v.topicBoss) }
        v.step(130)
        // The balance started at 0, so it must equal the reward exactly.
        assertEquals(TopicBoss.COIN_REWARD, CoinShopManager(app).getSpendableCoins())
        assertEquals(GameState.SETTINGS, v.gameState)
        v.frame()
        assertTrue(MenuSemantics.nodes.any { it.label == L10n.t("boss_defeated") })
    }

    @Test
    fun theTopicChoiceIsSavedForRescues() {
        SettingsManager(app).parentGate = false
        val v = learning()
        v.tapNode(L10n.t("topics_choose_title"))
        assertEquals(GameState.TOPIC_SELECT, v.gameState)
        v.tapNode(L10n.t("topic_add_sub"))
        // The topic tap is saved at once: topic 0 is already disabled before Done is pressed.
        assertFalse(EnabledTopics(app).isEnabled(0))
        v.tapNode(L10n.t("ui_done"))
        assertEquals(GameState.SETTINGS, v.gameState)
    }

    @Test
    fun dressUpBuysAndWearsAnItem() {
        CoinShopManager(app).addCoins(300)
        val v = menu()
        v.frame()
        // A tap on the hero preview opens dressing up on the next update.
        v.tap(v.menuRenderer.charPreviewRect.centerX(), v.menuRenderer.charPreviewRect.centerY())
        v.step()
        assertEquals(GameState.AVATAR, v.gameState)
        v.tapNode(L10n.t("avatar_buy"))
        // 300 coins down to 50, so the first item costs 250.
        assertEquals(50, CoinShopManager(app).getSpendableCoins())
        assertTrue(AvatarCustomization(app).isWorn(AvatarCustomization.Item.HAT_PARTY))
        // Too few coins for the next one: nothing is spent.
        v.tapNode(L10n.t("avatar_buy"))
        assertEquals(50, CoinShopManager(app).getSpendableCoins())
        v.tapNode(L10n.t("back"))
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun aProfileSwitchRecreatesWithTheOtherChildsData() {
        CoinShopManager(app).addCoins(500)
        val v = menu()
        v.settings.parentGate = false
        var switched = 0
        // Counts calls to the profile-switch callback.
        v.setOnProfileSwitched { switched++ }
        learning(v)
        v.tapNode(L10n.t("profiles_title"))
        assertEquals(GameState.PROFILES, v.gameState)
        v.tapNode(L10n.t("profile_add"))
        v.tapNode(L10n.t("ui_choose"))
        // The switch is reported through the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, switched)
        // The added profile becomes active at index 1.
        assertEquals(1, ProfileManager(app).activeIndex())
        // The new profile has its own settings, so onboarding is marked done again before the next
        // view is built.
        SettingsManager(app).onboardingDone = true
        val other = menu()
        other.tapNode(L10n.t("btn_shop"))
        other.frame()
        // The 500 coins added earlier belong to the first profile; the new one shows a balance of
        // 0.
        assertTrue(MenuSemantics.nodes.any { it.label == L10n.t("ui_balance").format(0) })
    }

    // ── rules ──

    @Test
    fun aCancelledGateReturnsWhereItWasOpened() {
        val v = menu()
        v.tapNode(L10n.t("btn_settings"))
        // Cancel on the gate returns to the menu, and so does Back.
        v.tapNode(L10n.t("ui_cancel"))
        assertEquals(GameState.MENU, v.gameState)
        v.tapNode(L10n.t("btn_settings"))
        assertTrue(v.handleBack())
        assertEquals(GameState.MENU, v.gameState)
    }

    @Test
    fun theTapThatOpensAScreenDoesNotPressWhatLiesBelowIt() {
        val v = menu()
        v.frame()
        val shop = MenuSemantics.nodes.first { it.label == L10n.t("btn_shop") }.bounds
        // The press lands on the shop button, and the step after it opens the shop.
        v.touch(MotionEvent.ACTION_DOWN, shop.centerX(), shop.centerY())
        v.step()
        v.frame()
        // A release on the shop's first tab without its own press.
        val tab = MenuSemantics.nodes.first { it.label == L10n.t("tab_boosts") }.bounds
        // A release on the boosts tab with no press of its own.
        v.touch(MotionEvent.ACTION_UP, tab.centerX(), tab.centerY())
        v.step()
        v.frame()
        // The hero list is still shown, so the release did not switch the tab.
        assertTrue(MenuSemantics.nodes.any { it.label == L10n.t("ui_hero_0") })
    }

    @Test
    fun aCloudBackupWhileSignedOutAsksToSignIn() {
        SettingsManager(app).parentGate = false
        val v = learning()
        v.tapNode(L10n.t("cloud_backup"))
        v.frame()
        // Asking for a backup while signed out shows a prompt to sign in.
        assertTrue(MenuSemantics.nodes.any { it.label == L10n.t("cloud_signin") })
    }

    @Test
    fun aMessageStaysWithTheScreenThatSaidIt() {
        SettingsManager(app).parentGate = false
        val v = learning()
        v.tapNode(L10n.t("cloud_backup"))
        v.tapNode(L10n.t("back"))
        v.openScreen(GameState.AVATAR)
        v.frame()
        // The sign-in message from Settings does not appear on the next screen.
        assertFalse(MenuSemantics.nodes.any { it.label == L10n.t("cloud_signin") })
    }

    @Test
    fun rightToLeftMirrorsTheSettingsButtons() {
        SettingsManager(app).apply { parentGate = false; language = "he" }
        val v = menu()
        v.openScreen(GameState.SETTINGS)
        v.frame()
        val back = MenuSemantics.nodes.first { it.label == L10n.t("back") && it.clickable }.bounds
        // In Hebrew, Back's left edge lies past the middle of the screen, so the buttons are
        // mirrored.
        assertTrue(back.left > W / 2f)
    }

    @Test
    fun backInsideAScreenClosesItsDialogFirst() {
        CoinShopManager(app).addCoins(600)
        val v = menu()
        v.tapNode(L10n.t("btn_shop"))
        v.tapNode(L10n.t("ui_buy_price").format(500))
        // The first Back closes the buy dialog and stays in the shop; the second leaves for the
        // menu.
        assertTrue(v.handleBack())
        assertEquals(GameState.SHOP, v.gameState)
        assertTrue(v.handleBack())
        assertEquals(GameState.MENU, v.gameState)
        // The boss fight keeps Back.
        v.openScreen(GameState.TOPIC_BOSS)
        v.tapNode(L10n.t("topic_mult"))
        // Back returns true inside the fight but the state stays TOPIC_BOSS.
        assertTrue(v.handleBack())
        assertEquals(GameState.TOPIC_BOSS, v.gameState)
    }

    // ── helpers ──

    private fun menu(v: GameView = GameView(app, null)): GameView {
        // The size is set before toMenu so the menu is laid out for it.
        v.setScreenSize(W, H)
        v.toMenu()
        return v
    }

    /** Settings' learning tab, with the parent gate switched off beforehand. */
    private fun learning(v: GameView = GameView(app, null)): GameView {
        // A view still in LOADING has not reached the menu yet, so it is sent there first.
        if (v.gameState == GameState.LOADING) menu(v)
        v.openScreen(GameState.SETTINGS)
        v.tapNode(L10n.t("ui_learning"))
        return v
    }

    /** The gate with a PIN set, typed on its keypad. */
    private fun GameView.passGate() {
        // The PIN is set directly, then typed on the keypad through its digit labels.
        parentGate.pin = "1234"
        for (d in "1234") tapNode(d.toString())
        tapNode(L10n.t("ui_continue"))
    }

    /**
     * The challenge field is private; reflection reads the current one from the practice screen.
     */
    private fun practiceChallenge(v: GameView): MathChallenge =
        PracticeScreen::class.java.getDeclaredField("challenge").apply { isAccessible = true }.get(v.practiceScreen) as MathChallenge
}
