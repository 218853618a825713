package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ActTest {

    /** The folder's entry count; the folder on screen is read again after it. */
    static int count(AppScreen screen, int folder) {
        // Holds the screen lock so that applyState cannot run between the two prepareStore calls.
        SaveStore store = screen.session.store.store;
        synchronized (screen) {
            store.prepareStore((byte) folder);
            // recordCount counts offsets, one more than the entries.
            int entries = store.recordCount - 1;
            if (screen.state >= 1 && screen.state <= 5) {
                store.prepareStore((byte) screen.state);
            }
            return entries;
        }
    }

    static void send(AppScreen screen) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(screen.sendForm.sendCommand, screen.sendForm);
        Phone.settle();
    }

    @Test
    public void theFolderMenusActOnTheSelectedMessage() throws Exception {
        AppScreen screen = Phone.start();
        byte[] first = {126, -80, -126}, second = {126, -94, -90};
        Phone.receive("09121234567", first);
        Phone.waitFor("one message", () -> count(screen, 1) == 1);
        Phone.receive("09121234567", second);
        Phone.waitFor("two messages", () -> count(screen, 1) == 2);
        // Key n on the main menu opens state n - 1; '2' opens the inbox.
        Phone.key('2');

        // Reply: the editor addressed to the sender; sent, back to the inbox.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(400, screen.state);
        // Digit keys pick menu rows from 1: '1' is reply.
        Phone.key('1');
        assertEquals(100, screen.state);
        assertEquals(0, screen.editorScreen.textLength);
        Phone.key('2');
        Phone.key(Phone.FIRE);
        // The local number is shown in its international form.
        assertEquals("+989121234567", screen.sendForm.input.getString());
        send(screen);
        Phone.waitFor("the inbox", () -> Phone.shows(screen, 1));
        // The sent reply is stored in the outbox, folder 2.
        assertEquals(1, count(screen, 2));

        // Forward: the editor holds the text; the back key's "no" returns to the inbox.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('2');
        assertEquals(100, screen.state);
        assertArrayEquals(second, Phone.text(screen));
        // The back key asks about the draft; the left soft key answers.
        Phone.key(-11);
        Phone.key(Phone.SOFT_LEFT);

        // Save to the saved folder; delete with its confirmation; clear asks the same.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('4');
        assertEquals(1, count(screen, 4));
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('5');
        assertEquals(200, screen.state);
        Phone.key(Phone.FIRE);
        Phone.waitFor("one left", () -> Phone.shows(screen, 1) && screen.menuScreen.itemCount == 1);
        // Clear on a folder entry asks the same delete question; the left soft key declines and
        // leaves the entry.
        Phone.key(Phone.CLEAR);
        assertEquals(200, screen.state);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, screen.state);
        assertEquals(1, screen.menuScreen.itemCount);

        // Delete all keeps the retained entries.
        SmsMessage kept = new SmsMessage();
        kept.payload = first;
        kept.payloadLength = 3;
        kept.setAddress("09121234567", true);
        kept.setRetained(true);
        // Appended straight to the inbox store, outside the menus.
        screen.session.store.store.appendEntry(kept, (byte) 1);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('6');
        Phone.key(Phone.FIRE);
        Phone.waitFor("the retained entry", () -> Phone.shows(screen, 1) && screen.menuScreen.itemCount == 1);
        Phone.key('#');

        // Outbox: send again goes out to the old number and takes the old entry's place.
        Phone.key('3');
        Phone.key(Phone.SOFT_LEFT);
        Phone.key('1');
        assertEquals(600, screen.state);
        assertEquals("+989121234567", screen.sendForm.input.getString());
        send(screen);
        Phone.waitFor("the outbox", () -> Phone.shows(screen, 2));
        assertEquals(1, screen.menuScreen.itemCount);
        // Both sends, the reply and this one, are spooled.
        assertEquals(2, new java.io.File(System.getProperty("valvario.spool"), "sent").listFiles().length);
        Phone.key('#');

        // The saved message's view sends it with the right soft key.
        Phone.key('5');
        Phone.key(Phone.FIRE);
        assertEquals(102, screen.state);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(100, screen.state);
        assertArrayEquals(second, Phone.text(screen));
        // Goes straight to the main menu without any keys.
        screen.state = 0;
        screen.applyState();

        // The inbox view's right soft key replies: an empty editor, addressed to the sender.
        Phone.key('2');
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(100, screen.state);
        assertEquals(0, screen.editorScreen.type);
        assertEquals("+989121234567", screen.message.address);
        Phone.key(Phone.FIRE);
        assertEquals(600, screen.state);

        // The inbox view's menu calls the sender: the program ends and asks for the call.
        ValvaRio_2 midlet = Phone.midlet();
        screen.state = 1;
        screen.applyState();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(502, screen.state);
        Phone.key('2');
        Phone.waitFor("the end", () -> midlet.controller == null);
        assertNull(Phone.midlet());
    }
}
