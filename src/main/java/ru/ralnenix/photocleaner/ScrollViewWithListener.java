/*
 * Wraps ScrollView with the three standard view constructors, and its stopNestedScroll override
 * only defers to the superclass, so it scrolls like a plain ScrollView.
 */
package ru.ralnenix.photocleaner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewWithListener extends ScrollView
{
    public ScrollViewWithListener(Context context)
    {
        super(context);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void stopNestedScroll()
    {
        super.stopNestedScroll();
    }
}
