package unnamed;

import java.util.TimerTask;

/* 
 * A timer task that polls the Bluetooth manager. 
 */
public final class BluetoothTask extends TimerTask {
   private BluetoothManager manager;

   public BluetoothTask(BluetoothManager manager) {
      this.manager = manager;
   }

   /**
    * Each timer tick triggers one poll of the manager.
    */
   public final void run() {
      manager.poll();
   }
}
