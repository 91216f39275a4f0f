/*
 * Tab layout that sets the linked CarouselViewPager's userSwiped flag on each down or move touch
 * it sees, then returns the normal interception result, so the tabs still get their touches.
 */
package com.drarilio;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CarouselTabLayout extends TabLayout {

    // a reference to the ViewPager so we can set the userSwiped variable
    // when the user swipes a tab
    public CarouselViewPager carouselViewPager;

    public CarouselTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarouselTabLayout(Context context) {
        super(context);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Other actions, such as up or cancel, leave the flag as it is.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // Nothing is marked until carouselViewPager has been assigned.
                if (carouselViewPager != null) {
                    carouselViewPager.userSwiped = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (carouselViewPager != null) {
                    carouselViewPager.userSwiped = true;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);

    }
}
