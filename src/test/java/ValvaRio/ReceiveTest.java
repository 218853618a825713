/*
 * Runs incoming messages end to end. PDUs are written into the spool's incoming folder, the
 * program stores them in folder 1, and the test checks the top-bar icon colour, the inbox, the
 * count addScoreA((byte) 0) returns, and the notice states raised by changed header bytes.
 */
package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ReceiveTest {

    /**
     * Reads the pixel at x 4, halfway down the top bar, with its alpha masked off. It is 0xC8C8C8
     * while a message waits and 0x335599 once none does.
     */
    static int topBarIcon(AppScreen screen) {
        int[] rgb = new int[1];
        screen.topBarImage.getRGB(rgb, 0, 1, 4, PduTables.topBarHeight / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Takes a ready PDU so header bytes can be changed, and gives it its .bin name only after the
     * file is written and closed. It does not create the incoming folder; Phone.receive, called
     * earlier in the test, does.
     */
    static void arrive(byte[] pdu, String name) throws Exception {
        java.io.File incoming = new java.io.File(System.getProperty("valvario.spool"), "incoming");
        java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(incoming, name + ".part"));
        out.write(pdu);
        out.close();
        new java.io.File(incoming, name + ".part").renameTo(new java.io.File(incoming, name + ".bin"));
    }

    @Test
    public void messagesArriveAndAreRead() throws Exception {
        AppScreen screen = Phone.start();
        byte[] text = {126, -80, -126, 123, -94};
        Phone.receive("09121234567", text);
        // The main menu, showing, is built again, and the unread icon shows.
        Phone.waitFor("the unread icon", () -> topBarIcon(screen) == 0xC8C8C8);
        assertEquals(0, screen.state);
        // Folder 1, position 1 is the newest entry; the address is kept in its + form.
        SmsMessage stored = screen.session.store.store.readEntry((byte) 1, (byte) 1);
        assertEquals("+989121234567", stored.address);
        assertArrayEquals(text, Arrays.copyOf(stored.payload, stored.payloadLength));
        // That read marked it; a second message, sent to this phone's own number, comes back unread.
        Phone.key('1');
        Phone.key('2');
        Phone.key(Phone.FIRE);
        // This is the phone's own number, set by Phone.prepare, so the sent message comes back in.
        // addScoreA((byte) 0) goes to 1 when it lands and back to 0 after it is read below.
        screen.sendForm.input.setString("09120000001");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(screen.sendForm.sendCommand, screen.sendForm);
        Phone.waitFor("the second message", () -> screen.session.store.store.addScoreA((byte) 0) == 1);


        // Tapping the icon opens the inbox; reading the unread entry clears the mark and the icon.
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(4, 2);
        Phone.settle();
        Phone.waitFor("the inbox", () -> screen.state == 1);
        assertEquals(14, screen.menuScreen.values[0]);
        assertEquals(13, screen.menuScreen.values[1]);
        // The older, already read entry is opened and left first, and the count stays 1. Opening
        // the newest one then drops the count to 0.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key('#');
        assertEquals(1, screen.session.store.store.addScoreA((byte) 0));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertArrayEquals(new byte[] {126, -126}, Phone.text(screen));
        assertArrayEquals(new byte[] {121, 52, 51, 52, 44, 45, 43, 43, 43, 43, 43, 43, 44}, screen.editorScreen.topLine);
        Phone.key('#');
        assertEquals(0, screen.session.store.store.addScoreA((byte) 0));
        Phone.waitFor("no unread icon", () -> topBarIcon(screen) == 0x335599);

        // From a number the code does not take, the text is replaced by its fixed notice.
        Phone.receive("09351234567", text);
        Phone.waitFor("the third message", () -> screen.session.store.store.addScoreA((byte) 0) == 1);
        SmsMessage foreign = screen.session.store.store.readEntry((byte) 1, (byte) 1);
        assertTrue(foreign.payloadLength > 50);

        // Header flags the code checks raise the notice pages of handleError.
        SmsMessage message = new SmsMessage();
        message.payload = text;
        message.payloadLength = (short) text.length;
        byte[] pdu = message.toPduBytes();
        // Header byte 0 set to 65 in place of 64 raises state 202. Byte 0 back at 64 with byte 1
        // set to 5 in place of 4 raises state 201. The file name is reused once the first file has
        // been taken in.
        pdu[0] = 65;
        arrive(pdu, "09121234567-19856");
        Phone.waitFor("notice 151", () -> screen.state == 202);
        Phone.key(Phone.FIRE);
        assertEquals(1, screen.state);
        pdu[0] = 64;
        pdu[1] = 5;
        arrive(pdu, "09121234567-19856");
        Phone.waitFor("notice 152", () -> screen.state == 201);
    }
}
