/*
 * Touch listener that passes each touch event, with its view, to LoadingView.consumeTouch for the
 * stored loading view.
 */
package app.dialog;

import android.view.MotionEvent;
import android.view.View;

public final class TouchForwarder implements View.OnTouchListener {
      private final LoadingView loadingView;

      public TouchForwarder(LoadingView loadingView) {
         this.loadingView = loadingView;
      }

      @Override
      public final boolean onTouch(View view, MotionEvent motionEvent) {
         LoadingView.consumeTouch(this.loadingView, view, motionEvent);
         // Returning true marks every event as handled, so it does not go on to other touch
         // handlers.
         return true;
      }
   }
