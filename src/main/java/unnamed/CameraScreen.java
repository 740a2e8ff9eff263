package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** Camera capture view */
public final class CameraScreen extends ContainerScreen implements Runnable {
   /**
    * Camera view that starts capture on a background thread and releases the player when hidden,
    * unless a snapshot is in progress.
    */
   public Player player;

   private VideoControl videoControl;

   private boolean snapshotting;

   private boolean starting;

   public CameraScreen(String name, PropertyMap rule) {
      super(name, false, rule);

   }

   public final void onHide() {
      super.onHide();
      if(!snapshotting) {
         release(false);
      }
   }

   public final void onShow() {
      super.onShow();
      if(player == null) {
         new Thread(this).start();
      } else if(videoControl != null) {
         try {
            videoControl.setVisible(true);
         } catch (IllegalStateException ise) {
         }
      }
   }

   public final void run() {
      try {
         startCapture();
      } catch (MediaException me) {
      }
   }

   /**
    * Takes one snapshot, restarting capture up to four times if needed. Security errors pass
    * through unchanged; other errors become a MediaException carrying the stage reached.
    */
   public final byte[] takeSnapshot() throws MediaException {
      if(snapshotting) throw new MediaException("Snapshot in progress");
      snapshotting = true;
      int stage = 0;
      try {
         VideoControl vc = videoControl;
         Player p = player;
         // retry++ <= 3 allows the loop body to run four times.
         for(int retry = 0; retry++ <= 3;) {
            if(vc != null && p.getState() != Player.CLOSED) {
               stage = 1;
               stage = 4;
               byte[] imageData = vc.getSnapshot(null);
               snapshotting = false;
               release(false);
               return imageData;
            }
            startCapture();
            vc = videoControl;
            p = player;
         }
         throw new MediaException("Unable to init snapshot");
      } catch (MediaException me) {
         throw me;
      } catch (Throwable throwable) {
         if(throwable instanceof SecurityException) {
            throw (SecurityException) throwable;
         }
         throw new MediaException(throwable.toString() + " at step " + stage);

      } finally {
         snapshotting = false;
      }
   }

   synchronized private void startCapture() throws MediaException {
      if(player != null) {
         release(false);
      }
      starting = true;
      try {
         String[] formats = Manager.getSupportedContentTypes("capture");
         if(formats != null && formats.length != 0) {

            boolean video = false;
            String type = "capture://video";
            String videoType = "video";

            for(int i = 0; i < formats.length; i++) {
               String format = formats[i];
               if(format.equals("image")) {
                  type = "capture://image";
                  video = true;

                  break;
               }
               if(format.startsWith(videoType)) {
                  video = true;
               }
            }

            if(!video && formats.length > 0) {
               type = "capture://" + formats[0];
            }
            try {
               player = Manager.createPlayer(type);
            } catch (MediaException me) {
               if(!"capture://video".equals(type)) {
                  player = Manager.createPlayer("capture://video");
               }

            }
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");

            if(videoControl != null) {
               videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                     MainCanvas.instance);
               videoControl.setVisible(true);

               player.prefetch();

               int w = this.width;
               int h = this.height;
               int x = this.layoutX;
               int y = this.layoutY;
               int sw = videoControl.getDisplayWidth();
               int sh = videoControl.getDisplayHeight();
               // Fits the preview into the screen while keeping its aspect ratio. For example, a
               // 320x240 source in a 240x300 area gives vw=400, which is wider than 240, so vh=180
               // and the preview is centred at y+60.
               int vw = sw * h / sh;

               if(vw <= w) {
                  x += (w - vw) / 2;
                  w = vw;
               } else {
                  int vh = sh * w / sw;
                  y += (h - vh) / 2;
                  h = vh;
               }
               videoControl.setDisplaySize(w, h);
               videoControl.setDisplayLocation(x, y);
               player.start();
            }

         } else throw new MediaException("capture not supported");
      } catch (MediaException me) {
         throw me;
      } catch (Throwable t) {
         throw new MediaException(t.toString());
      } finally {
         snapshotting = true;
         MainCanvas.instance.reshowCanvas();
         snapshotting = false;
         starting = false;
         requestRepaint();
      }
   }

   protected final void paintMenuClipped(Graphics g) {
   }

   protected final String getStyleName() {
      return "snapshotscreen";
   }

   /**
    * Skipped while snapshotting. full also drops the player and control references; close errors
    * clear only the player.
    */
   public final void release(boolean full) {
      if(snapshotting) return;
      VideoControl current = videoControl;
      if(current != null) {
         try {
            current.setVisible(false);
         } catch (Exception e) {
            videoControl = null;
         }
      }
      Player player = this.player;
      if(player != null && player.getState() != Player.CLOSED) {
         try {
            player.stop();
            try {
               Thread.sleep(200);
            } catch (Exception e) {
            }
            player.close();
         } catch (Exception e) {
            this.player = null;
         }
      }
      if(full) {
         videoControl = null;
         this.player = null;
      }
      new WorkerThread(this).start();
   }

}
