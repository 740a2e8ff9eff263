package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image item that can show a radio or check box next to its content.
 */
public class CheckBoxItem extends ImageItem {

	/** 1: radio item, 2: check item, 3: list item, otherwise popup */
	public int style2;
	/**
	 * Creates a popup item; the given image and style are not used.
	 */
	public CheckBoxItem(String label, Image img, int layout) {
		// A layout of 4 gives neither a box nor a check, so the item shows as a popup.
		this(label,null,4,null);
	}
	
	public CheckBoxItem(String label, Image img, int layout,PropertyMap atr) {
		super(label,img,atr);
		style2=layout;
		// Only radio (1) and check (2) items draw a box.
		hasBox=layout==1 || layout==2;
		isCheckbox=layout==2;
		weight=3;
	}
	
	protected final String getDefaultTitle() {
		if(style2==1) return "radiobox";
		else if(style2==2) return "checkbox";
		else if(style2==3) return"listitem";
		return "popup";
	}
	
	/**
	 * Default box images are shared by every instance and drawn once, in the colour of the first
	 * item laid out.
	 */
	private static Image checkedBox;
	private static Image uncheckedBox;
	private static Image checkedOutline;
	private static Image uncheckedOutline;
	private Image checkedImage;
	private Image uncheckedImage;
	private boolean noCheckedImage;
	private boolean noUncheckedImage;
	
	/** Margin for displaying check boxes */
	private int imageSpace;
	private int boxColor;
	private int textOffset;
	private int imageOffset;
	private Image currentImage;
	
	protected final void layoutContent(int availableWidth, int availableHeight,int availableLines) {
		if(!hasBox) {
			super.layoutContent(availableWidth, availableHeight,availableLines);
			return;
		}
		if(checkedImage==null && !noCheckedImage) {
			// selected image
			if(isCheckbox) {
				if(checkedBox ==null) {
					checkedBox =Image.createImage(12,12);
					Graphics g1=checkedBox.getGraphics();
					g1.setColor(boxColor);
					g1.drawRect(0,0,11,11);
					g1.drawRect(1,1,9,9);
					g1.drawLine(0,0,11,11);
					g1.drawLine(11,0,0,11);
				}
				checkedImage =checkedBox ;
			}
			else {
				if(uncheckedBox ==null) {
					// The radio image is 11x11; filling 12x12 just clips to the image.
					uncheckedBox =Image.createImage(11,11);
					Graphics g2=uncheckedBox.getGraphics();
					g2.setColor(boxColor);
					g2.fillRect(0,0,12,12);
					g2.setColor(0xFFFFFF);
					g2.fillArc(1,1,9,9,0,360);
					g2.setColor(boxColor);
					g2.fillArc(3,3,5,5,0,360);
				}
				checkedImage =uncheckedBox ;
			}
		}
		if(uncheckedImage==null && !noUncheckedImage) {
			if(isCheckbox) {
				if(checkedOutline==null) {
					checkedOutline=Image.createImage(12,12);
					Graphics g1=checkedOutline.getGraphics();
					g1.setColor(boxColor);
					g1.drawRect(0,0,11,11);
					g1.drawRect(1,1,9,9);
				}
				uncheckedImage=checkedOutline;
			}
			else {
				if(uncheckedOutline==null) {
					uncheckedOutline=Image.createImage(11,11);
					Graphics g2=uncheckedOutline.getGraphics();
					g2.setColor(boxColor);
					g2.fillRect(0,0,12,12);
					g2.setColor(0xFFFFFF);
					g2.fillArc(1,1,9,9, 0,360);
				}
				uncheckedImage=uncheckedOutline;
			}
		}
		int checkWi=(checkedImage==null?0:checkedImage.getWidth());
		// While noUncheckedImage is false, uncheckedImage was set above or by loadImage, so it is
		// never null here.
		if(!noUncheckedImage && uncheckedImage.getWidth()>checkWi)
			checkWi=uncheckedImage.getWidth();
		imageSpace=checkWi+defaultGapX;
		int checkHi=(checkedImage==null?0:checkedImage.getHeight());
		if(!noUncheckedImage && uncheckedImage.getHeight()>checkHi)
			checkHi=uncheckedImage.getHeight();
		// The box width plus the gap is taken off both the width and the height given to the text.
		super.layoutContent(availableWidth-imageSpace,availableHeight-imageSpace,availableLines);
		layoutWidth+=imageSpace;
		// Align the box and the text vertically
		if(layoutHeight<checkHi) {
			imageOffset=0;
			// With both 0x10 and 0x20 set the smaller part is centred; with only 0x20 it is
			// bottom-aligned; otherwise top-aligned.
			if((flags&0x30)==0x30)
				textOffset=(checkHi-layoutHeight)/2;
			else if((flags&0x20)==0x20)
				textOffset=checkHi-layoutHeight;
			else textOffset=0;
			layoutHeight=checkHi;	
		}
		else {
			if((flags&0x30)==0x30)
				imageOffset=(layoutHeight-checkHi)/2;
			else if((flags&0x20)==0x20)
				imageOffset=layoutHeight-checkHi;
			else imageOffset=0;
			textOffset=0;
		}
		// display check box or unchecked box
		if(checked)
			currentImage=checkedImage;
		else currentImage=uncheckedImage;
	}

