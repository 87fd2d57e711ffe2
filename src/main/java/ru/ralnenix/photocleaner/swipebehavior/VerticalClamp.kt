package ru.ralnenix.photocleaner.swipebehavior

import android.view.View

/** Limits how far the view can be dragged from its resting top. */
interface VerticalClamp {
    fun constrainTop(child: View, top: Int, originTop: Int): Int
}

/**
 * Keeps the drag within the view's height divided by upFactor upwards and by downFactor
 * downwards: with 3 and 3, a third of the height each way.
 */
class BelowFractionalClamp(private val upFactor: Float, private val downFactor: Float) : VerticalClamp {
    override fun constrainTop(child: View, top: Int, originTop: Int): Int =
        top.coerceIn(originTop - (child.height / upFactor).toInt(), originTop + (child.height / downFactor).toInt())
}
