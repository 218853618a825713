package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Drives the editor with real key presses on one started MIDlet. Each step starts from the text,
 * caret and mode the previous step left, so the steps cannot be reordered.
 */
public class ComposeTest {

    @Test
    public void typingEditingAndInserting() throws Exception {
        AppScreen screen = Phone.start();
        TextEditor editor = screen.editorScreen;
        Phone.key('1');
        assertEquals(100, screen.state);
        // Persian mode: a second press of the same key within the timeout takes the next letter.
        Phone.keys("22");
        // Waiting past keyTimeout ends the multi-tap cycle, so the next '2' starts a new letter
        // instead of stepping the last one.
        Thread.sleep(PduTables.keyTimeout + 100);
        Phone.key('2');
        assertArrayEquals(new byte[] {126, -122, -126}, Phone.text(screen));
        // Shown joined: initial then final form.
        assertEquals(-120, editor.drawChars[1]);
        assertEquals(-125, editor.drawChars[2]);

        // '#' moves to the digit family; the right soft key steps to its last mode, which writes a
        // digit at each press.
        Phone.key('#');
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(5, editor.chrNum);
        Phone.keys("77");
        assertArrayEquals(new byte[] {126, -122, -126, 127, 60, 60}, Phone.text(screen));
        // The bottom bar's count can lag the text, so it is polled rather than asserted at once.
        Phone.waitFor("the length in the bottom bar", () -> editor.charCount == 6);

        // The caret: right steps back over the text (it runs right to left), clear deletes there.
        Phone.key(Phone.RIGHT);
        assertEquals(4, editor.scratchPos);
        Phone.key(Phone.CLEAR);
        assertArrayEquals(new byte[] {126, -122, -126, 127, 60}, Phone.text(screen));

        // '*' opens the digits' symbol grid; the chosen cell goes in at the caret.
        Phone.key('*');
        assertEquals(303, screen.state);
        Phone.key(Phone.FIRE);
        assertEquals(100, screen.state);
        assertArrayEquals(new byte[] {126, -122, -126, 127, 77, 60}, Phone.text(screen));

        // Menu 500: insert a smiley (an escaped icon glyph), then a template.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(500, screen.state);
        Phone.key('2');
        assertEquals(300, screen.state);
        Phone.key(Phone.FIRE);
        assertEquals(100, screen.state);
        assertArrayEquals(new byte[] {126, -122, -126, 127, 77, 122, 35, 60}, Phone.text(screen));
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('4');
        Phone.waitFor("the template picker", () -> screen.state == 6);
        assertEquals(10, screen.menuScreen.itemCount);
        Phone.key(Phone.FIRE);
        assertEquals(100, screen.state);
        SmsMessage template = screen.session.store.store.readEntry((byte) 5, (byte) 1);
        // This is a lower bound only: the 8 bytes already there plus the template's payload less 2
        // bytes.
        assertTrue(editor.textLength > 8 + template.payloadLength - 2);

        // A long press of clear empties the text.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.CLEAR);
        // The key is held 1.3 s between press and release so it counts as a long press. Phone.key
        // releases at once, which deletes a single byte as above.
        Thread.sleep(1300);
        display.keyReleased(Phone.CLEAR);
        Phone.settle();
        assertEquals(0, editor.textLength);

        // The canvas started again while its loop runs: the old loop ends, none waits behind it.
        for (int i = 0; i < 3; i++) {
            screen.canvas.start();
        }
        // Three starts in a row must leave exactly one thread inside GameView.run.
        Phone.waitFor("one canvas loop", () -> loops() == 1);
    }

    /**
     * Counts live threads with ValvaRio.GameView.run anywhere on their stack. The 10 spare slots
     * are there because activeCount is only an estimate, and enumerate silently drops threads that
     * do not fit.
     */
    static int loops() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads), loops = 0;
        for (int i = 0; i < n; i++) {
            for (StackTraceElement frame : threads[i].getStackTrace()) {
                if (frame.getClassName().equals("ValvaRio.GameView") && frame.getMethodName().equals("run")) {
                    loops++;
                    // Stops at the first match so a thread is counted once.
                    break;
                }
            }
        }
        return loops;
    }
}
