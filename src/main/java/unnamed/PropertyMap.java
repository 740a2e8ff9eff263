package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Small style map with parallel short keys and values. Lookups scan linearly, so this suits few
 * entries; keys are kept only as shorts.
 */
public final class PropertyMap implements Persistable {

	public static final Boolean TRUE = Boolean.TRUE;
	public static final Boolean FALSE = Boolean.FALSE;

	public transient String name;
	public Shape owner;
	public Drawable extension;
	private Font font;
	public int flags;
	private short[] keys;
	private Object[] values;

	public PropertyMap() {
		this(null, 20, null, null, null, null);
	}

	public PropertyMap(String s, int i, Shape shape, Drawable drawable, short[] aword, Object[] aobj) {
		this.name = s;
		this.flags = i;
		this.owner = shape;
		this.extension = drawable;
		this.keys = aword;
		this.values = aobj;
	}

	/**
	 * Arrays are copied so puts on the copy do not touch this map; the values themselves are
	 * shared, and the cached font is not copied.
	 */
	public final PropertyMap copy(boolean flag) {
		short[] aword=keys;
		Object[] aobj=values;

		if(aword!=null) {
			short[] aword1 = new short[aword.length];
			System.arraycopy(aword, 0, aword1, 0, aword.length);
			aword = aword1;
			Object[] aobj1 = new Object[aobj.length];
			System.arraycopy(aobj, 0, aobj1, 0, aobj.length);
			aobj = aobj1;
		}
		PropertyMap p;
		return p = new PropertyMap(name, flags, owner, extension, aword, aobj);
	}

	public final String getString(int i) {
		if(this.keys==null) {
			return null;
		}
		for(int j=0;j<this.keys.length;++j) {
			if(this.keys[j]==i) {
				Object obj;
				return (obj=this.values[j])!=null ? obj.toString() : null;
			}
		}
		return null;
	}

	public final Object getValue(int i) {
		if(keys==null) {
			return null;
		}
		for (int j = 0; j < keys.length; j++) {
			if (keys[j] == i) {
				return values[j];
			}
		}
		return null;
	}

