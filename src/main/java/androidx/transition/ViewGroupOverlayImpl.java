/*
 * Declares the four overlay operations, adding or removing a drawable or a view, that
 * ViewGroupOverlayApi18 implements.
 */
package androidx.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The overlay that ViewGroupOverlayApi18 forwards to: add and remove drawables and views.
 */
interface ViewGroupOverlayImpl {
    void add(Drawable drawable);

    void add(View view);

    void remove(Drawable drawable);

    void remove(View view);
}
