/*
 * Drives the program through the phone helper: a received message is opened from the inbox into
 * its view, whose text, sender line and date line are checked, then '#' steps back and the drafts
 * and templates folders are opened.
 */
package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrowseTest {

    @Test
    public void foldersOpenTheirEntries() throws Exception {
        AppScreen screen = Phone.start();
        byte[] text = {126, -80, -126, 123, -94, -90};
        Phone.receive("09121234567", text);
        // The count behind the top bar's unread icon confirms the message is stored before the
        // inbox opens.
        Phone.waitFor("the message", () -> screen.session.store.store.addScoreA((byte) 0) == 1);

        Phone.key('2');
        Phone.waitFor("the inbox", () -> screen.state == 1);
        assertEquals(1, screen.menuScreen.itemCount);
        Phone.key(Phone.FIRE);
        assertEquals(102, screen.state);
        assertEquals(2, screen.editorScreen.type);
        assertArrayEquals(text, Phone.text(screen));
        // The sender line ("+" written as the Latin marker) and the date line.
        assertArrayEquals(new byte[] {121, 52, 51, 52, 44, 45, 44, 45, 46, 47, 48, 49, 50}, screen.editorScreen.topLine);
        assertEquals(17, screen.editorScreen.bottomLine.length);
        // The view returns to its coreScreen, the inbox, and the list then returns to the main
        // menu.
        Phone.key('#');
        assertEquals(1, screen.state);
        Phone.key('#');
        assertEquals(0, screen.state);

        Phone.key('4');
        Phone.waitFor("the drafts", () -> screen.state == 3);
        assertEquals(0, screen.menuScreen.itemCount);
        Phone.key('#');

        Phone.key('6');
        // Templates are folder 5, seeded with ten entries on first use.
        Phone.waitFor("the templates", () -> screen.state == 5);
        assertEquals(10, screen.menuScreen.itemCount);
        for (int i = 0; i < 10; i++) {
            assertEquals(20, screen.menuScreen.values[i]);
        }
    }
}
