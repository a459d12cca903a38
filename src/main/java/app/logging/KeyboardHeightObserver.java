/*
 * Sets a view's height to the bottom edge of the window's visible area, for example when a soft
 * keyboard opens, and rechecks on every global layout pass.
 */
package app.logging;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class KeyboardHeightObserver {
   public View view;
   public ViewGroup.LayoutParams layoutParams;
   public int lastHeight = 0;

   public KeyboardHeightObserver(View view) {
      // With a null view no listener is registered and the fields stay null.
      if (view != null) {
         this.view = view;
         this.view.getViewTreeObserver().addOnGlobalLayoutListener(this::adjustHeight);
         this.layoutParams = this.view.getLayoutParams();
      }
   }

   // 让 view 的高度跟随窗口可见区域的底部
   public final void adjustHeight() {
      Rect rect = new Rect();
      this.view.getWindowVisibleDisplayFrame(rect);
      int bottom = rect.bottom;
      // requestLayout runs only when the bottom changes, so the layout pass it triggers does not
      // loop.
      if (bottom != this.lastHeight) {
         this.layoutParams.height = bottom;
         this.view.requestLayout();
         this.lastHeight = bottom;
      }

   }
}
