/*
 * Collects text for a named target and, in apply, delivers it through a PageParser. The name
 * ":page" sends the text to the screen as a message. A name that matches an item sets that item's
 * value or text, and a missing name or an unmatched name emits the text into the page.
 */
package unnamed;

public final class TextBuffer {
    public String name;
    public StringBuffer buffer;
    public Object tag;
    
	public TextBuffer(String name) {
		super();
		this.name = name;
		this.buffer = new StringBuffer();
	}

    public final void apply(PageParser parser) {
    	if(this.name != null && !":page".equals(this.name)) {
	    	Widget item = parser.screen.findItem(this.name);
	    	
	    	if(item instanceof TextInput2) {
	    		((TextInput2) item).setValue(this.buffer.toString());
	    	} else if(item instanceof ChoiceGroup && ((ChoiceGroup) item).getChildCount() == 1) {
	    		((TextInput2) ((ChoiceGroup) item).getChild(0)).setValue(this.buffer.toString());
	    	} else if(item != null) {
	    		item.setText(this.buffer.toString());
	    	} else {
	    		parser.emitText(this.buffer.toString());	    		
	    	}
    	} else if(":page".equals(this.name)) {
    		parser.screen.onMessage(this.buffer.toString());	    		
    	} else {
    		parser.emitText(this.buffer.toString());	    		
    	}
    }

}
