package app.dialog;

import android.view.MotionEvent;
import android.view.View;

public final class TouchForwarder implements View.OnTouchListener {
      private final LoadingView controller;

      public TouchForwarder(LoadingView loadingView) {
         this.controller = loadingView;
      }

      /**
       * Always true: every touch counts as handled, so the view's own onTouchEvent never runs.
       */
      @Override
      public final boolean onTouch(View view, MotionEvent motionEvent) {
         LoadingView.consumeTouch(this.controller, view, motionEvent);
         return true;
      }
   }