	public boolean hasBox;
	public final void paintContent(int tx,int ty,int wid,int hig,Graphics scr) {
		if(hasBox) {
			int xx=tx,yy=ty + imageOffset;
			tx+=imageSpace;
			// The width grows here rather than shrinking.
			wid+=imageSpace;
			if(currentImage!=null)
				scr.drawImage(currentImage,xx,yy,Graphics.TOP|Graphics.LEFT);
			ty+=textOffset;
		}
		super.paintContent(tx,ty,wid,hig,scr);
	}

	public boolean checked;

	public final void setStyle(PropertyMap atl) {
		super.setStyle(atl);
		// Image names come from this style, falling back to the parent's; "none" turns the image
		// off.
		if(hasBox) {
			PropertyMap pstl=null;
			if(parent!=null)
				pstl=parent.style;
			if(style2==1) {
				String t2;
				if( (t2=atl.getString(11))==null && pstl!=null)
					t2=pstl.getString(11);
				if("none".equals(t2))
					noCheckedImage=true;
				else loadImage(t2,false);
			}
			if(style2==1) {
				String t2;
				if( (t2=atl.getString(12))==null && pstl!=null)
					t2=pstl.getString(12);
				if("none".equals(t2))
					noUncheckedImage=true;
				else loadImage(t2,true);
			}
			if(style2==2) {
				String t2;
				if( (t2=atl.getString(9))==null && pstl!=null)
					t2=pstl.getString(9);
				if("none".equals(t2))
					noCheckedImage=true;
				else loadImage(t2,false);
			}
			if(style2==2) {
				String t2;
				if( (t2=atl.getString(10))==null && pstl!=null)
					t2=pstl.getString(10);
				if("none".equals(t2))
					noUncheckedImage=true;
				else loadImage(t2,true);
			}
			// This colour only affects default images drawn later, and the shared ones only if not
			// yet drawn.
			boxColor=atl.getColor();
		}
	}
	private void loadImage(String file,boolean unchecked) {
		if(file==null) return;
		try {
			if(unchecked)
				uncheckedImage=AppContext.loadImage(file,true);
			else
				checkedImage=AppContext.loadImage(file,true);
		}
		catch(IOException IOExc2) {}
	}
	/**
	 * Sets the checked state and updates the displayed image.
	 */
	public final void setChecked(boolean st) {
		// Listeners are notified only when the state really changes.
		if(st==checked) return;
		checked=st;
		if(checked)
			currentImage=checkedImage;
		else currentImage=uncheckedImage;
		notifyAction();
	}
	public boolean isCheckbox;
	/**
	 * A box outside a ChoiceGroup (a form's checkbox or radio) is picked by the select key: a check
	 * box toggles; a radio is checked and the page's other items of its name are unchecked.
	 */
	protected boolean handleKeyRelease(int keyCode,int gameAction) {
		ContainerScreen scr=getScreen();
		if(!hasBox || parent instanceof ChoiceGroup || scr==null || !scr.isSelectAction(keyCode,gameAction))
			return super.handleKeyRelease(keyCode,gameAction);
		if(style2==1 && getProperty("name")!=null) {
			Vector same=SocioCell.get().viewManager.activeScreen.findAllByName((String)getProperty("name"));
			for(int i=0;i<same.size();i++)
				if(same.elementAt(i)!=this && same.elementAt(i) instanceof CheckBoxItem)
					((CheckBoxItem)same.elementAt(i)).setChecked(false);
		}
		setChecked(style2==1 || !checked);
		return true;
	}
}
