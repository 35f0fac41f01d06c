/*
 * Runs a worker thread, started in the constructor, that waits for pending, clears it, then calls
 * SignalTarget.handleSignal outside the lock.
 */
package ui;

class SignalThread implements Runnable {

	private final SignalTarget target;
	boolean pending;

	SignalThread(SignalTarget target) {
		this.target = target;
		new Thread(this).start();
	}

	public final void run() {
		for (;;) {

			synchronized (this) {
				try {
					while (!pending) {
						wait();
					}
				} catch (InterruptedException ie) {
				}
				pending = false;
			}

			SignalTarget.handleSignal(target);
		}
	}
}
