package ui.binding;

import android.widget.RelativeLayout;

/**
 * Holds the views of activity_splash: the root and its developer-entry tap area.
 */
public final class ActivitySplashBinding {
   public final RelativeLayout root;
   public final RelativeLayout rlEnv;

   public ActivitySplashBinding(RelativeLayout root, RelativeLayout rlEnv) {
      this.root = root;
      this.rlEnv = rlEnv;
   }
}
