package com.syvirel.fwk.util.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a boundary function mechanism as well as push and pop semantic.
 */
public class ZeroBoundedAtomicInteger {

	/**
	 * Run with the lock on this instance held, when the value goes from 0 to 1.
	 */
	protected final Runnable zeroToOne;
	protected final Runnable oneToZero;
	protected final AtomicInteger value = new AtomicInteger(0);

	public ZeroBoundedAtomicInteger(Runnable zeroToOne, Runnable oneToZero) {
		this.zeroToOne = zeroToOne;
		this.oneToZero = oneToZero;
	}

	/**
	 * Raises the value by one and runs zeroToOne only when this call moved the value from 0 to 1.
	 */
	public int incrementAndGet() {
		AtomicInteger value = this.value;
		int current, next;
		do {
			current = value.get();
			next = current + 1;
			// The step from 0 is taken under the lock, the same lock decrementAndGet uses for its
			// step from 1, so these two callbacks never run at the same time.
			if (current == 0) {
				// Lock ensures the two following actions are performed atomically.
				synchronized (this) {
					// The value may have changed since it was read, so the callback only runs when
					// this increment is the one that produced 1.
					next = value.incrementAndGet();
					if (next == 1) {
						zeroToOne.run();
					}
				}
				return next;
			}
		} while (!value.compareAndSet(current, next));
		return next;
	}

	public int decrementAndGet() {
		AtomicInteger value = this.value;
		int current, next;
		do {
			current = value.get();
			next = current - 1;
			// When the value read is 0, it is returned unchanged and no callback runs.
			if (current == 0) {
				// Do nothing
				return current;
			} else if (current == 1) {
				// Lock ensures the two following actions are performed atomically.
				synchronized (this) {
					// Another decrement may have taken the value to 0 while this one waited for
					// the lock, and the value stays there.
					if (value.get() == 0) {
						return 0;
					}
					next = value.decrementAndGet();
					if (next == 0) {
						oneToZero.run();
					}
				}
				return next;
			}
		} while (!value.compareAndSet(current, next));
		return next;
	}

	public int get() {
		return value.get();
	}
}
