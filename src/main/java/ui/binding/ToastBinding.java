/*
 * Inflates the toast layout and keeps its root, image, loading spinner and text views.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlelin.stock.android.R;

/**
 * Holds the views of the toast layout: an icon or a spinner above the text.
 */
public final class ToastBinding {
   public final LinearLayout root;
   public final ImageView toastImage;
   public final ProgressBar toastLoading;
   public final TextView toastText;

   public ToastBinding(LinearLayout root, ImageView toastImage, ProgressBar toastLoading, TextView toastText) {
      this.root = root;
      this.toastImage = toastImage;
      this.toastLoading = toastLoading;
      this.toastText = toastText;
   }

   public static ToastBinding inflate(LayoutInflater inflater) {
      // Inflated with no parent, so root is a detached LinearLayout that callers place or show
      // themselves.
      LinearLayout root = (LinearLayout) inflater.inflate(R.layout.toast, null, false);
      // All three children are looked up from root once, and their visibility stays as the layout
      // defines it.
      return new ToastBinding(root, root.findViewById(R.id.toastImage), root.findViewById(R.id.toastLoading),
            root.findViewById(R.id.toastText));
   }
}
