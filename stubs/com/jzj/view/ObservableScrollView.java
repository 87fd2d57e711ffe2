/*
 * Drives the state from touches and a polling check: a move sets touch scroll, lifting or
 * cancelling sets fling, and a check re-posted every 50 ms sets idle once the scroll offset is
 * unchanged across one interval; each change of offset and of state goes to the one listener.
 */
package com.jzj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Stand-in for com.jzj.view's ObservableScrollView, which no registry serves: a ScrollView that
 * reports each scroll change and its scroll state (0 idle, 1 touch scroll, 2 fling).
 */
public class ObservableScrollView extends ScrollView {
    public interface OnScrollListener {
        void onScrollStateChanged(ObservableScrollView view, int scrollState);

        void onScroll(ObservableScrollView view, boolean clampedY, int l, int t, int oldl, int oldt);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    private static final int SCROLL_STATE_FLING = 2;

    private OnScrollListener listener;
    private int state = SCROLL_STATE_IDLE;
    private final Runnable idleCheck = new Runnable() {
        int lastY = -1;

        @Override
        public void run() {
            if (getScrollY() == lastY) {
                lastY = -1;
                setState(SCROLL_STATE_IDLE);
            } else {
                lastY = getScrollY();
                postDelayed(this, 50);
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setState(SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Moving on after the finger lifts is a fling, until the position stops changing.
                setState(SCROLL_STATE_FLING);
                removeCallbacks(idleCheck);
                post(idleCheck);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScroll(this, false, l, t, oldl, oldt);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onScrollStateChanged(this, newState);
            }
        }
    }
}
