package com.alrevo.game

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper

/**
 * Exposes canvas-drawn menu items to accessibility services, using
 * [MenuSemantics] as its source. Clicks are forwarded to [click] at the
 * centre of the item.
 */
class MenuAccessibility(
    private val hostView: View,
    private val click: (Float, Float) -> Unit
) : ExploreByTouchHelper(hostView) {
    /**
     * Only replaced in refresh. Until the first refresh there are no virtual views.
     */
    private var snapshot: List<MenuSemantics.Node> = emptyList()

    override fun getVirtualViewAt(x: Float, y: Float): Int {
        // The virtual view id is the index in snapshot. When bounds overlap, the last matching
        // node wins.
        return snapshot.indexOfLast { it.bounds.contains(x, y) }
            .takeIf { it >= 0 }
            ?: ExploreByTouchHelper.INVALID_ID
    }

    override fun getVisibleVirtualViews(ids: MutableList<Int>) {
        snapshot.indices.forEach(ids::add)
    }

    override fun onPerformActionForVirtualView(
        id: Int,
        action: Int,
        args: Bundle?
    ): Boolean {
        // An id outside the current snapshot is rejected.
        val node = snapshot.getOrNull(id) ?: return false
        if (action != AccessibilityNodeInfoCompat.ACTION_CLICK ||
            !node.clickable || !node.enabled
        ) {
            return false
        }
        // Re-check the current nodes: the snapshot may be stale by the time
        // the action arrives.
        if (node !in MenuSemantics.nodes) return false
        click(node.bounds.centerX(), node.bounds.centerY())
        // Lets accessibility services announce the click.
        sendEventForVirtualView(id, AccessibilityEvent.TYPE_VIEW_CLICKED)
        return true
    }

    override fun onPopulateNodeForVirtualView(
        id: Int,
        node: AccessibilityNodeInfoCompat
    ) {
        val source = snapshot.getOrNull(id)
        // Falls back to a single space when the id no longer has a node.
        node.contentDescription = source?.label ?: " "
        val parentBounds = Rect()
        // Rounds outward so the integer rectangle covers the float bounds.
        source?.bounds?.roundOut(parentBounds)
        // Keep a tiny positive rectangle when the item has no bounds.
        if (parentBounds.isEmpty) parentBounds.set(0, 0, 1, 1)
        node.setBoundsInParent(parentBounds)
        // Clickable items are announced as buttons, the rest as text.
        node.className = if (source?.clickable == true) "android.widget.Button"
        else "android.widget.TextView"
        node.isEnabled = source?.enabled ?: false
        node.isSelected = source?.selected ?: false
        node.isClickable = source?.clickable ?: false
        if (source?.clickable == true && source.enabled) {
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
        }
    }

    /**
     * Call after MenuSemantics.nodes changes. The root is invalidated only when the list differs
     * from the snapshot.
     */
    fun refresh() {
        val nodes = MenuSemantics.nodes
        if (nodes != snapshot) {
            snapshot = nodes
            invalidateRoot()
        }
    }
}
