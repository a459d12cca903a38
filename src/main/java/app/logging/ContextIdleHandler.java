/*
 * Idle handler that preloads a WebView through WebViewPool, using the stored context, once the
 * message queue goes idle.
 */
package app.logging;

import android.content.Context;
import android.os.MessageQueue;

public final class ContextIdleHandler implements MessageQueue.IdleHandler {
      private final Context context;

      public ContextIdleHandler(Context context) {
         this.context = context;
      }

      @Override
      public final boolean queueIdle() {
         WebViewPool.INSTANCE.preloadWebView(this.context);
         // Returning false removes this handler from the queue after its first run.
         return false;
      }
   }
