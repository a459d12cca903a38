package ui.binding;

import android.widget.FrameLayout;

/**
 * Plain holder for two frame layouts, fixed at construction.
 */
public final class FrameLayoutPair {
   public final FrameLayout root;
   public final FrameLayout webContainer;

   public FrameLayoutPair(FrameLayout first, FrameLayout second) {
      this.root = first;
      this.webContainer = second;
   }

}
