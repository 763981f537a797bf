/*
 * A ViewPager whose touch interception never throws: any exception from the parent's check counts
 * as not intercepting, so the event goes on to the child views.
 */
package com.prinodor.template.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class YViewPager extends ViewPager {
    public YViewPager(Context context) {
        super(context);
    }

    public YViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted;
        try {
            intercepted = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            intercepted = false;
        }
        return intercepted;
    }

}
