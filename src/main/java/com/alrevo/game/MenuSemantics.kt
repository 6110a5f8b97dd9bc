/*
 * Collects menu nodes per thread between begin() and finish(), then publishes one filtered, scaled
 * snapshot in nodes. add() before begin() on the same thread drops the node.
 */
package com.alrevo.game

import android.graphics.RectF

/**
 * Captura semantica de los ultimos menus dibujados.
 */
object MenuSemantics {
    data class Node(
        val label: String,
        val bounds: RectF,
        val clickable: Boolean,
        val selected: Boolean,
        val enabled: Boolean,
        val readMore: Boolean = false
    )

    /**
     * Per-thread draft, so menus drawn on different threads never mix nodes.
     */
    private val building = ThreadLocal<MutableList<Node>>()

    /**
     * Volatile so readers on other threads see the latest published snapshot.
     */
    @Volatile
    var nodes: List<Node> = emptyList()
        private set

    fun begin() {
        building.set(mutableListOf())
    }

    fun add(
        label: String,
        bounds: RectF,
        clickable: Boolean = false,
        selected: Boolean = false,
        enabled: Boolean = true,
        readMore: Boolean = false
    ) {
        if (label.isBlank() || bounds.isEmpty) return
        // Copies bounds so later changes to the caller's RectF don't alter the stored node.
        building.get()?.add(Node(label, RectF(bounds), clickable, selected, enabled, readMore))
    }

    /** Elimina contenedores superfluos y duplicados, escala y desplaza los nodos y deja una sola foto final. */
    fun finish(scale: Float = 1f, x: Float = 0f, y: Float = 0f) {
        val draft = building.get().orEmpty()
        // A clickable, non-readMore node survives only as the last one with equal bounds; any
        // other node is dropped when such a node contains it, like a label inside its button.
        val filtered = draft.filterIndexed { index, node ->
            if (node.clickable && !node.readMore) {
                draft.indexOfLast {
                    it.clickable && !it.readMore && it.bounds == node.bounds
                } == index
            } else {
                draft.none { other ->
                    other !== node && other.clickable && !other.readMore &&
                        other.bounds.contains(node.bounds)
                }
            }
        }
        val unique = filtered.distinctBy { it.label to it.bounds }
        // Maps into screen space, e.g. scale 2, x 10: left 5 becomes 20.
        nodes = unique.map { node ->
            node.copy(
                bounds = RectF(
                    x + node.bounds.left * scale,
                    y + node.bounds.top * scale,
                    x + node.bounds.right * scale,
                    y + node.bounds.bottom * scale
                )
            )
        }
        // Clears the draft, so a later finish() without begin() publishes an empty list.
        building.remove()
    }

}
