package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * An image item that can show a radio or check box next to its content.
 */
public class CheckBoxItem extends ImageItem {

	/** 1: radio item, 2: check item, 3: list item, otherwise popup */
	public int choiceType;
	/**
	 * Creates a popup item; the given image and type are not used.
	 */
	public CheckBoxItem(String label, Image img, int choiceType) {
		// A POPUP choice type gives neither a box nor a check, so the item shows as a popup.
		this(label,null,Choice.POPUP,null);
	}
	
	public CheckBoxItem(String label, Image img, int choiceType,PropertyMap style) {
		super(label,img,style);
		this.choiceType=choiceType;
		// Only radio (1) and check (2) items draw a box.
		hasBox=choiceType==Choice.EXCLUSIVE || choiceType==Choice.MULTIPLE;
		isCheckbox=choiceType==Choice.MULTIPLE;
		weight=3;
	}
	
	protected final String getStyleName() {
		if(choiceType==Choice.EXCLUSIVE) return "radiobox";
		else if(choiceType==Choice.MULTIPLE) return "checkbox";
		else if(choiceType==Choice.IMPLICIT) return"listitem";
		return "popup";
	}
	
	/**
	 * Default box images are shared by every instance and drawn once, in the colour of the first
	 * item laid out.
	 */
	private static Image checkedBox;
	private static Image checkedRadio;
	private static Image uncheckedBox;
	private static Image uncheckedRadio;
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
	
	protected final void layoutContent(int firstLineWidth, int lineWidth,int availableHeight) {
		if(!hasBox) {
			super.layoutContent(firstLineWidth, lineWidth,availableHeight);
			return;
		}
		if(checkedImage==null && !noCheckedImage) {
			// selected image
			if(isCheckbox) {
				if(checkedBox ==null) {
					checkedBox =Image.createImage(12,12);
					Graphics g=checkedBox.getGraphics();
					g.setColor(boxColor);
					g.drawRect(0,0,11,11);
					g.drawRect(1,1,9,9);
					g.drawLine(0,0,11,11);
					g.drawLine(11,0,0,11);
				}
				checkedImage =checkedBox ;
			}
			else {
				if(checkedRadio ==null) {
					// The radio image is 11x11; filling 12x12 just clips to the image.
					checkedRadio =Image.createImage(11,11);
					Graphics g=checkedRadio.getGraphics();
					g.setColor(boxColor);
					g.fillRect(0,0,12,12);
					g.setColor(0xFFFFFF);
					g.fillArc(1,1,9,9,0,360);
					g.setColor(boxColor);
					g.fillArc(3,3,5,5,0,360);
				}
				checkedImage =checkedRadio ;
			}
		}
		if(uncheckedImage==null && !noUncheckedImage) {
			if(isCheckbox) {
				if(uncheckedBox==null) {
					uncheckedBox=Image.createImage(12,12);
					Graphics g=uncheckedBox.getGraphics();
					g.setColor(boxColor);
					g.drawRect(0,0,11,11);
					g.drawRect(1,1,9,9);
				}
				uncheckedImage=uncheckedBox;
			}
			else {
				if(uncheckedRadio==null) {
					uncheckedRadio=Image.createImage(11,11);
					Graphics g=uncheckedRadio.getGraphics();
					g.setColor(boxColor);
					g.fillRect(0,0,12,12);
					g.setColor(0xFFFFFF);
					g.fillArc(1,1,9,9, 0,360);
				}
				uncheckedImage=uncheckedRadio;
			}
		}
		int boxWidth=(checkedImage==null?0:checkedImage.getWidth());
		// While noUncheckedImage is false, uncheckedImage was set above or by loadImage, so it is
		// never null here.
		if(!noUncheckedImage && uncheckedImage.getWidth()>boxWidth)
			boxWidth=uncheckedImage.getWidth();
		imageSpace=boxWidth+defaultGapX;
		int boxHeight=(checkedImage==null?0:checkedImage.getHeight());
		if(!noUncheckedImage && uncheckedImage.getHeight()>boxHeight)
			boxHeight=uncheckedImage.getHeight();
		// The box width plus the gap is taken off both line widths given to the text.
		super.layoutContent(firstLineWidth-imageSpace,lineWidth-imageSpace,availableHeight);
		layoutWidth+=imageSpace;
		// Align the box and the text vertically
		if(layoutHeight<boxHeight) {
			imageOffset=0;
			// With LAYOUT_VCENTER the smaller part is centred; with only LAYOUT_BOTTOM it is
			// bottom-aligned; otherwise top-aligned.
			if((flags&Item.LAYOUT_VCENTER)==Item.LAYOUT_VCENTER)
				textOffset=(boxHeight-layoutHeight)/2;
			else if((flags&Item.LAYOUT_BOTTOM)==Item.LAYOUT_BOTTOM)
				textOffset=boxHeight-layoutHeight;
			else textOffset=0;
			layoutHeight=boxHeight;	
		}
		else {
			if((flags&Item.LAYOUT_VCENTER)==Item.LAYOUT_VCENTER)
				imageOffset=(layoutHeight-boxHeight)/2;
			else if((flags&Item.LAYOUT_BOTTOM)==Item.LAYOUT_BOTTOM)
				imageOffset=layoutHeight-boxHeight;
			else imageOffset=0;
			textOffset=0;
		}
		// display check box or unchecked box
		if(checked)
			currentImage=checkedImage;
		else currentImage=uncheckedImage;
	}

