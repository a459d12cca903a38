/*
 * Inflates the native web activity layout and keeps its root, toolbar and web container.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixlelin.stock.android.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * Holds the views of activity_native_web: the title bar above the web page's container.
 */
public final class ActivityNativeWebBinding {
   public final LinearLayout root;
   public final XsToolBar xsToolbar;
   public final FrameLayout webContainer;

   public ActivityNativeWebBinding(LinearLayout root, XsToolBar xsToolbar, FrameLayout webContainer) {
      this.root = root;
      this.xsToolbar = xsToolbar;
      this.webContainer = webContainer;
   }

   public static ActivityNativeWebBinding inflate(LayoutInflater inflater) {
      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout root = (LinearLayout) inflater.inflate(R.layout.activity_native_web, null, false);
      // Both views are looked up once, right after inflation, and stay fixed for the life of the
      // binding.
      return new ActivityNativeWebBinding(root, root.findViewById(R.id.xsToolbar), root.findViewById(R.id.webContainer));
   }
}
