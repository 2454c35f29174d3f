/**
 * Circular queue that keeps one slot empty, so it holds capacity minus one items; offer returns
 * false when full.
 */
final class TimedQueue
{
	int[] values = null;
	long[] times = null;
	boolean[] delivered = null;
	byte capacity = 0;
	byte count = 0;
	byte head = 0;
	byte tail = 0;
	boolean retain;
	int pending = -1;
	
	TimedQueue(byte capacity) {
		this.capacity = capacity;
		values = new int[capacity];
		times = new long[capacity];
		delivered = new boolean[capacity];
	}
	
	final boolean offer(int key, long time) {
		byte next = (byte)((head + 1) % capacity);
		if(next == tail) {
			return false;
		}
		values[head] = key;
		times[head] = time;
		delivered[head] = false;
		head = next;
		++count;
		return true;
	}
	
	final void clear() {
		tail = head;
		count = 0;
	}
	
	/**
	 * pending wins first; otherwise items come out only when retain is set. A front matching key
	 * and time is returned, then repeated only after 280 ms. A delivered non-matching front is
	 * dropped.
	 */
	final int poll(int key, long time) {
		int result = -1;
		if(pending != -1) {
			result = pending;
			pending = -1;
		}
		else if(retain && tail != head) {
			if(values[tail] != key || times[tail] != time) {
				if(delivered[tail]) {
					tail = (byte)((tail + 1) % capacity);
					--count;
				}
				if(tail == head) {
					return -1;
				}
			}
			if(values[tail] == key && times[tail] == time) {
				if(delivered[tail]) {
					if(System.currentTimeMillis() - time < 280) {
						return -1;
					}
				}
				else {
					delivered[tail] = true;
				}
				result = values[tail];
			}
			else {
				result = values[tail];
				tail = (byte)((tail + 1) % capacity);
				--count;
			}
		}
		return result;
	}
}
