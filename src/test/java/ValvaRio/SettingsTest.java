/*
 * Checks that the settings menu changes text size, letter case and key timeout, and that these
 * choices persist after the session is shut down and started again. It also checks that the memory
 * page shows the store's fill figures, and that the reset empties every store and restores the
 * default settings and templates. Each settings change goes through choose, which waits for the
 * settings screen before the next key.
 */
package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    /** Settings row, then the choice row, each confirmed with fire. */
    static void choose(AppScreen screen, char row, char choice) throws Exception {
        Phone.key(row);
        Phone.key(choice);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the settings", () -> Phone.shows(screen, 7));
    }

    @Test
    public void settingsHoldAcrossARestart() throws Exception {
        AppScreen screen = Phone.start();
        Phone.key('7');
        assertEquals(7, screen.state);
        assertEquals(5, screen.menuScreen.itemCount);
        Phone.key('1');
        // Row '1' offers three choices, and the first is checked because it is the current one.
        assertEquals(3, screen.menuScreen.itemCount);
        assertTrue(screen.menuScreen.checked[0]);
        Phone.key('#');
        choose(screen, '1', '3');
        // The third size gives a line height of 29 and a bar height of 34, and the content area
        // plus both bars must fill the canvas height exactly.
        assertEquals(29, AppScreen.renderer.lineHeight);
        assertEquals(34, PduTables.barHeight);
        assertEquals(screen.canvas.getHeight(), screen.contentHeight + PduTables.topBarHeight + PduTables.bottomBarHeight);
        choose(screen, '2', '2');
        choose(screen, '3', '1');
        // Choice '1' of row '3' sets the key timeout to 400.
        assertEquals(400, PduTables.keyTimeout);
        Phone.key('#');
        Phone.key('1');
        assertEquals(100, screen.state);
        // After choice '2' of row '2', the editor opens with ctrlCase set.
        assertTrue(screen.editorScreen.ctrlCase);

        screen.session.shutdown();
        // Shutting down and starting again shows that the choices were saved: choice keys '3', '2'
        // and '1' read back as 2, 1 and 0.
        AppScreen again = Phone.start();
        assertEquals(2, PduTables.getSetting((byte) 0));
        assertEquals(1, PduTables.getSetting((byte) 1));
        assertEquals(0, PduTables.getSetting((byte) 10));
        assertEquals(400, PduTables.keyTimeout);
        assertEquals(29, AppScreen.renderer.lineHeight);
        Phone.key('7');
        Phone.key('2');
        assertTrue(again.menuScreen.checked[1]);
    }

    @Test
    public void theMemoryPageAndTheReset() throws Exception {
        AppScreen screen = Phone.start();
        Phone.receive("09121234567", new byte[] {126, -126});
        Phone.waitFor("the message", () -> screen.session.store.store.addScoreA((byte) 0) == 1);
        Phone.key('7');
        // Read before the page opens; the page must show these same figures.
        byte[] progress = screen.session.store.store.getProgress();
        Phone.key('4');
        assertEquals(102, screen.state);
        assertEquals(3, screen.editorScreen.type);
        // Four fill percentages, each written as up to three digits.
        byte[] page = Phone.text(screen);
        assertArrayEquals(new byte[] {121, 123, 123, (byte) (43 + progress[0]), 126}, java.util.Arrays.copyOfRange(page, 62, 67));
        assertEquals(43 + progress[1], page[83]);
        Phone.key('#');
        assertEquals(7, screen.state);

        // Reset: the confirm popup, then every store deleted and the defaults back.
        PduTables.setSetting((byte) 10, (byte) 2);
        Phone.key('5');
        // '5' opens the confirm popup in state 200, and FIRE accepts it.
        assertEquals(200, screen.state);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the settings", () -> Phone.shows(screen, 7));
        assertEquals(1, PduTables.getSetting((byte) 10));
        assertEquals(700, PduTables.keyTimeout);
        assertEquals(0, screen.session.store.store.addScoreA((byte) 0));
        Phone.key('#');
        Phone.key('2');
        Phone.waitFor("the inbox", () -> Phone.shows(screen, 1));
        assertEquals(0, screen.menuScreen.itemCount);
        Phone.key('#');
        Phone.key('6');
        Phone.waitFor("the templates", () -> Phone.shows(screen, 5));
        // The inbox comes back empty, while the templates list is filled again with its 10 items.
        assertEquals(10, screen.menuScreen.itemCount);
    }
}
