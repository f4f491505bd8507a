/*
 * Helpers for list and view display: one stops a linear list's scrollbar from fading and turns off
 * its vertical fading edge once rows do not all fit, the other maps a flag to a visibility.
 */
package ixrerex.dui

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.hideEdgesUnlessAtBottom() {
    val layoutManager = layoutManager
    // Other layout managers get no listener, so the call then does nothing.
    if (layoutManager is LinearLayoutManager) {
        addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Both checks must hold: with 5 attached children, last fully visible position 4
                // and first visible 0 counts as at bottom; first visible 1 does not.
                val atBottom = (layoutManager.findLastCompletelyVisibleItemPosition()
                    == childCount - 1
                    && layoutManager.findFirstVisibleItemPosition() == 0
                    )
                if (!atBottom) {
                    setScrollBarFadeDuration(0)
                    isVerticalFadingEdgeEnabled = false
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        })
    }
}

/** Sets the [View.setVisibility] to [View.VISIBLE] or [hiddenVisibility]. */
fun View.setVisible(isVisible: Boolean, hiddenVisibility: Int = View.GONE) {
    visibility = if (isVisible) View.VISIBLE else hiddenVisibility
}
