package ui.binding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixmeto.library.view.WebProgress;
import com.ixmeto.library.view.XsToolBar;

/**
 * Holds the root, container and toolbar views; all fields are final and set once.
 */
public final class WebLayoutBinding {
   public final LinearLayout root;
   public final FrameLayout container;
   public final XsToolBar toolbar;

   public WebLayoutBinding(LinearLayout root, FrameLayout container, WebProgress progress, XsToolBar toolbar) {
      this.root = root;
      this.container = container;
      this.toolbar = toolbar;
   }

}
