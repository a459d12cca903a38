package ui.binding;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeto.library.view.XsToolBar;

/**
 * Holds the root, list and toolbar views; fields are final and set once.
 */
public final class ToolbarBinding {
   public final LinearLayoutCompat root;
   public final RecyclerView list;
   public final XsToolBar toolbar;

   public ToolbarBinding(LinearLayoutCompat root, RecyclerView list, XsToolBar toolbar) {
      this.root = root;
      this.list = list;
      this.toolbar = toolbar;
   }

}
