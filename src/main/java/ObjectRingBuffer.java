final class ObjectRingBuffer
{
	Object[] items;
	byte capacity;
	byte head;
	byte tail;
	byte size;
	
	ObjectRingBuffer(byte c_) {
		capacity = c_;
		items = new Object[c_];
	}
	
	/**
	 * When full, only e_ true pushes, overwriting the oldest item.
	 */
	final synchronized void push(Object o_, boolean e_) {
		if(size < capacity || e_) {
			items[tail] = o_;
			tail = (byte)((tail + 1) % capacity);
			if(size == capacity) {
				head = tail;
			}
			else {
				++size;
			}
		}
	}
	
	/**
	 * Returns null when empty and clears the slot to release the reference.
	 */
	final synchronized Object pop() {
		if(size == 0) {
			return null;
		}
		byte h_ = head;
		head = (byte)((head + 1) % capacity);
		Object result = items[h_];
		items[h_] = null;
		--size;
		return result;
	}
}
