package com.drarilio;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The news carousel's pager. CarouselTabLayout sets userSwiped when the user touches the tabs, so
 * the carousel can tell a user's page change from its own.
 */
public class CarouselViewPager extends ViewPager {

    public boolean userSwiped = false;

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
