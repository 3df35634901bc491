/*
 * Runs one start-up job chosen by kind on a background thread. Kind 0 initialises yt-dlp.
 */
package app.platform;

import com.renlebex.player.Application;

public final class RunnableTask implements Runnable {
   public final int kind;
   public final Application application;

   public RunnableTask(int kind, Application application) {
      this.kind = kind;
      this.application = application;
   }

   @Override
   public final void run() {
      if (this.kind == 0) {
         Application.runYtdlInit(this.application);
      }
   }
}
