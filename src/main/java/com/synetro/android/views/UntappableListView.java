package com.synetro.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that leaves touches starting inside its untappable region to others: it neither
 * scrolls nor takes the tap there, so the region's own clickable children, or the views beneath
 * the list, get it.
 */
public class UntappableListView extends ListView {

    private Rect untappableRegion;
    private boolean touchStartedUntappable;

    public UntappableListView(Context context) {
        super(context);
    }

    public UntappableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUntappableRegion(Rect untappableRegion) {
        this.untappableRegion = untappableRegion;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStartedUntappable = untappableRegion != null
                    && untappableRegion.contains((int) event.getX(), (int) event.getY());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !touchStartedUntappable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !touchStartedUntappable && super.onTouchEvent(event);
    }
}
