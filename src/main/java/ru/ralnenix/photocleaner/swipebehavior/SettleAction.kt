package ru.ralnenix.photocleaner.swipebehavior

import android.view.View
import androidx.customview.widget.ViewDragHelper

/**
 * Where a released view goes. Returns true while the helper still has to animate it there.
 */
interface SettleAction {
    fun settle(helper: ViewDragHelper, child: View, originTop: Int): Boolean
}

/** Brings the released view back to where the drag started. */
class SettleOnTopAction : SettleAction {
    override fun settle(helper: ViewDragHelper, child: View, originTop: Int): Boolean =
        helper.settleCapturedViewAt(child.left, originTop)
}
