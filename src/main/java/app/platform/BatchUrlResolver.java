/*
 * Resolves direct audio URLs for a batch of video ids in a single yt-dlp run. Each result is
 * stored in the server's shared stream cache together with the time it was resolved. The call
 * returns how many ids were stored, which the /warm route adds up. Any exception, or ensureYtdl
 * returning false, gives 0.
 */
package app.platform;

import com.renlebex.player.Application;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public final class BatchUrlResolver implements Callable {
   public final StreamServer server;
   public final List ids;

   public BatchUrlResolver(StreamServer server, List ids) {
      this.server = server;
      this.ids = ids;
   }

   @Override
   public final Object call() {
      int resolvedCount = 0;
      if (ids != null && !ids.isEmpty()) {
         try {
            if (Application.ensureYtdl(server.appContext)) {
               // The first id makes the request URL and the others are added as extra arguments,
               // so a single yt-dlp run handles the whole batch.
               YoutubeDLRequest request = new YoutubeDLRequest("https://www.youtube.com/watch?v=" + ids.get(0));

               for(int index = 1; index < ids.size(); ++index) {
                  request.addOption("https://www.youtube.com/watch?v=" + ids.get(index));
               }

               // The format chain prefers m4a audio over plain HTTP, then any HTTP audio,
               // excluding m3u8 in both cases, and last any best audio.
               request.addOption("-f", "bestaudio[ext=m4a][protocol^=http][protocol!*=m3u8]/bestaudio[protocol^=http][protocol!*=m3u8]/bestaudio");
               request.addOption("--no-playlist");
               request.addOption("--no-warnings");
               // With --ignore-errors one failing id does not stop the rest, so the output can
               // have fewer lines than there are ids.
               request.addOption("--ignore-errors");
               request.addOption("--print", "%(id)s\t%(url)s");
               YoutubeDLResponse response = YoutubeDL.getInstance().execute(request);
               String output;
               if (response.getOut() != null) {
                  output = response.getOut();
               } else {
                  output = "";
               }

               long now = System.currentTimeMillis();
               ConcurrentHashMap cache = server.streamCache;
               // Once the cache reaches 480 entries it is emptied completely before this batch's
               // results are added.
               if (cache.size() >= 480) {
                  cache.clear();
               }

               // Each output line is "<id>\t<url>".
               String[] lines = output.split("\\r?\\n");
               int stored = 0;

               for(String line : lines) {
                  // Lines with no tab after a non-empty id, ids that fail isVideoId, and URLs not
                  // starting with http are skipped and not counted.
                  int tab = line.indexOf('\t');
                  if (tab > 0) {
                     String id = line.substring(0, tab).trim();
                     String url = line.substring(tab + 1).trim();
                     if (StreamServer.isVideoId(id) && url.startsWith("http")) {
                        // All entries from one run share one timestamp, taken after yt-dlp
                        // finished.
                        cache.put(id, new ResolvedUrl(url, now));
                        ++stored;
                     }
                  }
               }

               resolvedCount = stored;
            }
         } catch (Throwable ignored) {
         }
      }

      return resolvedCount;
   }
}
