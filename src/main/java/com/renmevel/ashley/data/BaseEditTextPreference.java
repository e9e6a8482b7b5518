/*
 * An EditTextPreference that applies an android:inputType attribute to its dialog editor and hides
 * password values. The constructor reads the input type and registers a bind listener that applies
 * it each time the dialog editor binds. When useSimpleSummaryProvider is set, it also installs the
 * nested provider, which shows placeholder text for empty values, a masked string for password
 * types and the raw text otherwise. isPasswordPreference is shared by the bind step and the
 * summary provider.
 */
package com.renmevel.ashley.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.renmevel.ashley.R;

public class BaseEditTextPreference extends EditTextPreference {
    private final int inputType;

    private void applyInputType(final EditText editText) {
        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        if (isPasswordPreference()) {
            // Password editors open empty instead of showing the stored value.
            editText.setText(null);
        }
    }

    public BaseEditTextPreference(final Context context) {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public BaseEditTextPreference(final Context context, final AttributeSet attrs) {
        // Uses the app theme's editTextPreferenceStyle attribute if it resolves, else the platform
        // one; TypedArrayUtils is restricted library API, hence the lint suppression.
        this(context, attrs, TypedArrayUtils.getAttr(
                context,
                R.attr.editTextPreferenceStyle,
                android.R.attr.editTextPreferenceStyle));
    }

    public BaseEditTextPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseEditTextPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        final TypedArray baseA = context.obtainStyledAttributes(attrs, R.styleable.BaseEditTextPreference, defStyleAttr, defStyleRes);

        // The default of 0 turns off the input-type override.
        inputType = baseA.getInt(R.styleable.BaseEditTextPreference_android_inputType, 0);
        setOnBindEditTextListener(editText -> applyInputType(editText));

        baseA.recycle();

        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.EditTextPreference,
                defStyleAttr,
                defStyleRes);

        // With useSimpleSummaryProvider, the masking summary provider is installed.
        if (a.getBoolean(R.styleable.EditTextPreference_useSimpleSummaryProvider, false)) {
            // Runs after the super constructor, so this provider replaces any summary provider the
            // base class set for the same attribute.
            setSummaryProvider(SimpleSummaryProvider.getInstance());
        }

        a.recycle();
    }

    public boolean isPasswordPreference() {
        // Splits the flags into class and variation. For example, textPassword is TYPE_CLASS_TEXT
        // (1) plus TYPE_TEXT_VARIATION_PASSWORD (0x80), which gives class 1, variation 0x80 and a
        // true result; an input type of 0 has class 0 and falls through to false.
        final int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        final int inputVariation = inputType & InputType.TYPE_MASK_VARIATION;

        switch (inputClass) {
            case InputType.TYPE_CLASS_NUMBER:
                return inputVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            case InputType.TYPE_CLASS_TEXT:
                return inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
            default:
                return false;
        }
    }

    /**
     * A simple [Preference.SummaryProvider] implementation for an [EditTextPreference] or a [BaseEditTextPreference]. If no value has been set,
     * the summary displayed will be 'Not set', otherwise the summary displayed will be the value set.
     */
    public static final class SimpleSummaryProvider implements Preference.SummaryProvider<BaseEditTextPreference> {

        /**
         * Created on the first getInstance call and then shared by every preference.
         */
        private static SimpleSummaryProvider instance;

        private SimpleSummaryProvider() {
        }

        @Override
        public CharSequence provideSummary(BaseEditTextPreference editTextPreference) {
            // Emptiness is checked first, so an empty password preference shows the not-set text
            // rather than the mask.
            if (TextUtils.isEmpty(editTextPreference.getText())) {
                return editTextPreference.getContext().getString(R.string.not_set);
            } else if (editTextPreference.isPasswordPreference()) {
                return editTextPreference.getContext().getString(R.string.general_obfuscated_text);
            }

            return editTextPreference.getText();
        }

        public static SimpleSummaryProvider getInstance() {
            if (instance == null) {
                instance = new SimpleSummaryProvider();
            }

            return instance;
        }
    }
}
