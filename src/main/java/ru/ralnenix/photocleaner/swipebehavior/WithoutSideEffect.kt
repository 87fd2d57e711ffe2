/*
 * Implements SideEffect as a no-op: capturing, applying any factor and releasing leave the view
 * unchanged.
 */
package ru.ralnenix.photocleaner.swipebehavior

import android.view.View

class WithoutSideEffect : SideEffect {
    override fun onViewCaptured(child: View) {

    }

    override fun apply(child: View, factor: Float) {

    }

    override fun onViewReleased(child: View) {

    }
}
