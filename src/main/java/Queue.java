/**
 * Holds objects in first-in, first-out order in a singly linked list: add links a new item after
 * the tail, remove takes the item at the head, and a counter tracks the size.
 */
public class Queue {
	private QueueItem head = null;
	private QueueItem tail = null;
	private int size = 0;
	
	public Queue() 
	{
		
	}
	
	public void clear()
	{
		head = null;
		tail = null;
		size = 0;
	}
	
	public boolean isEmpty()
	{
		return head == null;
	}
	
	public void add(Object i)
	{
		QueueItem queueItem = new QueueItem(i, null);
		if(tail != null)
		{
			tail.next = queueItem;
		}
		else
		{
			head = queueItem;
		}
		tail = queueItem;
		size++;
	}
	
	public Object remove()
	{
		if(head == null)
		{
			// Returns null when empty, so a queued null cannot be told apart from an empty queue.
			return null;
		}
		Object result = head.item;
		head = head.next;
		if(head == null)
		{
			// Clearing tail once the last item leaves means the next add sets head again instead
			// of linking onto a detached node.
			tail = null;
		}
		size--;
		return result;
	}
	
	public int getSize()
	{
		return size;
	}
	
	private class QueueItem
	{
		public QueueItem next = null;
		public Object item = null;
		
		public QueueItem(Object i, QueueItem n)
		{
			item = i;
			next = n;
		}
	}
}
