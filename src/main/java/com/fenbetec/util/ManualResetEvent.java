/*
 * Gate that threads block on in waitOne until set() opens it; it stays open for every waiter until
 * reset() closes it again.
 */
package com.fenbetec.util;

public class ManualResetEvent {
	private final Object monitor = new Object();
	private volatile boolean open = false;

	public ManualResetEvent(boolean open) {
		this.open = open;
	}

	public boolean isSet(){
		synchronized (monitor) {
			return open;
		}
	}
	
	public void waitOne() throws InterruptedException {
		synchronized (monitor) {
			// The loop guards against spurious wakeups, so a thread returns only once open is
			// true.
			while (open==false) {
				monitor.wait();
			}
		}
	}

	public void set() {
		synchronized (monitor) {
			open = true;
			monitor.notifyAll();
		}
	}

	public void reset() {
		open = false;
	}
}
