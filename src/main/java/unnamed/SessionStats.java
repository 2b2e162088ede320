package unnamed;

/**
 * Plain field holder with no behaviour of its own.
 */
public final class SessionStats
{
	int retries;
	long startTime;
	long endTime;
	int width;
	int height;
	int cursor;
	int maxFrames;
	int frameCount;
}
