/*
 * Holds one global color-accessibility mode and two ways to apply it: framePaint returns a paint
 * whose color filter recolors a whole rendered frame, and remap adjusts single colors in HSV. Both
 * filters are built lazily on first use, and the paint's filter is swapped only when the mode has
 * changed.
 */
package com.alrevo.game

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

object ColorAccessibility {

        const val OFF = 0
        const val HIGH_CONTRAST = 1
        const val COLORBLIND = 2

        /**
         * Values out of range are clamped, so setting 5 stores COLORBLIND and -1 stores OFF.
         */
        var mode: Int = OFF
            set(value) {
                field = value.coerceIn(OFF, COLORBLIND)
            }

        private val contrastFilter = lazy {
            createContrastFilter()
        }
        private val colorblindFilter = lazy {
            createColorblindFilter()
        }

        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        /**
         * -1 matches no mode, so the first framePaint call always installs a filter.
         */
        private var paintFilterMode: Int = -1
        /**
         * Scratch buffer reused by remap so no array is allocated per call.
         */
        private val hsv = FloatArray(3)

        fun isActive(): Boolean = mode != OFF

        fun modeLabelKey(): String = when (mode) {
            HIGH_CONTRAST -> "acc_contrast"
            COLORBLIND -> "acc_colorblind"
            else -> "acc_off"
        }

        fun cycle(): Int {
            // Steps 0 → 1 → 2 → 0.
            mode = (mode + 1) % (COLORBLIND + 1)
            return mode
        }

        fun framePaint(): Paint {
            if (paintFilterMode != mode) {
                paint.colorFilter = frameFilter()
                paintFilterMode = mode
            }
            return paint
        }

        /**
         * OFF yields null, which removes any filter from the paint.
         */
        fun frameFilter(): ColorFilter? = when (mode) {
            HIGH_CONTRAST -> contrastFilter.value
            COLORBLIND -> colorblindFilter.value
            else -> null
        }

        fun remap(color: Int): Int {
            if (mode == OFF) return color
            val a = Color.alpha(color)
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            Color.RGBToHSV(r, g, b, hsv)

            if (mode == HIGH_CONTRAST) {
                hsv[1] = (hsv[1] * 1.35f).coerceIn(0f, 1f)
                // Stretches brightness around 0.5 by a factor of 1.5; V 0.8 becomes 0.95 and V 0.3
                // becomes 0.2.
                hsv[2] = ((hsv[2] - 0.5f) * 1.5f + 0.5f).coerceIn(0f, 1f)
            } else {
                val h = hsv[0]
                val s = hsv[1]
                // Colors with saturation of 0.18 or less, and hues from 175 up to 335, are only
                // round-tripped through HSV.
                if (s > 0.18f) {
                    when {
                        // Hues below 45 or from 335 up move to 25 and are darkened to 80 percent.
                        h < 45f || h >= 335f -> {
                            hsv[0] = 25f
                            hsv[1] = (s * 1.15f).coerceIn(0f, 1f)
                            hsv[2] = (hsv[2] * 0.80f).coerceIn(0f, 1f)
                        }
                        h < 70f -> {
                            hsv[0] = 50f
                            hsv[2] = (hsv[2] * 1.05f).coerceIn(0f, 1f)
                        }
                        h < 175f -> {
                            hsv[0] = 205f
                            hsv[1] = (s * 1.10f).coerceIn(0f, 1f)
                            // Lifts brightness toward 1; V 0.5 becomes 0.69.
                            hsv[2] = (hsv[2] * 0.62f + 0.38f).coerceIn(0f, 1f)
                        }
                    }
                }
            }
            // Alpha is carried over unchanged.
            return Color.HSVToColor(a, hsv)
        }

        private fun createContrastFilter(): ColorFilter {
            val saturate = ColorMatrix().apply { setSaturation(1.35f) }
            val contrast = ColorMatrix(
                floatArrayOf(
                    1.45f, 0f, 0f, 0f, -57.375008f,
                    0f, 1.45f, 0f, 0f, -57.375008f,
                    0f, 0f, 1.45f, 0f, -57.375008f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            // preConcat makes the saturation boost apply before the contrast scaling.
            contrast.preConcat(saturate)
            return ColorMatrixColorFilter(contrast)
        }

        private fun createColorblindFilter(): ColorFilter {
            return ColorMatrixColorFilter(
                ColorMatrix(
                    floatArrayOf(
                        1f, 0f, 0f, 0f, 0f,
                        -0.4375f, 1.4375f, 0f, 0f, 0f,
                        0.2625f, -0.5625f, 1.3f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
            )
        }
    }
