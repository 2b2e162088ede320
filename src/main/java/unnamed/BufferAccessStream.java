/*
 * Output stream whose backing array and byte count can be read or replaced directly.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class BufferAccessStream extends ByteArrayOutputStream {
	BufferAccessStream (final int size) {
		super(size);
	}
	
	/**
	 * Returns the live array, not a copy; only the first size() bytes are valid.
	 */
	final byte[] getBuffer () {
		return this.buf;
	}
	
	final void setBuffer (final byte[] newBuffer) {
		this.buf = newBuffer;
	}
	
	final void setCount (final int newCount) {
		this.count = newCount;
	}
}
