/*
 * Accepts only names ending in .m4a, the files DownloadTask totals and trims in the audio cache.
 */
package app.platform;

import java.io.File;
import java.io.FilenameFilter;

public final class M4aFilenameFilter implements FilenameFilter {
   @Override
   public final boolean accept(File dir, String name) {
      return name.endsWith(".m4a");
   }
}
