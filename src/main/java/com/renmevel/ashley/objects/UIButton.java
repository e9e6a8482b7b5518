/*
 * Key-style button whose label, key codes, design size and font come from XML attributes, with its
 * size and text scaled by the root BBLayout's ratios. setButton reads the attributes at
 * construction and keeps the TypedArray so onMeasure can read the font size again on each pass.
 * onTextChanged keeps the text field matched to the shown label, which the line-spacing rule in
 * onMeasure checks. Callers read getKeyCode or getAlternateKeyCode and can replace either value
 * through the setters.
 */
package com.renmevel.ashley.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.renmevel.ashley.AshleyApplication;
import com.renmevel.ashley.R;
import com.renmevel.ashley.utility.Utility;

public class UIButton extends TextView {
    /**
     * Holds the attribute font size after construction; every measure pass replaces it with the
     * scaled dip size.
     */
    public float mFontSize = 12;
    private int keyCode;

    public int getAlternateKeyCode() {
        return alternateKeyCode;
    }

    public void setAlternateKeyCode(int code) {
        this.alternateKeyCode = code;
    }

    private int alternateKeyCode;

    private int designWidth;
    private int designHeight;

    private String text = "";

    /**
     * Kept open so onMeasure can read the font size again; null when the button is built without
     * attributes.
     */
    private TypedArray attributes;

    public UIButton(Context context) {
        this(context, null);
    }

    public UIButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setButton(context, attrs);
    }

    public int getKeyCode() {
        return keyCode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        float density = getResources().getDisplayMetrics().density;
        BBLayout layout = (BBLayout) Utility.findRootView(this);
        // The font scales by ratio_y here, unlike LabelButton, which uses ratio_x. The value 12
        // applies when there are no attributes or the attribute is absent; for example, 12 at
        // ratio_y 1.5 and density 3 gives 6 dip, which is 18 pixels.
        mFontSize = (attributes != null ? attributes.getInt(R.styleable.Object_keyFontSize, 12) : 12) * layout.ratio_y / density;
        width = (designWidth > 0) ? (int) (layout.ratio_x * designWidth) : width;
        height = (designHeight > 0) ? (int) (layout.ratio_y * designHeight) : height;

        setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);

        // A label longer than six characters that contains a space gets line spacing of 0.9 times
        // the normal height minus one pixel.
        if (text.contains(" ") && text.length() > 6)
            setLineSpacing(-1.0f, 0.9f);

        // Reports the scaled size directly without super.onMeasure, so the text's own size never
        // changes the button's size.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Keeps the field matched to the displayed label, including text set later from code.
        this.text = text.toString();
    }

    public void setButton(Context context, AttributeSet attrs) {
        String fontStyle = null;

        if (attrs != null) {
            attributes = getContext().obtainStyledAttributes(attrs, R.styleable.Object);
            // A missing keyText attribute gives null, which is replaced with an empty string below
            // so setText and the checks in onMeasure get a non-null value.
            text = attributes.getString(R.styleable.Object_keyText);
            keyCode = attributes.getInt(R.styleable.Object_keyCode, -1);
            alternateKeyCode = attributes.getInt(R.styleable.Object_keyCode, -1);
            designWidth = attributes.getInt(R.styleable.Object_designWidth, -1);
            designHeight = attributes.getInt(R.styleable.Object_designHeight, -1);
            fontStyle = attributes.getString(R.styleable.Object_keyFontStyle);
            mFontSize = attributes.getInt(R.styleable.Object_keyFontSize, 12);

            if (text == null)
                text = "";
        }

        setWillNotDraw(false);
        setText(text);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setFocusable(true);

        // Only the exact value "bold" selects getBFont; any other style, or none, selects
        // getBIFont.
        boolean isBold = fontStyle != null && fontStyle.equals("bold");
        Typeface typeface = isBold
                ? ((AshleyApplication) context.getApplicationContext()).getBFont()
                : ((AshleyApplication) context.getApplicationContext()).getBIFont();

        setTypeface(typeface);
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }
}
