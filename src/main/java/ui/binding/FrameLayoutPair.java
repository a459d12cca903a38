package ui.binding;

import android.widget.FrameLayout;

/**
 * Plain holder for two frame layouts, fixed at construction.
 */
public final class FrameLayoutPair {
   public final FrameLayout first;
   public final FrameLayout second;

   public FrameLayoutPair(FrameLayout first, FrameLayout second) {
      this.first = first;
      this.second = second;
   }

}
