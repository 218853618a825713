/*
 * Edits a stored template in place and checks what the editor and the store hold at each step. It
 * opens the template with edit, checks that a symbol inserted from the grid returns to the editor,
 * that a key press at the 199-byte limit is refused, that saving replaces the stored entry, and
 * that FIRE starts a new message with the edited text.
 */
package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TemplatesTest {

    @Test
    public void aTemplateIsEditedInPlaceAndStartsMessages() throws Exception {
        AppScreen screen = Phone.start();
        Phone.key('6');
        Phone.waitFor("the templates", () -> Phone.shows(screen, 5));
        Phone.key(Phone.DOWN);
        // Store entry (5, 2) is the one the test compares against the selected template, both
        // before and after the edit.
        SmsMessage before = screen.session.store.store.readEntry((byte) 5, (byte) 2);
        byte[] text = Arrays.copyOf(before.payload, before.payloadLength);

        // Menu 404, edit: state 101 holds the template.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(404, screen.state);
        Phone.key('1');
        assertEquals(101, screen.state);
        assertArrayEquals(text, Phone.text(screen));
        // Its symbol grids return to it; 199 bytes is its limit.
        Phone.key('*');
        assertEquals(305, screen.state);
        Phone.key(Phone.FIRE);
        assertEquals(101, screen.state);
        byte[] edited = Phone.text(screen);
        assertEquals(text.length + 1, edited.length);
        Phone.waitFor("the length", () -> screen.editorScreen.charCount == edited.length);
        // Setting the count to the 199-byte limit makes the next key press refused, so the text
        // stays the same.
        screen.editorScreen.charCount = 199;
        Phone.key('2');
        assertArrayEquals(edited, Phone.text(screen));

        // Menu 501, save: the template is replaced where it stands.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(501, screen.state);
        Phone.key('1');
        Phone.waitFor("the templates", () -> Phone.shows(screen, 5));
        // Saving keeps the list at 10 items, because the entry is replaced and not appended.
        assertEquals(10, screen.menuScreen.itemCount);
        SmsMessage after = screen.session.store.store.readEntry((byte) 5, (byte) 2);
        assertArrayEquals(edited, Arrays.copyOf(after.payload, after.payloadLength));

        // Fire starts a message with the template's text.
        Phone.key(Phone.FIRE);
        assertEquals(100, screen.state);
        assertArrayEquals(edited, Phone.text(screen));
    }
}
