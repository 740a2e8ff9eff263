/*
 * Shows a set of pages one at a time, where each page's content is downloaded from an entry name
 * loaded from the screen's page data. onPageReady loads that data, shows a placeholder through the
 * parent screen, sizes the page array and adds next and back commands before showing the first
 * page. Script calls ("goNext", "goBack", "go") and the paging commands all end in showPage.
 * showPage empties the page being left, builds fresh state for the new page, points the view
 * manager at it and queues the page's download.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

public final class FeedScreen extends ResourceScreen {

	private MenuData pageSet;
	public int currentPage;
	private DelegatingState[] pageItems;

	public FeedScreen(BaseScreen back, Result page) {
		super(back, page);
	}

	public final void onPageReady(Result page) {
		this.pageSet = page.load();
		
		super.onPageReady(new ByteArrayResource("ready", "loading..."));
		
		this.pageItems = new DelegatingState[this.pageSet.entryNames.length];
		
		// The value in currentPage before this call is the starting page, and it is then set to -1
		// so that showPage does not treat it as already shown. For example, a preset 2 gives start
		// 2 and currentPage -1, and showPage(2) passes the check.
		int start = this.currentPage;
		this.currentPage = -1;
		
		this.form.addCommand(SocioCell.get().COMM_PAGING_NEXT);
		this.form.addCommand(SocioCell.get().COMM_PAGING_BACK);
		
		this.showPage(start);
	}

	private void showNextPage() {
		this.showPage(this.currentPage + 1);
	}

	private void showPreviousPage() {
		// Going back from the first page leaves the feed by passing "back" to call, which falls
		// through to the parent's handling.
		if(this.currentPage == 0) {
			this.call("back", null);
		} else {
			this.showPage(this.currentPage - 1);
		}
	}
	
	public final ScriptObject call(String fun, ScriptObject msg) {
		if("goNext".equals(fun)) {
			this.showNextPage();
		} else if("goBack".equals(fun)) {
			this.showPreviousPage();
		} else if("go".equals(fun)) {
			// The target index is the message's number cast to int, and showPage ignores it if it
			// is out of range.
			this.showPage((int) msg.value().number);
		} else {
			return super.call(fun, msg);
		}
		
		// Each function handled here returns an ExprValue holding null.
		return new ExprValue(null);
	}
	
	private void showPage(int index) {
		if(index == currentPage || index < 0 || index >= this.pageItems.length) {
			//ignore the current page or an out-of-range index
			
			return;
		}
		
		// The page being left has its container emptied, and a later visit builds a new
		// DelegatingState rather than reusing it.
		if(this.currentPage >= 0 && this.pageItems[this.currentPage] != null) {
			this.pageItems[this.currentPage].getRootContainer().clear();
			this.pageItems[this.currentPage].active = true;
		}
		
		// currentPage is updated before the new page is built, because the load queued below reads
		// the URI through currentPage.
		this.currentPage = index;
		
		ItemList root = new ItemList(false, AppContext.defaultStyle);
		
		this.pageItems[index] = new DelegatingState(this, index, root);
		
		// The parser and page state are pointed at the new page before its load is queued, so
		// content parsed during the load goes into this page.
		SocioCell.get().viewManager.parser.screen = this.pageItems[index];
		SocioCell.get().viewManager.pageState = this.pageItems[index];
		this.contentList.clear();
		this.contentList.addChild(this.pageItems[index].getRootContainer());
		
		show(new PageLoadTask(this.pageItems[index], new ResourceDownload(this.pageSet.entryNames[this.currentPage]), this.pageItems[index].getRootContainer()));
	}
	
	public final ItemList getRootContainer() {
		if(this.pageItems[this.currentPage] == null) {

			return null;
		}
		return this.pageItems[this.currentPage].getRootContainer();
	}
	
	public final void reset() {
		super.reset();
		
		// Before onPageReady, or with no page shown, there is no page to mark.
		if (this.pageItems != null && this.currentPage >= 0)
			this.pageItems[this.currentPage].active = true;
	}
	
	public final void commandAction(AppCommand command, Displayable2 sender) {
		
		// Commands are matched by identity against the app's shared paging commands.
		if(command == SocioCell.get().COMM_PAGING_NEXT) {
			
			this.showNextPage();
			
		} else if(command == SocioCell.get().COMM_PAGING_BACK) {
			
			this.showPreviousPage();
			
		} else {
			
			super.commandAction(command, sender);
			
		}
	}
}
