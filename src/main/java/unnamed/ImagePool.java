package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Pooled holder for one loaded image. Released instances go on a doubly linked free list that load
 * draws from before allocating a new one. HtmlField also lays its text out as a chain of them,
 * one run each.
 */
final class ImagePool
{
	static Image loadIcon;
	
	static Image memIcon;
	
	static Image errorIcon;
	
	static Image fillIcon;
	
	static Image emptyIcon;
	
	int state;
	byte align;
	int y;
	int end;
	short height;//元素高度
	
	Font font;
	int start;
	PoolEntry anchor;
	
	Image image;//元素图片
	
	int color;
	int bgColor;
	short pad;

	private static Hashtable imageCache = new Hashtable(16);//存放图片缓存

	private static ImagePool freeHead;
	private static ImagePool freeTail;
	
	byte frame;
	byte index;
	boolean flipped;
	short x;
	short width;
	int lineHeight;
	int yOffset;
	ImagePool prev;//双链前结点
	ImagePool next;//双链后结点
	/**
	 * 
	 * @param path 文件路径
	 * @param state 加载状态
	 */
	static synchronized ImagePool load(String path, byte[] state, int sizeLimit)
	{
		ImagePool imagePool = null;
		//创建缓冲池图片(加载指示)
		if(loadIcon == null)
		{
			//加载
			try
			{
				// The status icons are loaded only on the first call. Any exception is swallowed,
				// so the icons stay null if the resources are absent.
				loadIcon = Image.createImage("/load.png");
				memIcon = Image.createImage("/mem.png");
				errorIcon = Image.createImage("/err.png");
				fillIcon = Image.createImage("/fill.png");
				emptyIcon = Image.createImage("/empty.png");
			}
			catch (Exception e)
			{
			}
		}
		//从缓冲池中获取一个可用图片
		if(freeHead != null)
		{
			// The free list is taken from the head while release appends at the tail, so instances
			// are reused in release order.
			imagePool = freeHead;
			freeHead = imagePool.next;
			if(freeHead == null)
				freeTail = null;
		}
		//清空
		if(imagePool == null)
			imagePool = new ImagePool();
		else
		{
			imagePool.x = 0;
			imagePool.y = 0;
			imagePool.width = 0;
			imagePool.lineHeight = 0;
			imagePool.yOffset = 0;
			imagePool.anchor = null;
			imagePool.flipped = false;
			imagePool.next = null;
			imagePool.prev = null;
		}
		//加载图片
		imagePool.image = null;
		imagePool.index = -1;
		if(path != null)
		{
			//判断是否是加载网络图片
			int cacheable = 1;
			boolean evicted = false;
			
			// The path needs at least two characters. A path starting with "ht" is a network
			// image, and one starting with "f" is a record-cached image.
			char first = path.charAt(0);
			char second = path.charAt(1);
			boolean isLiveImage = first == 'h' && second == 't';
			boolean isLocalImage = !isLiveImage && first == 'f';
			
			//非网络图片先查缓存
			if(!isLiveImage)
				imagePool.image = (Image) imageCache.get(path);
			
			//缓存中没有，需要加载
			if(imagePool.image == null)
			{
				try
				{
					//判断是否为网络图片
					if(isLiveImage || isLocalImage)
					{
						RecordCache recordCache;
						//图片标识
						int format;
						
						if(isLocalImage)
						{
							recordCache = AppState.iconCache;
							// The text after the leading "f" must parse as an integer id, e.g.
							// "f12" gives id 12.
							format = Integer.parseInt(path.substring(1));
						}
						else
						{
							recordCache = AppState.imageCache;
							format = path.hashCode();
						}
						
						//从记录缓存中读取
						int[] pair = new int[2];
						byte[] cached = recordCache.get(AppState.iconLabel, format, sizeLimit, null, pair);
						if(cached == null || state != null && state[0] == 1)
						{
							if(cached == null && state != null)
								state[0] = 2;
							imagePool.image = fillIcon;
						}
						else
							if(cached.length > 0)
								imagePool.image = Image.createImage(cached, pair[0], pair[1]);
							else
								imagePool.image = emptyIcon;
						
						if(imagePool.image != null)
							imagePool.height = (short) imagePool.image.getHeight();
						else
							evicted = true;
						// Network images never enter imageCache, so each load reads them from the
						// record cache again.
						if(isLocalImage == false)
							cacheable = 0;
					}
					else
					{
						//加载资源图片
						imagePool.image = Image.createImage(path.toString());
						imagePool.height = (short) imagePool.image.getHeight();
					}
				}
				//内存不足
				catch (OutOfMemoryError e)
				{
					// Out of memory: collect garbage and pause one second, then fall back to
					// memIcon below.
					evicted = true;
					Runtime.getRuntime().gc();//清空堆内存
					try
					{
						Thread.sleep(1000L);
					}
					catch (Exception e2)
					{
					}
				}
				//其他错误
				catch (Exception e3)
				{
					// A missing or undecodable image shows the error icon, state 5, and is not cached.
					if(state != null)
						state[0] = 5;
					imagePool.image = errorIcon;
					imagePool.height = (short) errorIcon.getHeight();
					cacheable = 0;
				}
				//加载失败时显示内存图标，且不缓存
				if(evicted)
				{
					if(state != null)
						state[0] = 4;
					imagePool.image = memIcon;
					imagePool.height = (short) imagePool.image.getHeight();
					cacheable = 0;
				}
				//数据加载缓存
				if(cacheable != 0 && !evicted && imagePool.image != null)
					imageCache.put(path, imagePool.image);
				}
			//缓存加载
			else
				imagePool.height = (short) imagePool.image.getHeight();
		}
		return imagePool;
	}

	/**
	 * Appends this instance to the free list tail and drops its image and font, so the caller must
	 * not keep using it.
	 */
	final void release()
	{
		// The free list is shared, so it is guarded by the class lock that load holds.
		synchronized(ImagePool.class)
		{
			if(freeHead == null)
			{
				next = prev = null;
				freeTail = freeHead = this;
			}
			else
			{
				freeTail.next = this;
				prev = freeTail;
				next = null;
				freeTail = this;
			}
		}
		start = 0;
		end = 0;
		font = null;
		image = null;
	}

	/**
	 * Removes only the cached Image. Instances that already hold it keep their reference.
	 */
	static synchronized void evict(String path)
	{
		imageCache.remove(path);
	}

	private ImagePool()
	{
	}

}
