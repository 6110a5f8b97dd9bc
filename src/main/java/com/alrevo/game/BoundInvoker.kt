package com.alrevo.game

import android.widget.Button
import java.io.Serializable
import kotlin.jvm.internal.Ref

/**
 * An id of 0 calls resetDuck and any other id calls equipCosmetic. Arguments of the wrong type
 * throw ClassCastException.
 */
class BoundInvoker(
    val arg0: Serializable,
    val arg1: Any?,
    val arg2: Any?,
    val id: Int,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (id) {
        0 -> DepthControls.resetDuck(arg0 as Ref.BooleanRef, arg1 as Button, arg2 as (Boolean) -> Unit)
        else -> ShopScreen.equipCosmetic(arg0 as Cosmetics.Hat, arg1 as ShopScreen, arg2 as Cosmetics.Trail)
    }
}
