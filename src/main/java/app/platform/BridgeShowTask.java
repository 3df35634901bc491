/*
 * Runnable that passes the bridge's activity and the immersive flag to
 * LauncherActivity.setImmersive, so the call can be queued to run on another thread.
 */
package app.platform;

import com.renlebex.player.LauncherActivity;

public final class BridgeShowTask implements Runnable {
   public final boolean immersive;
   public final LauncherActivity.NativeBridge bridge;

   public BridgeShowTask(LauncherActivity.NativeBridge bridge, boolean immersive) {
      this.bridge = bridge;
      this.immersive = immersive;
   }

   @Override
   public final void run() {
      LauncherActivity.setImmersive(this.bridge.activity, this.immersive);
   }
}
