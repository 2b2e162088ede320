package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A feed in the feed list: a Node2 with flags 1 and the feed's own fields.
 */
public final class StoryRecord extends Node2
{
	StoryRecord()
	{
		this.flags = 1;
		this.options = 47;
	}

	StoryRecord(int id, int parentId, String name, byte level)
	{
		super(id, parentId, name, level);
		this.flags = 1;
		this.options = 47;
	}

	/**
	 * Reads the Node2 fields, then version, iconIndex, timestamp, link and source.
	 */
	void readFrom(DataInputStream stream) throws IOException
	{
		super.readFrom(stream);
		this.version = stream.readInt();
		this.iconIndex = stream.readInt();
		this.timestamp = stream.readLong();
		this.link = stream.readUTF();
		this.source = stream.readUTF();
	}

	void writeTo(DataOutputStream stream) throws IOException
	{
		super.writeTo(stream);
		stream.writeInt(this.version);
		stream.writeInt(this.iconIndex);
		stream.writeLong(this.timestamp);
		stream.writeUTF(this.link != null ? this.link : "");
		stream.writeUTF(this.source != null ? this.source : "");
	}

	int version;
	int iconIndex;
	long timestamp;
	short itemLimit;
	// per-feed option bits; 47 is the default that the settings text leaves out
	short options;
	String link;
	String source;
	String title;
}
