/*
 * Stores byte payloads keyed by a prefix hash, an end time and a revision hash. put evicts older
 * entries for space, then writes the data into the shared buffer or a record store. get finds the
 * same key again, and evictEntries frees space or whole groups. In store mode, save writes the
 * entry index after each change so the constructor can rebuild it. Groups removed for space are
 * reported to listener through markArticle, after the object lock is released.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Byte cache described by SessionStats entries. Payloads live either in one contiguous buffer
 * (inMemory) or one record store per entry named by the prefix hash plus group. The index is
 * kept in record 1 of "cache" plus kind.
 */
public final class RecordCache
{

	/**
	 * List order is insertion order, which is also the order in which evictEntries frees space.
	 */
	private ObjectList entries;//元素链表(SessionStats)
	/**
	 * Sum of all entry lengths, which put and evictEntries compare against limit.
	 */
	private int totalSize;//已用字节数
	/**
	 * Counts calls to save; the first save and every twentieth after it delete and recreate the
	 * index store.
	 */
	private int saveCount;
	private String storeName;
	/**
	 * Byte capacity: recordLimit times 1024, halved each time the buffer allocation fails.
	 */
	private int limit;//容量上限(字节)
	/**
	 * Returned for zero-length entries; for kind 'i' it holds the bytes of /empty.png.
	 */
	private byte[] emptyData;
	private boolean inMemory;//是否支持内存缓冲
	public byte[] buffer;
	/**
	 * Next free offset in buffer in memory mode; evictEntries resets it after compacting.
	 */
	private int bufferUsed;
	public Session listener;
	private RecordStore store;//记录库对象

