/*
 * Pause and resume keep the same canvas and the editor's input. A full exit and a new start keep
 * the record stores: the unread count and the ten templates are still there.
 */
package ValvaRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RestartTest {

    @Test
    public void exitKeepsTheStoresAndPauseKeepsTheKeys() throws Exception {
        AppScreen screen = Phone.start();
        Phone.receive("09121234567", new byte[] {126, -80, -126});
        Phone.waitFor("the message", () -> screen.session.store.store.addScoreA((byte) 0) == 1);
        Phone.key('6');
        Phone.key('#');

        ValvaRio_2 midlet = Phone.midlet();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // After pause and resume, the display shows the same canvas object, not a new one.
        assertSame(screen.canvas, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
        Phone.key('1');
        assertEquals(100, screen.state);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.key('2');
        // The key pressed after the second resume still reaches the editor opened before it.
        assertEquals(2, screen.editorScreen.textLength);
        // Back at state 0, the left soft key exits.
        screen.state = 0;
        screen.applyState();

        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the exit", () -> midlet.controller == null);
        assertNull(Phone.midlet());

        // Phone.start waits for a MIDlet instance other than the one that exited.
        AppScreen again = Phone.start();
        assertEquals(1, again.session.store.store.addScoreA((byte) 0));
        Phone.key('6');
        Phone.waitFor("the templates", () -> again.state == 5);
        assertEquals(10, again.menuScreen.itemCount);
    }
}
