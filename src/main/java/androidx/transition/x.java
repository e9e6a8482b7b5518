package androidx.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The overlay that w forwards to (a shrunk-build name): add and remove drawables and views.
 */
interface x {
    void add(Drawable drawable);

    void a(View view);

    void remove(Drawable drawable);

    void b(View view);
}