	public final Integer getInt(int i) {
		if(keys==null) {
			return null;
		}
		for(int j=0;j<keys.length;++j) {
			if (keys[j] == i) {
				Object obj;
				if ((obj = values[j]) instanceof IndexRef) {
					IndexRef ref;
					// Resolves the lazy int once and caches the boxed result for later calls.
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

	public final IndexRef getLazyInt(int i) {
		if(this.keys==null) {
			return null;
		}
		for(int j=0;j<this.keys.length;++j) {
			if (this.keys[j] == i) {
				Object obj;
				return (IndexRef)(obj=this.values[j]);
			}
		}
		return null;
	}

	public final Boolean getBoolean(int i) {
		if(keys==null) {
			return null;
		}
		for(int j=0;j<keys.length;++j) {
			if (keys[j] == i) {
				return (Boolean) values[j];
			}
		}
		return null;
	}

	public final void fireChanged() {
		if(owner!=null) {
			owner.reset();
 		}
	}

	public final int getOffset() {
		PropertyMap self = this;
		IndexRef ref;
		// Key -17 holds the offset; 0 when absent.
		if ((ref = self.getLazyInt(-17))!=null) {
			return ref.resolve();
		}
		return 0;
	}

	/**
	 * The font is built once and cached; later key changes do not reset it. Keys -14, -15 and -16
	 * give the style, size and face. If none is set the result is null and is retried on each
	 * call.
	 */
	public final Font getFont() {
		if (font==null) {
			PropertyMap self = this;
			int i = 0;
			int j = 0;
			boolean flag = false;
			Integer integer;
			if ((integer = self.getInt(-14))!=null) {
				i = integer;
				flag = true;
			}
			Attachment attachment = null;
			Object obj;
			if ((obj = self.getValue(-15)) instanceof Attachment) {
				attachment = (Attachment) obj;
			} else
			if ((integer = self.getInt(-15))!=null) {
				j = integer;
				flag = true;
			}
			int k = 0;
			if ((integer = self.getInt(-16))!=null) {
				k = integer;
				flag = true;
			}
			if (flag) {
				if (attachment!=null)
					if(attachment.isPercent()) {
						if(attachment.resolve(100)<100) {
							j = 8;
						} else
						if(attachment.resolve(100)==100) {
							j = 0;
						} else {
							j = 16;
						}
					} else {
						// pick the font size whose height is closest to the requested one
						int l = attachment.resolve(100);
						Font font;
						int i1 = Math.abs((font = Font.getFont(k, i, 0)).getHeight() - l);
						Font font1;
						int j1;
						if ((j1 = Math.abs((font1 = Font.getFont(k, i, 8)).getHeight() - l))<i1) {
							j = 8;
						} else
						{
							Font font2;
							int k1;
							if ((k1 = Math.abs((font2 = Font.getFont(k, i, 16)).getHeight() - l))<i1) {
								j = 16;
							}
						}
					}
				font = Font.getFont(k, i, j);
			}
		}
		return font;
	}

	/**
	 * Only the value is cleared; the key slot stays, so lookups then return null.
	 */
	public final void remove(int i) {
		if(keys==null) {
			return;
		}
		for (int j = 0; j < keys.length; ++j) {
			if(keys[j]==i) {
				values[j] = null;
				return;
			}
		}
	}

	/**
	 * New keys are appended by growing both arrays by one; the key is cast to short, so values
	 * outside short range wrap.
	 */
	public final void put(int i, Object obj) {
		if (keys == null) {
			keys = new short[]{
				(short) i
			};
			values = new Object[]{
				obj
			};
			return;
		}
		for (int j = 0; j < keys.length; ++j) {
			if (keys[j] == i) {
				values[j] = obj;
				return;
			}
		}
		short[] aword = new short[keys.length + 1];
		System.arraycopy(keys, 0, aword, 0, keys.length);
		aword[keys.length] = (short) i;
		Object[] aobj = new Object[keys.length + 1];
		System.arraycopy(values, 0, aobj, 0, keys.length);
		aobj[keys.length] = obj;
		keys = aword;
		values = aobj;
	}

	/**
	 * Key 32712 is the shared fallback for the four side sizes; 0 when neither is set.
	 */
	private int lookupSize(Attachment attachment, int i) {
		if (attachment==null) {
			PropertyMap self = this;
			attachment = (Attachment) self.getValue(32712);
		}
		if (attachment!=null)
			return attachment.resolve(i);
		else
			return 0;
	}

	public final int getLeft(int i) {
		PropertyMap self = this;
		return lookupSize((Attachment) self.getValue(-2), i);
	}

	public final int getRight(int i) {
		PropertyMap self = this;
		return lookupSize((Attachment) self.getValue(-3), i);
	}

	public final int getTop(int i) {
		PropertyMap self = this;
		return lookupSize((Attachment) self.getValue(-4), i);
	}

	public final int getBottom(int i) {
		PropertyMap self = this;
		return lookupSize((Attachment) self.getValue(-5), i);
	}

	/**
	 * Key -6 is the fallback for the gaps; 1 when neither is set.
	 */
	private int lookupSpacing(Attachment attachment, int i) {
		if (attachment==null) {
			PropertyMap self = this;
			attachment = (Attachment) self.getValue(-6);
		}
		if (attachment!=null)
			return attachment.resolve(i);
		else
			return 1;
	}

	public final int getGapLeft(int i) {
		PropertyMap self = this;
		return lookupSpacing((Attachment) self.getValue(-7), i);
	}

	public final int getGapRight(int i) {
		PropertyMap self = this;
		return lookupSpacing((Attachment) self.getValue(-8), i);
	}

	public final int getGapTop(int i) {
		PropertyMap self = this;
		return lookupSpacing((Attachment) self.getValue(-9), i);
	}

	public final int getGapBottom(int i) {
		PropertyMap self = this;
		return lookupSpacing((Attachment) self.getValue(-10), i);
	}

	public final int getDefaultGapX(int i) {
		return lookupSpacing((Attachment) null, i);
	}

	public final int getDefaultGapY(int i) {
		return lookupSpacing((Attachment) null, i);
	}

	/**
	 * Bits 3 mean centred (1), bit 2 alone means right (8), otherwise left (4).
	 */
	public final int getAnchor() {
		int i;
		if(((i = flags) & 3)==3) {
			return 1;
		}
		if((i & 2)==2) {
			return 8;
		} else {
			return 4;
		}
	}

	/**
	 * Fields are read in the order writeTo writes them; the name is transient and not stored.
	 */
	public final void readFrom(DataInputStream datainputstream) throws IOException {
		owner = (Shape) DisplayManager.deserialize(datainputstream);
		extension = (Drawable) DisplayManager.deserialize(datainputstream);
		flags = datainputstream.readInt();
		keys = (short[]) DisplayManager.deserialize(datainputstream);
		values = (Object[]) DisplayManager.deserialize(datainputstream);
	}

	public final void writeTo(DataOutputStream dataoutputstream) throws IOException {
		DisplayManager.serialize(owner, dataoutputstream);
		DisplayManager.serialize(extension, dataoutputstream);
		dataoutputstream.writeInt(flags);
		DisplayManager.serialize(keys, dataoutputstream);
		DisplayManager.serialize(values, dataoutputstream);
	}

	public final short[] getKeys() {
		return keys;
	}

	public final Object[] getValues() {
		return values;
	}

}
