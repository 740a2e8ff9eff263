package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class TabsPage extends PageScreen implements ResourceListener,
      ResizeListener {

   protected TabbedForm screen;

   private MenuData menuData;

   private DelegatingState[] tabSlots;

   protected int currentIndex;

   /**
    * The string argument is not used.
    */
   public TabsPage(BaseScreen back, Result page, String string) {
      super(page);
      this.backScreen = back;
   }

   /**
    * A null menu sends the screen back. Otherwise the tab form is built, missing images stay null,
    * and the tab at currentIndex is selected.
    */
   public final void onPageReady(Result page) {
      menuData = page.load();
      loaded = true;
      if(menuData == null) {
         call("back", new ExprValue("void"));
         return;
      }

      tabSlots = new DelegatingState[menuData.entryLabels.length];

      Image[] images = new Image[menuData.entryData.length];
      for(int i = 0; i < images.length; i++) {
         if(menuData.entryData[i].length > 0) {
            try {
               images[i] = Image.createImage(new ByteArrayInputStream(
                     menuData.entryData[i]));
            } catch (Exception e) {
            }
         }
      }
      String[] labels = new String[menuData.entryLabels.length];
      for(int i = 0; i < labels.length; i++) {
         labels[i] = menuData.entryLabels[i];
      }

      screen = new TabbedForm(
            menuData.name, labels, images, AppContext.TAB_STYLE);

      screen.addCommand(SocioCell.get().COMM_MINIMIZE);
      if(SocioCell.get().optionsManager.getOption("settings") != null) {
         screen.addCommand(SocioCell.get().COMM_SETTINGS);
      }
      if(backScreen != null) {
         screen.addCommand(SocioCell.get().COMM_BACK);
      }
      screen.addCommand(SocioCell.get().COMM_HOME);
      screen.addCommand(SocioCell.get().COMM_REFRESH);
      screen.addCommand(SocioCell.get().COMM_EXIT);

      screen.setCommandHandler(this);
      
      screen.tabListener = this;
      BaseScreen.activate(this);
      screen.selectTab(currentIndex);
   }

   public final void reset() {
      if(tabSlots != null) {
         for(int i = 0; i < tabSlots.length; i++) {
            if(tabSlots[i] != null) {
               tabSlots[i].dispose();
            }
         }
      }
      super.reset();
      if(screen != null) {
         screen.destroy();
      }
      screen = null;
      tabSlots = null;
      menuData = null;
   }

   /**
    * Loads a tab the first time it is shown. When free memory is under 1,000,000 bytes, the
    * previously shown tab is released so it will reload later.
    */
   public final void onTabChanged(int oldPosition, int position) {
      currentIndex = position;
      if(tabSlots[currentIndex] == null) {
         ItemList container = new ItemList(true, AppContext.LIST_STYLE);
         tabSlots[currentIndex] = new DelegatingState(this, currentIndex,
               container);
         show(new PageLoadTask(tabSlots[currentIndex],
               new ResourceDownload(
                     menuData.entryNames[currentIndex]),
               tabSlots[currentIndex].getRootContainer()));
         screen.append(currentIndex, tabSlots[currentIndex].getRootContainer(),
               null);
      } else {
         screen.setContent(tabSlots[currentIndex].getRootContainer());
      }

      if(oldPosition != currentIndex && tabSlots[oldPosition] != null) {
         if(Runtime.getRuntime().freeMemory() < 1000000) {
            ItemList tab = (ItemList) screen.tabLists.get(oldPosition);
            tab.destroy();
            tabSlots[oldPosition].getRootContainer().destroy();
            tabSlots[oldPosition] = null;
         }
      }
   }

   /**
    * Requires the slot at currentIndex to be loaded.
    */
   public final ItemList getRootContainer() {
      return tabSlots[currentIndex].getRootContainer();
   }

   public final void onMessage(String message) {
      screen.setTitle(message);
   }

   public final ContainerScreen createModel() {
      return screen;
   }
}
