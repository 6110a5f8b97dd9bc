/*
 * Returns five evenly spaced points at one height, then nine points on a parabolic arc over the
 * same horizontal span.
 */
package com.alrevo.game

object BonusRoute {
    data class Point(val x: Float, val y: Float)

    fun points(startX: Float, groundY: Float, speed: Float, scale: Float): List<Point> {
        /**
         * The flat run uses quarter spacing; for example, speed 400 gives a width of 360 and x
         * offsets of 0, 90, 180, 270 and 360.
         */
        val segmentWidth = speed * 0.9f
        val baseHeight = groundY - (75f * scale)
        val lowSpacing = segmentWidth / 4f
        val list = mutableListOf<Point>()

        for (i in 0..4) {
            list += Point(x = startX + i * lowSpacing, y = baseHeight)
        }

        val jumpSegments = 8
        for (i in 0..jumpSegments) {
            val t = i.toFloat() / jumpSegments.toFloat()
            val x = startX + t * segmentWidth
            // arc is 0 at t=0 and t=1 and reaches 1 at t=0.5, where 320*scale is subtracted from
            // baseHeight.
            val arc = 1f - (2f * t - 1f) * (2f * t - 1f)
            val jumpY = baseHeight - arc * (320f * scale)
            list += Point(x = x, y = jumpY)
        }
        return list
    }
}
