package com.alrevo.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * The drawable art: heroes (run, duck and jump poses), coin, power-ups, obstacles and world
 * backgrounds. [loadAll] decodes everything once, off the UI thread; until then, and for any
 * image that is missing or fails to decode, the getters return null (or 0 frames) and every
 * caller falls back to its procedural drawing.
 *
 * An image at least four times as wide as it is tall is a strip of square frames; any other
 * image is a single frame.
 */
object SpriteManager {

    /** Everything [loadAll] decoded, published in one write so readers never see half a load. */
    private class Sheet(
        val run: Map<CharacterType, List<Bitmap>>,
        val duck: Map<CharacterType, List<Bitmap>>,
        val jump: Map<CharacterType, List<Bitmap>>,
        val coin: Bitmap?,
        val powerUps: Map<PowerUpType, Bitmap>,
        val obstacles: Array<List<Bitmap>>,
        val backgrounds: Map<BackgroundType, Bitmap>
    )

    @Volatile private var sheet: Sheet? = null

    /** Base art name per hero; the poses add "_duck" and "_jump". */
    private fun heroIds(type: CharacterType): IntArray = when (type) {
        CharacterType.CORAL_BLOB -> intArrayOf(R.drawable.char_ocean_blob, R.drawable.char_ocean_blob_duck, R.drawable.char_ocean_blob_jump)
        CharacterType.NINJA -> intArrayOf(R.drawable.char_ninja_cat, R.drawable.char_ninja_cat_duck, R.drawable.char_ninja_cat_jump)
        CharacterType.ROBOT -> intArrayOf(R.drawable.char_cute_robot, R.drawable.char_cute_robot_duck, R.drawable.char_cute_robot_jump)
        CharacterType.PRINCESS -> intArrayOf(R.drawable.char_warrior_princess, R.drawable.char_warrior_princess_duck, R.drawable.char_warrior_princess_jump)
        CharacterType.ALIEN -> intArrayOf(R.drawable.char_little_alien, R.drawable.char_little_alien_duck, R.drawable.char_little_alien_jump)
        CharacterType.FIRE -> intArrayOf(R.drawable.char_fire_demon, R.drawable.char_fire_demon_duck, R.drawable.char_fire_demon_jump)
    }

    /** Power-ups without art (speed burst, ghost, rocket) are drawn procedurally. */
    private fun powerUpId(type: PowerUpType): Int? = when (type) {
        PowerUpType.SHIELD -> R.drawable.item_shield
        PowerUpType.MAGNET -> R.drawable.item_magnet
        PowerUpType.DOUBLE_SCORE -> R.drawable.item_double_score
        PowerUpType.SLOW_MO -> R.drawable.item_slow_motion
        else -> null
    }

    private fun backgroundId(type: BackgroundType): Int = when (type) {
        BackgroundType.CITY -> R.drawable.bg_city
        BackgroundType.DESERT -> R.drawable.bg_desert
        BackgroundType.JUNGLE -> R.drawable.bg_jungle
        BackgroundType.SPACE -> R.drawable.bg_space
    }

    /** Obstacle type t (0..7) has the still image obstacle_img_(t+1); types 0..4 also have a strip. */
    private val OBSTACLE_IMG = intArrayOf(
        R.drawable.obstacle_img_1, R.drawable.obstacle_img_2, R.drawable.obstacle_img_3, R.drawable.obstacle_img_4,
        R.drawable.obstacle_img_5, R.drawable.obstacle_img_6, R.drawable.obstacle_img_7, R.drawable.obstacle_img_8
    )
    private val OBSTACLE_ANIM = intArrayOf(
        R.drawable.obstacle_anim_1, R.drawable.obstacle_anim_2, R.drawable.obstacle_anim_3,
        R.drawable.obstacle_anim_4, R.drawable.obstacle_anim_5
    )

