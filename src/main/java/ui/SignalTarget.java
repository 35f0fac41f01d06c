package ui;

// Owns a SignalThread; signal() wakes it, and it runs the target's work on its own thread.
public abstract class SignalTarget {

	private final SignalThread worker;

	protected SignalTarget() {
		worker = new SignalThread(this);
	}

	public final void signal() {
		synchronized (worker) {
			worker.pending = true;
			worker.notify();
		}
	}

	static final void handleSignal(SignalTarget target) {
		target.onSignal();
	}

	protected abstract void onSignal();
}
