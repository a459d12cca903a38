/*
 * A shared no-op string ValueCallback, reached only through the static instance because the
 * constructor is private.
 */
package app.debug;

import com.tencent.smtt.sdk.ValueCallback;

public final class EmptyValueCallback implements ValueCallback<String> {
      public static final EmptyValueCallback instance = new EmptyValueCallback();

      private EmptyValueCallback() {
      }

      // 返回值被忽略
      @Override
      public final void onReceiveValue(String value) {
      }
   }
