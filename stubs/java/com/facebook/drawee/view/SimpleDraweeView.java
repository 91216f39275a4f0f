/*
 * Stand-in for Fresco's SimpleDraweeView, whose image pipeline cannot start here: an ImageView that
 * keeps the image address it is given; it downloads nothing.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SimpleDraweeView extends ImageView {

    private String imageUri;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageURI(String uri) {
        imageUri = uri;
    }

    public String getImageURI() {
        return imageUri;
    }
}
