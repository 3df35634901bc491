/*
 * Downloads one remote audio URL into a temporary file, renames it to the final cache file, then
 * trims the audio cache directory. A download that throws is never renamed, because the catch
 * deletes the temporary file. A response that is not 2xx, or a body of 16 KiB or less, leaves no
 * file behind.
 */
package app.platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public final class DownloadTask implements Runnable {
   public final StreamServer server;
   public final String url;
   public final File tempFile;
   public final File finalFile;

   public DownloadTask(StreamServer server, String url, File tempFile, File finalFile) {
      this.server = server;
      this.url = url;
      this.tempFile = tempFile;
      this.finalFile = finalFile;
   }

   @Override
   public final void run() {
      HttpURLConnection connection = null;

      try {
         connection = (HttpURLConnection)(new URL(url)).openConnection();
         connection.setConnectTimeout(12000);
         connection.setReadTimeout(30000);
         // bytes=0- asks for the whole resource as a range; any 2xx reply, including 206, is
         // accepted.
         connection.setRequestProperty("Range", "bytes=0-");
         connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
         int responseCode = connection.getResponseCode();
         if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            return;
         }

         try (
            InputStream inputStream = connection.getInputStream();
            FileOutputStream stream = new FileOutputStream(tempFile);
         ) {
            byte[] buffer = new byte[16384];
            long cacheSize = 0L;
            long written = 0L;

            while(true) {
               int read = inputStream.read(buffer);
               // read returns -1 at the end of the stream, and 0 also stops the loop.
               if (read <= 0) {
                  break;
               }

               stream.write(buffer, 0, read);
               written += read;
            }

            // A 9000-byte body is deleted as too small, while a 20000-byte body is kept.
            if (written > 16384L) {
               stream.flush();
               // The stream is closed before the rename so every byte is written; the second close
               // from try-with-resources has no effect on a FileOutputStream.
               stream.close();
               // If the rename fails, the temporary file is removed and nothing is cached.
               if (!tempFile.renameTo(finalFile)) {
                  tempFile.delete();
               }

               File[] files = server.audioCacheDir().listFiles(new M4aFilenameFilter());
               if (files != null) {
                  for(File file : files) {
                     cacheSize += file.length();
                  }

                  // Keep the audio cache under 256 MiB by deleting the oldest files first.
                  if (cacheSize > 268435456L) {
                     // Oldest files are deleted until the total fits; for example, a 300 MiB cache
                     // loses at least 44 MiB. A file that cannot be deleted is skipped, and its
                     // size still counts toward the total.
                     Arrays.sort(files, new OrderComparator(0));

                     for(File file : files) {
                        if (cacheSize <= 268435456L) {
                           break;
                        }

                        long length = file.length();
                        if (file.delete()) {
                           cacheSize -= length;
                        }
                     }
                  }
               }
            } else {
               tempFile.delete();
            }
         }

         connection.disconnect();
      } catch (Throwable e) {
         try {
            tempFile.delete();
         } finally {
            if (connection != null) {
               connection.disconnect();
            }
         }
      }
   }
}
