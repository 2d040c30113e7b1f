/*
 * Unbounded FIFO of ObjectHolder items guarded by the instance monitor; add wakes one waiting
 * take, takeNext returns null when empty, and take blocks until an item arrives, so a null item
 * also ends a take.
 */
package jpos.device;

import java.util.Vector;

public final class ResponseQueue {
	private Vector items = null;
	private int size = 0;

	public ResponseQueue() {
		this.items = new Vector(0);
		this.size = 0;
	}

	private synchronized void removeFirst() {
		if (this.size <= 0) {
			return;
		}
		this.items.removeElementAt(0);
		this.items.trimToSize();
		--this.size;
	}

	public final synchronized void add(ObjectHolder item) {
		this.items.addElement(item);
		++size;
		this.notify();
	}

	/**
	 * Returns the first item without waiting, or null when the queue is empty.
	 */
	public final synchronized ObjectHolder takeNext() {
		if (this.size == 0) {
			return null;
		}
		ObjectHolder firstItem = (ObjectHolder) items.firstElement();
		this.removeFirst();
		return firstItem;
	}

	public final synchronized ObjectHolder take() {
		while (this.size == 0) {
			try {
				// An interrupt is swallowed and the wait resumes.
				this.wait();
			} catch (InterruptedException ignored) {}
		}
		return takeNext();
	}
}
