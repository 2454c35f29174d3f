/**
 * Keeps objects in a fixed-size first-in, first-out ring, with push and pop synchronized; head
 * marks the oldest item, tail the next write slot, and size the count stored.
 */
final class ObjectRingBuffer
{
	Object[] items;
	byte capacity;
	byte head;
	byte tail;
	byte size;
	
	ObjectRingBuffer(byte capacity) {
		this.capacity = capacity;
		items = new Object[capacity];
	}
	
	/**
	 * When full, it pushes only with overwrite set, replacing the oldest item.
	 */
	final synchronized void push(Object item, boolean overwrite) {
		if(size < capacity || overwrite) {
			items[tail] = item;
			tail = (byte)((tail + 1) % capacity);
			// When full, the write has just overwritten the oldest slot, so head follows tail and
			// size stays at capacity.
			if(size == capacity) {
				head = tail;
			}
			else {
				++size;
			}
		}
	}
	
	final synchronized Object pop() {
		if(size == 0) {
			return null;
		}
		byte first = head;
		head = (byte)((head + 1) % capacity);
		Object result = items[first];
		// Nulling the slot lets the popped object be collected.
		items[first] = null;
		--size;
		return result;
	}
}
