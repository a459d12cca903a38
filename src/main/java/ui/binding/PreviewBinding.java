/*
 * Holder for the views of a preview screen, keeping the root layout, search input, icons, list,
 * toggle and toolbar together under fixed names. Every field is final and set once in the
 * constructor, which neither inflates nor looks anything up. The caller must therefore pass views
 * it has already found in the layout.
 */
package ui.binding;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeto.library.view.XsToolBar;

public final class PreviewBinding {
   public final LinearLayoutCompat rootLayout;
   public final AppCompatEditText searchInput;
   public final AppCompatImageView leftIcon;
   public final AppCompatImageView rightIcon;
   public final RecyclerView list;
   public final SwitchCompat toggle;
   public final XsToolBar toolbar;

   /**
    * Arguments are stored exactly as given, and null views are accepted without any check.
    */
   public PreviewBinding(LinearLayoutCompat rootLayout,
                          AppCompatEditText searchInput,
                          AppCompatImageView leftIcon,
                          AppCompatImageView rightIcon,
                          RecyclerView list,
                          SwitchCompat toggle,
                          XsToolBar toolbar) {
      this.rootLayout = rootLayout;
      this.searchInput = searchInput;
      this.leftIcon = leftIcon;
      this.rightIcon = rightIcon;
      this.list = list;
      this.toggle = toggle;
      this.toolbar = toolbar;
   }

}