	public boolean hasBox;
	public final void paintContent(int x,int y,int leftBorder,int rightBorder,Graphics g) {
		if(hasBox) {
			int imageX=x,imageY=y + imageOffset;
			x+=imageSpace;
			// The left border moves past the box as well.
			leftBorder+=imageSpace;
			if(currentImage!=null)
				g.drawImage(currentImage,imageX,imageY,Graphics.TOP|Graphics.LEFT);
			y+=textOffset;
		}
		super.paintContent(x,y,leftBorder,rightBorder,g);
	}

	public boolean checked;

	public final void setStyle(PropertyMap styleAttrs) {
		super.setStyle(styleAttrs);
		// Image names come from this style, falling back to the parent's; "none" turns the image
		// off.
		if(hasBox) {
			PropertyMap parentStyle=null;
			if(parent!=null)
				parentStyle=parent.style;
			if(choiceType==Choice.EXCLUSIVE) {
				String file;
				if( (file=styleAttrs.getString(11))==null && parentStyle!=null)
					file=parentStyle.getString(11);
				if("none".equals(file))
					noCheckedImage=true;
				else loadImage(file,false);
			}
			if(choiceType==Choice.EXCLUSIVE) {
				String file;
				if( (file=styleAttrs.getString(12))==null && parentStyle!=null)
					file=parentStyle.getString(12);
				if("none".equals(file))
					noUncheckedImage=true;
				else loadImage(file,true);
			}
			if(choiceType==Choice.MULTIPLE) {
				String file;
				if( (file=styleAttrs.getString(9))==null && parentStyle!=null)
					file=parentStyle.getString(9);
				if("none".equals(file))
					noCheckedImage=true;
				else loadImage(file,false);
			}
			if(choiceType==Choice.MULTIPLE) {
				String file;
				if( (file=styleAttrs.getString(10))==null && parentStyle!=null)
					file=parentStyle.getString(10);
				if("none".equals(file))
					noUncheckedImage=true;
				else loadImage(file,true);
			}
			// This colour only affects default images drawn later, and the shared ones only if not
			// yet drawn.
			boxColor=styleAttrs.getColor();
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
		catch(IOException e) {}
	}
	/**
	 * Sets the checked state and updates the displayed image.
	 */
	public final void setChecked(boolean state) {
		// Listeners are notified only when the state really changes.
		if(state==checked) return;
		checked=state;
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
		ContainerScreen owner=getScreen();
		if(!hasBox || parent instanceof ChoiceGroup || owner==null || !owner.isSelectAction(keyCode,gameAction))
			return super.handleKeyRelease(keyCode,gameAction);
		if(choiceType==Choice.EXCLUSIVE && getProperty("name")!=null) {
			Vector same=SocioCell.get().viewManager.activeScreen.findAllByName((String)getProperty("name"));
			for(int i=0;i<same.size();i++)
				if(same.elementAt(i)!=this && same.elementAt(i) instanceof CheckBoxItem)
					((CheckBoxItem)same.elementAt(i)).setChecked(false);
		}
		setChecked(choiceType==Choice.EXCLUSIVE || !checked);
		return true;
	}
}
