/*
 * Queues ArticleInfo tasks for worker threads. enqueue adds a task to the normal or priority list
 * unless an equal task is already queued or running there. take blocks until a task is pending and
 * moves it to inFlight, and complete removes it again. A task of type 42 makes take wait until
 * inFlight is empty; the blocked flag tells complete to wake that wait. cancel removes matching
 * queued tasks and can report them to the listener.
 */
package unnamed;

public final class TaskQueue
{

	private ObjectList queue;//普通队列
	private ObjectList priorityQueue;//优先队列
	private ObjectList inFlight;//正在处理的任务
	private long nextSeq;
	/**
	 * Counts queued tasks only, not those in inFlight; take waits while it is zero.
	 */
	private int pendingCount;//(待处理消息数)
	private Session listener;//监听者
	boolean blocked;

	TaskQueue(Session listener)
	{
		queue = new ObjectList(32);
		priorityQueue = new ObjectList(32);
		inFlight = new ObjectList(8);
		this.listener = listener;
		pendingCount = 0;
		nextSeq = System.currentTimeMillis();
	}
	
	final synchronized int size()
	{
		//计算待接收消息数
		return queue.getSize() + priorityQueue.getSize() + inFlight.getSize();
	}
	
	/**
	 * Duplicates are checked against inFlight and the target list only. The listener event is sent
	 * after the lock is released.
	 */
	final void enqueue(ArticleInfo entry, boolean post, boolean instantPriority)
	{
		boolean contains = false;
		//将ArticleInfo加入队列
		synchronized (this)
		{
			//避免重复拉取文章
			if(findDuplicate(entry, inFlight) != null || findDuplicate(entry, !instantPriority ? queue : priorityQueue) != null)
				return;
			//设置序号
			entry.sequence = nextSeq++;
			//更新消息队列缓冲区
			if(!instantPriority)
				queue.add(entry);
			else
				priorityQueue.add(entry);
			//更改待处理消息数
			pendingCount++;
			
			contains = !post && listener.app != null;
			
			notify();//唤醒等待线程
		}
		if(contains)
			listener.sendEvent(10, 3, 0, pendingCount, 0, null, null);
	}
	
	final synchronized ArticleInfo take()
	{
		//无待处理的任务，将线程阻塞
		while (pendingCount == 0)
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
		//优先获取普通队列中的任务
		boolean isNormal = queue.getSize() == 0;
		ArticleInfo entry = null;
		if(!isNormal)
			entry = (ArticleInfo) queue.elements[0];
		else
			entry = (ArticleInfo) priorityQueue.elements[0];
		//是否为下段任务
		if(entry.type == 42)
			//下段任务需等待正在处理的任务全部完成
			for(blocked = true; inFlight.getSize() > 0;)
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
				}
		// A blocking task cancelled while it waited is not run; the next task is taken instead.
		if(entry.type == 42 && (!isNormal ? queue : priorityQueue).indexOf(entry, 0) != 0)
		{
			blocked = false;
			// Takes the next task by calling itself while still holding the lock.
			return take();
		}
		//从队列中移除该任务
		if(!isNormal)
			queue.remove(0);
		else
			priorityQueue.remove(0);
		pendingCount--;
		inFlight.add(entry);//待处理队列
		return entry;
	}
	
	/**
	 * Finds the entry by identity. While blocked, finishing any other task wakes the waiting take,
	 * and finishing the type-42 task itself clears blocked.
	 */
	final synchronized void complete(ArticleInfo entry)
	{
		//去除已经处理完毕的消息队列
		int i = inFlight.getSize();
		Object items[] = inFlight.elements;
		boolean removed = false;
		int j = 0;
		do
		{
			if(j >= i)
				break;
			if(entry != items[j])
			{
				j++;
				continue;
			}
			inFlight.remove(j);
			removed = true;
			break;
		} while(true);
		//阻塞期间：下段任务完成则解除阻塞，否则唤醒等待中的下段任务
		if(removed)
			if(blocked)
			{
				if(entry.type == 42)
					blocked = false;
				else
					notifyAll();
			}
	}
	
	final void cancel(int portalCode, long keyword, boolean report, boolean instantPriority)
	{
		ObjectList cancelled = null;
		if(report)
			cancelled = new ObjectList(8);
		//删除指定队列
		synchronized (this)
		{
			ObjectList source = !instantPriority ? queue : priorityQueue;
			int i = source.getSize();
			Object items[] = source.elements;
			// Walks backwards so that removing an entry doesn't skip the one after it.
			for(int j = i - 1; j >= 0; j--)
			{
				ArticleInfo articleinfo = (ArticleInfo) items[j];
				// A zero portalCode or keyword matches anything; otherwise the type must equal
				// portalCode, and a positive keyword must equal the index.
				if((portalCode == 0 || portalCode != 0 && articleinfo.type == portalCode) && (keyword == 0L || keyword > 0L && articleinfo.index == keyword))
				{
					if(report)
						cancelled.add(articleinfo);
					source.remove(j);
					pendingCount--;
				}
			}
		}
		if(report)
		{
			int k = cancelled.getSize();
			Object cancelledItems[] = cancelled.elements;
			// cancelled was filled back to front, so reading it in reverse reports tasks in queue
			// order.
			for(int l = k - 1; l >= 0; l--)
			{
				ArticleInfo cancelledEntry = (ArticleInfo) cancelledItems[l];
				listener.sendEvent(cancelledEntry.id, 7, cancelledEntry.type, cancelledEntry.index, 0, cancelledEntry.url, null);
			}
		}
	}
	
	public final void clear()
	{
		cancel(0, 0L, false, false);//普通队列
		cancel(0, 0L, false, true);//优先队列
	}
	
	/**
	 * Equal means the same type, index and extra, with url and title either equal or both null.
	 */
	private static ArticleInfo findDuplicate(ArticleInfo articleinfo, ObjectList objectlist)
	{
		int i = objectlist.getSize();
		Object items[] = objectlist.elements;
		for(int j = 0; j < i; j++)
		{
			ArticleInfo other = (ArticleInfo) items[j];
			if(other.type == articleinfo.type && other.index == articleinfo.index && other.extra == articleinfo.extra && (other.url == null && articleinfo.url == null || other.url != null && articleinfo.url != null && other.url.equals(articleinfo.url)) && (other.title == null && articleinfo.title == null || other.title != null && articleinfo.title != null && other.title.equals(articleinfo.title)))
				return other;
		}

		return null;
	}

}
