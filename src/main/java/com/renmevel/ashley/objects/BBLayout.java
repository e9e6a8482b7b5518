/*
 * Root layout that scales its children from a design size to the size it is measured at, and
 * places each LabelButton just above the view that label refers to. onMeasure computes ratio_x and
 * ratio_y before measuring children, and descendant views read these ratios from their own
 * onMeasure to scale themselves. onLayout runs the normal RelativeLayout layout first and then
 * moves every LabelButton child.
 */
package com.renmevel.ashley.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renmevel.ashley.R;

public class BBLayout extends RelativeLayout {
    private int designWidth;
    private int designHeight;

    public float ratio_x;
    public float ratio_y;

    private void readAttributes(Context activity, AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.Object);
        // Both design dimensions default to -1, meaning unset; onMeasure then uses the first
        // measured size in their place.
        designHeight = attributes.getInt(R.styleable.Object_designHeight, -1);
        designWidth = attributes.getInt(R.styleable.Object_designWidth, -1);
        attributes.recycle();
    }

    public BBLayout(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        readAttributes(activity, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof LabelButton) {
                View reference = ((LabelButton) child).getReference();
                // The label starts one pixel up plus the truncated ratio_y; for example, ratio_y
                // 1.5 gives a starting top of -2.
                int top = -1 + (int) (-1 * ratio_y);
                int left = 0;
                View view = reference;
                // Adds up the reference's top and left offsets through each parent until it
                // reaches this layout, which gives the reference's position in this layout's
                // coordinates. The reference must be a descendant of this layout.
                do {
                    top += view.getTop();
                    left += view.getLeft();
                    view = (View) view.getParent();
                } while (view != this);
                // Centers the label horizontally over the reference; the float sum is truncated
                // back to an int.
                left += (reference.getRight() - reference.getLeft() - child.getWidth()) / 2.0f;
                // Moves the label up by its own height so its bottom meets the reference's top,
                // then down by ceil(density + 1) pixels, which is 3 pixels at density 2.0.
                top += (-1 * child.getHeight()
                       + (int) Math.ceil(getResources().getDisplayMetrics().density + 1));

                child.layout(left, top, left + child.getWidth(), top + child.getHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // With no design size set, the first measured size becomes the design size. That pass gets
        // a ratio of 1, and later passes scale against it; for example, a first height of 800 and
        // a later one of 600 give ratio_y 0.75.
        if (designHeight < 0)
            designHeight = height;
        if (designWidth < 0)
            designWidth = width;

        ratio_x = (float) width / designWidth;
        ratio_y = (float) height / designHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
