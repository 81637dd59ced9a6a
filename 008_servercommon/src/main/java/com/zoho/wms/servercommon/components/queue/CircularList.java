/*
 * Fixed-capacity ring buffer of objects. head is the next slot to write, tail the next slot to
 * read, and flip records that head has wrapped past the end while tail has not. The flag tells
 * full (head equals tail with flip set) from empty (head equals tail with flip clear). No method
 * is synchronized. The raw array and the positions are exposed so the ring's state can be read or
 * set directly.
 */
package com.zoho.wms.servercommon.components.queue;

import com.zoho.wms.servercommon.serialization.SerializationUtil;

import java.io.Serializable;

public class CircularList implements Serializable 
{
	private int qSize;
	private Object[] objs;
	private boolean flip;
	private int tail;
	private int head;
	protected CircularList(int qSize) {
		this.qSize=qSize;
		objs=new Object[qSize];
		tail=0;
		head=0;
		flip=false;
	}
	
	protected boolean put(Object obj)
	{
		if(!isFull())
		{
			objs[head]=obj;
			head++;
			if(head==qSize)
			{
				head=0;
				flip=true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the slot it reads, so the buffer keeps no reference to the removed object.
	 */
	protected Object take()
	{
		if(!isEmpty())
		{
			Object data=objs[tail];
			objs[tail]=null;
			tail++;
			if(tail==qSize)
			{
				tail=0;
				flip=false;
			}
			return data;
		}
		return null;
	}
	
	/**
	 * Advances tail like take but leaves the reference in its slot, where getQueue and the
	 * serialization scans can still see it until it is overwritten.
	 */
	protected Object poll()
	{
		if(!isEmpty())
		{
			Object data=objs[tail];
			tail++;
			if(tail==qSize)
			{
				tail=0;
				flip=false;
			}
			return data;
		}
		return null;
	}
	
	protected Object peek()
	{
		if(!isEmpty())
		{
			return objs[tail];
		}
		return null;
	}
	
	/**
	 * When flipped, the live items wrap around the end. For example, with qSize 8, head 2 and tail
	 * 6 this gives 8 - |2 - 6| = 4 (slots 6, 7, 0 and 1).
	 */
	protected int size()
	{
		if(!flip)
		{
			return head-tail;
		}
		return qSize-Math.abs((head-tail));
	}
	protected boolean isFull()
	{
		if(head==tail && flip)
		{
			return true;
		}
		return false;
	}
	protected boolean isEmpty()
	{
		if(head==tail && !flip)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Nulls every slot, not just the live range, then resets the positions to empty.
	 */
	protected void removeAllElements()
	{
		for(int i=0;i<qSize;i++)
		{
			objs[i]=null;
		}
		resetRing();
	}
	
	@Deprecated
	protected int removeAllUnSerializableElements()
	{
		int unSerializableElements = 0;
		for(int i=0;i<qSize;i++)
		{
			if(objs[i]!=null && !SerializationUtil.isSerializable(objs[i]))
			{
				objs[i]=null;
				unSerializableElements++;
			}
		}
		return unSerializableElements;
	}
	
	/**
	 * Scans every slot, not only those between tail and head, and nulls each object that fails the
	 * check for the given type. Head and tail are left as they are, so a nulled live slot still
	 * counts in size and later comes out of take as null.
	 */
	protected int removeAllUnSerializableElements(String serializationType)
	{
		int unSerializableElements = 0;
		switch (serializationType) {
		case "FST": 
			for(int i=0;i<qSize;i++)
			{
				if(objs[i]!=null && !SerializationUtil.isFSTSerializable(objs[i]))
				{
					objs[i]=null;
					unSerializableElements++;
				}
			}
			break;
		default:
			for(int i=0;i<qSize;i++)
			{
				if(objs[i]!=null && !SerializationUtil.isSerializable(objs[i]))
				{
					objs[i]=null;
					unSerializableElements++;
				}
			}
			break;
		}
		return unSerializableElements;
	}
	
	protected void resetRing()
	{
		tail=0;
		head=0;
		flip=false;
	}
	
	/**
	 * Sets all three positions without checking them; they must match the array's contents for
	 * size, isFull and isEmpty to stay correct.
	 */
	protected void setRingPositions(int head,int tail,boolean flip)
	{
		this.head = head;
		this.tail = tail;
		this.flip = flip;
	}
	
	protected Object[] getQueue()
	{
		return objs;
	}
	protected int getHead()
	{
		return head;
	}
	protected int getTail()
	{
		return tail;
	}
	protected boolean getFlip()
	{
		return flip;
	}
	protected void setHead(int head)
	{
		this.head = head;
	}
	protected void setTail(int tail)
	{
		this.tail = tail;
	}	
	protected void setFlip(boolean flip)
	{
		this.flip = flip;
	}	
}
