package com.alrevo.game

/**
 * Game configuration constants
 * All screen-proportional values are calculated at runtime
 */
object GameConstants {
    // Scale factor based on screen height (set by initScale)
    private const val REFERENCE_HEIGHT = 1080f
    /**
     * Stays 1 until initScale runs. Every scaled getter below reads this on each access, so their
     * values follow any later initScale call.
     */
    var scaleFactor = 1f
        private set

    /** Initialize scale factor based on screen height */
    fun initScale(screenHeight: Float) {
        // Heights from 648 to 2700 map linearly. For example 720 / 1080 ≈ 0.667. A 540 height
        // (0.5) is clamped up to 0.6, and a 3000 height (≈2.78) is clamped down to 2.5.
        scaleFactor = (screenHeight / REFERENCE_HEIGHT).coerceIn(0.6f, 2.5f)
    }

    /** Scale a base value to current screen */
    fun s(base: Float): Float = base * scaleFactor

    // Player dimensions (base values, scaled at runtime)
    val PLAYER_WIDTH: Float get() = s(235f)
    /**
     * At scale 1 the player is 235 × 255. At scale 0.6 it is 141 × 153.
     */
    val PLAYER_HEIGHT: Float get() = s(255f)

    // Jump settings (velocity scaled to screen)
    const val BASE_JUMP_VELOCITY = -1800f
    const val BASE_DOUBLE_JUMP_VELOCITY = -1200f
    const val MAX_JUMPS = 2
    /**
     * Negative means upward, since Android screen y grows downward. At scale 0.6 this is -1080.
     */
    val JUMP_VELOCITY: Float get() = scaleFactor * BASE_JUMP_VELOCITY
    val DOUBLE_JUMP_VELOCITY: Float get() = scaleFactor * BASE_DOUBLE_JUMP_VELOCITY

    // Gravity (scaled to screen)
    const val BASE_GRAVITY_UP = 4000f
    /**
     * Falling gravity is 1.4× the rising gravity (5600 / 4000), so the descent is faster than the
     * ascent.
     */
    const val BASE_GRAVITY_DOWN = 5600f
    val GRAVITY_UP: Float get() = scaleFactor * BASE_GRAVITY_UP
    val GRAVITY_DOWN: Float get() = scaleFactor * BASE_GRAVITY_DOWN

    // Game dynamics (scaled to screen)
    const val BASE_INITIAL_SPEED = 600f
    const val BASE_MAX_SPEED = 1400f
    const val BASE_SPEED_INCREMENT = 8f
    /**
     * A fraction of screen width, so it is not passed through s(). 0.15 on a 1920-wide screen is x
     * = 288.
     */
    const val PLAYER_X_POSITION = 0.15f  // Percentage of screen width
    val INITIAL_SPEED: Float get() = scaleFactor * BASE_INITIAL_SPEED
    val MAX_SPEED: Float get() = scaleFactor * BASE_MAX_SPEED
    val SPEED_INCREMENT: Float get() = scaleFactor * BASE_SPEED_INCREMENT

    /** Shortest obstacle spawn interval (ms). */
    const val MIN_SPAWN_INTERVAL = 1400L
    /** Longest obstacle spawn interval (ms). */
    const val MAX_SPAWN_INTERVAL = 3200L

    // Scroll speed of products relative to obstacle speed.
    const val PRODUCT_SCROLL_SPEED_RATIO = 0.30f

    // Product spawning
    const val PRODUCT_MAX_COUNT = 5
    const val PRODUCT_SPAWN_INTERVAL = 4500L

    // Obstacle dimensions (scaled to screen)
    val MIN_OBSTACLE_WIDTH: Float get() = s(160f)
    val MAX_OBSTACLE_WIDTH: Float get() = s(255f)
    /**
     * Both bounds use the same factor, so the min/max ratio is the same on every screen.
     */
    val MIN_OBSTACLE_HEIGHT: Float get() = s(170f)
    val MAX_OBSTACLE_HEIGHT: Float get() = s(300f)

