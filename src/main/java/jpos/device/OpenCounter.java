/*
 * Open count whose methods all hold the instance monitor, so concurrent changes are not lost.
 */
package jpos.device;

public final class OpenCounter {
	private int count = 0;

	public final synchronized int getCount() {
		return this.count;
	}

	public final synchronized void increment() {
		++this.count;
	}

	public final synchronized void decrement() {
		--this.count;
	}
}
