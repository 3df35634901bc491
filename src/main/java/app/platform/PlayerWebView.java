/*
 * WebView subclass whose only change is how window visibility changes are passed to the base
 * class.
 */
package app.platform;

import android.content.Context;
import android.webkit.WebView;

public final class PlayerWebView extends WebView {
   public PlayerWebView(Context context) {
      super(context);
   }

   // The window is always reported as visible so the page keeps running while hidden.
   @Override
   public final void onWindowVisibilityChanged(int visibility) {
      // Both branches pass 0, so GONE (8) is reported the same as every other value.
      if (visibility != 8) {
         super.onWindowVisibilityChanged(0);
      } else {
         super.onWindowVisibilityChanged(0);
      }
   }
}
