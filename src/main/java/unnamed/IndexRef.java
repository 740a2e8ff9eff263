/*
 * A persisted integer that is either used as it is or, when relative, looked up as a colour index
 * through the app reached via AppContext.canvas.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IndexRef implements Persistable {
	private int value;
	private boolean relative;
	
	transient Integer cached;

	public IndexRef(int value) {
		this(value, false);
	}

	public IndexRef(int value, boolean relative) {
		super();
		this.value = value;
		this.relative = relative;
	}

	/**
	 * Throws IllegalStateException when the reference is relative and no preferences are loaded.
	 * 
	 * @return the resolved value
	 */
	public final int resolve() {
		// An absolute reference needs no lookup.
		if(!this.relative) {
			return this.value;
		}
		// A relative -1 is returned as it is, without a lookup.
		if(this.value == -1) {
			return -1;
		}
		if(AppContext.canvas == null) {
			throw new IllegalStateException();
		}
		
		return AppContext.canvas.app.getColor(this.value);
	}

	/**
	 * Falls back to the default text when a relative reference cannot be resolved yet, so printing
	 * it does not throw.
	 */
	public final String toString() {
		try {
			return Integer.toHexString(resolve());
		} catch (IllegalStateException e) {
			return super.toString();
		}
	}
	
	/**
	 * Used to create an empty instance that readFrom then fills.
	 */
	public IndexRef() {}
	
	/**
	 * Reads the fields in the same order writeTo writes them: the int, then the boolean.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		this.value = in.readInt();
		this.relative = in.readBoolean();
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(this.value);
		out.writeBoolean(this.relative);
	}
}
