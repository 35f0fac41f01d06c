/*
 * On its own thread, waits about 1.5 seconds and then calls stop on the logo canvas.
 */
package app.ui;

class StopDelayTask implements Runnable {
    private final LogoRevealCanvas canvas;

    StopDelayTask(LogoRevealCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            Thread.sleep(1500L);
        } catch (Exception e) {
        }

        canvas.stop();
    }
}
