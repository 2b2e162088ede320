/*
 * Holds text in a char array whose first length entries are the content. Every append first calls
 * ensureCapacity, which grows the array to double its size, or to the needed size when that is
 * larger, copying the old content. delete shifts the tail left in place. toString and
 * contentEquals read only the first length chars.
 */
package com.freerange.client;

/**
 * Growable char buffer whose array and length are read and set directly by callers.
 */
public final class StringBuffer {
	/**
	 * grow swaps in a new array, so a reference to chars taken before an append may no longer be
	 * the buffer's array.
	 */
	public char[] chars;
	public int length;

	public StringBuffer() {
		this(16);
	}

	public StringBuffer(int capacity) {
		// A capacity below 1 becomes 1, so doubling in grow starts from a non-zero size.
		chars = new char[capacity < 1 ? 1 : capacity];
	}

	public StringBuffer(String s) {
		this(s.length() + 16);
		append(s);
	}

	public final StringBuffer append(String s) {
		if (s == null) s = "null";
		int n = s.length();
		ensureCapacity(length + n);
		s.getChars(0, n, chars, length);
		length += n;
		return this;
	}

	public final StringBuffer append(char c) {
		ensureCapacity(length + 1);
		chars[length++] = c;
		return this;
	}

	public final StringBuffer append(char[] c) {
		ensureCapacity(length + c.length);
		System.arraycopy(c, 0, chars, length, c.length);
		length += c.length;
		return this;
	}

	public final StringBuffer appendInt(int i) {
		return append(String.valueOf(i));
	}

	public final StringBuffer appendLong(long l) {
		return append(String.valueOf(l));
	}

	public final String toString() {
		return new String(chars, 0, length);
	}

	public final boolean contentEquals(String s) {
		if (s.length() != length) return false;
		for (int i = 0; i < length; i++)
			if (chars[i] != s.charAt(i)) return false;
		return true;
	}

	public final void ensureCapacity(int minCapacity) {
		if (minCapacity > chars.length) grow(minCapacity, true);
	}

	/** Makes chars.length at least minCapacity, keeping the content when keep is set. */
	public final void grow(int minCapacity, boolean keep) {
		if (minCapacity <= chars.length) return;
		// Doubling wins unless the need is larger: 16 chars needing 40 gives 40, since 32 is too
		// small.
		int n = chars.length << 1;
		char[] grown = new char[n < minCapacity ? minCapacity : n];
		if (keep) System.arraycopy(chars, 0, grown, 0, length);
		chars = grown;
	}

	public final StringBuffer deleteCharAt(int index) {
		return delete(index, index + 1);
	}

	public final StringBuffer delete(int start, int end) {
		// end is clamped to length and nothing moves when start is not below end. Example:
		// delete(2, 5) on 7 chars copies chars 5 and 6 to 2 and 3, leaving length 4.
		if (end > length) end = length;
		if (start < end) {
			System.arraycopy(chars, end, chars, start, length - end);
			length -= end - start;
		}
		return this;
	}
}
