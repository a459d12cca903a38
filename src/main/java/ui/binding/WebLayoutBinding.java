/*
 * Inflates the web layout and keeps its root, content container and toolbar for the screen that
 * hosts a web page.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixlelin.stock.android.R;

import com.ixmeto.library.view.WebProgress;
import com.ixmeto.library.view.XsToolBar;

public final class WebLayoutBinding {
   public final LinearLayout root;
   public final FrameLayout flContainer;
   public final XsToolBar xsToolbar;

   public WebLayoutBinding(LinearLayout root, FrameLayout container, WebProgress progress, XsToolBar toolbar) {
      this.root = root;
      this.flContainer = container;
      this.xsToolbar = toolbar;
   }

   public static WebLayoutBinding inflate(LayoutInflater inflater) {
      // Inflated with no parent and attachToRoot false, so the caller must add root to a parent
      // itself; the cast needs the layout's root to be a LinearLayout.
      LinearLayout root = (LinearLayout) inflater.inflate(R.layout.web_layout, null, false);
      return new WebLayoutBinding(root, root.findViewById(R.id.flContainer),
            root.findViewById(R.id.webProgress), root.findViewById(R.id.xsToolbar));
   }

}
