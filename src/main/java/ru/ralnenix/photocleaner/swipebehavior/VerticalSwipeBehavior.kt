/*
 * Drags one child of a CoordinatorLayout vertically through a ViewDragHelper, with pluggable
 * limits, side effects and settling. onLayoutChild records the child and its resting top, and
 * every later offset is measured from that top. The touch methods feed events to a helper that is
 * created on first use. Its callback clamps each position, reports each move to the side effect,
 * and on release asks the settle action where to go. Settling then runs frame by frame on the
 * view, and the listener gets the drag distance once before and once after.
 */
package ru.ralnenix.photocleaner.swipebehavior

import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

/**
 * Lets a child of a CoordinatorLayout be dragged up and down. At release the listener gets the
 * signed vertical distance of the drag in px (down positive), before and after the view settles.
 */
class VerticalSwipeBehavior<V : View> : CoordinatorLayout.Behavior<V>() {
    var settle: SettleAction = SettleOnTopAction()
    /**
     * By default the view returns to its starting top on release and can move at most a third of
     * its height each way.
     */
    var clamp: VerticalClamp = BelowFractionalClamp(3f, 3f)
    var sideEffect: SideEffect = WithoutSideEffect()
    var listener: SwipeListener? = null

    private var dragHelper: ViewDragHelper? = null
    private var view: View? = null
    private var originTop = 0
    private var intercepting = false

    interface SwipeListener {
        fun onPreSettled(diff: Int)

        fun onPostSettled(diff: Int)
    }

    companion object {
        /** The behavior of the view, which must be a direct child of a CoordinatorLayout. */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): VerticalSwipeBehavior<V> {
            val params = view.layoutParams as? CoordinatorLayout.LayoutParams
                ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            (params.behavior as? VerticalSwipeBehavior<V>)?.let { return it }
            return VerticalSwipeBehavior<V>().also { params.behavior = it }
        }
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        // The child is laid out normally first, so originTop is its resting top and not a dragged
        // position.
        parent.onLayoutChild(child, layoutDirection)
        originTop = child.top
        view = child
        return true
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // A gesture is taken over only if it starts inside the child. The flag is cleared when
            // the gesture ends or is cancelled.
            MotionEvent.ACTION_DOWN ->
                intercepting = parent.isPointInChildBounds(child, ev.x.toInt(), ev.y.toInt())
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> intercepting = false
        }
        return intercepting && helper(parent).shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, ev: MotionEvent): Boolean {
        helper(parent).processTouchEvent(ev)
        // Returning true keeps the rest of the gesture coming to this behavior.
        return true
    }

    private fun helper(parent: CoordinatorLayout): ViewDragHelper =
        dragHelper ?: ViewDragHelper.create(parent, callback).also { dragHelper = it }

    private val callback = object : ViewDragHelper.Callback() {
        // Only the child recorded in onLayoutChild can be captured, so other children are not
        // dragged.
        override fun tryCaptureView(child: View, pointerId: Int): Boolean = child === view

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            sideEffect.onViewCaptured(capturedChild)
        }

        override fun getViewVerticalDragRange(child: View): Int = child.height

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int =
            clamp.constrainTop(child, top, originTop)

        // Returning the current left pins the view horizontally.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int = child.left

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            // A zero height would divide by zero, so such a view is skipped. A top 100 px below
            // the origin on a 400 px view gives a factor of 0.25.
            if (changedView.height > 0) {
                sideEffect.apply(changedView, (top - originTop).toFloat() / changedView.height)
            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // diff is taken before settling moves the view. A release at top 250 with an origin of
            // 100 gives 150.
            val diff = releasedChild.top - originTop
            sideEffect.onViewReleased(releasedChild)
            listener?.onPreSettled(diff)
            // A release can only come from the helper, so dragHelper is set by this point.
            if (settle.settle(dragHelper!!, releasedChild, originTop)) {
                ViewCompat.postOnAnimation(releasedChild, SettleRunnable(releasedChild, diff))
            } else {
                listener?.onPostSettled(diff)
            }
        }
    }

    private inner class SettleRunnable(private val child: View, private val diff: Int) : Runnable {
        override fun run() {
            // continueSettling returns true while the view is still moving. The runnable posts
            // itself again each frame and reports onPostSettled once movement stops.
            if (dragHelper?.continueSettling(true) == true) {
                ViewCompat.postOnAnimation(child, this)
            } else {
                listener?.onPostSettled(diff)
            }
        }
    }
}
