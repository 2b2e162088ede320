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
	byte mode;
	// download percent, -1 when none
	byte index = -1;
	// href start and length in the field's text
	int count;
	short flags;
	String label;
	String message;
	// first and last layout box
	ImagePool payload;
	ImagePool extra;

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
		kind = mode = 0;
		index = -1;
		count = flags = 0;
		label = message = null;
		payload = extra = null;
		synchronized (PoolEntry.class)
		{
			nextFree = freeHead;
			freeHead = this;
		}
	}
}
