/*
 * Product kinds, picked uniformly and each drawn by its own routine.
 */
package com.alrevo.game

enum class ProductType {
    COCA_COLA_CAN,
    HAMBURGER,
    PIZZA_SLICE,
    SPAGHETTI_PLATE,
    SHAMPOO_BOTTLE,
    PERFUME_BOTTLE,
    COFFEE_CUP,
    DONUT,
    ICE_CREAM_CONE,
    ENERGY_DRINK
}
