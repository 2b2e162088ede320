/*
 * Keeps a growable array of objects with append, positional set and remove, equality search and
 * clear. Only the first size slots of elements are in use, and callers read elements directly up
 * to getSize().
 */
package unnamed;

public final class ObjectList
{

	Object[] elements;
	private int size;
	private int growBy;

	private ObjectList(int initCapacity, int growBy)
	{
		if(initCapacity < 0)
			throw new IllegalArgumentException((new StringBuffer()).append("Illegal Capacity: ").append(initCapacity).toString());
		elements = new Object[initCapacity];
		this.growBy = 0;
	}

	ObjectList(int initCapacity)
	{
		this(initCapacity, 0);
	}

	ObjectList()
	{
		this(10);
	}

	final int getSize()
	{
		return size;
	}

	final boolean contains(Object object)
	{
		return indexOf(object, 0) >= 0;
	}

	/**
	 * Returns the first index holding an equal element, or the first null slot when object is
	 * null. Returns -1 when nothing matches.
	 */
	final int indexOf(Object object, int startIndex)
	{
		if(object == null)
		{
			for(int j = 0; j < size; j++)
				if(elements[j] == null)
					return j;

		} else
		{
			for(int k = 0; k < size; k++)
				if(object.equals(elements[k]))
					return k;

		}
		return -1;
	}

	final void set(Object object, int key)
	{
		if(key >= size)
		{
			throw new ArrayIndexOutOfBoundsException((new StringBuffer()).append(key).append(" >= ").append(size).toString());
		} else
		{
			elements[key] = object;
			return;
		}
	}

	/**
	 * When the array is full, the capacity doubles, because growBy is always 0 here. It is raised
	 * to size+1 if that is larger, so an initial capacity of 0 grows to 1.
	 */
	public final void add(Object object)
	{
		int i;
		if((i = size + 1) > elements.length)
		{
			int j = i;
			ObjectList objectlist = this;
			int k;
			Object old[] = objectlist.elements;
			//未指定增量时容量翻倍
			if((k = objectlist.growBy <= 0 ? objectlist.elements.length << 1 : objectlist.elements.length + objectlist.growBy) < j)
				k = j;
			objectlist.elements = new Object[k];
			System.arraycopy(old, 0, objectlist.elements, 0, objectlist.size);
		}
		elements[size++] = object;
	}

	final void remove(int key)
	{
		if(key >= size)
			throw new ArrayIndexOutOfBoundsException((new StringBuffer()).append(key).append(" >= ").append(size).toString());
		if(key < 0)
			throw new ArrayIndexOutOfBoundsException(key);
		int l;
		// Shifts the tail one slot left over the removed element. The freed last slot is then set
		// to null so it holds no reference.
		if((l = (size - key) - 1) > 0)
			System.arraycopy(elements, key + 1, elements, key, l);
		elements[--size] = null;
	}

	/**
	 * Nulls the used slots but keeps the array's capacity.
	 */
	final void clear()
	{
		for(int i = 0; i < size; i++)
			elements[i] = null;
		size = 0;
	}
}
