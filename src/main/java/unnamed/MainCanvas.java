/*
 * Hosts the application's own screens on one full-screen canvas, created once by getInstance and
 * shared through the instance field and AppContext.canvas. showScreen switches between Renderable
 * screens, which this canvas paints and feeds with key, pointer, size and show or hide events, and
 * platform screens, which are handed to the device's show. It caches the screen size, keeps soft
 * keys from reporting FIRE, and suppresses the key release that follows a screen switch.
 * reshowCanvas sets paused so its own hide and show notifications are ignored while it puts the
 * canvas in front again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener
{
   public static MainCanvas instance;

   /**
    * Last screen given to showScreen, of either kind; currentScreen holds it only when it is
    * Renderable and is null while a platform screen is shown.
    */
   private Displayable2 current;
   protected Renderable currentScreen;
   public Device app;
   
   private int screenWidth;
   private int screenHeight;
   
   /**
    * Set by a screen switch; while true, repeats are ignored and the next release is swallowed.
    * keyPressed clears it.
    */
   private boolean keyHandled;
   /**
    * Integer.MAX_VALUE after a release or a mismatched repeat, so later repeats count as
    * mismatched until the next press.
    */
   private int lastKey;
   int repeatCount;
   boolean reshowRequested;
   private boolean paused;
   private CommandHandler commandHandler;

   private int initialHeight;

   private MainCanvas(MIDlet midlet, Device app)
   {
      this.app = app;
      // The height is read before full-screen mode is switched on; showNotify fills it in if it
      // was still 0.
      initialHeight = super.getHeight();
      super.setFullScreenMode(true);
   }
   
   /**
    * Only the first call creates the DisplayManager and the canvas; later calls return the same
    * instance and ignore midlet.
    */
   public static MainCanvas getInstance(MIDlet midlet)
   {
      if (instance == null)
      {
         DisplayManager app = DisplayManager.create(midlet);
         AppContext.canvas = instance = new MainCanvas(midlet, app);
      }
      return instance;
   }
   
   public final int getDisplayHeight()
   {
      return app.getHeight();
   }
   
   public final Displayable2 getCurrent()
   {
      return current;
   }
   
   public final void showScreen(Displayable2 screen)
   {
      // Showing the current screen again only repaints.
      if (screen == current)
      {
         repaint();
         return;
      }
      if (screen != null && screen instanceof Renderable)
      {
         if (screen instanceof AlertScreen)
         {
            if (current != screen)
            {
               AlertScreen alert = (AlertScreen) screen;
               // An alert remembers the screen it covers, unless a pending screen was already set.
               if (alert.pendingScreen == null)
                  alert.pendingScreen = instance.current;
            }
         }
         Renderable next = (Renderable) screen;
         // While reshowCanvas runs, the stand-in canvas may be in front, and the show notification
         // that would show the screen later is ignored, so it is shown now.
         if (isShown() || paused)
         {
            // A command handler is dropped when a Renderable screen is shown, and full-screen mode
            // is set again.
            if (commandHandler != null)
            {
               commandHandler = null;
               super.setFullScreenMode(true);
            }
            if (next != null)
               next.show();
            if (screenWidth != 0)
               screen.sizeChanged(screenWidth, screenHeight);
         }
         Renderable prev = currentScreen;
         currentScreen = next;
         current = screen;
         // The old screen is hidden only after the new one is installed.
         if (prev != null)
            prev.hide();
         // AppContext.activeScreen is cleared unless it already is this screen or the screen is a
         // ContainerScreen.
         if (AppContext.activeScreen != screen && !(screen instanceof ContainerScreen))
            AppContext.activeScreen = null;
         keyHandled = true; //ignore the release of the key that caused the switch
         if (!isShown())
            app.show(this);
         else
            repaint();
      }
      else //platform screen
      {
         if (screen != null)
         {
            // A platform screen takes over, so the Renderable is hidden and dropped and canvas
            // events stop reaching it; a null screen leaves current unchanged.
            if (currentScreen != null)
            {
               currentScreen.hide();
               currentScreen = null;
            }
            current = screen;
         }
         app.show(screen);
      }
   }
   
   /**
    * A key whose game action is a direction is never a soft key; otherwise only the fixed codes
    * below match. isRightSoftKey works the same way with its own codes.
    */
   public static boolean isLeftSoftKey(int keyCode, int ga)
   {
      if (ga == LEFT || ga == RIGHT)
         return false;
      if (ga == UP || ga == DOWN)
         return false;
      if (keyCode == -6)
         return true;
      if (keyCode == -21)
         return true;
      if (keyCode == 21)
         return true;
      if (keyCode == 57345)
         return true;
      if (keyCode == -1)
         return true;
      if (keyCode == -202)
         return true;
      return false;
   }
   
   public static boolean isRightSoftKey(int keyCode, int ga)
   {
      if (ga == LEFT || ga == RIGHT)
         return false;
      if (ga == UP || ga == DOWN)
         return false;
      if (keyCode == -7)
         return true;
      if (keyCode == -22)
         return true;
      if (keyCode == 22)
         return true;
      if (keyCode == 57346)
         return true;
      if (keyCode == -4)
         return true;
      if (keyCode == -203)
         return true;
      return false;
   }
   
   public final boolean isSoftKey(int keyCode)
   {
      int ga = 0;
      try
      {
         // getGameAction can throw for a key code with no mapping; ga then stays 0.
         ga = getGameAction(keyCode);
      }
      catch (Exception e) {}
      return isSoftKey(keyCode, ga);
   }
   
   public final boolean isSoftKey(int keyCode, int gameAction)
   {
      if (isLeftSoftKey(keyCode, gameAction) || isRightSoftKey(keyCode, gameAction))
         return true;
      return false;
   }
   
   public final int getGameAction(int keyCode)
   {
      int ga = super.getGameAction(keyCode);
      // A soft key that the platform reports as FIRE gets game action 0, so screens do not treat
      // it as fire.
      if (ga == FIRE)
         if (isLeftSoftKey(keyCode, ga) || isRightSoftKey(keyCode, ga))
            ga = 0;
      return ga;
   }
   
   protected final void paint(Graphics g)
   {
      // Paint exceptions are swallowed so one failing screen does not end painting.
      try
      {
         if (currentScreen != null)
            currentScreen.paint(g);
      }
      catch (Exception e) {}
   }
   
   public final void setCommandHandler(CommandHandler handler)
   {
      commandHandler = handler;
      super.setCommandListener(this);
   }

   protected final void hideNotify()
   {
      // While reshowCanvas is running, pause and resume notifications are ignored.
      if (paused) return;
      if (currentScreen != null)
         currentScreen.suspend();
   }

   /**
    * The repaint thread is created on the first showNotify and started only after the current
    * screen has been shown and sized.
    */
   protected final void showNotify()
   {
      if (paused) return;
      boolean initThread = false;
      AppContext.initialize();
      if (initialHeight == 0)
         initialHeight = getHeight();
      setFullScreenMode(true);
      if (AppContext.repaintThread == null)
      {
         AppContext.repaintThread = new RepaintThread();
         initThread = true;
      }
      // Both calls fill the cached size from the canvas when it is still 0, so sizeChanged below
      // gets real values.
      MainCanvas.getScreenWidth();
      MainCanvas.getScreenHeight();
      if (currentScreen != null)
      {
         currentScreen.show();
         if (screenWidth != 0)
            currentScreen.sizeChanged(screenWidth, screenHeight);
      }
      if (initThread)
         AppContext.repaintThread.start();
   }

   protected final void keyPressed(int keyCode)
   {
      lastKey = keyCode;
      keyHandled = false;
      if (currentScreen != null)
         currentScreen.handleKeyPressed(keyCode);
   }

   protected final void keyRepeated(int keyCode)
   {
      // Repeats are ignored when no screen is shown, and after a switch until the next press.
      if (currentScreen == null || keyHandled)
         return;
      if (keyCode != lastKey)
      {
         // A repeat for a key other than the one pressed is not forwarded; more than 100 such
         // repeats reshow the canvas, here and on a thread of its own.
         lastKey = Integer.MAX_VALUE;
         if (!reshowRequested)
         {
            repeatCount++;
            if (repeatCount > 100)
            {
               reshowRequested = true;
               new FlushThread(this).start();
               reshowCanvas();
            }
         }
         return;
      }
      currentScreen.handleKeyRepeated(keyCode);
   }
   
   protected final void keyReleased(int keyCode)
   {
      // Clears lastKey so later repeats count as mismatched; a release following a switch is
      // swallowed once.
      lastKey = Integer.MAX_VALUE;
      if (keyHandled)
      {
         keyHandled = false;
         return;
      }
      if (currentScreen != null)
         currentScreen.handleKeyReleased(keyCode);
   }
   
   protected final void pointerPressed(int x, int y)
   {
      if (currentScreen != null)
         currentScreen.handlePointerPressed(x, y);
   }
   
   protected final void pointerReleased(int x, int y)
   {
      if (currentScreen != null)
         currentScreen.handlePointerReleased(x, y);
   }

   protected final void pointerDragged(int x, int y)
   {
      if (currentScreen != null)
         currentScreen.handlePointerDragged(x, y);
   }
   
   public final void sizeChanged(int w, int h)
   {
      // Cached for the show paths above and for the static size getters.
      screenWidth = w;
      screenHeight = h;
      if (currentScreen != null)
         currentScreen.sizeChanged(w, h);
      repaint();
   }
   
   /**
    * Returns the cached height, reading it from the canvas when the cache is 0; before getInstance
    * has run, a new BlankCanvas is measured instead and nothing is cached.
    */
   public static int getScreenHeight()
   {
      int screenHeight;
      if (instance != null)
      {
         screenHeight = instance.screenHeight;
         if (screenHeight == 0)
         {
            screenHeight = instance.getHeight();
            instance.screenHeight = screenHeight;
         }
      }
      else
         screenHeight = new BlankCanvas().getHeight();
      return screenHeight;
   }

   public static int getScreenWidth()
   {
      int screenWidth;
      if (instance != null)
      {
         screenWidth = instance.screenWidth;
         if (screenWidth == 0)
         {
            screenWidth = instance.getWidth();
            instance.screenWidth = screenWidth;
         }
      }
      else
         screenWidth = new BlankCanvas().getWidth();
      return screenWidth;
   }   
   
   public final void commandAction(Command c, Displayable d)
   {
      // Only AppCommands are routed: to the command handler when one is set, else to a
      // ContainerScreen; other commands are ignored.
      if (c instanceof AppCommand)
      {
         if (commandHandler != null)
            commandHandler.commandAction((AppCommand) c, current);
         else
         if (currentScreen instanceof ContainerScreen)
            ((ContainerScreen) currentScreen).dispatchCommand((AppCommand) c);
      }
   }
   
   public final void reshowCanvas()
   {
      // Blocks the calling thread for about 600 ms: ExitTask is queued on the display thread, the
      // canvas is shown again after 500 ms, and paused is cleared 100 ms later.
      paused = true;
      ((DisplayManager) app).display.callSerially(new ExitTask(this));
      try
      {
         Thread.sleep(500);
      }
      catch (Exception e) {}
      app.show(this);
      try
      {
         Thread.sleep(100);
      }
      catch (Exception e) {}
      paused = false;
   }
}
