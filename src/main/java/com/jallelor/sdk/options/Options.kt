/*
 * Groups the host's appearance settings into data classes with defaults, so callers override only
 * the fields they need, through named arguments or copy.
 */
package com.jallelor.sdk.options

import android.graphics.Color
import com.jallelor.sdk.R
import com.jallelor.sdk.cameray.Orientation

/** How the host app wants the capture screen to look. */
object Options {
    /**
     * Colours are ARGB ints: the surround defaults to black at alpha 0xCC (204/255, about 80%
     * opaque) and the prompt background to black at 0x99 (153/255, 60%).
     */
    data class DisplayConfig(
        val orientation: Orientation = Orientation.PORTRAIT,
        val naturalFilter: NaturalFilter = NaturalFilter.Clear,
        val title: String? = null,
        val titleColor: Int = Color.WHITE,
        val font: Font? = null,
        val logoImage: CloseImage = CloseImage.Resource(R.drawable.jallelor__logo),
        val closeButton: CloseButton = CloseButton(),
        val surroundColor: Int = 0xCC000000.toInt(),
        val screenshotsEnabled: Boolean = false,
        val promptColor: Int = Color.WHITE,
        val promptBackgroundColor: Int = 0x99000000.toInt(),
        val promptCornerRounded: Boolean = true,
        val livenessColors: LivenessColors = LivenessColors(),
        val gpaColors: GpaColors = GpaColors(),
    )

    /**
     * Pairs the close image with a colour; by default these are the bundled close drawable and
     * white.
     */
    data class CloseButton(val image: CloseImage = CloseImage.Resource(R.drawable.jallelor__close), val color: Int = Color.WHITE)

    data class LivenessColors(val startColor: Int = Color.WHITE, val endColor: Int = Color.GREEN)

    data class GpaColors(val readyColor: Int = Color.GREEN, val notReadyColor: Int = Color.RED)

    /**
     * An image can come from a resource id, a Drawable or a Bitmap.
     */
    sealed class CloseImage {
        data class Resource(val resId: Int) : CloseImage()
        data class Drawable(val drawable: android.graphics.drawable.Drawable) : CloseImage()
        /**
         * The nested Bitmap name shadows the platform class inside this hierarchy, so the platform
         * type has to be written with its full name.
         */
        data class Bitmap(val bitmap: android.graphics.Bitmap) : CloseImage()
    }

    /** The look the camera preview is drawn with; one per effect. */
    enum class FilterStyle { CLEAR, BROADCAST, STRETCH, VIGNETTE }

    /**
     * A font is given either as a resource id or as a file path string.
     */
    sealed class Font {
        data class Resource(val resId: Int) : Font()
        data class Path(val path: String) : Font()
    }

    sealed class NaturalFilter {
        data class Style(val style: FilterStyle) : NaturalFilter()
        object Clear : NaturalFilter()
    }
}
