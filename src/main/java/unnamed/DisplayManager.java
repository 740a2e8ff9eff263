/*
 * Wraps the MIDP Display of one MIDlet so the app can show screens, read colours and screen
 * height, and vibrate. It also provides a static pair, serialize and deserialize, that write a
 * supported object graph to a DataOutputStream in a tagged binary layout and read it back. Each
 * value starts with a leading byte and a null flag. A non-null value then has a one-byte type tag
 * that selects the payload layout. Containers recurse through serialize, so deserialize must read
 * in exactly the order things were written. Any failure in either method reaches the caller as the
 * original throwable through rethrow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each Device method is passed straight to the Display obtained in the MIDlet constructor.
 */
public class DisplayManager implements Device {

	/**
	 * The MIDlet constructor sets this; the no-argument constructor leaves it null, so the
	 * instance methods need an instance built from a MIDlet.
	 */
	public Display display;

	public int getColor(int colorSpecifier) {
		return display.getColor(colorSpecifier);
	}

	public int getColorCount() {
		return display.numColors();
	}

	public void show(MainCanvas screen) {
		display.setCurrent(screen);
	}

	/**
	 * The cast succeeds only when the Displayable2 implementation also extends Displayable, as
	 * TextInput does; otherwise it throws ClassCastException.
	 */
	public void show(Displayable2 view) {
		display.setCurrent((Displayable) view);
	}

	public int getHeight() {
		Displayable current = display.getCurrent();
		// When nothing has been made current yet, the height is 0.
		return current != null ? current.getHeight() : 0;
	}

	public void showDisplayable(Displayable view) {
		display.setCurrent(view);
	}

	public boolean vibrate(int duration) {
		return display.vibrate(duration);
	}

	// ** SERIALIZATION METHODS **

