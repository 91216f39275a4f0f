/*
 * Base activity with two helpers: setupToolbar fills the support action bar with a custom layout
 * holding a back image, an optional share icon and a title, and updateImageSize gives a view a
 * 16:9 box as wide as the screen's shorter side.
 */
package com.drarilio;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BaseActivity extends AppCompatActivity {

    protected void setupToolbar(String title) {
        setupToolbar(title, null);
    }

    protected void setupToolbar (String title, View.OnClickListener shareListener) {

        // Requires a support action bar; getSupportActionBar is used here without a null check.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setCustomView(R.layout.toolbar_layout);
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.tab_bar_background)));

        View custom_view = this.getSupportActionBar().getCustomView();

        ImageView back_image_view = (ImageView)custom_view.findViewById(R.id.back_image_view);
        back_image_view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The back image closes this activity rather than navigating up.
                finish();
            }
        });

        ImageView share_image_view = (ImageView)custom_view.findViewById(R.id.share_image_view);
        // A null listener hides the share icon, and passing null also clears any earlier click
        // listener on it.
        share_image_view.setVisibility(shareListener == null ? View.GONE : View.VISIBLE);
        share_image_view.setOnClickListener(shareListener);

        TextView title_text_view = (TextView)custom_view.findViewById(R.id.title_text_view);
        title_text_view.setText(title);

        // The cast needs the custom view's parent to be a Toolbar; zero padding and insets let the
        // layout reach both edges.
        Toolbar parent = (Toolbar) custom_view.getParent();
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0, 0);
    }


    protected void updateImageSize(View image_view) {
        int image_width;
        int image_height;

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);


        float real_width  = metrics.widthPixels;
        float real_height = metrics.heightPixels;

        // The shorter side is used so the width fits either orientation: 1080 x 1920 and 1920 x
        // 1080 both give 1080, and a height of 1080 * 9/16 = 607.5, cut to 607.
        if (real_width > real_height) {
            image_width = metrics.heightPixels;
        } else {
            image_width = metrics.widthPixels;
        }
        image_height = (int)(((float)image_width) * (9.0f/16.0f));

        // The new params follow the type of the view's current params; anything not linear gets
        // RelativeLayout params, and any earlier margins or rules are dropped.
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
