/*
 * Keeps a list of running threads so a caller can block in awaitEmpty until every one is removed
 * or clear empties the list. The list's own monitor guards changes, and a separate lock object
 * carries the wake-up.
 */
package net.dx.lx.fileshare.download;

import java.util.ArrayList;
import java.util.List;

public class ThreadTracker {
	private List<Thread> threads = new ArrayList<Thread>();
	private Object lock = new Object();

	public void addThread(Thread thread) {
		synchronized (this.threads) {
			this.threads.add(thread);
		}
	}

	public void removeThread(Thread thread) {
		synchronized (this.threads) {
			this.threads.remove(thread);
			if (this.threads.size() == 0) {
				synchronized (this.lock) {
					// notify wakes only one waiting thread.
					this.lock.notify();
				}
			}
		}
	}

	public void awaitEmpty() {
		while (this.threads.size() > 0) {
			synchronized (this.lock) {
				try {
					// Checked again under the lock, so the last removal's notify is not missed.
					if (this.threads.size() > 0) {
						this.lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}

	}

	public List<Thread> getThreads() {
		// Returns a copy, so callers can iterate without holding the list's monitor.
		List<Thread> result = new ArrayList<Thread>();
		synchronized (this.threads) {
			result.addAll(this.threads);
		}
		return result;
	}

	public void clear() {
		synchronized (this.threads) {
			this.threads.clear();
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
	}

	public ThreadTracker() {
	}
}