    // Obstacle difficulty progression
    const val FLYING_OBSTACLE_THRESHOLD = 200
    const val SPIKEBALL_THRESHOLD = 400
    const val DOUBLE_OBSTACLE_THRESHOLD = 600
    /**
     * Probabilities in this group are fractions from 0 to 1, not percentages.
     */
    const val FLYING_OBSTACLE_CHANCE = 0.30f   // 30% chance after threshold
    const val DOUBLE_OBSTACLE_CHANCE_BASE = 0.12f
    const val DOUBLE_OBSTACLE_CHANCE_MAX = 0.35f

    // Buzzsaw — rotating saw peeking from ground
    const val BUZZSAW_THRESHOLD = 800     // First buzzsaw
    val BUZZSAW_SIZE: Float get() = s(160f)  // Diameter

    // Low wall — easy jump obstacle
    const val LOWWALL_THRESHOLD = 600     // When low walls start appearing
    val LOW_WALL_WIDTH: Float get() = s(280f)
    val LOW_WALL_HEIGHT: Float get() = s(100f)

    // Background colors (game-specific, not from theme)
    const val COLOR_GHOST = 0xFFCE93D8.toInt()
    /**
     * Alpha values in this group are on a 0–255 scale. 68 is about 27% opacity, and
     * REFLECTION_ALPHA 30 is about 12%.
     */
    const val SHADOW_ALPHA = 68           // Ground shadow under objects
    const val REFLECTION_ALPHA = 30       // Mirrored reflection of objects
    const val FOG_INTENSITY = 0.14f       // Depth fog blend strength

    // Accessory (scarf) colors
    const val COLOR_SCARF = 0xFF64C8FF.toInt()

    const val COMBO_TIME_WINDOW = 2000L  // Max ms between pickups for combo
    /**
     * 0.02 means 50 units of distance add one point.
     */
    const val DISTANCE_SCORE_MULTIPLIER = 0.02f

    // Characters
    const val CHARACTER_COUNT = 6
    val CHARACTER_PREVIEW_SIZE: Float get() = s(160f)

    // Coin item
    val COIN_RADIUS: Float get() = s(55f)
    const val COIN_SPAWN_CHANCE = 0.4f
    const val FORMATION_SPAWN_CHANCE = 0.35f
    const val COIN_SCORE = 50

    // Coin formations — multi-coin patterns over obstacles
    const val FORMATION_MIN_COINS = 4
    const val FORMATION_MAX_COINS = 10
    const val FORMATION_MIN_SCORE = 50  // Start early
    val FORMATION_COIN_SPACING: Float get() = s(70f)  // Spacing between coins in formation

    // Magnet power-up — pulls coins toward player
    val MAGNET_PULL_RADIUS: Float get() = s(400f)  // Pull radius
    val MAGNET_PULL_SPEED: Float get() = s(800f)   // Pull speed toward player
    const val COLOR_GOLD = 0xFFFFD700.toInt()
    const val COLOR_DARK_GOLD = 0xFFDAA520.toInt()

    // Power-up item
    const val PLAYER_DUCK_HEIGHT_RATIO = 0.5f  // Compressed to 50% when ducking
    const val GHOST_DURATION = 5f
    const val POWERUP_SPAWN_CHANCE = 0.12f  // Rare powerups
    const val POWERUP_MIN_SCORE = 150       // Start later

    // Score milestones
    val SCORE_MILESTONES: Set<Int> = setOf(100, 300, 500, 750, 1000, 1500, 2000, 3000, 5000)

    // Screen shake (generic)
    const val SHAKE_COIN = 3.5f
    const val SHAKE_SHIELD_HIT = 14f
    const val SHAKE_DEATH = 28f
    const val SHAKE_POWERUP_EXPIRE = 9f
    const val SHAKE_DECAY = 0.78f

