/*
 * Blank spacer view whose width and height are given in design units and scaled by the root
 * BBLayout's ratios. onMeasure converts the design size and reports it directly, without calling
 * the superclass measure.
 */
package com.renmevel.ashley.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.renmevel.ashley.R;
import com.renmevel.ashley.utility.Utility;

public class Filler extends View {

    private final int designWidth;
    private final int designHeight;

    public Filler(Context context) {
        this(context, null);
    }

    public Filler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Filler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.Object);

        // -1 when the attribute is absent; any value not above 0 makes onMeasure use the size from
        // the measure spec, whatever its mode.
        designWidth = attributes.getInt(R.styleable.Object_designWidth, -1);
        designHeight = attributes.getInt(R.styleable.Object_designHeight, -1);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        BBLayout layout = (BBLayout) Utility.findRootView(this);

        // For example, designHeight 40 at ratio_y 0.5 gives 20 pixels; the cast drops any
        // fractional pixels.
        int newWidth = (designWidth > 0) ? (int) (layout.ratio_x * designWidth) : width;
        int newHeight = (designHeight > 0) ? (int) (layout.ratio_y * designHeight) : height;

        setMeasuredDimension(newWidth, newHeight);
    }
}