	public RecordCache(char kind, int recordLimit, boolean capable)
	{
		entries = new ObjectList(32);
		emptyData = new byte[0];
		storeName = (new StringBuffer()).append("cache").append(kind).toString();
		// recordLimit is shifted too, so the buffer below gets the byte count; for example 64
		// gives 65536 bytes.
		limit = recordLimit <<= 10;
		inMemory = capable;
		//加载资源图片缓冲
		if(kind == 'i')
			try
			{
				InputStream inputstream = getClass().getResourceAsStream("/empty.png");
				emptyData = new byte[inputstream.available()];
				inputstream.read(emptyData);
				inputstream.close();
			}
			catch (Exception e)
			{
			}
		//内存管理
		if(capable)
			try
			{
				buffer = new byte[recordLimit];
			}
		//内存不足，降级申请
			catch (OutOfMemoryError e)
			{
				try
				{
					// Each retry halves limit so it keeps matching the buffer length; a failure at
					// the second halving is not caught here.
					buffer = new byte[limit /= 2];
				}
				//降级申请
				catch (OutOfMemoryError e2)
				{
					buffer = new byte[limit /= 2];
				}
			}
		//不使用内存缓冲
		else
		{
			// Store mode keeps only a one-byte placeholder buffer. If the index store doesn't
			// exist, openRecordStore with false throws, and the cache starts empty.
			buffer = new byte[1];
			try
			{
				//打开对象库
				store = RecordStore.openRecordStore(storeName, false);
				if(store == null)
					return;
				//将记录加入缓冲缓存区
				synchronized (AppState.lock)
				{
					byte[] record = new byte[store.getRecordSize(1)];
					ByteArrayInputStream bytearrayinputstream = new Utf8InputStream(record);
					DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
					store.getRecord(1, record, 0);
					// Index layout: totalSize, entry count, then for each entry prefixHash,
					// keyHash, id, group, revisionHash, length, recordId, which is the order save
					// writes.
					totalSize = datainputstream.readInt();
					int i = datainputstream.readInt();
					//存储多条记录
					for(int j = 0; j < i; j++)
					{
						SessionStats sessionstats = new SessionStats();
						sessionstats.prefixHash = datainputstream.readInt();
						sessionstats.keyHash = datainputstream.readInt();
						sessionstats.id = datainputstream.readLong();
						sessionstats.group = datainputstream.readLong();
						sessionstats.revisionHash = datainputstream.readInt();
						sessionstats.length = datainputstream.readInt();
						sessionstats.recordId = datainputstream.readInt();
						entries.add(sessionstats);
					}

					datainputstream.close();
					bytearrayinputstream.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns 2 when there is still no room after evicting, and 0 otherwise. A failed record store
	 * write also returns 0.
	 */
	final int put(String prefix, String key, long startTime, long endTime, int revisionHash, byte[] data, int dataLength, boolean isNew)
	{
		ObjectList objectlist = null;
		int retried = 0;
		synchronized (this)
		{
			SessionStats sessionstats = null;
			boolean exists = false;
			// Frees whole entries in list order until the data fits. For example, with limit 1000,
			// totalSize 900 and dataLength 200, at least 101 bytes must go.
			if(totalSize + dataLength >= limit)//无空间
			{
				objectlist = new ObjectList();
				evictEntries(0L, dataLength, false, objectlist);
			}
			if(totalSize + dataLength >= limit)
			{
				retried = 2;
				return retried;
			}
			int i = entries.getSize();
			Object[] items = entries.elements;
			//查找已有记录
			for(int i1 = 0; i1 < i; i1++)
			{
				SessionStats candidate = (SessionStats) items[i1];
				// An entry is identified by prefix hash, endTime (stored in id) and
				// revisionHash. The key hash is stored but not matched.
				if(candidate.prefixHash != prefix.hashCode() || candidate.id != endTime || candidate.revisionHash != revisionHash)
					continue;
				sessionstats = candidate;
				exists = true;
				break;
			}
			//不是新的消息
			// An existing entry of the same length is kept and only its data is written again.
			boolean kept = exists && sessionstats.length == dataLength;
			// A different length can't be rewritten in place, so the old entry's whole group is
			// evicted and a new entry is appended.
			if(kept)
			{
				if(inMemory && dataLength > 0)
					System.arraycopy(data, 0, buffer, sessionstats.offset, dataLength);
			}
			else
			{
				if(exists == true)
					evictEntries(sessionstats.group, 0, false, null);
				sessionstats = new SessionStats();
				sessionstats.prefixHash = prefix.hashCode();
				sessionstats.keyHash = key.hashCode();
				sessionstats.id = endTime;
				sessionstats.revisionHash = revisionHash;
				// The group names the per-entry record store and is the unit evictEntries removes;
				// it is startTime, or endTime when startTime is 0.
				if(startTime == 0L)
					sessionstats.group = endTime;
				else
					sessionstats.group = startTime;
				sessionstats.length += dataLength;
				if(inMemory && dataLength > 0)
				{
					// New data is appended at bufferUsed, so buffer order follows list order,
					// which the offset rebuild in evictEntries relies on.
					System.arraycopy(data, 0, buffer, bufferUsed, dataLength);
					//更新消息
					sessionstats.offset = bufferUsed;
					bufferUsed += dataLength;
				}
				entries.add(sessionstats);//新的消息
				totalSize += dataLength;
			}
			//不支持内存缓冲，将消息存入库中
			if(!inMemory)
			{
				boolean error = false;
				RecordStore store = null;
				try
				{
					//打开内存库
					store = RecordStore.openRecordStore((new StringBuffer()).append(prefix.hashCode()).append(Long.toString(sessionstats.group)).toString(), true);
					synchronized (AppState.lock)
					{
						//将消息放入内存库中
						sessionstats.recordId = store.addRecord(data, 0, dataLength);
					}
				}
				catch (Exception e)
				{
					error = true;
				}
				//关闭内存库
				try
				{
					if(store != null)
						store.closeRecordStore();
				}
				catch (Exception e)
				{
				}
				if(!error)
				{
					// Writes the index so the new recordId and length survive a restart.
					save();
				} //如果出现错误，将之前添加进的消息删掉
				else if(!kept)
				{
					// An entry just added is last in the list, so undo by removing the last
					// element and its size. A kept entry stays as it was.
					entries.remove(entries.getSize() - 1);
					totalSize -= dataLength;
					try
					{
						//删除消息
						RecordStore.deleteRecordStore((new StringBuffer()).append(prefix.hashCode()).append(Long.toString(sessionstats.group)).toString());
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		//通知监听者被移除的记录
		if(objectlist != null)
		{
			int j = objectlist.getSize();
			Object[] removedItems = objectlist.elements;
			for(int j1 = 0; j1 < j; j1++)
				listener.markArticle(((Long) removedItems[j1]).longValue());
		}
		return retried;
	}

	/**
	 * In memory mode it returns the shared buffer, with size[0] as the offset and size[1] as the
	 * length. In store mode it returns a fresh record with offset 0. When checkExists is given, it
	 * only sets the flag and returns null.
	 */
	final synchronized byte[] get(String prefix, long time, int revisionHash, boolean checkExists[], int size[])
	{
		byte bytes[] = null;
		if(checkExists != null)
			checkExists[0] = false;
		int k = entries.getSize();
		Object items[] = entries.elements;
		//遍历所有的记录查看是否有匹配记录
		for(int l = 0; l < k; l++)
		{
			SessionStats sessionstats = (SessionStats) items[l];
			if(sessionstats.prefixHash != prefix.hashCode() || sessionstats.id != time || sessionstats.revisionHash != revisionHash)
				continue;
			if(checkExists != null)
			{
				checkExists[0] = true;
				break;
			}
			if(sessionstats.length == 0)
			{
				if(inMemory)
				{
					size[0] = 0;
					size[1] = emptyData.length;
				}
				bytes = emptyData;
				break;
			}
			//内存中搜索
			if(inMemory)
			{
				size[0] = sessionstats.offset;
				size[1] = sessionstats.length;
				bytes = buffer;
			}
			else
			{
				RecordStore recordstore = null;
				try
				{
					recordstore = RecordStore.openRecordStore((new StringBuffer()).append(prefix.hashCode()).append(Long.toString(sessionstats.group)).toString(), false);
					// If a store can't be read, the loop goes on to later entries instead of
					// returning.
					if(recordstore == null)
						continue;
					synchronized (AppState.lock)
					{
						byte[] record = new byte[recordstore.getRecordSize(sessionstats.recordId)];
						recordstore.getRecord(sessionstats.recordId, record, 0);
						size[0] = 0;
						size[1] = record.length;
						bytes = record;
					}
				}
				catch (Exception e)
				{
					//读取失败，继续查找
					continue;
				}
				finally
				{
					try
					{
						if(recordstore != null)
							recordstore.closeRecordStore();
					}
					catch (Exception e)
					{
					}
				}
			}
			break;
		}

		return bytes;
	}

	/**
	 * Three modes. dataLength > 0 frees entries in list order until dataLength fits. dataLength 0
	 * removes entries whose group equals startTime. evict removes all. Zero-length entries are
	 * never removed.
	 */
	final boolean evictEntries(long startTime, int dataLength, boolean evict, ObjectList objectlist)
	{
		boolean evicted = false;
		boolean isNew = objectlist != null;
		boolean evictable = false;
		int index;
		synchronized (this)
		{
			int i = entries.getSize();
			Object items[] = entries.elements;
			for(index = 0; index < i; index++)
			{
				SessionStats sessionstats = (SessionStats) items[index];
				int matched;
				// In store mode, after the first removal for space, later entries with the same
				// group are removed too because they share the deleted store.
				if(inMemory || !evictable || sessionstats.group != startTime)
				{
					//判断是否需要释放空间
					if(dataLength > 0 && totalSize + dataLength < limit)
						break;
					//需要释放空间时依次删除
					if(dataLength > 0)
					{
						//跳过空记录
						if(sessionstats.length == 0)
							continue;
						matched = 1;
						evictable = true;
						startTime = sessionstats.group;
					} 
					else if(dataLength == 0 && sessionstats.group == startTime)
						matched = 1;
					else if(evict)//全部删除
						matched = 1;
					else//继续搜索
						matched = 0;
				} 
				else//记录库模式下与已删除记录共享记录库的记录一并删除
					matched = 1;
				if(matched == 0 || sessionstats.length == 0)
					continue;
				evicted = true;
				entries.remove(index);
				totalSize -= sessionstats.length;
				if(inMemory)
				{
					// Moves the bytes after the removed entry down over it. totalSize has already
					// been reduced, so totalSize minus the offset is the number of bytes that
					// followed.
					System.arraycopy(buffer, sessionstats.offset + sessionstats.length, buffer, sessionstats.offset, totalSize - sessionstats.offset);
					int j1 = 0;
					int k1 = entries.getSize();
					items = entries.elements;
					//重新计算其他记录的偏移
					for(int l1 = 0; l1 < k1; l1++)
					{
						SessionStats other = (SessionStats) items[l1];
						other.offset = j1;
						j1 += other.length;
					}
					bufferUsed = j1;
				}
				else
					try
					{
						RecordStore.deleteRecordStore((new StringBuffer()).append(sessionstats.prefixHash).append(Long.toString(sessionstats.group)).toString());
					}
					catch (Exception e)
					{
					}
				if(dataLength > 0 && listener != null)
				{
					if(objectlist == null)
						objectlist = new ObjectList();
					objectlist.add(new Long(sessionstats.group));
				}
				// Steps back because remove shifted the next entry into this slot.
				i--;
				index--;
			}
			
			// Persists the index after every pass in store mode, even when nothing was removed.
			if(!inMemory)
				save();
		}
		//调用方未传入列表时，由此通知监听者
		if(isNew == false && objectlist != null)
		{
			int k = objectlist.getSize();
			Object removedItems[] = objectlist.elements;
			for(int i1 = 0; i1 < k; i1++)
				listener.markArticle(((Long) removedItems[i1]).longValue());
		}
		return evicted;
	}

	final synchronized void save()
	{
		// The modulo test is true when saveCount is 0, 20, 40 and so on; at those calls the store
		// is closed and deleted before it is reopened.
		if(saveCount++ % 20 == 0)
			try
			{
				store.closeRecordStore();
				store = null;
				RecordStore.deleteRecordStore(storeName);
			}
			catch (Exception e)
			{
			}
		try
		{
			if(store == null)
				store = RecordStore.openRecordStore(storeName, true);
			BufferAccessStream bufferaccessstream = new BufferAccessStream(64);
			DataOutputStream dataoutputstream = new DataOutputStream(bufferaccessstream);
			dataoutputstream.writeInt(totalSize);
			int i = entries.getSize();
			Object items[] = entries.elements;
			dataoutputstream.writeInt(i);
			for(int j = 0; j < i; j++)
			{
				SessionStats sessionstats = (SessionStats) items[j];
				dataoutputstream.writeInt(sessionstats.prefixHash);
				dataoutputstream.writeInt(sessionstats.keyHash);
				dataoutputstream.writeLong(sessionstats.id);
				dataoutputstream.writeLong(sessionstats.group);
				dataoutputstream.writeInt(sessionstats.revisionHash);
				dataoutputstream.writeInt(sessionstats.length);
				dataoutputstream.writeInt(sessionstats.recordId);
			}
			synchronized(AppState.lock)
			{
				// Record 1 is added to an empty store and overwritten afterwards.
				if(store.getNumRecords() == 0)
					store.addRecord(bufferaccessstream.getBuffer(), 0, bufferaccessstream.size());
				else
					store.setRecord(1, bufferaccessstream.getBuffer(), 0, bufferaccessstream.size());
			}
			bufferaccessstream.close();
			dataoutputstream.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Closes the index store; the next save opens it again.
	 */
	final synchronized void closeStore()
	{
		try
		{
			if(store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		// Cleared even when the close fails, so save always reopens the store.
		store = null;
	}
}
