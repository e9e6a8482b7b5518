package androidx.transition;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

/**
 * Forwards each add and remove to the overlay of the ViewGroup passed in, fetched once at
 * construction.
 */
class w implements x {
   private final ViewGroupOverlay a;

   w(ViewGroup group) {
      this.a = group.getOverlay();
   }

   @Override
   public void add(Drawable drawable) {
      this.a.add(drawable);
   }

   @Override
   public void a(View view) {
      this.a.add(view);
   }

   @Override
   public void remove(Drawable drawable) {
      this.a.remove(drawable);
   }

   @Override
   public void b(View view) {
      this.a.remove(view);
   }
}
