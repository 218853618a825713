/*
 * Midlet entry point. The first startApp shows a splash canvas, waits half a second and builds the
 * MidletController. Later startApp calls after a pause restore the saved displayable and restart
 * the worker and canvas thread, and pauseApp and destroyApp stop the MemoryWatcher by clearing its
 * running flag.
 */
package ValvaRio;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ValvaRio_2 extends MIDlet {

    SplashCanvas canvas;
    MidletController controller;
    boolean started = false;
    Displayable savedDisplayable;

    protected void startApp() throws MIDletStateChangeException {
        try {
            if (!started) {
                canvas = new SplashCanvas();
                Display.getDisplay(this).setCurrent(canvas);

                Thread.sleep(500L);
                controller = new MidletController(this, canvas.getWidth(), canvas.getHeight());

                started = true;
                canvas = null;
            } else {
                if (savedDisplayable != null) {
                    Display.getDisplay(this).setCurrent(savedDisplayable);
                }
                // pauseApp stopped the worker and the canvas thread; both run again.
                controller.startWorker();
                controller.screen.canvas.start();
            }

        } catch (Exception ex) {
            // A failure during startup or resume is shown as an error alert instead of being
            // thrown.
            Alert alert = new Alert(" Exception", ex.getMessage(), null, AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert);
        }
    }

    protected void pauseApp() {
        savedDisplayable = Display.getDisplay(this).getCurrent();
        controller.screen.pause();
        controller.worker.running = false;
        MemoryWatcher.yield();
        // Dropping the reference lets startApp create a fresh watcher through startWorker.
        controller.worker = null;
    }

    protected void destroyApp(boolean unconditional) {
        canvas = null;
        if (controller.worker != null) {
            controller.worker.running = false;
            controller.worker = null;
        }
        controller = null;
        notifyDestroyed();
    }

}
