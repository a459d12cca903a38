package ui.binding;

import android.view.LayoutInflater;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlelin.stock.android.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * Holds the root, list and toolbar views; fields are final and set once.
 */
public final class ToolbarBinding {
   public final LinearLayoutCompat root;
   public final RecyclerView rvDebugNetworkDetailList;
   public final XsToolBar xsToolbar;

   public ToolbarBinding(LinearLayoutCompat root, RecyclerView list, XsToolBar toolbar) {
      this.root = root;
      this.rvDebugNetworkDetailList = list;
      this.xsToolbar = toolbar;
   }

   public static ToolbarBinding inflate(LayoutInflater inflater) {
      LinearLayoutCompat root = (LinearLayoutCompat) inflater.inflate(R.layout.activity_debug_network_detail, null, false);
      return new ToolbarBinding(root, root.findViewById(R.id.rvDebugNetworkDetailList), root.findViewById(R.id.xsToolbar));
   }

}
