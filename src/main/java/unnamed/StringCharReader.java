/*
 * Reads the characters of a String as a Reader, with mark and reset. Reads, mark, reset, skip and
 * close take the Reader lock. After close drops the string, read, mark, reset and ready throw
 * IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class StringCharReader extends Reader {
	
	private String text;
	private int length;
	private int position = 0;
	/**
	 * Starts at 0, so reset without an earlier mark returns to the beginning.
	 */
	private int markPosition;

	public StringCharReader(String text) {
		this.text = text;
		this.length = text.length();
	}

	public final void close() {
		synchronized (lock) {
			this.text = null;
		}
	}

	/**
	 * readAheadLimit is ignored, since the whole string stays available.
	 */
	public final void mark(int readAheadLimit) throws IOException {
		synchronized (lock) {
			if (text == null) {
				throw new IOException("stream closed");
			}

			markPosition = position;
		}
	}

	public final boolean markSupported() {
		return true;
	}

	public final int read() throws IOException {
		synchronized (lock) {
			if (text == null) {
				throw new IOException("stream closed");
			}

			return position >= length ? -1 : text.charAt(position++) & 0xFFFF;
		}
	}

	public final int read(char[] cbuf, int off, int len) throws IOException {
		synchronized (lock) {
			if (text == null) {
				throw new IOException("stream closed");
			} else if ((off < 0) || (len < 0) || (off + len > cbuf.length)) {
				throw new ArrayIndexOutOfBoundsException();
			}

			if (position >= length) {
				return -1;
			}

			// With length 10, position 8 and len 5, avail is 10, so 2 characters are copied and 2
			// is returned.
			int avail = Math.min(length, position + len);
			text.getChars(position, avail, cbuf, off);
			len = avail - position;
			position = avail;
			return len;
		}
	}

	public final boolean ready() throws IOException {
		if (text == null) {
			throw new IOException("stream closed");
		}

		return true;
	}

	public final void reset() throws IOException {
		synchronized (lock) {
			if (text == null) {
				throw new IOException("stream closed");
			}

			position = markPosition;
		}
	}

	public final long skip(long ns) {
		synchronized (lock) {
			// Negative counts become 0, and the skip is clamped to the characters left; the closed
			// state is not checked.
			long avail = Math.min(length - position, ns < 0 ? 0 : ns);
			position = (int) (position + avail);
			return avail;
		}
	}

}
