/*
 * Shows a page result as a form: once the page is ready, onPageReady builds a FormLayout with a
 * header list and a content list, adds the menu commands, parses the page's UTF-8 content into the
 * content list and shows the form if loading finished. The first constructor opens the page from a
 * resource id through the media manager; the others take a ready Result with an empty title. reset
 * drops the form so the next onPageReady builds and parses it again.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceScreen extends PageScreen implements ResourceListener
{
   private String title;
   public FormLayout form;
   public ItemList contentList;
   public ItemList headerList;
   private PropertyMap style;
   
   public ResourceScreen(BaseScreen backScreen, String resourceId, String title)
   {
      super(SocioCell.get().mediaManager.openFile(resourceId));
      this.backScreen = backScreen;
      // The form title is the title argument, not the resourceId.
      this.title = title;
   }
   
   private ResourceScreen(BaseScreen backScreen, Result page, String title)
   {
      super(page);
      this.backScreen = backScreen;
      this.title = title;
   }
   
   public ResourceScreen(BaseScreen backScreen, Result page)
   {
      this(backScreen, page, "");
   }
   
   public ResourceScreen(BaseScreen backScreen, Result page, PropertyMap style)
   {
      this(backScreen, page, "");
      this.style = style;
   }   
   
   public void reset()
   {
      super.reset();
      // The form is hidden and released before it is dropped.
      if (form != null)
      {
         form.hide();
         form.release();
      }
      form = null;
   }
   
   public void onPageReady(Result page)
   {
      // active is cleared before the test, so a form that already exists is only activated again
      // and the page is not reparsed.
      active = false;
      if (!active && form != null)
      {
         BaseScreen.activate(this);
         return;
      }
      if (style == null)
         this.form = new FormLayout(title, AppContext.defaultStyle);
      else
         this.form = new FormLayout(title, style);
      headerList = new ItemList(false, AppContext.headerStyle);
      form.addItem(16, headerList);
      headerList.setProperty("header", Boolean.TRUE);
      contentList = new ItemList(true, AppContext.contentStyle);
      form.addItem(contentList, null);
      // Back is offered only when there is a screen to go back to; the settings and debug commands
      // depend on options.
      if (backScreen != null)
         form.addCommand(SocioCell.get().COMM_BACK);
      form.addCommand(SocioCell.get().COMM_HOME);
      form.addCommand(SocioCell.get().COMM_EXIT);
      form.addCommand(SocioCell.get().COMM_MINIMIZE);
      if (SocioCell.get().optionsManager.getOption("settings") != null)
         form.addCommand(SocioCell.get().COMM_SETTINGS);
      if (SocioCell.get().optionsManager.isDebug())
         form.addCommand(SocioCell.get().COMM_HACK);
      form.addCommand(SocioCell.get().COMM_REFRESH);
      SocioCell.get().setMenu(form);
      form.setCommandHandler(this);
      BaseScreen.activate(this);
      try
      {
         contentList.clear();
         // The parser is pointed at this screen before it fills contentList.
         SocioCell.get().viewManager.parser.screen = this;
         SocioCell.get().viewManager.parser.parse(this.contentList, new InputStreamReader(page.openInputStream(), "UTF-8"));
         // The form is shown only when parsing leaves loaded set; otherwise it stays built but is
         // not shown.
         if (loaded)
         {
            contentList.configure(true, 1);
            MainCanvas.getInstance(SocioCell.get()).showScreen(form);
         }
      }
      catch (Exception e)
      {
         SocioCell.get().appManager.error("uri: " + page.name, e);
      }
      finally
      {
         // The page is closed whether parsing succeeded or failed.
         page.close();
         try
         {
            InputStream myInputStream = null;
            myInputStream.close();
         } catch (Exception e) {}
      }
   }
   
   public ItemList getRootContainer()
   {
      return contentList;
   }
   
   public final void onMessage(String message)
   {
      // Needs a form, so it may only be called after onPageReady has built one.
      form.setTitle(message);
   }
   
   public final ContainerScreen createModel()
   {
      return form;
   }
}
