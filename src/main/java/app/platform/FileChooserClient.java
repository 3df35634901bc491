/*
 * Stores the page's file callback on the activity and launches the system chooser intent for a
 * result under request code 1042.
 */
package app.platform;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.renlebex.player.LauncherActivity;

public final class FileChooserClient extends WebChromeClient {
   public final LauncherActivity activity;

   public FileChooserClient(LauncherActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams params) {
      // A callback still pending is answered with null first, so the earlier chooser is cancelled
      // instead of left waiting.
      if (LauncherActivity.getFileCallback(activity) != null) {
         LauncherActivity.getFileCallback(activity).onReceiveValue(null);
      }

      LauncherActivity.setFileCallback(activity, callback);

      try {
         activity.startActivityForResult(params.createIntent(), LauncherActivity.FILE_CHOOSER_REQ);
         return true;
      } catch (Throwable e) {
         // If the picker cannot start, the stored callback is cleared and false is returned, so
         // the WebView falls back to its default handling.
         LauncherActivity.setFileCallback(activity, null);
         return false;
      }
   }
}
