/*
 * Runs one of three background jobs for the stream server, chosen by kind. Kind 0 loops,
 * re-authenticating every 20 seconds and starting workers once the native core reports approval.
 * Kind 1 loops, accepting sockets and passing each one to a kind-2 ActionTask on the server
 * executor. Any other kind updates yt-dlp once, if the device is approved. Both loops run only
 * while the server's running flag is set.
 */
package app.platform;

import android.content.Context;

import com.renlebex.player.Application;
import com.renlebex.player.RustCore;
import com.yausername.youtubedl_android.YoutubeDL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class WorkerTask implements Runnable {
   public final int kind;
   public final StreamServer server;

   public WorkerTask(StreamServer server, int kind) {
      this.kind = kind;
      this.server = server;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            boolean workersStarted = false;

            while(server.running) {
               server.authClient.authenticate();
               // workersStarted is local, so this loop calls startWorkers at most once;
               // ActionTask's /auth routes may call it too.
               if (RustCore.nativeIsApproved() && !workersStarted) {
                  server.startWorkers();
                  workersStarted = true;
               }

               try {
                  Thread.sleep(20000L);
               } catch (InterruptedException e) {
                  // An interrupt during the sleep ends the loop at once.
                  return;
               }
            }

            return;
         case 1:
            while(server.running) {
               try {
                  Socket socket = server.serverSocket.accept();
                  server.executor.execute(new ActionTask(2, server, socket));
               } catch (IOException e) {
                  // An accept failure while running is retried immediately; a failure after
                  // running is cleared ends the loop.
                  if (server.running) {
                     continue;
                  }

                  return;
               }
            }

            return;
         default:
            if (RustCore.nativeIsApproved()) {
               Context context = server.appContext;
               if (Application.ensureYtdl(context)) {
                  File marker = new File(context.getFilesDir(), "ytdl.updated");
                  // For a missing marker lastModified returns 0, so age is the whole current time;
                  // the exists check also covers that case.
                  long age = System.currentTimeMillis() - marker.lastModified();
                  // Update yt-dlp at most once every 48 hours.
                  if (!marker.exists() || age >= 172800000L) {
                     try {
                        YoutubeDL.getInstance().updateYoutubeDL(context, YoutubeDL.UpdateChannel._STABLE);

                        try (FileOutputStream stream = new FileOutputStream(marker)) {
                           // Only the marker's modification time matters; it is written after
                           // updateYoutubeDL returns, so a failed update leaves the old time in
                           // place.
                           stream.write('1');
                        }
                     } catch (Throwable ignored) {
                     }
                  }
               }
            }
      }
   }
}
