/*
 * Drives the send form from beginning to end inside the emulator, and checks the files that the
 * network stub writes to the spool's sent folder. It opens the form from the editor and checks the
 * refusal notices for an empty number, a short number and a repeated number. It then sends a
 * packed message to two numbers, sends one plain message, and checks that an over-long plain text
 * is refused. Files pile up over the test, so the expected counts grow from 2 to 3. Helpers sent,
 * read, command and notice are shared with other tests.
 */
package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SendTest {

    /**
     * Sorted by name; the stub's names begin with its send sequence number, which is a single
     * digit for the three files this test writes, so later sends sort after earlier ones.
     */
    static File[] sent() {
        File[] files = new File(System.getProperty("valvario.spool"), "sent").listFiles();
        Arrays.sort(files);
        return files;
    }

    static byte[] read(File file) throws Exception {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        // The whole file is read at once; its length is cast to int.
        byte[] data = new byte[(int) in.length()];
        in.readFully(data);
        in.close();
        return data;
    }

    static void command(AppScreen screen, javax.microedition.lcdui.Command command) throws Exception {
        // Fires the command as if it were chosen on the form through the emulator's display, then
        // lets the screen settle before the test checks anything.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen.sendForm);
        Phone.settle();
    }

    /** A notice from the form, closed with its confirm key, brings the form back as it was. */
    static void notice(AppScreen screen) throws Exception {
        // State 202 is the notice, and returnState 600 is the form state, the same one the form
        // has when it is opened.
        assertEquals(202, screen.state);
        assertEquals(600, screen.popup.returnState);
        Phone.key(Phone.FIRE);
        // After FIRE the display must show the very same form object again, not a new one.
        assertSame(screen.sendForm, Display.getDisplay(screen.midlet).getCurrent());
    }

    @Test
    public void packedAndPlainMessagesGoOutThroughTheForm() throws Exception {
        AppScreen screen = Phone.start();
        // '1' opens the editor, "22" types into it, and FIRE opens the form in state 600 with the
        // field preset to "09" and the send button selected.
        Phone.key('1');
        Phone.keys("22");
        Phone.key(Phone.FIRE);
        assertEquals(600, screen.state);
        SendForm form = screen.sendForm;
        assertSame(form, Display.getDisplay(screen.midlet).getCurrent());
        assertEquals("09", form.input.getString());
        assertTrue(form.sendButton.isSelected());

        form.input.setString("");
        // An empty number is refused with a notice.
        command(screen, form.sendCommand);
        notice(screen);
        form.input.setString("0912");
        // "0912" is too short to add, so it is refused with a notice.
        form.commandAction(form.addCommand, form.input);
        notice(screen);
        form.input.setString("09121234567");
        form.commandAction(form.addCommand, form.input);
        // A full eleven-digit number is accepted, and the field resets to "09".
        assertEquals("09", form.input.getString());
        form.input.setString("09121234567");
        // Adding the same number again gives a notice, and the list still holds it once, ending
        // with a comma.
        form.commandAction(form.addCommand, form.input);
        notice(screen);
        assertEquals("09121234567,", form.itemList.getNumbers());

        // The number left in the field joins the list; each number gets a packed copy.
        form.input.setString("09127654321");
        command(screen, form.sendCommand);
        Phone.waitFor("two messages", () -> sent().length == 2);
        assertEquals(0, screen.state);
        // Each copy goes out on a thread of its own, in either order.
        String names = sent()[0].getName() + " " + sent()[1].getName();
        assertTrue(names, names.contains("-9121234567-19856-binary.sms") && names.contains("-9127654321-19856-binary.sms"));
        for (int i = 0; i < 2; i++) {
            PackedTextDecoder decoder = new PackedTextDecoder();
            byte[] data = read(sent()[i]);
            // The first two bytes of each file are skipped; the rest must decode back to the two
            // typed bytes.
            decoder.setInput(data, 2, data.length - 2);
            decoder.decode();
            assertArrayEquals(new byte[] {126, -122}, Arrays.copyOf(decoder.output, decoder.outputLength));
        }
        Phone.waitFor("the answers", () -> screen.session.store.store.addScoreB((byte) 0) == 0);
        Phone.key('3');
        Phone.waitFor("the outbox", () -> screen.state == 2);
        // The outbox, opened with '3', holds the two copies, and each has the value 17.
        assertEquals(2, screen.menuScreen.itemCount);
        assertEquals(17, screen.menuScreen.values[0]);
        assertEquals(17, screen.menuScreen.values[1]);
        Phone.key('#');

        // Plain text: the second button, one text message, to a number that ends in 09.
        Phone.key('1');
        Phone.keys("2");
        Phone.key(Phone.FIRE);
        form = screen.sendForm;
        // Moving DOWN from the add button selects the second button, which gives plain text.
        form.addButton.traverse(javax.microedition.lcdui.Canvas.DOWN, 100, 100, new int[4]);
        form.input.setString("09121234509");
        command(screen, form.sendCommand);
        Phone.waitFor("the text message", () -> sent().length == 3);
        // A plain message goes to port 0 as text, so its file name ends in -0-text.sms.
        assertTrue(sent()[2].getName().endsWith("-9121234509-0-text.sms"));
        // The stub writes a text payload as UTF-8, so the file must match this message's encoded
        // body byte for byte.
        SmsMessage typed = new SmsMessage();
        typed.payload = new byte[] {126, -126};
        typed.payloadLength = 2;
        assertArrayEquals(typed.getEncodedBody(), read(sent()[2]));

        // A plain text longer than 189 bytes is refused with its notice, back to the editor.
        Phone.key('1');
        // Each round inserts more text through the soft-left menu entries '4' and '7' until the
        // text passes 189 bytes.
        while (screen.editorScreen.textLength <= 189) {
            Phone.key(Phone.SOFT_LEFT);
            Phone.key('4');
            Phone.key('7');
            Phone.key(Phone.FIRE);
        }
        assertTrue(screen.editorScreen.textLength > 189);
        Phone.key(Phone.FIRE);
        form = screen.sendForm;
        form.addButton.traverse(javax.microedition.lcdui.Canvas.DOWN, 100, 100, new int[4]);
        form.input.setString("09121234567");
        command(screen, form.sendCommand);
        // The refusal notice returns to the editor, state 100, and not to the form.
        assertEquals(202, screen.state);
        assertEquals(100, screen.popup.returnState);
        Phone.key(Phone.FIRE);
        assertEquals(100, screen.state);
        assertTrue(screen.editorScreen.textLength > 189);
        // Nothing new was written, and the editor still holds the long text.
        assertEquals(3, sent().length);
    }
}
