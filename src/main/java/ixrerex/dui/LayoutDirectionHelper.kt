/*
 * Reports whether a view's resources currently use right-to-left layout direction.
 */
package ixrerex.dui

import android.view.View

internal object LayoutDirectionHelper {
    fun isRtl(view: View): Boolean {
        return view.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
}
