/*
 * Data record whose x and y can change after construction while every other property stays fixed.
 */
package com.alrevo.game

data class ProductItem(
    var x: Float, var y: Float, val type: ProductType,
    val scale: Float, val parallaxSpeed: Float, val alpha: Int, val rotation: Float
)
