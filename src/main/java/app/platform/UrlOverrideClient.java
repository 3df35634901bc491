/*
 * Decides for each WebView navigation whether it loads in place or goes to an external app through
 * a VIEW intent; returning true tells the WebView the load was handled.
 */
package app.platform;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlebex.player.LauncherActivity;

public final class UrlOverrideClient extends WebViewClient {
   public final LauncherActivity activity;

   public UrlOverrideClient(LauncherActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri url = request.getUrl();
      String scheme = url.getScheme();
      String host = url.getHost();
      // Non-web schemes and allowed hosts stay in the WebView; other web links open externally.
      if (!"http".equals(scheme) && !"https".equals(scheme) || host != null && LauncherActivity.getAllowedHosts().contains(host)) {
         return false;
      } else {
         try {
            // A launch failure is ignored, but true is still returned, so the link is not loaded
            // in the WebView either.
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
         } catch (Throwable ignored) {
         }

         return true;
      }
   }
}