    /** Decodes all art once per process; later calls return at once. Slow: call it off the UI thread. */
    @Synchronized
    fun loadAll(context: Context) {
        if (sheet != null) return
        val app = context.applicationContext ?: context
        fun frames(id: Int): List<Bitmap> = decode(app, id)?.let { split(it) } ?: emptyList()

        val run = HashMap<CharacterType, List<Bitmap>>()
        val duck = HashMap<CharacterType, List<Bitmap>>()
        val jump = HashMap<CharacterType, List<Bitmap>>()
        for (type in CharacterType.entries) {
            val ids = heroIds(type)
            run[type] = frames(ids[0])
            duck[type] = frames(ids[1])
            jump[type] = frames(ids[2])
        }
        val powerUps = HashMap<PowerUpType, Bitmap>()
        for (type in PowerUpType.entries) {
            val id = powerUpId(type) ?: continue
            decode(app, id)?.let { powerUps[type] = it }
        }
        // An animation strip, where there is one, wins over the still image of the same type.
        val obstacles = Array(OBSTACLE_IMG.size) { t ->
            val anim = if (t < OBSTACLE_ANIM.size) frames(OBSTACLE_ANIM[t]) else emptyList()
            anim.takeIf { it.size > 1 } ?: frames(OBSTACLE_IMG[t]).ifEmpty { anim }
        }
        val backgrounds = HashMap<BackgroundType, Bitmap>()
        for (type in BackgroundType.entries) decode(app, backgroundId(type))?.let { backgrounds[type] = it }

        sheet = Sheet(run, duck, jump, decode(app, R.drawable.item_coin), powerUps, obstacles, backgrounds)
    }

    private fun decode(context: Context, id: Int): Bitmap? = try {
        // Unscaled, so strip frames keep whole-pixel widths.
        BitmapFactory.decodeResource(context.resources, id, BitmapFactory.Options().apply { inScaled = false })
    } catch (_: Throwable) {
        null // missing or broken art: procedural fallback
    }

    /** A strip (width >= 4 x height) gives width / height square frames; anything else one frame. */
    private fun split(bmp: Bitmap): List<Bitmap> {
        val h = bmp.height
        if (h <= 0 || bmp.width < 4 * h) return listOf(bmp)
        val n = bmp.width / h
        return List(n) { i -> Bitmap.createBitmap(bmp, i * h, 0, h, h) }
    }

    /** Index wrapped into the list, so any counter can be passed. */
    private fun List<Bitmap>.wrapped(index: Int): Bitmap? =
        if (isEmpty()) null else this[Math.floorMod(index, size)]

    /** Running frame 0..7 (a strip of fewer frames wraps). */
    fun getCharacterFrame(type: CharacterType, frame: Int): Bitmap? = sheet?.run?.get(type)?.wrapped(frame)

    /** Duck frame for a growing counter; it wraps around the strip. */
    fun getDuckFrame(type: CharacterType, index: Int): Bitmap? = sheet?.duck?.get(type)?.wrapped(index)

    /** Jump frame for progress 0 (rising) .. 1 (falling). */
    fun getJumpFrame(type: CharacterType, progress: Float): Bitmap? {
        val frames = sheet?.jump?.get(type) ?: return null
        if (frames.isEmpty()) return null
        return frames[(progress.coerceIn(0f, 1f) * frames.size).toInt().coerceIn(0, frames.size - 1)]
    }

    fun hasDuckFrames(type: CharacterType): Boolean = sheet?.duck?.get(type)?.isNotEmpty() == true

    fun getCoinBitmap(): Bitmap? = sheet?.coin

    fun getPowerUpBitmap(type: PowerUpType): Bitmap? = sheet?.powerUps?.get(type)

    fun getBackground(type: BackgroundType): Bitmap? = sheet?.backgrounds?.get(type)

    /** Frames for obstacle type [type]; 0 means no art. */
    fun getObstacleFrameCount(type: Int): Int = sheet?.obstacles?.getOrNull(type)?.size ?: 0

    fun getObstacleFrame(index: Int, frame: Int): Bitmap? = sheet?.obstacles?.getOrNull(index)?.wrapped(frame)
}
