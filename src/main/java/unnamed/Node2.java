/*
 * Plain entry record for the list stores: id, tree level, name, count value, min and max, flags, a
 * next link that chains entries, and highlight state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Node2
{
	Node2()
	{
		this.flags = 0;
	}

	Node2(int id, int max, String name, byte level)
	{
		this.name = name;
		this.flags = 0;
		this.id = id;
		this.level = level;
		this.value = 0;
		this.checked = false;
		this.max = max;
		this.next = null;
		this.index = 0;
		this.highlighted = false;
	}

	/**
	 * Reads fields in the order writeTo writes them, starting after the leading flags byte, which
	 * this method leaves unset.
	 */
	void readFrom(DataInputStream stream) throws IOException
	{
		this.id = stream.readInt();
		this.level = stream.readByte();
		this.value = stream.readInt();
		this.min = stream.readInt();
		this.max = stream.readInt();
		this.name = stream.readUTF();
	}

	void writeTo(DataOutputStream stream) throws IOException
	{
		stream.writeByte(this.flags);
		stream.writeInt(this.id);
		stream.writeByte(this.level);
		stream.writeInt(this.value);
		stream.writeInt(this.min);
		stream.writeInt(this.max);
		stream.writeUTF(this.name);
	}

	byte flags;
	boolean enabled;
	String name;
	int id;
	byte level;
	int value;
	boolean checked;
	int min;
	int max;
	Node2 next;
	int index;
	boolean highlighted;
	int order;
}
