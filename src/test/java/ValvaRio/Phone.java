package ValvaRio;

import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs ValvaRio the way the emulator does (headless device, the network stand-in of stubs/, file
 * record stores under a home of its own) and presses its keys.
 */
final class Phone {
    /**
     * Key codes as the emulator delivers them for keys that are not characters.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
    static final String OWN_NUMBER = "+989120000001";
    static File home;

    /** A new home, spool and record stores for this test JVM (each test class has its own). */
    static void prepare() throws Exception {
        // home is static, so the setup runs once per JVM. Later starts, such as the restart in
        // RestartTest, reuse its record stores.
        if (home == null) {
            // createTempFile only reserves a unique name; the file is replaced by a directory.
            home = File.createTempFile("valvario", "home");
            home.delete();
            home.mkdirs();
            // These properties must be set before Headless.main runs, because the stores, spool
            // and own number are read from them.
            System.setProperty("user.home", home.getPath());
            System.setProperty("valvario.spool", new File(home, "spool").getPath());
            System.setProperty("valvario.number", OWN_NUMBER);
        }
    }

    /** Starts the MIDlet and waits for its main menu. */
    static AppScreen start() throws Exception {
        prepare();
        // Remembers the current MIDlet so an earlier instance is not taken for the new one.
        ValvaRio_2 before = midlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--impl", "smsnet.PhoneNetwork",
            "--propertiesjad", "src/main/jad/ValvaRio.jad", "ValvaRio.ValvaRio_2"});
        // Polls up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            ValvaRio_2 midlet = midlet();
            if (midlet != null && midlet != before && midlet.controller != null && midlet.controller.screen != null
                    && midlet.controller.screen.canvas.running) {
                return midlet.controller.screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static ValvaRio_2 midlet() {
        return MIDletBridge.getCurrentMIDlet() instanceof ValvaRio_2 ? (ValvaRio_2) MIDletBridge.getCurrentMIDlet() : null;
    }

    static AppScreen screen() {
        return midlet().controller.screen;
    }

    /** Waits, as a user does, until the screen shows; then presses and releases one key and lets it settle. */
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        AppScreen screen = screen();
        // Presses only when no task runs and the canvas or send form is current. Otherwise the key
        // could reach the wrong displayable.
        waitFor("the screen", () -> !busy() && (screen.canvas.running && display.getCurrent() == screen.canvas
            || screen.sendForm != null && display.getCurrent() == screen.sendForm));
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code, so '2' sends 50.
            key(digits.charAt(i));
        }
    }

    /** Waits until the event queue and the worker threads the keys started are done. */
    static void settle() throws Exception {
        // The first sleep lets the key's event start its tasks before busy() is checked. Then it
        // waits at most 100 × 50 ms = 5 s and returns without failing.
        Thread.sleep(150);
        for (int i = 0; i < 100 && busy(); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean busy() {
        // Spare slots because enumerate drops threads that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (int k = 0; k < stack.length; k++) {
                String name = stack[k].getClassName();
                // Busy while any thread has a PageRenderTask or SmsTask frame anywhere on its
                // stack.
                if (name.equals("ValvaRio.PageRenderTask") || name.equals("ValvaRio.SmsTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops a packed message from sender into the stand-in network's incoming folder. */
    static void receive(String sender, byte[] text) throws Exception {
        SmsMessage message = new SmsMessage();
        message.payload = text;
        message.payloadLength = (short) text.length;
        byte[] pdu = message.toPduBytes();
        File incoming = new File(System.getProperty("valvario.spool"), "incoming");
        incoming.mkdirs();
        // The file is named .bin only after it is closed, so a .bin file is always complete.
        File part = new File(incoming, sender + "-19856.part");
        java.io.FileOutputStream out = new java.io.FileOutputStream(part);
        out.write(pdu);
        out.close();
        part.renameTo(new File(incoming, sender + "-19856.bin"));
    }

    static byte[] text(AppScreen screen) {
        return java.util.Arrays.copyOf(screen.editorScreen.chars, screen.editorScreen.textLength);
    }

    /** The state is shown: its view is built and the canvas runs again. */
    static boolean shows(AppScreen screen, int state) {
        return screen.state == state && screen.canvas.running;
    }

    /**
     * Runs frame on a thread of its own while the test holds the shared renderer, so the frame
     * waits for it; meanwhile runs clear on another thread. Returns what the frame threw.
     */
    static Throwable clearedMidFrame(Runnable frame, Runnable clear) throws Exception {
        Throwable[] failure = new Throwable[1];
        // acquireLock(true) returns false while another holder has the renderer; it retries every
        // 50 ms.
        while (!AppScreen.renderer.acquireLock(true)) {
            Thread.sleep(50);
        }
        Thread painter = new Thread(() -> {
            try {
                frame.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        painter.start();
        // Waiting for the renderer, the frame sleeps in steps of 50 ms.
        waitFor("the frame to wait for the renderer", () -> painter.getState() == Thread.State.TIMED_WAITING);
        Thread clearer = new Thread(clear);
        clearer.start();
        // Gives clear 300 ms to run while the frame still waits.
        Thread.sleep(300);
        // Releasing lets the frame go on. Both joins are bounded at 5 s so a hang cannot stall the
        // test.
        AppScreen.renderer.acquireLock(false);
        painter.join(5000);
        clearer.join(5000);
        return failure[0];
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Up to 400 × 50 ms = 20 s, then fails with the state, view and canvas status.
        for (int i = 0; i < 400; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        ValvaRio_2 midlet = midlet();
        AppScreen screen = midlet == null || midlet.controller == null ? null : midlet.controller.screen;
        throw new AssertionError("timed out waiting for " + what + (screen == null ? "" : " (state " + screen.state
                + ", view " + screen.currentScreen + ", canvas running " + screen.canvas.running + ")"));
    }
}
