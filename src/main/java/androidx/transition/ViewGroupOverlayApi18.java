/*
 * Adapts a ViewGroup's platform overlay to the ViewGroupOverlayImpl interface, so that callers add
 * and remove drawables and views through that interface alone; every call goes straight through.
 */
package androidx.transition;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

/**
 * Forwards each add and remove to the overlay of the ViewGroup passed in, fetched once at
 * construction.
 */
class ViewGroupOverlayApi18 implements ViewGroupOverlayImpl {
   /**
    * The overlay is fetched once in the constructor, and every add and remove then acts on this
    * same object.
    */
   private final ViewGroupOverlay viewGroupOverlay;

   ViewGroupOverlayApi18(ViewGroup group) {
      this.viewGroupOverlay = group.getOverlay();
   }

   @Override
   public void add(Drawable drawable) {
      this.viewGroupOverlay.add(drawable);
   }

   @Override
   public void add(View view) {
      this.viewGroupOverlay.add(view);
   }

   @Override
   public void remove(Drawable drawable) {
      this.viewGroupOverlay.remove(drawable);
   }

   @Override
   public void remove(View view) {
      this.viewGroupOverlay.remove(view);
   }
}
