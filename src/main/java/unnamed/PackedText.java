/*
 * Holds one article's text body, raw or gzip-compressed, with its metadata. setData stores or
 * appends bytes into data and dataLength, and getDescription turns them back into decoded UTF-8
 * text, inflating first when compressed is set.
 */
package unnamed;

public final class PackedText
{
	final com.freerange.client.StringBuffer getDescription()
	{
		com.freerange.client.StringBuffer description = null;
		try
		{
			if(!this.compressed)
			{
				description = Utf8InputStream.decodeUtf8(this.data, 0, this.dataLength, null);
			}
			else
			{
				byte[] packed = this.data;
				int packedLength = this.dataLength;
				if(packed != null)
				{
					// the last four bytes hold a little-endian length
					int unpackedLength = ((packed[packedLength - 4] & 255) | ((packed[packedLength - 3] & 255) << 8)) | ((packed[packedLength - 2] & 255) << 16) | ((packed[packedLength - 1] & 255) << 24);
					Utf8InputStream input = new Utf8InputStream(packed);
					GzipReader reader = new GzipReader(input, 0, unpackedLength, true);
					reader.fillWindow();
					description = Utf8InputStream.decodeUtf8(reader.window, 0, reader.window.length, null);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including data shorter than four bytes, is logged and yields null;
			// compressed with no data also yields null.
			System.err.println("ERROR: Exception in getDescription: " + e);
		}

		return description;
	}

	final void setData(byte[] bytes, int length, boolean append)
	{
		try
		{
			// Appending to compressed data goes through a stream that adopts the current data
			// array; data and dataLength then take the stream's buffer and size.
			if(this.compressed && append)
			{
				if(this.buffer == null)
				{
					this.buffer = new BufferAccessStream(this.data != null ? 0 : length);
				}

				if(this.data != null)
				{
					this.buffer.setBuffer(this.data);
					this.buffer.setCount(0);
				}

				AppState.appendData(this.buffer, bytes, length, false);
				this.data = this.buffer.getBuffer();
				this.dataLength = this.buffer.size();
			}
			else
			{
				// Otherwise data is replaced: the array is reused when big enough, else
				// reallocated to at least 1024 bytes, e.g. 300 gives 1024 and 2000 gives 2000;
				// null bytes only sets the length.
				if(this.data == null || length > this.data.length)
				{
					this.data = new byte[length < 1024 ? 1024 : length];
				}

				this.dataLength = length;
				if(bytes != null)
				{
					System.arraycopy(bytes, 0, this.data, 0, length);
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	int articleId;
	int feedId;
	boolean unread;
	boolean hasHeader;
	boolean dirty;
	byte kind;
	int date;
	String title;
	String link;
	String author;
	boolean compressed;
	byte[] data;
	int dataLength;
	private BufferAccessStream buffer;
}
