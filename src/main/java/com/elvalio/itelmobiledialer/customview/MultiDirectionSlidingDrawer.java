package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The call screens' dialpad drawer: its first child is the handle, its second the content. Closed,
 * only the handle shows at the bottom; open, the content fills the bottom with the handle above it.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    private View handle;
    private View content;
    private boolean opened;
    private DrawerEventListener openListener;
    private DrawerEventListener closeListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = getChildAt(0);
        content = getChildAt(1);
        handle.setOnClickListener(new HandleClickListener(this));
        content.setVisibility(View.GONE);
    }

    public void setOnDrawerOpenListener(DrawerEventListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(DrawerEventListener listener) {
        closeListener = listener;
    }

    /** The first listener added hears the drawer open, the next one hears it close. */
    public void addDrawerListener(DrawerEventListener listener) {
        if (openListener == null) {
            openListener = listener;
        } else {
            closeListener = listener;
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        opened = true;
        content.setVisibility(View.VISIBLE);
        openListener.onDrawerEvent();
    }

    public void close() {
        opened = false;
        content.setVisibility(View.GONE);
        closeListener.onDrawerEvent();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(widthSpec, heightSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int bottom = b - t;
        if (opened) {
            int top = bottom - content.getMeasuredHeight();
            content.layout(0, top, width, bottom);
            bottom = top;
        }
        int handleWidth = handle.getMeasuredWidth();
        int left = (width - handleWidth) / 2;
        handle.layout(left, bottom - handle.getMeasuredHeight(), left + handleWidth, bottom);
    }
}
