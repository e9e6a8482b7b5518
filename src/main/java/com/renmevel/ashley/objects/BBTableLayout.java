/*
 * Table layout whose size and horizontal padding are given in design units and scaled by the
 * ratios of the enclosing BBLayout. On each measure pass it looks up the root layout, converts
 * designWidth, designHeight and the left and right padding through ratio_x and ratio_y, and
 * measures the table at those sizes using the parent's measure modes. It depends on the root
 * having set its ratios before its children are measured, which BBLayout.onMeasure does.
 */
package com.renmevel.ashley.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TableLayout;

import com.renmevel.ashley.R;
import com.renmevel.ashley.utility.Utility;

public class BBTableLayout extends TableLayout {
    private final int designWidth;
    private final int designHeight;
    private final int leftPadding;
    private final int rightPadding;

    /**
     * Looked up again on every measure pass rather than cached.
     */
    BBLayout rootLayout = null;

    public BBTableLayout(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        TypedArray attributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.Object);

        designWidth = attributes.getInt(R.styleable.Object_designWidth, -1);
        designHeight = attributes.getInt(R.styleable.Object_designHeight, -1);
        leftPadding = attributes.getInt(R.styleable.Object_leftPadding, 0);
        rightPadding = attributes.getInt(R.styleable.Object_rightPadding, 0);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        rootLayout = (BBLayout) Utility.findRootView(this);
        // A design value of 0 or less, including the -1 default, keeps the parent's offered size;
        // for example, designWidth 300 at ratio_x 1.2 gives 360.
        width = (designWidth > 0) ? (int) (rootLayout.ratio_x * designWidth) : width;
        height = (designHeight > 0) ? (int) (rootLayout.ratio_y * designHeight) : height;

        // Side padding is in design units and scales by ratio_x only; top and bottom padding stay
        // unchanged.
        setPadding((int) (rootLayout.ratio_x * leftPadding),
                getPaddingTop(),
                (int) (rootLayout.ratio_x * rightPadding),
                getPaddingBottom());

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec))
        );
    }
}
