/*
 * Inflates the debug network detail layout and keeps its root, list and toolbar for direct use.
 */
package ui.binding;

import android.view.LayoutInflater;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlelin.stock.android.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * Holds the views of activity_debug_network_detail: the root, list and toolbar; fields are final
 * and set once.
 */
public final class ActivityDebugNetworkDetailBinding {
   public final LinearLayoutCompat root;
   public final RecyclerView rvDebugNetworkDetailList;
   public final XsToolBar xsToolbar;

   public ActivityDebugNetworkDetailBinding(LinearLayoutCompat root, RecyclerView list, XsToolBar toolbar) {
      this.root = root;
      this.rvDebugNetworkDetailList = list;
      this.xsToolbar = toolbar;
   }

   public static ActivityDebugNetworkDetailBinding inflate(LayoutInflater inflater) {
      // Inflated without a parent, so the caller attaches root itself; the cast requires the
      // layout's root to be a LinearLayoutCompat.
      LinearLayoutCompat root = (LinearLayoutCompat) inflater.inflate(R.layout.activity_debug_network_detail, null, false);
      // A missing id makes findViewById return null, and that null is stored in the field
      // unchecked.
      return new ActivityDebugNetworkDetailBinding(root, root.findViewById(R.id.rvDebugNetworkDetailList), root.findViewById(R.id.xsToolbar));
   }

}