	public static void serialize(Object obj, DataOutputStream out) {
		// Writes the header and null flag, then picks the first matching branch by runtime type.
		try {
			// deserialize reads this leading byte and discards it; both sides must keep it so the
			// layouts stay aligned.
			out.writeByte(1);
			out.writeBoolean(obj == null);
			if (obj != null) {
				// Order of the tests matters: a Persistable[] is also an Object[], so it must be
				// checked before tag 2, and String[] is kept out of tag 2 so it reaches tag 30
				// further down.
				if (obj instanceof Persistable) {
					out.writeByte(0);
					// The concrete class name lets deserialize create the object by reflection
					// before calling readFrom.
					out.writeUTF(obj.getClass().getName());
					((Persistable) obj).writeTo(out);
				} else if (obj instanceof Persistable[]) {
					out.writeByte(1);
					// For the array class name "[Lpkg.Item;", lastIndexOf('[') is 0, so
					// substring(2, length - 1) gives "pkg.Item"; deserialize reads this name and
					// discards it, and always builds a Persistable[].
					String className = obj.getClass().getName();
					out.writeUTF(className.substring(
							className.lastIndexOf('[') + 2, className
									.length() - 1));
					Persistable[] array = (Persistable[]) obj;
					out.writeInt(array.length);
					// Each element is preceded by a class id: 0 followed by a class name
					// introduces a new class with the next id from 1 up, and a non-zero id refers
					// to one seen earlier. For elements of classes A, A, B, A the ids written are
					// 0 "A", 1, 0 "B", 1.
					Class lastClass = null;
					Hashtable classes = new Hashtable();
					byte lastClassId = 0;
					byte numClasses = 0;
					for (int i = 0; i < array.length; i++) {
						Persistable p = array[i];
						Class c = p.getClass();
						// Runs of the same class skip the Hashtable lookup.
						if (c == lastClass) {
							out.writeByte(lastClassId);
						} else {
							Byte id = (Byte) classes.get(c);
							if (id != null) {
								out.writeByte(id.byteValue());
							} else {
								out.writeByte(0);
								lastClass = c;
								lastClassId = ++numClasses;
								classes.put(c, new Byte(lastClassId));
								out.writeUTF(c.getName());
							}
						}
						p.writeTo(out);
					}
				} else if (obj instanceof Object[] && !(obj instanceof String[])) {
					out.writeByte(2);
					Object[] array = (Object[]) obj;
					out.writeInt(array.length);
					for (int i = 0; i < array.length; i++) {
						serialize(array[i], out);
					}
				} else if (obj instanceof Byte) {
					out.writeByte(3);
					out.writeByte(((Byte) obj).byteValue());
				} else if (obj instanceof Short) {
					out.writeByte(4);
					out.writeShort(((Short) obj).shortValue());
				} else if (obj instanceof Integer) {
					out.writeByte(5);
					out.writeInt(((Integer) obj).intValue());
				} else if (obj instanceof Long) {
					out.writeByte(6);
					out.writeLong(((Long) obj).longValue());
				} else if (obj instanceof Float) {
					out.writeByte(7);
					out.writeFloat(((Float) obj).floatValue());
				} else if (obj instanceof Double) {
					out.writeByte(8);
					out.writeDouble(((Double) obj).doubleValue());
				} else if (obj instanceof String) {
					out.writeByte(9);
					out.writeUTF((String) obj);
				} else if (obj instanceof StringBuffer) {
					out.writeByte(10);
					out.writeUTF(obj.toString());
				} else if (obj instanceof Character) {
					out.writeByte(11);
					out.writeChar(((Character) obj).charValue());
				} else if (obj instanceof Boolean) {
					out.writeByte(12);
					out.writeBoolean(((Boolean) obj).booleanValue());
				} else if (obj instanceof Date) {
					out.writeByte(13);
					out.writeLong(((Date) obj).getTime());
				} else if (obj instanceof Calendar) {
					out.writeByte(14);
					// Only the milliseconds are stored; deserialize rebuilds the value with
					// Calendar.getInstance(), so time zone and other settings come from the
					// reading side.
					out.writeLong(((Calendar) obj).getTime().getTime());
				} else if (obj instanceof Random) {
					// Only the tag is stored; deserialize returns a new Random, so the seed and
					// sequence position are lost.
					out.writeByte(15);
				} else if (obj instanceof Hashtable) {
					out.writeByte(16);
					Hashtable hashtable = (Hashtable) obj;
					out.writeInt(hashtable.size());
					// Each entry is written key first, then value; deserialize depends on Java
					// evaluating the two arguments of put left to right to read them in that
					// order.
					for (Enumeration e = hashtable.keys(); e.hasMoreElements();) {
						Object key = e.nextElement();
						serialize(key, out);
						serialize(hashtable.get(key), out);
					}
				} else if (obj instanceof Vector) {
					// Stack extends Vector, so it is tested inside the Vector branch and gets its
					// own tag so deserialize rebuilds the right class.
					if (obj instanceof Stack) {
						out.writeByte(17);
					} else {
						out.writeByte(18);
					}
					Vector vec = (Vector) obj;
					int size = vec.size();
					out.writeInt(size);
					for (int i = 0; i < size; i++) {
						serialize(vec.elementAt(i), out);
					}
				} else if (obj instanceof Image) {
					out.writeByte(19);
					Image img = (Image) obj;
					// Images are always written as raw RGB data.
					out.writeByte(0);
					int w = img.getWidth();
					int h = img.getHeight();
					out.writeInt(w);
					out.writeInt(h);
					// One int per pixel is written, so a 100 by 50 image adds 20,000 bytes after
					// its size fields.
					int[] data = new int[w * h];
					img.getRGB(data, 0, w, 0, 0, w, h);
					for (int i = 0; i < data.length; i++) {
						out.writeInt(data[i]);
					}
				} else if (obj instanceof Font) {
					out.writeByte(20);
					Font font = (Font) obj;
					// Face, style and size are written in the order Font.getFont takes them.
					out.writeInt(font.getFace());
					out.writeInt(font.getStyle());
					out.writeInt(font.getSize());
				} else if (obj instanceof AppCommand) {
					out.writeByte(21);
					AppCommand command = (AppCommand) obj;
					// Type and priority come before the label; deserialize reads that order and
					// reorders the values into the AppCommand constructor arguments.
					out.writeInt(command.getCommandType());
					out.writeInt(command.getPriority());
					out.writeUTF(command.getLabel());
				} else if (obj instanceof byte[]) {
					out.writeByte(22);
					byte[] data = (byte[]) obj;
					out.writeInt(data.length);
					out.write(data, 0, data.length);
				} else if (obj instanceof short[]) {
					out.writeByte(23);
					short[] data = (short[]) obj;
					out.writeInt(data.length);
					for (int i = 0; i < data.length; i++) {
						out.writeShort(data[i]);
					}
				} else if (obj instanceof int[]) {
					out.writeByte(24);
					int[] data = (int[]) obj;
					out.writeInt(data.length);
					for (int i = 0; i < data.length; i++) {
						out.writeInt(data[i]);
					}
				} else if (obj instanceof long[]) {
					out.writeByte(25);
					long[] data = (long[]) obj;
					out.writeInt(data.length);
					for (int i = 0; i < data.length; i++) {
						out.writeLong(data[i]);
					}
				} else if (obj instanceof float[]) {
					out.writeByte(26);
					float[] data = (float[]) obj;
					out.writeInt(data.length);
					for (int i = 0; i < data.length; i++) {
						out.writeFloat(data[i]);
					}
				} else if (obj instanceof double[]) {
					out.writeByte(27);
					double[] data = (double[]) obj;
					out.writeInt(data.length);
					for (int i = 0; i < data.length; i++) {
						out.writeDouble(data[i]);
					}
				} else if (obj instanceof char[]) {
					out.writeByte(28);
					char[] data = (char[]) obj;
					out.writeInt(data.length);
					for (int i = 0; i < data.length; i++) {
						out.writeChar(data[i]);
					}
				} else if (obj instanceof boolean[]) {
					out.writeByte(29);
					boolean[] data = (boolean[]) obj;
					out.writeInt(data.length);
					for (int i = 0; i < data.length; i++) {
						out.writeBoolean(data[i]);
					}
				} else if (obj instanceof String[]) {
					out.writeByte(30);
					String[] strings = (String[]) obj;
					out.writeInt(strings.length);
					for (int i = 0; i < strings.length; i++) {
						// A null element makes writeUTF throw; tag 2 arrays, by contrast, can
						// carry nulls.
						out.writeUTF(strings[i]);
					}
				} else {
					// Types with no branch above are rejected after the header and null flag have
					// been written.
					throw new IOException("Cannot serialize "
							+ obj.getClass().getName());
				}
			}
		} catch (Throwable t) {
			// rethrow passes the throwable up as it is, so an IOException reaches the caller even
			// though serialize declares no checked exceptions.
			throw rethrow(t);
		}
	}

