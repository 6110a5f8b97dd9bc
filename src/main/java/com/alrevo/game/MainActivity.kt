/*
 * Builds the main game screen. It hides the system bars, creates the leaderboard, coin and
 * daily-bonus managers, sets up reminders, game services and analytics, then binds the views and
 * registers GameView callbacks. On game over, the callback records the score, reports it and fills
 * the overlay, which offers four actions: restart, share lastFinalScore, open scores or return to
 * the menu. Lifecycle calls and back presses are forwarded to GameView, and immersive mode is
 * applied again whenever the window regains focus. The managers are created before the bonus claim
 * and the callbacks because both use them.
 */
package com.alrevo.game

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var gameView: GameView
    private lateinit var gameOverOverlay: LinearLayout
    private lateinit var tvFinalScore: TextView
    private lateinit var tvFinalCoins: TextView
    private lateinit var tvTotalCoins: TextView
    private lateinit var tvBestScore: TextView
    private lateinit var tvNewRecord: TextView
    private lateinit var dailyBonusBanner: LinearLayout
    private lateinit var tvDailyBonus: TextView

    private lateinit var leaderboardManager: LeaderboardManager
    private lateinit var coinShopManager: CoinShopManager
    private lateinit var dailyBonusManager: DailyBonusManager

    /**
     * Holds the score of the last run that passed the two-player and auto-play checks. It stays 0
     * until such a run ends, and the share button reads it.
     */
    private var lastFinalScore = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Инсталляция первым делом, до любых view
        com.alrevo.game.PilotFeedback.install(this)
        setContentView(R.layout.activity_main)

        hideSystemUI()

        leaderboardManager = LeaderboardManager(this)
        coinShopManager = CoinShopManager(this)
        dailyBonusManager = DailyBonusManager(this)

        // Недельный отчёт по статистике
        com.alrevo.game.WeeklyReport(this)
            .checkAndNotify(com.alrevo.game.MathStats(this))

        // Ежедневное напоминание — по настройке
        if (SettingsManager(this).reminderEnabled) {
            DailyReminder.schedule(this)
        } else {
            DailyReminder.cancel(this)
        }

        // Игровые сервисы
        GameServices.init(this)

        // Init runs before the first logEvent so the app_open event goes through an initialised
        // manager.
        FirebaseManager.init(this)
        FirebaseManager.logEvent("app_open")

        gameView = findViewById(R.id.gameView)
        gameOverOverlay = findViewById(R.id.gameOverOverlay)
        tvFinalScore = findViewById(R.id.tvFinalScore)
        tvFinalCoins = findViewById(R.id.tvFinalCoins)
        tvTotalCoins = findViewById(R.id.tvTotalCoins)
        tvBestScore = findViewById(R.id.tvBestScore)
        tvNewRecord = findViewById(R.id.tvNewRecord)
        dailyBonusBanner = findViewById(R.id.dailyBonusBanner)
        tvDailyBonus = findViewById(R.id.tvDailyBonus)

        val btnPlayAgain: Button = findViewById(R.id.btnPlayAgain)
        val btnShare: Button = findViewById(R.id.btnShare)
        val btnScores: Button = findViewById(R.id.btnScores)
        val btnMenu: Button = findViewById(R.id.btnMenu)
        val btnDailyBonusClose: Button = findViewById(R.id.btnDailyBonusClose)

        // Ежедневный бонус
        val bonusResult = dailyBonusManager.checkAndClaim()
        // A null result means nothing is claimed on this start, so coins and banner visibility
        // stay untouched.
        if (bonusResult != null) {
            // The streak suffix appears only when the streak is above 1. For example, streak 3
            // appends " · " plus goal_streak formatted with 3, while streak 1 appends nothing.
            val streakText = if (bonusResult.streak > 1)
                " · " + L10n.t("goal_streak").format(bonusResult.streak)
            else ""
            tvDailyBonus.text = "🎁 " + L10n.t("daily_bonus_award").format(bonusResult.coinsEarned) + streakText
            // Coins are credited whether or not the banner is shown afterwards.
            coinShopManager.addCoins(bonusResult.coinsEarned)
            // Баннер показываем только после онбординга. Бонус всё равно начислен.
            dailyBonusBanner.visibility =
                if (SettingsManager(this).onboardingDone) View.VISIBLE else View.GONE
        }

        btnDailyBonusClose.setOnClickListener {
            dailyBonusBanner.visibility = View.GONE
        }

        // При старте забега скрываем баннер ежедневного бонуса
        gameView.setOnRunStarted {
            dailyBonusBanner.visibility = View.GONE
        }
        // Set explicitly because the game-over handler ignores runs while autoPlay is true.
        gameView.autoPlay = false

        gameView.setOnGameOver { score, coins ->
            // 2P режим — пропускаем стандартный экран гейм-овера.
            if (gameView.twoPlayer.active) return@setOnGameOver
            // Демо-автоплей не считается прогрессом игрока.
            if (gameView.autoPlay) return@setOnGameOver
            lastFinalScore = score
            // addScore stores the run and returns whether it beat the previous best. It runs
            // before getBestScore in the UI block, so the best shown already includes this run.
            val isNewRecord = leaderboardManager.addScore(score, coins)
            FirebaseManager.logEvent("game_over", mapOf("score" to score, "coins" to coins))
            // Отправка результата в таблицу рекордов и ачивка первого забега.
            GameServices.submitScore(this, score.toLong())
            GameServices.unlock(this, R.string.achievement_first_run)
            // The views are changed inside runOnUiThread, so this callback can be invoked from a
            // thread other than the UI thread.
            runOnUiThread {
                tvFinalScore.text = L10n.t("score") + ": " + score
                tvFinalCoins.text = L10n.t("coins") + ": +" + coins
                // Shows the spendable balance from coinShopManager, not the coins earned in this
                // run.
                tvTotalCoins.text = L10n.t("total") + ": " + coinShopManager.getSpendableCoins()
                tvBestScore.text = L10n.t("best") + ": " + leaderboardManager.getBestScore()
                tvNewRecord.visibility = if (isNewRecord) View.VISIBLE else View.GONE
                gameOverOverlay.visibility = View.VISIBLE
            }
        }

        // После воскрешения скрываем экран «Игра окончена»
        gameView.setOnReviveApplied {
            // Posted to the UI thread like the game-over update, so a revive hides the overlay
            // that the game-over callback showed.
            runOnUiThread { gameOverOverlay.visibility = View.GONE }
        }

        // По смене профиля — пересоздаём Activity.
        gameView.setOnProfileSwitched { recreate() }

        // Из меню «Рекорды» — сначала окно игровых сервисов.
        // Если его показать не удалось — fallback на свой LeaderboardActivity.
        gameView.setOnLeaderboardRequest {
            // showLeaderboard returns false when it could not open the services window, and only
            // then is LeaderboardActivity started.
            if (!GameServices.showLeaderboard(this)) {
                startActivity(Intent(this, LeaderboardActivity::class.java))
            }
        }

        btnPlayAgain.setOnClickListener {
            // The overlay is hidden before startGame so it does not cover the new run.
            gameOverOverlay.visibility = View.GONE
            gameView.startGame()
        }

        btnShare.setOnClickListener {
            // Uses the last counted score, so sharing before any counted run sends 0.
            val shareText = L10n.t("share_text").format(lastFinalScore) + " #Mathlon"
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            startActivity(Intent.createChooser(intent, "Share"))
        }

        btnScores.setOnClickListener {
            gameOverOverlay.visibility = View.GONE
            startActivity(Intent(this, LeaderboardActivity::class.java))
        }

        btnMenu.setOnClickListener {
            gameOverOverlay.visibility = View.GONE
            // Из «Игра окончена» в главное меню.
            gameView.returnToMenu()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // handleBack returns true when GameView consumed the press; only otherwise does the
        // default handling run.
        if (!gameView.handleBack()) super.onBackPressed()
    }

    private fun hideSystemUI() {
        // From API level R the insets controller hides both bar types, and a swipe shows them only
        // transiently. Older versions get the same effect from the deprecated systemUiVisibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
        // Keep-screen-on is added on every call, including each time focus returns.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can reappear after focus is lost to dialogs or other apps, so hiding is repeated
        // once focus is back.
        if (hasFocus) hideSystemUI()
    }

    override fun onPause() {
        super.onPause()
        gameView.onAppPause()
        // Best-effort: сохраняем прогресс в облако при уходе в фон, ошибки игнорируются.
        try {
            // The empty callback discards the save result, and any Throwable is swallowed so
            // leaving the app is never interrupted by a failed upload.
            if (CloudSave.isAvailable(this)) CloudSave.save(this) { }
        } catch (_: Throwable) {}
    }

    override fun onResume() {
        super.onResume()
        gameView.onAppResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // GameView releases its resources after the activity's own destroy handling.
        gameView.cleanup()
    }
}
