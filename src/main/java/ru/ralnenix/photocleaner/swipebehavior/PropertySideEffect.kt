package ru.ralnenix.photocleaner.swipebehavior

import android.view.View

/**
 * Hands every position of the drag, as a fraction of the view's height (up negative), to onDrag.
 */
abstract class PropertySideEffect : SideEffect {
    override fun onViewCaptured(child: View) {
    }

    override fun apply(child: View, factor: Float) {
        onDrag(child, factor)
    }

    override fun onViewReleased(child: View) {
    }

    abstract fun onDrag(view: View, factor: Float)
}
