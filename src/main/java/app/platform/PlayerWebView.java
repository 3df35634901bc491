/*
 * WebView subclass whose only change is how window visibility changes are passed to the base
 * class.
 */
package app.platform;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public final class PlayerWebView extends WebView {
   public PlayerWebView(Context context) {
      super(context);
   }

   // The window is always reported as visible so the page keeps running while hidden.
   @Override
   public final void onWindowVisibilityChanged(int visibility) {
      // Both branches pass VISIBLE, so GONE is reported the same as every other value.
      if (visibility != View.GONE) {
         super.onWindowVisibilityChanged(View.VISIBLE);
      } else {
         super.onWindowVisibilityChanged(View.VISIBLE);
      }
   }
}
