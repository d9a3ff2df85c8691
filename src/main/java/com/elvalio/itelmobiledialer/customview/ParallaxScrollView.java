package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

/** A ScrollView that moves its parallax image at half the scroll speed. */
public class ParallaxScrollView extends ScrollView {
    private ImageView parallaxView;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxView(ImageView view) {
        parallaxView = view;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (parallaxView != null)
            parallaxView.setTranslationY(top / 2f);
    }
}
