package com.alrevo.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.view.ViewCompat
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.pow

/**
 * The game's view: a SurfaceView whose loop thread calls [updateFrame] and [drawFrame]; both can
 * also be called directly (tests, the start command) with a fixed dt and any Canvas.
 * One lock guards all game state. Touches are queued and handled at the start of [updateFrame],
 * so every screen callback runs on the thread that steps the game.
 */
class GameView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    internal val ctx: Context = context
    internal val lock = Any()
    /** Spawns and rescue topics draw from this; setSeed makes a run repeatable. */
    internal val rnd = java.util.Random()
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── Callbacks to MainActivity ───────────────────────────────────────
    private var runStartedCb: (() -> Unit)? = null
    private var gameOverCb: ((Int, Int) -> Unit)? = null
    private var reviveAppliedCb: (() -> Unit)? = null
    private var profileSwitchedCb: (() -> Unit)? = null
    private var leaderboardRequestCb: (() -> Unit)? = null

    fun setOnRunStarted(cb: () -> Unit) { runStartedCb = cb }
    fun setOnGameOver(cb: (Int, Int) -> Unit) { gameOverCb = cb }
    fun setOnReviveApplied(cb: () -> Unit) { reviveAppliedCb = cb }
    fun setOnProfileSwitched(cb: () -> Unit) { profileSwitchedCb = cb }
    fun setOnLeaderboardRequest(cb: () -> Unit) { leaderboardRequestCb = cb }

    /** Demo run: the player is steered by the game and the result is not recorded. */
    @Volatile var autoPlay = false

    // ── State ───────────────────────────────────────────────────────────
    var gameState: GameState = GameState.LOADING
        set(value) {
            if (field != value) stateTime = 0f
            field = value
        }
    /** Seconds since the current state was entered. */
    private var stateTime = 0f
    internal var sw = 0f
    internal var sh = 0f
    internal var groundY = 0f
    private var sized = false

    // ── Objects built from the context ──────────────────────────────────
    internal val settings = SettingsManager(context)
    internal val soundManager = SoundManager(context)
    internal val musicManager = MusicManager(context)
    internal val coinShop = CoinShopManager(context)
    internal val charSelectManager = CharacterSelectManager(context)
    internal val leaderboardManager = LeaderboardManager(context)
    internal val stickerAlbum = StickerAlbum(context)
    internal val certificate = Certificate(context)
    internal val mathPet = MathPet(context)
    internal val achievementManager = AchievementManager(context)
    internal val dailyChallengeManager = DailyChallengeManager(context)
    internal val adaptive = AdaptiveDifficulty(context)
    internal val enabledTopics = EnabledTopics(context)
    internal val ttsSpeaker = TtsSpeaker(context)
    internal val missionManager = MissionManager(context, coinShop)
    internal val mathStats = MathStats(context)
    internal val streakManager by lazy { StreakManager(context) }
    internal val dailyGoal by lazy { DailyGoalManager(context) }
    internal val reportExport by lazy { ReportExport(context) }
    internal val profileManager by lazy { ProfileManager(context) }
    val twoPlayer = TwoPlayerMode()
    internal val avatar = AvatarCustomization(context)
    private val powerUpManager = PowerUpManager()
    private val worldScenery = WorldScenery()
    private val runDirector = RunDirector()
    private val runCamera = RunCamera()
    private val menuAccessibility = MenuAccessibility(this) { x, y -> queueTap(x, y) }
    internal val screens = GameScreens()

    // ── Objects built for the screen size (after GameConstants.initScale) ─
    internal lateinit var menuRenderer: MenuRenderer
    internal lateinit var splash: SplashIntro
    internal lateinit var levelUpBanner: LevelUpBanner
    internal lateinit var characterSelectScreen: CharacterSelectScreen
    internal lateinit var shopScreen: ShopScreen
    internal lateinit var practiceScreen: PracticeScreen
    internal lateinit var mathChallenge: MathChallenge
    internal lateinit var topicPicker: TopicPicker
    internal lateinit var topicBoss: TopicBoss
    internal lateinit var parentGate: ParentGate
    internal lateinit var achievementPopup: AchievementPopup
    internal lateinit var parallax: ParallaxBackground
    internal lateinit var weather: WeatherThemes
    internal lateinit var player: Player
    internal lateinit var decoItems: DecoItems
    internal lateinit var productPlacement: ProductPlacementManager
    internal lateinit var ui: ScreenUi
    /** The hero that celebrates a solved rescue. */
    internal val heroReaction: Player get() = player

    // ── The run ─────────────────────────────────────────────────────────
    internal val obstacles = mutableListOf<Obstacle>()
    internal val coins = mutableListOf<Coin>()
    internal val powerUps = mutableListOf<PowerUp>()
    internal val particles = mutableListOf<Particle>()
    private val popups = mutableListOf<PopupText>()
    private val flyingCoins = mutableListOf<FlyingCoin>()
    private var scoreF = 0f
    internal val score: Int get() = scoreF.toInt()
    private var distance = 0f
    private var speed = 0f
    private var effSpeed = 0f
    private var runTime = 0f
    internal var coinCount = 0
    private var combo = 0
    private var maxCombo = 0
    private var lastCoinTime = -10f
    internal var rescuesUsed = 0
    internal var extraLives = 0
    internal var mathWrongCount = 0
    internal var goalCelebT = 99f
    internal var certAnimTime = 0f
    internal var pendingAward: Certificate.Award? = null
    private var invincibleT = 0f
    private var spawnT = 0f
    private var nextSpawn = 0f
    private var runAge = 0
    private var bestAtStart = 0
    private var passedBest = false
    private var milestoneIdx = 0
    private val milestones = GameConstants.SCORE_MILESTONES.sorted()
    private var shake = 0f
    private var shakeX = 0f
    private var shakeY = 0f
    private var dustT = 0f
    private var hint: String? = null
    private val trailX = FloatArray(TRAIL_N)
    private val trailY = FloatArray(TRAIL_N)
    private var trailCount = 0
    private var trailT = 0f
    private val achievementQueue = ArrayDeque<String>()

    // Rescue
    private var reviveT = 0f
    private var lastBeep = -1
    private var rescueTopic = 6
    private var rescueAge = 0

    // Input
    private class TouchEv(val action: Int, val x: Float, val y: Float)
    private val input = ArrayDeque<TouchEv>()
    private var pressActive = false
    private var pressLower = false
    private var pressJumped = false
    private var pressDucked = false
    private var pressT = 0f
    private var pressY = 0f

    // Menu, overlays, HUD
    private var menuBounceTime = 0f
    internal var bestScore = 0
    private var guide: GuideScreen? = null
    private var pauseConfirm = false
    @Volatile private var spritesReady = false
    private var lastNodes: List<MenuSemantics.Node> = emptyList()
    private var fps = 0
    private var fpsFrames = 0
    private var fpsT = 0f
    private val pauseRect = RectF()
    private val resumeRect = RectF()
    private val restartRect = RectF()
    private val toMenuRect = RectF()
    private val yesRect = RectF()
    private val noRect = RectF()
    private val reviveRect = RectF()
    private val skipRect = RectF()
    private val menuStartRect = RectF()
    private val hudPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        setShadowLayer(4f, 0f, 2f, 0x99000000.toInt())
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // ── Loop thread ─────────────────────────────────────────────────────
    private var loop: Thread? = null
    @Volatile private var running = false

    private class PopupText(val x: Float, var y: Float, val text: String, val color: Int, var life: Float = POPUP_LIFE)
    private class FlyingCoin(val x0: Float, val y0: Float, var t: Float = 0f)

    init {
        holder.addCallback(this)
        isFocusable = true
        L10n.lang = settings.language
        ColorAccessibility.mode = settings.colorMode
        MathTopics.maxNumber = enabledTopics.maxNumber
        ScreenUi.fontScale = resources.configuration.fontScale
        soundManager.init()
        applyAudioSettings()
        missionManager.onMissionComplete = { m -> MissionDoneAction(this, m)() }
        ViewCompat.setAccessibilityDelegate(this, menuAccessibility)
    }

    // ── Surface and size ────────────────────────────────────────────────

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (loop != null) return
        running = true
        loop = Thread({ runLoop() }, "GameLoop").also { it.start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        setScreenSize(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) = stopLoop()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setScreenSize(w, h)
    }

    /**
     * Sets the size and builds every object that depends on it. A repeat call with the same size
     * does nothing; the first call starts the splash (LOADING) and the sprite loading.
     */
    fun setScreenSize(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        synchronized(lock) {
            if (sized && w.toFloat() == sw && h.toFloat() == sh) return
            val first = !sized
            sw = w.toFloat(); sh = h.toFloat()
            groundY = sh * (1f - GameConstants.GROUND_HEIGHT_RATIO)
            GameConstants.initScale(sh)
            menuRenderer = MenuRenderer(sw, sh)
            levelUpBanner = LevelUpBanner(w, h)
            characterSelectScreen = CharacterSelectScreen(sw, sh, charSelectManager, coinShop)
            shopScreen = ShopScreen(sw, sh, coinShop, charSelectManager)
            practiceScreen = PracticeScreen(sw, sh)
            mathChallenge = MathChallenge(sw, sh)
            topicPicker = TopicPicker(ctx, sw, sh)
            topicBoss = TopicBoss(sw, sh)
            parentGate = ParentGate(sw, sh)
            achievementPopup = AchievementPopup(sw, sh)
            parallax = ParallaxBackground(sw, sh)
            weather = WeatherThemes(sw, sh)
            player = Player(sw, sh)
            decoItems = DecoItems(sw, sh, groundY)
            productPlacement = ProductPlacementManager(sw, sh, groundY)
            ui = ScreenUi(sw, sh)
            player.init(groundY)
            player.characterType = charSelectManager.selectedCharacter
            player.accessories = avatar
            worldScenery.reset(parallax.currentType())
            mathChallenge.onSolved = { level -> onRescueSolved(level) }
            mathChallenge.onWrongAttempt = { level -> onRescueWrong(level) }
            mathChallenge.onFailed = { onRescueFailed() }
            LearningJournal.attach(ctx, profileManager.activeIndex(), mathChallenge.learningTrace)
            LearningJournal.attach(ctx, profileManager.activeIndex(), practiceScreen.learningTrace)
            layoutButtons()
            sized = true
            if (first) {
                splash = SplashIntro(ctx, w, h)
                splash.heroType = charSelectManager.selectedCharacter
                bestScore = leaderboardManager.getBestScore()
                gameState = GameState.LOADING
                Thread({
                    try {
                        SpriteManager.loadAll(ctx)
                        musicManager.initLoops()
                    } catch (t: Throwable) { FirebaseManager.recordException(t) }
                    spritesReady = true
                }, "SpriteLoader").start()
            } else if (gameState != GameState.LOADING && gameState != GameState.MENU) {
                // The run's objects were rebuilt for the new size, so the run cannot go on.
                returnToMenu()
            }
            setupScreens()
        }
    }

    /** Fixed rects for the pause button (at the end of the line, as the HUD) and the PAUSED / REVIVE overlays, in ScreenUi units. */
    private fun layoutButtons() {
        val cx = ui.w / 2f
        ui.set(pauseRect, if (L10n.isRtl()) 18f else ui.w - 62f, 12f, 44f, 44f)
        ui.set(resumeRect, cx - 120f, 130f, 240f, 50f)
        ui.set(restartRect, cx - 120f, 192f, 240f, 44f)
        ui.set(toMenuRect, cx - 120f, 248f, 240f, 44f)
        ui.set(yesRect, cx - 150f, 230f, 140f, 44f)
        ui.set(noRect, cx + 10f, 230f, 140f, 44f)
        ui.set(reviveRect, cx - 150f, 226f, 300f, 52f)
        ui.set(skipRect, cx - 90f, 290f, 180f, 40f)
        menuStartRect.set(sw * 0.3f, sh * 0.08f, sw * 0.7f, sh * 0.26f)
    }

    // ── Loop ────────────────────────────────────────────────────────────

    private fun runLoop() {
        var last = System.nanoTime()
        while (running) {
            val start = System.nanoTime()
            val dt = (start - last) / 1_000_000_000f
            last = start
            try {
                updateFrame(dt)
                val c: Canvas? = try { holder.lockCanvas() } catch (_: Exception) { null }
                if (c != null) {
                    try { drawFrame(c) } finally { holder.unlockCanvasAndPost(c) }
                }
            } catch (t: Throwable) {
                FirebaseManager.recordException(t)
            }
            val frameNs = if (settings.batterySaver) 33_333_333L else 16_666_667L
            val sleepMs = (frameNs - (System.nanoTime() - start)) / 1_000_000L
            if (sleepMs > 0) try { Thread.sleep(sleepMs) } catch (_: InterruptedException) { }
        }
    }

    private fun stopLoop() {
        running = false
        val t = loop ?: return
        loop = null
        if (t !== Thread.currentThread()) try { t.join(1000) } catch (_: InterruptedException) { }
    }

    internal fun postToUi(r: () -> Unit) { mainHandler.post { r() } }

    // ── Step API: update ────────────────────────────────────────────────

    /** One logic step of the current state; queued touches are handled first. */
    fun updateFrame(dt: Float) {
        synchronized(lock) {
            if (!sized) return
            val d = dt.coerceIn(0f, MAX_DT)
            drainInput()
            stateTime += d
            fpsT += d
            if (fpsT >= 1f) { fps = fpsFrames; fpsFrames = 0; fpsT = 0f }
            when (gameState) {
                GameState.LOADING -> {
                    splash.update(d)
                    if (splash.done && spritesReady) {
                        gameState = GameState.MENU
                        musicManager.start(MusicManager.Loop.MENU)
                        if (!settings.onboardingDone) openGuide(true)
                    }
                }
                GameState.MENU -> {
                    menuBounceTime += d
                    player.worldSpeed = 0f
                    player.update(d)
                }
                GameState.PLAYING -> updateRun(d)
                GameState.REVIVE -> updateRevive(d)
                GameState.MATH_CHALLENGE -> mathChallenge.update(d, soundManager)
                GameState.TWO_PLAYER_HANDOFF, GameState.TWO_PLAYER_RESULTS -> twoPlayer.update(d)
                GameState.PAUSED, GameState.GAME_OVER -> {}
                else -> {
                    if (gameState == GameState.CERTIFICATE) certAnimTime += d
                    updateScreen(d)
                }
            }
            updateEffects(d)
        }
    }

    private fun updateRun(dt: Float) {
        runTime += dt
        val ratio = speedRatio()
        speed = min(speed + GameConstants.SPEED_INCREMENT * dt, GameConstants.MAX_SPEED)
        effSpeed = speed * powerUpManager.getSpeedMultiplier()
        player.worldSpeed = effSpeed
        player.speedRatio = ratio
        distance += effSpeed * dt
        scoreF += effSpeed / GameConstants.scaleFactor * dt * GameConstants.DISTANCE_SCORE_MULTIPLIER *
            powerUpManager.getScoreMultiplier()
        checkScoreEvents()
        parallax.updateTheme(score)

        if (autoPlay) steer()
        // A press on the lower half that is held becomes a duck.
        if (pressActive && pressLower && !pressDucked && runTime - pressT >= HOLD_TO_DUCK_SEC) duck()
        player.update(dt)
        if (player.consumeJustLanded()) {
            soundManager.playLand()
            particles.addAll(Particle.createDustParticles(player.x + player.width / 2f, groundY))
        }
        dustT += dt
        if (player.consumeStep() && dustT >= GameConstants.DUST_INTERVAL) {
            dustT = 0f
            particles.addAll(Particle.createDustParticles(player.x + player.width * 0.3f, groundY))
        }

        val hadEffects = powerUpManager.hasActiveEffects()
        powerUpManager.update(dt)
        if (hadEffects && !powerUpManager.hasActiveEffects()) addShake(GameConstants.SHAKE_POWERUP_EXPIRE)
        if (invincibleT > 0f) invincibleT -= dt

        spawnT += dt
        if (spawnT >= nextSpawn) { spawnT = 0f; spawnBeat() }

        for (o in obstacles) o.update(dt, effSpeed)
        for (c in coins) c.update(dt, effSpeed)
        for (p in powerUps) p.update(dt, effSpeed)
        if (powerUpManager.isMagnetActive()) pullCoins(dt)
        obstacles.removeAll { it.isOffScreen() }
        coins.removeAll { it.collected || it.isOffScreen() }
        powerUps.removeAll { it.collected || it.isOffScreen() }

        if (collide()) return

        trailT += dt
        if (trailT >= TRAIL_STEP) {
            trailT = 0f
            System.arraycopy(trailX, 0, trailX, 1, TRAIL_N - 1)
            System.arraycopy(trailY, 0, trailY, 1, TRAIL_N - 1)
            trailX[0] = player.x + player.width * 0.3f; trailY[0] = player.y + player.height * 0.6f
            if (trailCount < TRAIL_N) trailCount++
        }
        val theme = parallax.currentType()
        parallax.update(dt, effSpeed)
        worldScenery.update(dt, distance, theme, settings.reducedMotion)
        decoItems.theme = theme
        decoItems.update(dt, effSpeed)
        productPlacement.update(dt, effSpeed)
        weather.update(dt, effSpeed)
        runCamera.update(dt, ratio, groundY - (player.y + player.height), GameConstants.scaleFactor, settings.reducedMotion)
        if (runTime - lastCoinTime > GameConstants.COMBO_TIME_WINDOW / 1000f) combo = 0
    }

    private fun speedRatio(): Float =
        ((speed - GameConstants.INITIAL_SPEED) / (GameConstants.MAX_SPEED - GameConstants.INITIAL_SPEED)).coerceIn(0f, 1f)

    private fun checkScoreEvents() {
        val s = score
        var milestone = false
        while (milestoneIdx < milestones.size && s >= milestones[milestoneIdx]) { milestoneIdx++; milestone = true }
        if (milestone) {
            soundManager.playMilestone()
            levelUpBanner.trigger("levelup_title", "levelup_sub_harder")
        }
        if (!passedBest && bestAtStart > 0 && s > bestAtStart) {
            passedBest = true
            addPopup(sw / 2f, sh * 0.3f, L10n.t("new_best"), GameConstants.COLOR_GOLD)
        }
    }

    /** Turns the director's next beat into an obstacle (or a coin route) and times the next one. */
    private fun spawnBeat() {
        val beat = runDirector.peek(runAge)
        runDirector.advance()
        val s = GameConstants.scaleFactor
        val x = sw + s * 60f
        val sc = score
        var right = x
        when (beat.action) {
            RunDirector.Action.REST -> if (beat.reward) {
                for (p in BonusRoute.points(x, groundY, effSpeed, s)) addCoin(p.x, p.y)
                addPopup(sw / 2f, sh * 0.25f, L10n.t("bonus_route"), GameConstants.COLOR_GOLD)
            }
            RunDirector.Action.DUCK -> if (sc >= GameConstants.FLYING_OBSTACLE_THRESHOLD) {
                val h = s * 110f
                val w = s * beat.width
                val o = Obstacle(x, groundY - GameConstants.PLAYER_HEIGHT * 0.5f - s * 24f - h, w, h, 4, sh)
                o.groundY = groundY
                obstacles.add(o)
                right = x + w
            } else right = spawnGround(x, beat, sc)
            RunDirector.Action.JUMP -> {
                right = spawnGround(x, beat, sc)
                if (sc >= GameConstants.DOUBLE_OBSTACLE_THRESHOLD) {
                    val chance = GameConstants.DOUBLE_OBSTACLE_CHANCE_BASE +
                        (GameConstants.DOUBLE_OBSTACLE_CHANCE_MAX - GameConstants.DOUBLE_OBSTACLE_CHANCE_BASE) * speedRatio()
                    if (rnd.nextFloat() < chance) right = spawnGround(right + s * 10f, beat.copy(height = beat.height * 0.7f), 0)
                }
            }
        }
        nextSpawn = (beat.recovery * (1f - 0.35f * speedRatio()))
            .coerceAtLeast(RunDirector.clearanceSeconds(effSpeed, player.width, runAge))
            .coerceIn(GameConstants.MIN_SPAWN_INTERVAL / 1000f, GameConstants.MAX_SPAWN_INTERVAL / 1000f)
        if (beat.action == RunDirector.Action.REST) return
        // Coins and power-ups go into the gap after the obstacle.
        val gapX = right + effSpeed * nextSpawn * 0.45f
        if (sc >= GameConstants.POWERUP_MIN_SCORE && rnd.nextFloat() < GameConstants.POWERUP_SPAWN_CHANCE) {
            val types = PowerUpType.values()
            powerUps.add(PowerUp(gapX, groundY - s * 260f, types[rnd.nextInt(types.size)]).also { it.groundY = groundY })
        } else if (sc >= GameConstants.FORMATION_MIN_SCORE && rnd.nextFloat() < GameConstants.FORMATION_SPAWN_CHANCE) {
            // An arc of coins over the obstacle, following the jump.
            val n = GameConstants.FORMATION_MIN_COINS + rnd.nextInt(GameConstants.FORMATION_MAX_COINS - GameConstants.FORMATION_MIN_COINS + 1)
            val span = (n - 1) * GameConstants.FORMATION_COIN_SPACING
            val cx = (x + right) / 2f
            for (i in 0 until n) {
                val t = if (n > 1) i / (n - 1f) else 0.5f
                val arc = 1f - (2f * t - 1f) * (2f * t - 1f)
                addCoin(cx - span / 2f + i * GameConstants.FORMATION_COIN_SPACING, groundY - s * 120f - arc * s * 260f)
            }
        } else if (rnd.nextFloat() < GameConstants.COIN_SPAWN_CHANCE) {
            addCoin(gapX, groundY - s * (90f + rnd.nextInt(3) * 90f))
        }
    }

    /** A ground obstacle at x; the type follows the score thresholds. Returns its right edge. */
    private fun spawnGround(x: Float, beat: RunDirector.Beat, sc: Int): Float {
        val s = GameConstants.scaleFactor
        val types = mutableListOf(0, 1, 2, 3)
        if (sc >= GameConstants.SPIKEBALL_THRESHOLD) types += 5
        if (sc >= GameConstants.LOWWALL_THRESHOLD) types += 6
        if (sc >= GameConstants.BUZZSAW_THRESHOLD) types += 7
        val type = types[rnd.nextInt(types.size)]
        val w: Float; val h: Float; val y: Float
        when (type) {
            5 -> { w = GameConstants.SPIKEBALL_SIZE; h = w; y = groundY - h }
            6 -> { w = GameConstants.LOW_WALL_WIDTH; h = GameConstants.LOW_WALL_HEIGHT; y = groundY - h }
            // The saw peeks out of the ground.
            7 -> { w = GameConstants.BUZZSAW_SIZE; h = w; y = groundY - h * 0.75f }
            else -> { w = s * beat.width; h = s * beat.height; y = groundY - h }
        }
        val o = Obstacle(x, y, w, h, type, sh)
        o.groundY = groundY
        obstacles.add(o)
        return x + w
    }

    private fun addCoin(x: Float, y: Float) { coins.add(Coin(x, y).also { it.groundY = groundY }) }

    private fun pullCoins(dt: Float) {
        val px = player.x + player.width / 2f
        val py = player.y + player.height / 2f
        val r = GameConstants.MAGNET_PULL_RADIUS
        for (c in coins) {
            val dx = px - c.x; val dy = py - c.y
            val d2 = dx * dx + dy * dy
            if (d2 < r * r && d2 > 1f) {
                val d = kotlin.math.sqrt(d2)
                val step = min(d, GameConstants.MAGNET_PULL_SPEED * dt)
                c.x += dx / d * step; c.y += dy / d * step
            }
        }
    }

    /** Pickups, near misses and hits. Returns true when a fatal hit ended the frame's run. */
    private fun collide(): Boolean {
        val pr = player.rect
        val tmp = RectF()
        for (c in coins) {
            if (c.collected || !RectF.intersects(pr, c.getRect(tmp))) continue
            c.collected = true
            coinCount++
            scoreF += GameConstants.COIN_SCORE
            combo = if (runTime - lastCoinTime <= GameConstants.COMBO_TIME_WINDOW / 1000f) combo + 1 else 1
            lastCoinTime = runTime
            if (combo > maxCombo) maxCombo = combo
            if (combo >= 5 && combo % 5 == 0) {
                soundManager.playCombo()
                addPopup(c.x, c.y - GameConstants.s(60f), "${L10n.t("combo")} x$combo", 0xFFFF6D00.toInt())
            }
            particles.addAll(Particle.createCoinParticles(c.x, c.y))
            soundManager.playCoin()
            soundManager.vibrate(GameConstants.HAPTIC_COIN_MS)
            addShake(GameConstants.SHAKE_COIN)
            flyingCoins.add(FlyingCoin(c.x, c.y))
            missionManager.onEvent(MissionManager.Kind.COINS)
        }
        for (p in powerUps) {
            if (p.collected || !RectF.intersects(pr, p.rect)) continue
            p.collected = true
            powerUpManager.activatePowerUp(p.type)
            particles.addAll(Particle.createSparkleParticles(p.x, p.y, p.type.color))
            soundManager.vibrate(GameConstants.HAPTIC_POWERUP_MS)
            when (p.type) {
                PowerUpType.SLOW_MO -> soundManager.playSlowMo()
                PowerUpType.GHOST -> soundManager.playGhost()
                PowerUpType.ROCKET -> soundManager.playRocket()
                PowerUpType.SPEED_BURST -> soundManager.playSpeedBurst()
                else -> soundManager.playChestBonus()
            }
            addPopup(p.x, p.y - GameConstants.s(60f), p.type.label, p.type.color)
            missionManager.onEvent(MissionManager.Kind.POWERUPS)
        }
        // The hero's box is wider and taller than the drawn body, so hits use a trimmed box.
        val body = RectF(pr).apply { inset(pr.width() * HIT_INSET_X, 0f); top += pr.height() * HIT_INSET_TOP }
        val near = RectF(body).apply { inset(-GameConstants.s(30f), -GameConstants.s(30f)) }
        var shielded: Obstacle? = null
        for (o in obstacles) {
            val r = o.getRect()
            if (!o.passed && r.right < body.left) {
                o.passed = true
                if (RectF.intersects(near, r)) {
                    addPopup(player.x + player.width, player.y, L10n.t("near_miss"), Color.WHITE)
                    soundManager.playNearMiss()
                    missionManager.onEvent(MissionManager.Kind.NEAR_MISS)
                }
            }
            if (!RectF.intersects(body, r)) continue
            if (invincibleT > 0f || powerUpManager.isGhostActive() || powerUpManager.isRocketActive()) continue
            if (powerUpManager.isShieldActive()) { shielded = o; break }
            fatalHit()
            return true
        }
        if (shielded != null) {
            powerUpManager.consumeShield()
            soundManager.playShieldHit()
            addShake(GameConstants.SHAKE_SHIELD_HIT)
            particles.addAll(Particle.createSparkleParticles(shielded.x, shielded.y, PowerUpType.SHIELD.color))
            obstacles.remove(shielded)
        }
        return false
    }

    private fun fatalHit() {
        soundManager.vibratePattern(GameConstants.HAPTIC_DEATH_PATTERN)
        addShake(GameConstants.SHAKE_DEATH)
        particles.addAll(Particle.createDeathParticles(player.x + player.width / 2f, player.y + player.height / 2f))
        releasePress()
        if (extraLives > 0) {
            extraLives--
            revive()
            return
        }
        if (autoPlay) { actuallyDie(); return }
        reviveT = GameConstants.REVIVE_COUNTDOWN_SEC
        lastBeep = -1
        gameState = GameState.REVIVE
    }

    private fun updateRevive(dt: Float) {
        reviveT -= dt
        val sec = ceil(reviveT).toInt()
        if (sec in 1..5 && sec != lastBeep) { lastBeep = sec; soundManager.playCountdownBeep(sec <= 2) }
        if (reviveT <= 0f) actuallyDie()
    }

    /** REVIVE's button: a maths question from an enabled topic at the learner's level. */
    private fun startRescue() {
        rescueAge = adaptive.effectiveAge(settings.mathAge)
        rescueTopic = enabledTopics.pickRandomEnabled(rnd)
        val level = adaptive.topicLevel(rescueAge, rescueTopic)
        mathChallenge.topic = rescueTopic
        mathChallenge.start(level, rescueAge)
        mathWrongCount = 0
        // A sum ("3 + 4 = ?") or a sequence ("2, 4, 6, ?") is read out; a clock, word or reading question is already a sentence.
        val question = mathChallenge.currentQuestion()
        if (question.endsWith("= ?") || question.endsWith(", ?")) ttsSpeaker.speakExercise(question) else ttsSpeaker.speak(question)
        gameState = GameState.MATH_CHALLENGE
    }

    private fun onRescueSolved(level: Int) {
        if (gameState != GameState.MATH_CHALLENGE) return
        val secs = mathChallenge.secondsUsed
        mathStats.recordSolvedTopic(rescueTopic, level, mathChallenge.currentQuestion(), secs, "run", mathWrongCount)
        adaptive.onResult(level, true, secs, mathWrongCount, settings.mathAge)
        adaptive.recordTopic(rescueAge, rescueTopic, level, true, secs, mathWrongCount)
        FirebaseManager.logMathSolved(rescueTopic, level, secs)
        ttsSpeaker.speakEncouragement(true)
        OnSolvedRewardAction(this, level)()
    }

    private fun onRescueWrong(level: Int) {
        mathWrongCount++
        ttsSpeaker.speakEncouragement(false)
        streakManager.onWrong()
        stickerAlbum.onWrongAttempt()
        mathStats.recordWrongAttempt(level)
        mathStats.recordWrongTopic(rescueTopic)
    }

    /** MathChallenge repeats onFailed on every later update; only the first call counts. */
    private fun onRescueFailed() {
        if (gameState != GameState.MATH_CHALLENGE) return
        val level = mathChallenge.difficulty
        val secs = mathChallenge.secondsUsed
        streakManager.onTimeout()
        stickerAlbum.onFailed()
        mathStats.recordFailedTopic(rescueTopic, level, mathChallenge.currentQuestion(), secs, "run", mathWrongCount)
        adaptive.onResult(level, false, secs, mathWrongCount, settings.mathAge)
        adaptive.recordTopic(rescueAge, rescueTopic, level, false, secs, mathWrongCount)
        FirebaseManager.logMathFailed(rescueTopic, level)
        ActuallyDieAction(this)()
    }

    /** Back to the run: obstacles near the hero are cleared and the hero is briefly invincible. */
    fun revive() {
        synchronized(lock) {
            obstacles.removeAll(ReviveObstacleFilter(this))
            invincibleT = GameConstants.INVINCIBILITY_AFTER_REVIVE_SEC
            player.init(groundY)
            releasePress()
            soundManager.playRevive()
            soundManager.vibrate(GameConstants.HAPTIC_REVIVE_MS)
            gameState = GameState.PLAYING
        }
        reviveAppliedCb?.invoke()
    }

    /** Ends the run: coins are credited first, then onGameOver(score, coins) always follows. */
    fun actuallyDie() {
        val finalScore: Int
        val coinsEarned: Int
        synchronized(lock) {
            if (gameState == GameState.GAME_OVER || gameState == GameState.TWO_PLAYER_HANDOFF ||
                gameState == GameState.TWO_PLAYER_RESULTS) return
            soundManager.playDeath()
            finalScore = score
            coinsEarned = coinCount
            if (!autoPlay) {
                coinShop.addCoins(coinsEarned)
                achievementManager.incrementGamesPlayed()
                for (t in achievementManager.checkAchievements(finalScore, coinsEarned, maxCombo,
                        achievementManager.gamesPlayed, coinShop.getUnlockedCharacters().size)) {
                    val a = achievementManager.allAchievements.firstOrNull { it.title == t }
                    achievementQueue.addLast(if (a != null) AchievementCopy.title(a) else t)
                }
                dailyChallengeManager.incrementGamesToday()
                for ((_, reward) in dailyChallengeManager.checkProgress(finalScore, coinsEarned, maxCombo)) {
                    coinShop.addCoins(reward)
                    addPopup(sw / 2f, sh * 0.4f, "${L10n.t("daily_title")} +$reward \u200E🪙", GameConstants.COLOR_GOLD)
                }
                missionManager.onEvent(MissionManager.Kind.SCORE, finalScore)
                missionManager.onEvent(MissionManager.Kind.RUNS)
                FirebaseManager.logGameOver(finalScore, coinsEarned, rescuesUsed)
            }
            gameState = if (twoPlayer.active) {
                twoPlayer.recordRun(finalScore, coinsEarned)
                if (twoPlayer.isMatchOver()) GameState.TWO_PLAYER_RESULTS else GameState.TWO_PLAYER_HANDOFF
            } else GameState.GAME_OVER
            bestScore = maxOf(bestScore, leaderboardManager.getBestScore())
        }
        gameOverCb?.invoke(finalScore, coinsEarned)
        if (autoPlay) { autoPlay = false; returnToMenu() }
    }

    /** The demo run's steering: jump ground obstacles, duck under flyers. */
    private fun steer() {
        val ahead = obstacles.firstOrNull { !it.passed && it.x > player.x } ?: return
        val dist = ahead.x - (player.x + player.width)
        if (ahead.isFlying && ahead.type == 4) {
            if (dist < effSpeed * 0.35f) { if (!player.isDucking) player.startDuck() } else player.stopDuck()
        } else {
            player.stopDuck()
            if (dist < effSpeed * 0.22f && player.isOnGround) player.jump()
        }
    }

    private fun updateEffects(dt: Float) {
        for (p in particles) p.update(dt)
        particles.removeAll { !it.isAlive }
        for (p in popups) { p.life -= dt; p.y -= GameConstants.s(70f) * dt }
        popups.removeAll { it.life <= 0f }
        for (f in flyingCoins) f.t += dt / FLY_TIME
        flyingCoins.removeAll { it.t >= 1f }
        levelUpBanner.update(dt)
        achievementPopup.update(dt)
        if (!achievementPopup.isActive()) achievementQueue.removeFirstOrNull()?.let { achievementPopup.show(it) }
        goalCelebT += dt
        if (shake > 0.3f && !settings.reducedMotion) {
            shakeX = (rnd.nextFloat() * 2f - 1f) * shake
            shakeY = (rnd.nextFloat() * 2f - 1f) * shake
            shake *= GameConstants.SHAKE_DECAY.pow(dt * 60f)
        } else { shake = 0f; shakeX = 0f; shakeY = 0f }
    }

    private fun addShake(amount: Float) { shake = maxOf(shake, amount * GameConstants.scaleFactor) }

    internal fun addPopup(x: Float, y: Float, text: String, color: Int) {
        popups.add(PopupText(x, y, text, color))
    }

    // ── Run control ─────────────────────────────────────────────────────

    fun startGame() {
        synchronized(lock) {
            if (!sized) return
            // The language may have changed since the size was set.
            layoutButtons()
            player.init(groundY)
            player.characterType = charSelectManager.selectedCharacter
            player.reducedMotion = settings.reducedMotion
            player.accessories = avatar
            obstacles.clear(); coins.clear(); powerUps.clear(); particles.clear()
            popups.clear(); flyingCoins.clear()
            powerUpManager.reset()
            decoItems.reset()
            productPlacement.reset()
            runDirector.reset()
            runCamera.reset()
            worldScenery.reset(parallax.currentType())
            weather.pickForRun()
            scoreF = 0f; distance = 0f; runTime = 0f
            speed = GameConstants.INITIAL_SPEED; effSpeed = speed
            coinCount = 0; combo = 0; maxCombo = 0; lastCoinTime = -10f
            rescuesUsed = 0; extraLives = 0; mathWrongCount = 0; invincibleT = 0f
            spawnT = 0f; nextSpawn = FIRST_SPAWN_SEC; milestoneIdx = 0; passedBest = false
            shake = 0f; trailCount = 0; pendingAward = null
            bestAtStart = leaderboardManager.getBestScore()
            runAge = adaptive.effectiveAge(settings.mathAge)
            releasePress()
            menuRenderer.showTutorial = false
            hint = if (settings.tutorialDone) null else "hint_jump"
            gameState = GameState.PLAYING
            musicManager.start(MusicManager.Loop.RUN)
            FirebaseManager.setGameContext("PLAYING", player.characterType.name, 0, 0)
        }
        postToUi { runStartedCb?.invoke() }
    }

    fun returnToMenu() {
        synchronized(lock) {
            if (!sized) return
            if (twoPlayer.active) twoPlayer.end()
            particles.clear(); popups.clear(); flyingCoins.clear()
            releasePress()
            bestScore = leaderboardManager.getBestScore()
            player.init(groundY)
            player.characterType = charSelectManager.selectedCharacter
            menuRenderer.showTutorial = false
            pauseConfirm = false
            gameState = GameState.MENU
            musicManager.start(MusicManager.Loop.MENU)
        }
    }

    private fun pause() {
        if (gameState != GameState.PLAYING) return
        releasePress()
        pauseConfirm = false
        gameState = GameState.PAUSED
    }

    /** Opens the Guide overlay; on the first run it starts with language and age. */
    internal fun openGuide(firstRun: Boolean) {
        guide = GuideScreen(sw, sh, settings, firstRun,
            onClose = { guide = null },
            onRun = { guide = null; startGame() },
            onPractice = { guide = null; openScreen(GameState.PRACTICE) })
    }

    /** After ProfileManager.switchTo the activity rebuilds itself with the new profile's data. */
    internal fun profileSwitched() { postToUi { profileSwitchedCb?.invoke() } }

    /** Applies the sound and haptics switches (MusicManager reads the music switch itself). */
    internal fun applyAudioSettings() {
        soundManager.soundEnabled = settings.soundEnabled
        soundManager.hapticEnabled = settings.hapticEnabled
    }

    /** Back: true when the game used it; false lets the activity finish (only on the bare menu). */
    fun handleBack(): Boolean {
        synchronized(lock) {
            guide?.let { it.handleBack(); return true }
            backScreen()?.let { return it }
            return when (gameState) {
                GameState.LOADING -> { if (sized) splash.skip(); true }
                GameState.MENU -> if (menuRenderer.showTutorial) { menuRenderer.showTutorial = false; true } else false
                GameState.PLAYING -> { pause(); true }
                GameState.PAUSED -> { if (pauseConfirm) pauseConfirm = false else gameState = GameState.PLAYING; true }
                GameState.REVIVE -> { actuallyDie(); true }
                GameState.TWO_PLAYER_HANDOFF, GameState.TWO_PLAYER_RESULTS -> { returnToMenu(); true }
                // MATH_CHALLENGE and GAME_OVER keep the press: the question or the overlay decides.
                else -> true
            }
        }
    }

    fun onAppPause() {
        synchronized(lock) {
            if (gameState == GameState.PLAYING) pause()
        }
        musicManager.pause()
        ttsSpeaker.stop()
    }

    fun onAppResume() {
        musicManager.resume()
    }

    fun cleanup() {
        stopLoop()
        synchronized(lock) {
            soundManager.release()
            ttsSpeaker.release()
            musicManager.release()
        }
    }

    // ── Input ───────────────────────────────────────────────────────────

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> MotionEvent.ACTION_DOWN
            MotionEvent.ACTION_MOVE -> MotionEvent.ACTION_MOVE
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { performClick(); MotionEvent.ACTION_UP }
            else -> return true
        }
        val i = event.actionIndex
        synchronized(input) { input.addLast(TouchEv(action, event.getX(i), event.getY(i))) }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /** An accessibility click: a tap at the item's centre. */
    private fun queueTap(x: Float, y: Float) {
        synchronized(input) {
            input.addLast(TouchEv(MotionEvent.ACTION_DOWN, x, y))
            input.addLast(TouchEv(MotionEvent.ACTION_UP, x, y))
        }
    }

    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        menuAccessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        menuAccessibility.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        menuAccessibility.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    private fun drainInput() {
        while (true) {
            val ev = synchronized(input) { input.removeFirstOrNull() } ?: return
            dispatchTouch(ev)
        }
    }

    private fun dispatchTouch(ev: TouchEv) {
        val down = ev.action == MotionEvent.ACTION_DOWN
        val g = guide
        if (g != null) { if (down) g.touch(ev.x, ev.y); return }
        when (gameState) {
            GameState.LOADING -> if (down) splash.skip()
            GameState.MENU -> if (down) menuTouch(ev.x, ev.y)
            GameState.PLAYING -> runTouch(ev)
            GameState.PAUSED -> if (down) pausedTouch(ev.x, ev.y)
            GameState.REVIVE -> if (down) {
                if (reviveRect.contains(ev.x, ev.y)) { soundManager.playClick(); startRescue() }
                else if (skipRect.contains(ev.x, ev.y)) { soundManager.playClick(); actuallyDie() }
            }
            GameState.MATH_CHALLENGE -> if (down) mathChallenge.handleTouch(ev.x, ev.y, soundManager)
            // MainActivity's overlay takes every tap while it shows; its Scores button hides it and
            // leaves the run over, so a tap that reaches the view then leads to the menu.
            GameState.GAME_OVER -> if (down && stateTime > 1f) returnToMenu()
            GameState.TWO_PLAYER_HANDOFF -> if (down && twoPlayer.handleHandoffTouch(ev.x, ev.y) == TwoPlayerMode.ACTION_START) startGame()
            GameState.TWO_PLAYER_RESULTS -> if (down) when (twoPlayer.handleResultsTouch(ev.x, ev.y)) {
                TwoPlayerMode.ACTION_REMATCH -> { twoPlayer.rematch(); startGame() }
                TwoPlayerMode.ACTION_MENU -> returnToMenu()
            }
            else -> touchScreen(ev.action, ev.x, ev.y)
        }
    }

    private fun menuTouch(x: Float, y: Float) {
        if (menuRenderer.showTutorial) { menuRenderer.showTutorial = false; soundManager.playClick(); return }
        val m = menuRenderer
        val target = when {
            twoPlayer.menuButtonRect.contains(x, y) -> { soundManager.playClick(); twoPlayer.begin(); startGame(); return }
            m.characterSelectBtnRect.contains(x, y) -> GameState.CHARACTER_SELECT
            m.shopBtnRect.contains(x, y) -> GameState.SHOP
            m.tutorialBtnRect.contains(x, y) -> { soundManager.playClick(); m.showTutorial = true; return }
            m.leaderboardBtnRect.contains(x, y) -> { soundManager.playClick(); postToUi { leaderboardRequestCb?.invoke() }; return }
            m.settingsBtnRect.contains(x, y) -> GameState.SETTINGS
            m.awardsBtnRect.contains(x, y) -> GameState.ACHIEVEMENTS
            m.charPreviewRect.contains(x, y) -> GameState.AVATAR
            else -> { startGame(); return }
        }
        soundManager.playClick()
        openScreen(target)
    }

    /** Upper half: jump at once (holding lifts it higher). Lower half: a hold ducks, a tap jumps. */
    private fun runTouch(ev: TouchEv) {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (pauseRect.contains(ev.x, ev.y)) { soundManager.playClick(); pause(); return }
                pressActive = true; pressT = runTime; pressY = ev.y; pressDucked = false
                pressLower = ev.y > sh / 2f
                pressJumped = !pressLower && jump()
            }
            MotionEvent.ACTION_MOVE -> if (pressActive && !pressDucked && ev.y - pressY > GameConstants.s(SWIPE_DOWN)) duck()
            MotionEvent.ACTION_UP -> {
                if (!pressActive) return
                when {
                    pressDucked -> player.stopDuck()
                    pressLower -> jump()
                    pressJumped -> player.boostJump(((runTime - pressT) * 1000f).toLong())
                }
                releasePress()
            }
        }
    }

    private fun jump(): Boolean {
        if (!player.jump()) return false
        if (player.jumpCount == 1) soundManager.playJump() else soundManager.playDoubleJump()
        soundManager.vibrate(GameConstants.HAPTIC_JUMP_MS)
        missionManager.onEvent(MissionManager.Kind.JUMPS)
        if (hint == "hint_jump") hint = "hint_double"
        else if (hint == "hint_double" && player.jumpCount == 2) { hint = null; settings.tutorialDone = true }
        return true
    }

    private fun duck() {
        pressDucked = true
        if (!player.isOnGround) return
        player.startDuck()
        missionManager.onEvent(MissionManager.Kind.DUCKS)
    }

    private fun releasePress() {
        if (pressDucked && sized) player.stopDuck()
        pressActive = false; pressLower = false; pressJumped = false; pressDucked = false
    }

    private fun pausedTouch(x: Float, y: Float) {
        if (pauseConfirm) {
            when {
                yesRect.contains(x, y) -> { soundManager.playClick(); returnToMenu() }
                noRect.contains(x, y) -> { soundManager.playClick(); pauseConfirm = false }
            }
            return
        }
        when {
            resumeRect.contains(x, y) -> { soundManager.playClick(); gameState = GameState.PLAYING }
            restartRect.contains(x, y) -> { soundManager.playClick(); startGame() }
            toMenuRect.contains(x, y) -> { soundManager.playClick(); pauseConfirm = true }
        }
    }

    // ── Step API: draw ──────────────────────────────────────────────────

    /** Draws the current frame into any Canvas: the surface's, or a Bitmap's in tests. */
    fun drawFrame(canvas: Canvas) {
        synchronized(lock) {
            if (!sized) { canvas.drawColor(ScreenUi.BG); return }
            fpsFrames++
            val layer = if (ColorAccessibility.isActive()) canvas.saveLayer(null, ColorAccessibility.framePaint()) else -1
            MenuSemantics.begin()
            when (gameState) {
                GameState.LOADING -> splash.draw(canvas)
                GameState.MENU -> drawMenu(canvas)
                GameState.PLAYING, GameState.PAUSED, GameState.REVIVE, GameState.MATH_CHALLENGE, GameState.GAME_OVER -> {
                    drawRun(canvas)
                    drawRunOverlay(canvas)
                }
                GameState.TWO_PLAYER_HANDOFF -> { drawRun(canvas); twoPlayer.drawHandoff(canvas, sw, sh) }
                GameState.TWO_PLAYER_RESULTS -> { drawRun(canvas); twoPlayer.drawResults(canvas, sw, sh) }
                // The certificate comes from a rescue, so it shows over the frozen run.
                GameState.CERTIFICATE -> { drawRun(canvas); drawScreen(canvas) }
                else -> if (!drawScreen(canvas)) canvas.drawColor(ScreenUi.BG)
            }
            guide?.draw(canvas)
            MenuSemantics.finish()
            if (layer >= 0) canvas.restoreToCount(layer)
            val nodes = MenuSemantics.nodes
            if (nodes != lastNodes) {
                lastNodes = nodes
                postToUi { menuAccessibility.refresh() }
            }
        }
    }

    private fun drawMenu(c: Canvas) {
        val m = menuRenderer
        val s = GameConstants.scaleFactor
        m.draw(c, menuBounceTime, bestScore, player.characterType, sh * MENU_GROUND, player.animState, stateTime)
        if (m.showTutorial) {
            MenuSemantics.add(L10n.t("tap_to_close"), RectF(0f, 0f, sw, sh), true)
            return
        }
        twoPlayer.drawMenuButton(c, sw, sh)
        val petX = if (L10n.isRtl()) s * 110f else sw - s * 110f
        mathPet.drawMenuWidget(c, petX, s * 210f, s * 100f, menuBounceTime)
        if (streakManager.current > 0) streakManager.drawFlameBadge(c, petX, s * 330f, s * 40f, menuBounceTime)
        MenuSemantics.add(L10n.t("tap_to_start"), menuStartRect, true)
        MenuSemantics.add(L10n.t("btn_heroes"), m.characterSelectBtnRect, true)
        MenuSemantics.add(L10n.t("btn_shop"), m.shopBtnRect, true)
        MenuSemantics.add(L10n.t("btn_help"), m.tutorialBtnRect, true)
        MenuSemantics.add(L10n.t("btn_scores"), m.leaderboardBtnRect, true)
        MenuSemantics.add(L10n.t("btn_settings"), m.settingsBtnRect, true)
        MenuSemantics.add(L10n.t("btn_awards"), m.awardsBtnRect, true)
        MenuSemantics.add(player.characterType.displayName, m.charPreviewRect, true)
        MenuSemantics.add(L10n.t("tp_title"), twoPlayer.menuButtonRect, true)
    }

    /** The world, the hero and the HUD, shifted by the camera and the shake. */
    private fun drawRun(c: Canvas) {
        c.save()
        c.translate(runCamera.x + shakeX, runCamera.y + shakeY)
        parallax.draw(c)
        weather.drawBehind(c)
        worldScenery.drawFar(c, sw, sh, groundY, runCamera.y)
        decoItems.draw(c)
        productPlacement.draw(c)
        for (co in coins) co.draw(c)
        for (p in powerUps) p.draw(c)
        for (o in obstacles) o.draw(c)
        if (Cosmetics.trail != Cosmetics.Trail.NONE) {
            for (i in 0 until trailCount) {
                Cosmetics.drawTrailPoint(c, Cosmetics.trail, trailX[i] - effSpeed * (i * TRAIL_STEP + trailT), trailY[i],
                    i / TRAIL_N.toFloat(), i, GameConstants.scaleFactor)
            }
        }
        val blink = invincibleT > 0f && !settings.reducedMotion && (invincibleT * 10f).toInt() % 2 == 1
        if (!blink) player.draw(c)
        powerUpManager.drawActiveEffects(c, player.x, player.y, player.width, player.height, sw)
        for (p in particles) p.draw(c)
        worldScenery.drawForeground(c, sw, sh, groundY)
        weather.drawFront(c)
        c.restore()
        drawHud(c)
        drawPopups(c)
        levelUpBanner.draw(c)
        achievementPopup.draw(c)
        mathPet.drawEvolutionOverlay(c, sw, sh)
    }

    private fun drawHud(c: Canvas) {
        val s = GameConstants.scaleFactor
        val pad = s * 28f
        val rtl = L10n.isRtl()
        hudPaint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        val sx = if (rtl) sw - pad else pad
        hudText(c, "\u200E$score", sx, s * 78f, s * 64f, Color.WHITE)
        hudText(c, "${L10n.t("hud_best")} \u200E${maxOf(bestAtStart, score)}", sx, s * 116f, s * 26f, 0xFFCCCCCC.toInt())
        hudText(c, "${L10n.t("hud_speed")} \u200E${"%.1f".format(effSpeed / GameConstants.INITIAL_SPEED)}x",
            sx, s * 148f, s * 22f, 0xFF90CAF9.toInt())
        // Coins and lives sit left of the pause button (mirrored in RTL).
        hudPaint.textAlign = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
        val ex = if (rtl) pauseRect.right + pad else pauseRect.left - pad
        hudText(c, "🪙 \u200E$coinCount", ex, s * 70f, s * 44f, GameConstants.COLOR_GOLD)
        if (extraLives > 0) hudText(c, "\u2764\uFE0F".repeat(extraLives), ex, s * 118f, s * 34f, 0xFFFF5252.toInt())
        if (streakManager.current > 0) {
            streakManager.drawFlameBadge(c, if (rtl) ex + s * 30f else ex - s * 30f, s * 160f, s * 34f, runTime)
        }
        hudPaint.textAlign = Paint.Align.CENTER
        if (combo >= 2) hudText(c, "${L10n.t("combo")} x$combo", sw / 2f, s * 64f, s * 38f, 0xFFFFAB40.toInt())
        hudText(c, "${L10n.t("goal_title")} \u200E${dailyGoal.todayCount()}/${dailyGoal.target()}", sw / 2f, s * 104f, s * 22f, 0xFFB2FF59.toInt())
        if (goalCelebT < GOAL_CELEB_SEC) hudText(c, L10n.t("goal_reached"), sw / 2f, sh * 0.22f, s * 48f, 0xFFB2FF59.toInt())
        hint?.let { if (gameState == GameState.PLAYING) hudText(c, L10n.t(it), sw / 2f, sh * 0.4f, s * 56f, Color.WHITE) }
        if (settings.showFps) hudText(c, "FPS $fps", sw / 2f, sh - s * 16f, s * 20f, Color.WHITE)
        if (gameState == GameState.PLAYING) {
            fillPaint.color = 0x66000000
            c.drawRoundRect(pauseRect, pauseRect.height() * 0.25f, pauseRect.height() * 0.25f, fillPaint)
            fillPaint.color = Color.WHITE
            val bw = pauseRect.width() * 0.14f
            val cx = pauseRect.centerX()
            val top = pauseRect.top + pauseRect.height() * 0.28f
            val bottom = pauseRect.bottom - pauseRect.height() * 0.28f
            c.drawRect(cx - bw * 1.8f, top, cx - bw * 0.6f, bottom, fillPaint)
            c.drawRect(cx + bw * 0.6f, top, cx + bw * 1.8f, bottom, fillPaint)
            MenuSemantics.add(UxText.t("pause"), pauseRect, true)
        }
    }

    private fun hudText(c: Canvas, text: String, x: Float, y: Float, size: Float, color: Int) {
        hudPaint.textSize = size
        hudPaint.color = color
        c.drawText(text, x, y, hudPaint)
    }

    private fun drawPopups(c: Canvas) {
        val s = GameConstants.scaleFactor
        hudPaint.textAlign = Paint.Align.CENTER
        for (p in popups) {
            hudPaint.textSize = s * 40f
            hudPaint.color = p.color
            hudPaint.alpha = (255f * (p.life / POPUP_LIFE).coerceIn(0f, 1f)).toInt()
            c.drawText(p.text, p.x, p.y, hudPaint)
        }
        hudPaint.alpha = 255
        // Flying coins head for the coin counter.
        val tx = if (L10n.isRtl()) pauseRect.right + s * 60f else pauseRect.left - s * 60f
        val ty = s * 56f
        fillPaint.color = GameConstants.COLOR_GOLD
        for (f in flyingCoins) {
            val k = f.t * f.t
            c.drawCircle(f.x0 + (tx - f.x0) * k, f.y0 + (ty - f.y0) * k, s * (22f - 10f * f.t), fillPaint)
        }
    }

    /** The overlays that cover the frozen run. */
    private fun drawRunOverlay(c: Canvas) {
        when (gameState) {
            GameState.MATH_CHALLENGE -> mathChallenge.draw(c)
            GameState.GAME_OVER -> c.drawColor(0x88000000.toInt())
            GameState.PAUSED -> {
                c.drawColor(0xAA000000.toInt())
                if (pauseConfirm) {
                    val r = ui.rect(ui.w / 2f - 170f, 90f, 340f, 200f)
                    ui.panel(c, r)
                    ui.text(c, UxText.t("leave_run"), ui.rect(ui.w / 2f - 155f, 104f, 310f, 110f), 18f, center = true, lines = 4)
                    ui.button(c, yesRect, L10n.t("yes"))
                    ui.button(c, noRect, L10n.t("no"), selected = true)
                } else {
                    ui.text(c, L10n.t("paused"), ui.rect(ui.w / 2f - 150f, 60f, 300f, 50f), 34f, bold = true, center = true, lines = 1)
                    ui.button(c, resumeRect, L10n.t("resume"), selected = true)
                    ui.button(c, restartRect, UxText.t("restart"))
                    ui.button(c, toMenuRect, L10n.t("to_menu"))
                }
            }
            GameState.REVIVE -> {
                c.drawColor(0xAA000000.toInt())
                ui.text(c, L10n.t("continue_q"), ui.rect(ui.w / 2f - 160f, 40f, 320f, 56f), 40f, bold = true, center = true, lines = 1)
                val s = GameConstants.scaleFactor
                hudPaint.textAlign = Paint.Align.CENTER
                hudText(c, ceil(reviveT.coerceAtLeast(0f)).toInt().toString(), sw / 2f, ui.unit * 190f, s * 120f, GameConstants.COLOR_GOLD)
                ui.button(c, reviveRect, "▶ " + UxText.t("try_math"), selected = true)
                ui.button(c, skipRect, L10n.t("skip_btn"))
            }
            else -> {}
        }
    }

    companion object {
        private const val MAX_DT = 0.05f
        private const val POPUP_LIFE = 1.2f
        private const val FLY_TIME = 0.5f
        private const val TRAIL_N = 10
        private const val TRAIL_STEP = 0.03f
        private const val HOLD_TO_DUCK_SEC = 0.15f
        private const val SWIPE_DOWN = 60f
        private const val FIRST_SPAWN_SEC = 1.5f
        private const val GOAL_CELEB_SEC = 3f
        private const val HIT_INSET_X = 0.15f
        private const val HIT_INSET_TOP = 0.1f
        /** Ground line under the menu's hero, as a fraction of the height. */
        private const val MENU_GROUND = 0.55f
    }
}