    // Colors — Obstacles
    const val COLOR_ROCK = 0xFFFF9800.toInt()       // Orange
    const val COLOR_CACTUS = 0xFF4CAF50.toInt()     // Green
    const val COLOR_ICE = 0xFF2196F3.toInt()        // Blue
    const val COLOR_CORAL = 0xFFFF6B6B.toInt()      // Coral
    const val COLOR_CRYSTAL = 0xFF9C27B0.toInt()    // Purple
    const val COLOR_FLYING = 0xFFFF5722.toInt()     // Deep orange

    // Layout
    const val THEME_CHANGE_INTERVAL = 500
    const val GROUND_HEIGHT_RATIO = 0.18f

    // Haptic — durations (ms)
    const val HAPTIC_JUMP_MS     = 15L
    const val HAPTIC_COIN_MS     = 30L
    const val HAPTIC_POWERUP_MS  = 50L
    const val HAPTIC_DEATH_MS    = 100L
    const val HAPTIC_REVIVE_MS   = 200L

    // Revive system
    const val REVIVE_COUNTDOWN_SEC = 5f
    const val INVINCIBILITY_AFTER_REVIVE_SEC = 3f

    // Haptic — death pattern
    val HAPTIC_DEATH_PATTERN = longArrayOf(0, 80, 40, 120, 40, 80)

    // ── Death/dust particle counts ────────────────────────────────────
    const val DEATH_PARTICLE_COUNT = 20
    const val DUST_COUNT           = 3
    const val DUST_INTERVAL        = 0.10f
    const val DECO_COIN_MAX        = 8                      // max concurrent decorative coins
    const val DECO_GIFT_MAX        = 4                      // max concurrent decorative gifts
    const val DECO_SPAWN_INTERVAL  = 1200L                  // ms between decoration spawns
    const val COIN_PARTICLE_COUNT  = 8                      // particles per coin collect

    // Monetization (AdMob config) ──────────────────
    // Test IDs are one `useTestAds = true` flip away.
    private const val TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
    private const val TEST_REWARDED     = "ca-app-pub-3940256099942544/5224354917"
    private const val PROD_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
    private const val PROD_REWARDED     = "YOUR_ADMOB_REWARDED_UNIT_ID"
    private const val PROD_COIN_BOOST   = "YOUR_ADMOB_COIN_BOOST_UNIT_ID"

    /** Switches all ad unit IDs between test and production IDs. */
    var useTestAds: Boolean = false

    /** Interstitial ad unit ID. */
    val INTERSTITIAL_AD_UNIT_ID: String
        get() = if (useTestAds) TEST_INTERSTITIAL else PROD_INTERSTITIAL

    /** Rewarded video ad unit ID. */
    val REWARDED_AD_UNIT_ID: String
        get() = if (useTestAds) TEST_REWARDED else PROD_REWARDED

    /** Coin-boost rewarded ad unit ID; uses the rewarded test ID in test mode. */
    val COIN_BOOST_AD_UNIT_ID: String
        get() = if (useTestAds) TEST_REWARDED else PROD_COIN_BOOST

    /** Interstitial ad frequency. */
    const val AD_FREQUENCY = 4

    // ── Ambient background ───────────────────────────────────────────
    const val STAR_COUNT = 30              // background stars
    const val CLOUD_COUNT = 4              // background clouds

    // Screen-proportional button sizes — scale via same reference-height factor
    val BACK_BUTTON_WIDTH: Float get() = s(320f)
    /**
     * At scale 1 the back button is 320 × 80 with 24 text. Every size here uses the same factor,
     * so proportions hold on all screens.
     */
    val BACK_BUTTON_HEIGHT: Float get() = s(80f)
    val BACK_BUTTON_TEXT_SIZE: Float get() = s(24f)

    // Menu button sizes (main menu layout)
    val MENU_BUTTON_WIDTH: Float get() = s(420f)
    val MENU_BUTTON_HEIGHT: Float get() = s(80f)
    val MENU_BUTTON_SPACING: Float get() = s(24f)
    val MENU_BUTTON_TEXT_SIZE: Float get() = s(22f)

    // ── Spiked ball ─────────────────────────────────────────────────
    val SPIKEBALL_SIZE: Float get() = s(180f)
}
