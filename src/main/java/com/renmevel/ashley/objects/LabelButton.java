/*
 * Text label sized from the root BBLayout's horizontal ratio and placed by BBLayout.onLayout above
 * the view given to setReference. onMeasure scales mFontSize into a text size and measures the
 * string with a matching paint. It reports the text width plus a small margin, and a height of 12
 * design units. BBLayout uses those dimensions to center the label and lift it above the
 * reference.
 */
package com.renmevel.ashley.objects;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.Const;
import com.renmevel.ashley.utility.Utility;

public class LabelButton extends TextView {
    /**
     * Font size in design units. It is multiplied by ratio_x and divided by density, so when it is
     * applied as dip the final pixel size is mFontSize times ratio_x.
     */
    public int mFontSize = Const.LABEL_DEFAULTFONTSIZE;

    BBLayout rootLayout = null;
    /**
     * Must be set before BBLayout lays this label out, because onLayout walks up from the
     * reference through its parents.
     */
    View reference = null;

    public LabelButton(Context context) {
        this(context, null);
    }

    public LabelButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AshleyApplication application = (AshleyApplication) context.getApplicationContext();
        setTypeface(application.getLabelFont());

        setTextColor(Const.COLOR_LABEL);
    }

    public View getReference() {
        return reference;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The root layout is looked up once and then cached.
        if (rootLayout == null) {
            rootLayout = (BBLayout) Utility.findRootView(this);
        }
        float density = getResources().getDisplayMetrics().density;
        float font_size = mFontSize * rootLayout.ratio_x / density;
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);

        Paint textPaint = new TextPaint();
        textPaint.setTypeface(getTypeface());
        textPaint.setAntiAlias(true);
        // The paint takes the size in pixels (dip times density) so measureText matches what the
        // TextView draws; for example, mFontSize 10, ratio_x 1.5 and density 2 give 7.5 dip, which
        // is 15 pixels.
        textPaint.setTextSize(font_size * density);

        String text = getText().toString();

        int width = (int) textPaint.measureText(text, 0, text.length());
        // Adds two dip of slack to the measured text width.
        int newWidth = width + (int) Math.floor(2 * density);
        int newHeight = (int) Math.floor(12 * rootLayout.ratio_x);

        setMeasuredDimension(newWidth, newHeight);

        setGravity(Gravity.BOTTOM);
    }

    public void setReference(View reference) {
        this.reference = reference;
    }
}
