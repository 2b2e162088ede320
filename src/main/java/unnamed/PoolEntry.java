package unnamed;

/**
 * One link (kind 1) or image (kind 2) of an HtmlField. Entries are reused through a free list.
 */
final class PoolEntry
{
	private static PoolEntry freeHead;
	private PoolEntry nextFree;

	byte kind;
	// image state: 0 shown, 1 cached, 2 downloading, 3 decoded, 4 out of memory, 5 failed
	byte state;
	// -1 when none
	byte percent = -1;
	// of the href in the field's text
	int hrefStart;
	short hrefLength;
	String url;
	String message;
	ImagePool firstBox;
	ImagePool lastBox;

	static synchronized PoolEntry obtain()
	{
		PoolEntry entry = freeHead;
		if (entry == null) return new PoolEntry();
		freeHead = entry.nextFree;
		entry.nextFree = null;
		return entry;
	}

	final void recycle()
	{
		kind = state = 0;
		percent = -1;
		hrefStart = hrefLength = 0;
		url = message = null;
		firstBox = lastBox = null;
		synchronized (PoolEntry.class)
		{
			nextFree = freeHead;
			freeHead = this;
		}
	}
}
