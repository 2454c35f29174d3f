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
	
	TimedQueue(byte c_) {
		capacity = c_;
		values = new int[c_];
		times = new long[c_];
		delivered = new boolean[c_];
	}
	
	final boolean offer(int v_, long t_) {
		byte h_ = (byte)((head + 1) % capacity);
		if(h_ == tail) {
			return false;
		}
		values[head] = v_;
		times[head] = t_;
		delivered[head] = false;
		head = h_;
		++count;
		return true;
	}
	
	final void clear() {
		tail = head;
		count = 0;
	}
	
	/**
	 * pending wins first; otherwise items come out only when retain is set. A front matching v_
	 * and t_ is returned, then repeated only after 280 ms. A delivered non-matching front is
	 * dropped.
	 */
	final int poll(int v_, long t_) {
		int res_ = -1;
		if(pending != -1) {
			res_ = pending;
			pending = -1;
		}
		else if(retain && tail != head) {
			if(values[tail] != v_ || times[tail] != t_) {
				if(delivered[tail]) {
					tail = (byte)((tail + 1) % capacity);
					--count;
				}
				if(tail == head) {
					return -1;
				}
			}
			if(values[tail] == v_ && times[tail] == t_) {
				if(delivered[tail]) {
					if(System.currentTimeMillis() - t_ < 280) {
						return -1;
					}
				}
				else {
					delivered[tail] = true;
				}
				res_ = values[tail];
			}
			else {
				res_ = values[tail];
				tail = (byte)((tail + 1) % capacity);
				--count;
			}
		}
		return res_;
	}
}
