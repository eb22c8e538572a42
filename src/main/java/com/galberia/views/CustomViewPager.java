package com.galberia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.galberia.R;

/**
 * Custom View Pager which enables swipe
 * Ways to disable swipe:
 * 1. Using XML, add `enable_swipe = false` in the layout where View Pager is present
 * 2. By user calling function, viewpagerobj.setSwipeEnabled(false);
 *
 */
public class CustomViewPager extends ViewPager {

    /**
     * Defaults to true so swiping works when neither XML nor code sets it. It is boxed, so a null
     * passed to setSwipeEnabled throws when the touch methods unbox it.
     */
    private Boolean isSwipeEnabled = true;

    /**
     * Pagers created in code skip attribute reading and keep swipe enabled until setSwipeEnabled
     * is called.
     */
    public CustomViewPager(Context context) {
        super(context);
    }

    /**
     * Constructor to be called from the XML while using the custom view pager
     * to retrieve from all the custom attributes defined in the 'attr' file
     * @param context Application's context
     * @param attributeSet Attributes from the creating XML
     */
    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readCustomAttributes(context, attributeSet);
    }

    /**
     * Helper function that reads custom attributes from the creating XML
     * @param context Application's context
     * @param attributeSet Attributes from the creating XML
     */
    private void readCustomAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CustomViewPager);
        int customAttributeCount = typedArray.getIndexCount();

        // getIndexCount counts only attributes actually set in XML, so when enable_swipe is absent
        // the default true is kept.
        for (int i = 0; i < customAttributeCount; i++) {
            // Boolean to check if swipe is enabled on the view pager
            if (typedArray.getIndex(i) == R.styleable.CustomViewPager_enable_swipe) {
                isSwipeEnabled = typedArray.getBoolean(i, true);
            }
        }

        // The TypedArray goes back to a shared pool here and must not be read afterwards.
        typedArray.recycle();
    }

    /**
     * Function overridden on the View Pager to determine if touch event needs to be
     * intercepted or not
     * Returns false if swipe is disabled, or else returns value from super class method
     * @param ev - Touch event
     * @return - True if touch event needs to be intercepted or else false
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swipe is disabled, both this method and onTouchEvent return false, so the pager
        // never starts a drag and child views still receive their touches.
        if (isSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    /**
     * Function overridden on the View Pager to intercept the touch event
     * Returns false if swipe is disabled, or else returns value from super class method
     * @param ev - Touch Event
     * @return - True if event is consumed, else false
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isSwipeEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * Function to be used in code for disabling swipe
     * @param isSwipeEnabled - Boolean flag specifying if swipe is to be enabled/disabled
     */
    public void setSwipeEnabled(Boolean isSwipeEnabled) {
        this.isSwipeEnabled = isSwipeEnabled;
    }
}
