/*
 * Immutable pair of references to a root FrameLayout and the frame that holds web content.
 */
package ui.binding;

import android.widget.FrameLayout;

public final class FrameLayoutPair {
   public final FrameLayout root;
   public final FrameLayout webContainer;

   public FrameLayoutPair(FrameLayout root, FrameLayout webContainer) {
      this.root = root;
      this.webContainer = webContainer;
   }

}
