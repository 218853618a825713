package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Drafts are folder 3 of the store. Positions count from 1, newest first.
 */
public class DraftsTest {

    /**
     * Copies only payloadLength bytes because the assertions compare exact lengths.
     */
    static byte[] draft(AppScreen screen, int position) {
        SmsMessage entry = screen.session.store.store.readEntry((byte) 3, (byte) position);
        return Arrays.copyOf(entry.payload, entry.payloadLength);
    }

    @Test
    public void draftsAreKeptReplacedAndSent() throws Exception {
        AppScreen screen = Phone.start();
        // The back key asks whether to keep the text: yes keeps it, no leaves it.
        Phone.key('1');
        Phone.keys("22");
        Phone.key(-11);
        assertEquals(200, screen.state);
        Phone.key(Phone.FIRE);
        Phone.key('1');
        Phone.key('3');
        Phone.key(-11);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0, screen.state);

        // Menu 500's "save to drafts" keeps it and shows the drafts.
        Phone.key('1');
        Phone.key('5');
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('6');
        Phone.waitFor("the drafts", () -> screen.state == 3);
        assertEquals(2, screen.menuScreen.itemCount);
        assertArrayEquals(new byte[] {126, -94}, draft(screen, 1));
        assertArrayEquals(new byte[] {126, -122}, draft(screen, 2));

        // Opened again and saved, the draft is replaced where it stands.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(100, screen.state);
        assertArrayEquals(new byte[] {126, -122}, Phone.text(screen));
        // Waits out the multi-tap timeout so '2' adds a letter after the loaded text instead of
        // changing its last one.
        Thread.sleep(PduTables.keyTimeout + 100);
        Phone.key('2');
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('6');
        Phone.waitFor("the drafts", () -> screen.state == 3);
        assertEquals(2, screen.menuScreen.itemCount);
        // Still two drafts: the edited text took position 2 rather than being appended.
        assertArrayEquals(new byte[] {126, -122, -126}, draft(screen, 2));

        // Sent, it leaves the drafts.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(600, screen.state);
        // The send form is not the canvas, so its number is set directly and its send command is
        // fired through the display.
        screen.sendForm.input.setString("09121234567");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(screen.sendForm.sendCommand, screen.sendForm);
        Phone.settle();
        Phone.waitFor("the drafts", () -> screen.state == 3);
        assertEquals(1, screen.menuScreen.itemCount);
        assertArrayEquals(new byte[] {126, -94}, draft(screen, 1));

        // A text typed in the Latin input mode is kept as typed.
        Phone.key('#');
        Phone.key('1');
        Phone.key('#');
        Phone.keys("22");
        // Waits past the timeout so '3' starts a new letter.
        Thread.sleep(PduTables.keyTimeout + 100);
        Phone.key('3');
        byte[] typed = Phone.text(screen);
        assertArrayEquals(new byte[] {127, -8, 20}, typed);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('6');
        Phone.waitFor("the drafts", () -> screen.state == 3);
        // Compared with what the editor held, so the draft must match the typed bytes exactly.
        assertArrayEquals(typed, draft(screen, 1));
    }
}
