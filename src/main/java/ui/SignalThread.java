package ui;

class SignalThread implements Runnable {

	private final SignalTarget target;

	SignalThread(SignalTarget target) {
		this.target = target;
		new Thread(this).start();
	}

	public final void run() {
		for (;;) {

			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			}

			SignalTarget.handleSignal(target);
		}
	}
}
