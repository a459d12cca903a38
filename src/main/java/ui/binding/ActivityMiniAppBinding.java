/*
 * Inflates the mini-app activity layout and keeps its root, both containers and the toolbar.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ixlelin.stock.android.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * Holds the views of activity_mini_app: the title bar above the container that holds the page.
 */
public final class ActivityMiniAppBinding {
   public final FrameLayout root;
   public final FrameLayout flContainer;
   public final FrameLayout webContainer;
   public final XsToolBar xsToolbar;

   public ActivityMiniAppBinding(FrameLayout root, FrameLayout flContainer, FrameLayout webContainer, XsToolBar xsToolbar) {
      this.root = root;
      this.flContainer = flContainer;
      this.webContainer = webContainer;
      this.xsToolbar = xsToolbar;
   }

   public static ActivityMiniAppBinding inflate(LayoutInflater inflater) {
      // No parent is given, so the returned root is the layout's own FrameLayout, not yet attached
      // anywhere.
      FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_mini_app, null, false);
      // Each view is found once here; an id absent from the layout leaves its field null.
      return new ActivityMiniAppBinding(root, root.findViewById(R.id.flContainer), root.findViewById(R.id.webContainer),
            root.findViewById(R.id.xsToolbar));
   }
}
