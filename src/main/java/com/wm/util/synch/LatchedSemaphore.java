package com.wm.util.synch;

/**
 * A latch that is open or closed. semWait returns at once while open and blocks while closed;
 * semPost opens it and releases every waiter; semReset closes it.
 */
public class LatchedSemaphore {
	private boolean open;

	public LatchedSemaphore(boolean open) {
		this.open = open;
	}

	public synchronized void semWait() throws InterruptedException {
		while (!open) {
			wait();
		}
	}

	public synchronized void semPost() {
		open = true;
		notifyAll();
	}

	public synchronized void semReset() {
		open = false;
	}
}
