/*
 * A Thread that runs the Runnable passed to its constructor.
 */
package unnamed;

public final class WorkerThread extends Thread
{
	WorkerThread(Runnable runnable)
	{
		super(runnable);
	}
}
