/*
 * Runnable that passes the bridge's activity and the visible flag to
 * LauncherActivity.setImmersive, so the call can be queued to run on another thread.
 */
package app.platform;

import com.renlebex.player.LauncherActivity;

public final class BridgeShowTask implements Runnable {
   public final boolean visible;
   public final LauncherActivity.NativeBridge bridge;

   public BridgeShowTask(LauncherActivity.NativeBridge bridge, boolean visible) {
      this.bridge = bridge;
      this.visible = visible;
   }

   @Override
   public final void run() {
      LauncherActivity.setImmersive(this.bridge.activity, this.visible);
   }
}