	/**
	 * Reads one value in the layout serialize writes. It discards the leading byte and returns
	 * null when the flag is set. Otherwise it switches on the type tag, reading nested values by
	 * recursive calls in the order they were written.
	 */
	public static Object deserialize(DataInputStream in) {
		try {
			in.readByte();
			boolean isNull = in.readBoolean();
			if (isNull) {
				return null;
			} else {
				byte type = in.readByte();
				switch (type) {
				case 0: {
					String className = in.readUTF();
					Persistable newObject;
					// persistableClass checks the type before newInstance, so a named class that
					// is not Persistable is never created; the class needs an accessible
					// no-argument constructor.
					Class c = persistableClass(className);
					try {
						newObject = (Persistable) c.newInstance();
					} catch (Exception e) {
						// Reflection failures become IOException, so bad input surfaces as one
						// exception type.
						throw new IOException(e.toString());
					}
					newObject.readFrom(in);
					return newObject;
				}
				case 1:
					// The element class name is not needed here, because the result is always a
					// Persistable[].
					in.readUTF();
					int size = in.readInt();
					Persistable[] array = new Persistable[size];
					// Classes are held in the order their names first appear, so id n maps to
					// index n - 1; the table starts with up to 7 slots and grows by 7 when full.
					Class[] classes = new Class[Math.min(size, 7)];
					byte numKnownClasses = 0;
					for (int i = 0; i < array.length; i++) {
						Class c;
						byte id = in.readByte();
						if (id == 0) {
							String className = in.readUTF();
							c = persistableClass(className);
							if (numKnownClasses >= classes.length) {
								Class[] copy = new Class[classes.length + 7];
								System.arraycopy(classes, 0, copy, 0,
										classes.length);
								classes = copy;
							}
							classes[numKnownClasses++] = c;
						} else {
							c = classes[id - 1];
						}
						try {
							Persistable newObject = (Persistable) c
									.newInstance();
							newObject.readFrom(in);
							array[i] = newObject;
						} catch (Exception e) {
							throw new IOException(e.toString());
						}
					}
					return array;
				case 2:
					size = in.readInt();
					Object[] objs = new Object[size];
					for (int i = 0; i < objs.length; i++) {
						objs[i] = deserialize(in);
					}
					return objs;
				case 3:
					return new Byte(in.readByte());
				case 4:
					return new Short(in.readShort());
				case 5:
					return new Integer(in.readInt());
				case 6:
					return new Long(in.readLong());
				case 7:
					return new Float(in.readFloat());
				case 8:
					return new Double(in.readDouble());
				case 9:
					return in.readUTF();
				case 10:
					return new StringBuffer(in.readUTF());
				case 11:
					return new Character(in.readChar());
				case 12:
					return new Boolean(in.readBoolean());
				case 13:
					return new Date(in.readLong());
				case 14:
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(in.readLong()));
					return cal;
				case 15:
					return new Random();
				case 16:
					size = in.readInt();
					Hashtable hashtable = new Hashtable(size);
					for (int i = 0; i < size; i++) {
						hashtable.put(deserialize(in), deserialize(in));
					}
					return hashtable;
				case 17:
				case 18:
					size = in.readInt();
					Vector vec;
					// Tag 17 rebuilds a Stack; tag 18 builds a Vector presized to the element
					// count.
					if (type == 17) {
						vec = new Stack();
					} else {
						vec = new Vector(size);
					}
					for (int i = 0; i < size; i++) {
						vec.addElement(deserialize(in));
					}
					return vec;
				case 19:
					byte imgcode = in.readByte();
					// Code 0 is the raw RGB layout, and createRGBImage with processAlpha true
					// keeps each pixel's alpha byte. Any other code is read as a length-prefixed
					// encoded image for Image.createImage.
					if (imgcode == 0) {
						int w = in.readInt();
						int h = in.readInt();
						int[] data = new int[w * h];
						for (int i = 0; i < data.length; i++) {
							data[i] = in.readInt();
						}
						return Image.createRGBImage(data, w, h, true);
					} else {
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						return Image.createImage(data, 0, data.length);
					}
				case 20:
					// Java evaluates the three reads left to right, matching the face, style, size
					// order that serialize writes.
					return Font.getFont(in.readInt(), in.readInt(), in.readInt());
				case 21:
					int commandType = in.readInt();
					int priority = in.readInt();
					String label = in.readUTF();
					return new AppCommand(label, commandType, priority);
				case 22:
					byte[] data = new byte[in.readInt()];
					// readFully blocks until the whole array is filled, or throws EOFException if
					// the stream ends first.
					in.readFully(data);
					return data;
				case 23:
					short[] sdata = new short[in.readInt()];
					for (int i = 0; i < sdata.length; i++) {
						sdata[i] = in.readShort();
					}
					return sdata;
				case 24:
					int[] idata = new int[in.readInt()];
					for (int i = 0; i < idata.length; i++) {
						idata[i] = in.readInt();
					}
					return idata;
				case 25:
					long[] ldata = new long[in.readInt()];
					for (int i = 0; i < ldata.length; i++) {
						ldata[i] = in.readLong();
					}
					return ldata;
				case 26:
					float[] fdata = new float[in.readInt()];
					for (int i = 0; i < fdata.length; i++) {
						fdata[i] = in.readFloat();
					}
					return fdata;
				case 27:
					double[] ddata = new double[in.readInt()];
					for (int i = 0; i < ddata.length; i++) {
						ddata[i] = in.readDouble();
					}
					return ddata;
				case 28:
					char[] cdata = new char[in.readInt()];
					for (int i = 0; i < cdata.length; i++) {
						cdata[i] = in.readChar();
					}
					return cdata;
				case 29:
					boolean[] bdata = new boolean[in.readInt()];
					for (int i = 0; i < bdata.length; i++) {
						bdata[i] = in.readBoolean();
					}
					return bdata;
				case 30:
					String[] strings = new String[in.readInt()];
					for (int i = 0; i < strings.length; i++) {
						strings[i] = in.readUTF();
					}
					return strings;
				default:
					throw new IOException("Unknown type: " + type);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static DisplayManager create(MIDlet midlet) {
		return new DisplayManager(midlet);
	}

	private DisplayManager() {
	}

	public DisplayManager(MIDlet midlet) {
		// Display.getDisplay returns the single Display of that MIDlet, so instances built for the
		// same MIDlet drive the same screen.
		display = Display.getDisplay(midlet);
	}

	// Resolves a class name read from a stream, accepting only Persistable
	// implementations.
	private static Class persistableClass(String className) throws IOException {
		Class c;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString());
		}
		// Accepts the Persistable interface itself and every type implementing it; anything else
		// is refused before deserialize tries to create it.
		if (!Persistable.class.isAssignableFrom(c)) {
			throw new IOException("Not persistable: " + className);
		}
		return c;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so it checks nothing and the original throwable is
		// thrown unchanged; the RuntimeException return type only lets callers write throw
		// rethrow(t) so the compiler sees the path end.
		throw (T) thrown;
	}

}
