/*
 * Fragment base whose onResume calls the fragmentSelected hook, with empty hooks for subclasses to
 * override, plus the same 16:9 image sizing as BaseActivity.
 */
package com.drarilio;

import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class BaseFragment extends Fragment {



    /**
     * Called on each resume; fragmentUnselected is not called from this class.
     */
    public void fragmentSelected() {

    }

    public void fragmentUnselected() {

    }


    @Override
    public void onResume() {
        super.onResume();
        fragmentSelected();
    }

    protected void updateImageSize(View image_view) {

        int image_width;
        int image_height;

        DisplayMetrics metrics = new DisplayMetrics();
        // Uses getActivity, so it works only while the fragment is attached.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float real_width  = metrics.widthPixels;
        float real_height = metrics.heightPixels;

        // Width is the shorter screen side: 720 x 1280 gives 720 wide and 720 * 9/16 = 405 high.
        if (real_width > real_height) {
            image_width = metrics.heightPixels;
        } else {
            image_width = metrics.widthPixels;
        }
        image_height = (int)(((float)image_width) * (9.0f/16.0f));

        if (image_view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(image_width, image_height);
            image_view.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(image_width, image_height);
            image_view.setLayoutParams(params);
        }

        image_view.invalidate();
    }

}
