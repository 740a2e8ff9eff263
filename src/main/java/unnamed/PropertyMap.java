/*
 * Holds a style's properties: a background, a border, alignment flags and a sparse map of short
 * keys to values kept in two parallel arrays. Each lookup scans the keys in order, so the first
 * entry with a key wins. Several fixed negative keys hold font, colour, margin and gap settings,
 * with fallback keys when a specific side is absent. The font is derived once from those keys and
 * cached. copy duplicates the arrays but shares the value objects, and readFrom and writeTo
 * persist everything except the name and the cached font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PropertyMap implements Persistable {

	public static final Boolean TRUE = Boolean.TRUE;
	public static final Boolean FALSE = Boolean.FALSE;

	public transient String name;
	public Shape background;
	public Drawable border;
	/**
	 * Cached by getFont; null until the font keys have been read and at least one was present.
	 */
	private Font font;
	/**
	 * The low two bits give the alignment used by getAnchor.
	 */
	public int flags;
	/**
	 * Parallel with values: keys[j] names values[j]; both null when empty.
	 */
	private short[] keys;
	private Object[] values;

	public PropertyMap() {
		this(null, 20, null, null, null, null);
	}

	public PropertyMap(String name, int flags, Shape background, Drawable border, short[] keys, Object[] values) {
		this.name = name;
		this.flags = flags;
		this.background = background;
		this.border = border;
		this.keys = keys;
		this.values = values;
	}

	/**
	 * Only the arrays are duplicated; values, background and border are shared with the original.
	 * The font cache is not carried, so the copy derives its own.
	 */
	public final PropertyMap copy(boolean flag) {
		short[] keysCopy=keys;
		Object[] valuesCopy=values;

		if(keysCopy!=null) {
			keysCopy = new short[keys.length];
			System.arraycopy(keys, 0, keysCopy, 0, keys.length);
			valuesCopy = new Object[values.length];
			System.arraycopy(values, 0, valuesCopy, 0, values.length);
		}
		return new PropertyMap(name, flags, background, border, keysCopy, valuesCopy);
	}

	public final String getString(int key) {
		if(this.keys==null) {
			return null;
		}
		for(int j=0;j<this.keys.length;++j) {
			if(this.keys[j]==key) {
				Object obj;
				// A stored null reads as null, the same as an absent key.
				return (obj=this.values[j])!=null ? obj.toString() : null;
			}
		}
		return null;
	}

	public final Object getValue(int key) {
		if(keys==null) {
			return null;
		}
		for (int j = 0; j < keys.length; j++) {
			if (keys[j] == key) {
				return values[j];
			}
		}
		return null;
	}

	public final Integer getInt(int key) {
		if(keys==null) {
			return null;
		}
		for(int j=0;j<keys.length;++j) {
			if (keys[j] == key) {
				Object obj;
				// An IndexRef is resolved only once; its result is cached and reused later. Any
				// other value must be an Integer or the cast fails.
				if ((obj = values[j]) instanceof IndexRef) {
					IndexRef ref;
					if((ref = (IndexRef) obj).cached==null) {
						ref.cached = new Integer(ref.resolve());
					}
					return ref.cached;
				}
				return (Integer) obj;
			}
		}

		return null;
	}

	public final IndexRef getLazyInt(int key) {
		if(this.keys==null) {
			return null;
		}
		for(int j=0;j<this.keys.length;++j) {
			if (this.keys[j] == key) {
				// The value must be an IndexRef or null, otherwise the cast fails.
				return (IndexRef)this.values[j];
			}
		}
		return null;
	}

	public final Boolean getBoolean(int key) {
		if(keys==null) {
			return null;
		}
		for(int j=0;j<keys.length;++j) {
			if (keys[j] == key) {
				return (Boolean) values[j];
			}
		}
		return null;
	}

	public final void fireChanged() {
		if(background!=null) {
			// Lets the background drop whatever it holds when the style changes.
			background.reset();
 		}
	}

	public final int getColor() {
		IndexRef ref;
		// Key -17 holds the text colour; 0 when absent.
		if ((ref = getLazyInt(-17))!=null) {
			return ref.resolve();
		}
		return 0;
	}

	/**
	 * Key -14 gives the style, -15 the size or an Attachment, -16 the face. With none of -14, -15
	 * as Integer or -16 present, the result is null and the lookup runs again next time.
	 */
	public final Font getFont() {
		if (font==null) {
			int fontStyle = Font.STYLE_PLAIN;
			int size = Font.SIZE_MEDIUM;
			boolean found = false;
			Integer value;
			if ((value = getInt(-14))!=null) {
				fontStyle = value;
				found = true;
			}
			Attachment attachment = null;
			Object obj;
			if ((obj = getValue(-15)) instanceof Attachment) {
				attachment = (Attachment) obj;
			} else
			if ((value = getInt(-15))!=null) {
				size = value;
				found = true;
			}
			int face = Font.FACE_SYSTEM;
			if ((value = getInt(-16))!=null) {
				face = value;
				found = true;
			}
			if (found) {
				if (attachment!=null)
					if(attachment.isPercent()) {
						// Percentage sizes: below 100 is small, exactly 100 medium, above 100
						// large, so 120 gives large.
						if(attachment.resolve(100)<100) {
							size = Font.SIZE_SMALL;
						} else
						if(attachment.resolve(100)==100) {
							size = Font.SIZE_MEDIUM;
						} else {
							size = Font.SIZE_LARGE;
						}
					} else {
						// pick the font size whose height is closest to the requested one
						int targetHeight = attachment.resolve(100);
						// Absolute heights pick the size whose height is nearest; small is tested
						// before large and a tie keeps medium.
						int mediumDiff = Math.abs(Font.getFont(face, fontStyle, Font.SIZE_MEDIUM).getHeight() - targetHeight);
						if (Math.abs(Font.getFont(face, fontStyle, Font.SIZE_SMALL).getHeight() - targetHeight)<mediumDiff) {
							size = Font.SIZE_SMALL;
						} else
						{
							if (Math.abs(Font.getFont(face, fontStyle, Font.SIZE_LARGE).getHeight() - targetHeight)<mediumDiff) {
								size = Font.SIZE_LARGE;
							}
						}
					}
				font = Font.getFont(face, fontStyle, size);
			}
		}
		return font;
	}

	public final void remove(int key) {
		if(keys==null) {
			return;
		}
		for (int j = 0; j < keys.length; ++j) {
			if(keys[j]==key) {
				// The key stays and only its value is cleared, so lookups return null for it.
				values[j] = null;
				return;
			}
		}
	}

	public final void put(int key, Object obj) {
		// First entry creates both arrays with one element.
		if (keys == null) {
			keys = new short[]{
				(short) key
			};
			values = new Object[]{
				obj
			};
			return;
		}
		for (int j = 0; j < keys.length; ++j) {
			if (keys[j] == key) {
				values[j] = obj;
				return;
			}
		}
		// A new key grows both arrays by one, keeping their indexes paired.
		short[] newKeys = new short[keys.length + 1];
		System.arraycopy(keys, 0, newKeys, 0, keys.length);
		newKeys[keys.length] = (short) key;
		Object[] newValues = new Object[keys.length + 1];
		System.arraycopy(values, 0, newValues, 0, keys.length);
		newValues[keys.length] = obj;
		keys = newKeys;
		values = newValues;
	}

	private int lookupSize(Attachment attachment, int base) {
		if (attachment==null) {
			// A missing side falls back to key 32712; with neither present the size is 0.
			attachment = (Attachment) getValue(32712);
		}
		if (attachment!=null)
			return attachment.resolve(base);
		else
			return 0;
	}

	public final int getLeft(int base) {
		// Example: getLeft with no -2 entry resolves the 32712 attachment against base.
		return lookupSize((Attachment) getValue(-2), base);
	}

	public final int getRight(int base) {
		return lookupSize((Attachment) getValue(-3), base);
	}

	public final int getTop(int base) {
		return lookupSize((Attachment) getValue(-4), base);
	}

	public final int getBottom(int base) {
		return lookupSize((Attachment) getValue(-5), base);
	}

	private int lookupSpacing(Attachment attachment, int base) {
		if (attachment==null) {
			// A missing side falls back to key -6, and with neither present the gap is 1.
			attachment = (Attachment) getValue(-6);
		}
		if (attachment!=null)
			return attachment.resolve(base);
		else
			return 1;
	}

	public final int getGapLeft(int base) {
		return lookupSpacing((Attachment) getValue(-7), base);
	}

	public final int getGapRight(int base) {
		return lookupSpacing((Attachment) getValue(-8), base);
	}

	public final int getGapTop(int base) {
		return lookupSpacing((Attachment) getValue(-9), base);
	}

	public final int getGapBottom(int base) {
		return lookupSpacing((Attachment) getValue(-10), base);
	}

	public final int getDefaultGapX(int base) {
		// Both default gaps read only the shared key -6.
		return lookupSpacing(null, base);
	}

	public final int getDefaultGapY(int base) {
		return lookupSpacing(null, base);
	}

	/**
	 * Bits 3 mean centred (HCENTER), bit 2 alone means right (RIGHT), otherwise left (LEFT).
	 */
	public final int getAnchor() {
		int i;
		// Both low bits set mean centred, bit 2 alone right, anything else left.
		if(((i = flags) & 3)==3) {
			return Graphics.HCENTER;
		}
		if((i & 2)==2) {
			return Graphics.RIGHT;
		} else {
			return Graphics.LEFT;
		}
	}

	public final void readFrom(DataInputStream in) throws IOException {
		// Field order must match writeTo; the name and cached font are not stored, so both are
		// absent after reading.
		background = (Shape) DisplayManager.deserialize(in);
		border = (Drawable) DisplayManager.deserialize(in);
		flags = in.readInt();
		keys = (short[]) DisplayManager.deserialize(in);
		values = (Object[]) DisplayManager.deserialize(in);
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		DisplayManager.serialize(background, out);
		DisplayManager.serialize(border, out);
		out.writeInt(flags);
		DisplayManager.serialize(keys, out);
		DisplayManager.serialize(values, out);
	}

	public final short[] getKeys() {
		return keys;
	}

	public final Object[] getValues() {
		return values;
	}

}
