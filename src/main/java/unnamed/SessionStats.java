package unnamed;

/**
 * One entry of a RecordCache: a plain field holder with no behaviour of its own.
 */
public final class SessionStats
{
	int revisionHash;
	long id;
	long group;
	int prefixHash;
	int keyHash;
	int recordId;
	int offset;
	int length;
}
