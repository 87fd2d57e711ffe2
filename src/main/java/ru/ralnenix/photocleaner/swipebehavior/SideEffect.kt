package ru.ralnenix.photocleaner.swipebehavior

import android.view.View

/**
 * What a drag does to the dragged view besides moving it. factor is the drag as a fraction of
 * the view's height, negative upwards.
 */
interface SideEffect {
    fun onViewCaptured(child: View)

    fun apply(child: View, factor: Float)

    fun onViewReleased(child: View)
}
