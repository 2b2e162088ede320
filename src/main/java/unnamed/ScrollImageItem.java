/*
 * Shows one image full screen inside a list view and lets keys or drags pan it when it is larger
 * than the screen. obtain builds the item at the view's size and adds it; loadImage(name, false)
 * records a name and shows a loading placeholder. paint, seeing that placeholder, calls
 * loadImage(null, false) to fetch and decode the bytes from the image cache. offsetX and offsetY2
 * hold the pan position, kept between 0 and screen size minus image size.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollImageItem extends HtmlField
{
	private ScrollImageItem(ListView view)
	{
		super();
		this.flags |= 32;
		super.indent = 0;
		super.offsetY = view.top;
		super.width = view.width;
		this.height = view.height;
		this.editable = true;
		this.owner = view;
		// Starts in the reset state: placeholder shown, no image name.
		this.loadImage(null, true);
	}

	public static HtmlField obtain(ListView view)
	{
		ScrollImageItem item = new ScrollImageItem(view);
		view.addItem(item);
		return item;
	}

	final void release(boolean flag)
	{
	}

	final void loadImage(String name, boolean reset)
	{
		this.scrollableY = false;
		this.scrollableX = false;
		// the loading placeholder is shown until the named image has been read
		this.image = ImagePool.loadIcon;
		if(this.image != null)
		{
			if(reset)
			{
				this.touchY = 0;
				this.touchX = 0;
				this.dragStartY = 0;
				this.dragStartX = 0;
				this.offsetY2 = this.offsetX = 0;
				this.loadProgress = 0;
				this.imageName = null;
				this.owner.repaint();
			}
			else if(name != null)
			{
				this.imageName = name;
			}
			else if(this.imageName != null && this.imageName.length() > 0)
			{
				this.height = this.owner.height;
				this.offsetY2 = this.offsetX = this.touchY = this.touchX = this.dragStartY = this.dragStartX = 0;
				int[] range = new int[2];
				byte[] bytes;
				if((bytes = AppState.imageCache.get("img", this.imageName.hashCode(), this.imageWidth, null, range)) != null)
				{
					try
					{
						this.image = Image.createImage(bytes, range[0], range[1]);
					}
					catch(OutOfMemoryError e)
					{
						// Out of memory shows memIcon, requests a collection and pauses a second;
						// undecodable bytes show errorIcon.
						this.image = ImagePool.memIcon;
						System.gc();

						try
						{
							Thread.sleep(1000L);
						}
						catch(Exception ignored)
						{
						}
					}
					catch(IllegalArgumentException e)
					{
						this.image = ImagePool.errorIcon;
					}
				}
			}

			// Panning is enabled per axis only when the image exceeds the screen on that axis.
			this.scrollableX = this.image.getWidth() > ReaderCanvas.screenWidth;
			this.scrollableY = this.image.getHeight() > ReaderCanvas.screenHeight;
		}
	}

	final boolean handleFire(int action, int type)
	{
		// Type 8 turns the call into the FIRE game action, which handleKey passes to the app as
		// processKey(2, 0).
		if(type == 8)
		{
			action = 8;
		}

		this.handleKey(((Canvas)this.owner.canvas).getKeyCode(action));
		return true;
	}

	final boolean handleKey(int keyCode)
	{
		boolean moved = false;
		if(this.image == null)
		{
			return false;
		}
		else
		{
			int gameAction = ((Canvas)this.owner.canvas).getGameAction(keyCode);
			int oldX = this.offsetX;
			int oldY = this.offsetY2;
			// UP, LEFT, RIGHT and DOWN pan by 10, e.g. a 400-wide image on a 240-wide screen keeps
			// offsetX between -160 and 0.
			switch(gameAction)
			{
			case 1:
				if(this.scrollableY)
				{
					this.offsetY2 += 10;
					if(this.offsetY2 > 0)
					{
						this.offsetY2 = 0;
					}
				}
				break;
			case 2:
				if(this.scrollableX)
				{
					this.offsetX += 10;
					if(this.offsetX > 0)
					{
						this.offsetX = 0;
					}
				}
				break;
			case 5:
				if(this.scrollableX)
				{
					this.offsetX -= 10;
					if(this.offsetX < -this.image.getWidth() + ReaderCanvas.screenWidth)
					{
						this.offsetX = -this.image.getWidth() + ReaderCanvas.screenWidth;
					}
				}
				break;
			case 6:
				if(this.scrollableY)
				{
					this.offsetY2 -= 10;
					if(this.offsetY2 < -this.image.getHeight() + ReaderCanvas.screenHeight)
					{
						this.offsetY2 = -this.image.getHeight() + ReaderCanvas.screenHeight;
					}
				}
				break;
			case 8:
				this.owner.canvas.app.processKey(2, 0);
				break;
			}

			// Returns true only when the pan position changed, which also triggers a repaint.
			if(this.offsetY2 != oldY || this.offsetX != oldX)
			{
				this.owner.repaint();
				moved = true;
			}

			return moved;
		}
	}

	final boolean handlePointer(int x, int y, int extra)
	{
		if(this.owner == null)
		{
			return false;
		}
		else
		{
			// A press records the pan position and touch point that onSizeChanged measures the
			// drag from.
			this.dragStartX = this.offsetX;
			this.dragStartY = this.offsetY2;
			this.touchX = x;
			this.touchY = y;
			return true;
		}
	}

	final void onSizeChanged(int x, int y)
	{
		if(this.scrollableX)
		{
			// Example: start offset -50, touch at 100, now at 70 gives -80, then clamped as in key
			// panning.
			this.offsetX = this.dragStartX - (this.touchX - x);
			if(this.offsetX > 0)
			{
				this.offsetX = 0;
			}
			else if(this.offsetX < -this.image.getWidth() + ReaderCanvas.screenWidth)
			{
				this.offsetX = -this.image.getWidth() + ReaderCanvas.screenWidth;
			}
		}

		if(this.scrollableY)
		{
			this.offsetY2 = this.dragStartY - (this.touchY - y);
			if(this.offsetY2 > 0)
			{
				this.offsetY2 = 0;
			}
			else if(this.offsetY2 < -this.image.getHeight() + ReaderCanvas.screenHeight)
			{
				this.offsetY2 = -this.image.getHeight() + ReaderCanvas.screenHeight;
			}
		}

		this.owner.repaint();
	}

	final void paint(Graphics graphics, int position, boolean focused)
	{
		try
		{
			graphics.setColor(0);
			graphics.fillRect(0, ((ListView)this.owner).top, this.owner.width, this.owner.height);
			// The first paint after a name is set performs the load.
			if(this.image == ImagePool.loadIcon)
			{
				this.loadImage(null, false);
			}

			if(this.image != null)
			{
				int x;
				int y;
				// Axes that do not scroll are centred; scrolling axes use the pan offset, and
				// anchor 20 is TOP | LEFT.
				if(!this.scrollableX)
				{
					x = this.owner.width - this.image.getWidth() >> 1;
				}
				else
				{
					x = this.offsetX;
				}

				if(!this.scrollableY)
				{
					y = this.owner.height - this.image.getHeight() >> 1;
				}
				else
				{
					y = this.offsetY2;
				}

				graphics.drawImage(this.image, x, y, 20);
				if(this.image == ImagePool.loadIcon)
				{
					// progress bar below the loading placeholder
					graphics.setColor(16777215);
					int barX = (this.owner.width - 40) / 2;
					int barY = this.owner.height - 10 - 4;
					graphics.drawRect(barX, barY, 40, 10);
					// Fill width maps 0 to 100 progress onto 36 pixels, e.g. 50 gives 18.
					graphics.fillRect(barX + 2, barY + 2, 36 * this.loadProgress / 100, 7);
				}

				return;
			}
		}
		catch(Exception e)
		{
		}
	}

	private Image image;
	private boolean scrollableX;
	private boolean scrollableY;
	private int offsetX;
	private int offsetY2;
	private int dragStartX;
	private int dragStartY;
	private int touchX;
	private int touchY;
	private String imageName;
	int loadProgress;
}
