/*
 * Exercises AppScreen's input and text rules on one screen that is started once for the whole
 * class. The rules covered are key-to-action mapping, contextual letter shaping, break characters,
 * glyph widths at each text size, menu wrapping, the renderer's line wrapping and caret placement,
 * and list-menu navigation. Every test shares the static screen and its static renderer, so the
 * tests that move the screen to another state or size set it back before they return.
 */
package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenRulesTest {
    /**
     * Shared by every test and set once in start; a test that leaves it in another state can
     * change what the next test sees.
     */
    static AppScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void keysMapToTheirActions() {
        // Paired by index with actions: '0' to '9' give 0 to 9, '#' 10, '*' 11, UP through
        // SOFT_RIGHT 12 to 18, both CLEAR and 8 give 19, -11 gives 21, and 'a' gives -1 because it
        // has no action.
        int[] keys = {'0', '9', '#', '*', Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE,
            Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.CLEAR, 8, -11, 'a'};
        byte[] actions = {0, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 19, 21, -1};
        for (int i = 0; i < keys.length; i++) {
            // The message names the key, so a failure shows which entry of the table broke.
            assertEquals("key " + keys[i], actions[i], screen.mapKey(keys[i]));
        }
    }

    @Test
    public void persianLettersTakeTheirContextualForms() {
        // Sized for the longest call; the shorter calls compare only their own prefix, because
        // bytes from earlier calls stay beyond it.
        byte[] dst = new byte[6];
        // Three four-form letters: initial, medial, final.
        screen.shapeText(new byte[] {-126, -126, -126}, dst, 3);
        // Input -126 comes out as -124 at the start, -123 in the middle and -125 at the end.
        assertArrayEquals(new byte[] {-124, -123, -125}, java.util.Arrays.copyOf(dst, 3));
        // A two-form letter joins the letter before it but not the one after.
        screen.shapeText(new byte[] {-126, -128, -126}, dst, 3);
        // The -128 after a joining letter takes -127, and the -126 after it stands alone,
        // unshaped.
        assertArrayEquals(new byte[] {-124, -127, -126}, java.util.Arrays.copyOf(dst, 3));
        // A space, a marker or an already shaped form breaks the joining and is copied.
        screen.shapeText(new byte[] {126, -126, 123, -126, -125, -126}, dst, 6);
        // Every byte here is either a breaker or stands next to one, so the output equals the
        // input.
        assertArrayEquals(new byte[] {126, -126, 123, -126, -125, -126}, dst);
        // The one-form letter never changes.
        screen.shapeText(new byte[] {-126, -10}, dst, 2);
        assertArrayEquals(new byte[] {-124, -10}, java.util.Arrays.copyOf(dst, 2));
    }

    @Test
    public void breakCharacters() {
        // 123, 124 and 63 count as break characters; 62 and 95 do not.
        assertTrue(screen.isBreakChar((byte) 123) && screen.isBreakChar((byte) 124) && screen.isBreakChar((byte) 63));
        assertFalse(screen.isBreakChar((byte) 62) || screen.isBreakChar((byte) 95));
    }

    @Test
    public void everyKeypadCodeTakesWidthAtEachSize() {
        // Keeps the current size setting so it can be restored at the end, since selectOption
        // changes the shared renderer's widths.
        byte size = PduTables.getSetting((byte) 0);
        for (byte s = 0; s < 3; s++) {
            screen.selectOption(s);
            for (byte[] row : PduTables.keyRows) {
                for (int i = 1; i < row.length; i++) {
                    // charWidths is indexed by the signed code plus 128, so -128 reads slot 0 and
                    // 127 reads slot 255; element 0 of each row is not checked.
                    assertTrue("code " + row[i] + ", size " + s, AppScreen.renderer.charWidths[row[i] + 128] > 0);
                }
            }
        }
        screen.selectOption(size);
    }

    @Test
    public void theMainMenuWrapsBothWays() throws Exception {
        // Puts the main menu on its first item and redraws it, so the key presses below start from
        // a known place.
        screen.state = 0;
        screen.selections[0] = 0;
        screen.applyState();
        Phone.key(Phone.UP);
        // UP from item 0 wraps to item 6, and DOWN from there wraps back to 0.
        assertEquals(6, screen.selections[0]);
        Phone.key(Phone.DOWN);
        assertEquals(0, screen.selections[0]);
        Phone.key('7');
        assertEquals(7, screen.state);
    }

    @Test
    public void theRendererWrapsToTheImageAndPlacesRunsByTheirWholeWidth() throws Exception {
        TextRenderer renderer = AppScreen.renderer;
        byte[] words = new byte[200];
        for (int i = 0; i < words.length; i++) {
            // Every sixth byte is 123, a break character, so the text splits into runs of five
            // -126 letters that can wrap.
            words[i] = i % 6 == 5 ? 123 : (byte) -126;
        }
        words[0] = 126;
        // A one-line image ends the text on its first line; a taller one takes the next lines.
        for (int lines = 1; lines <= 3; lines += 2) {
            // Counts the line drawn by setContent as the first, then adds one for each
            // drawNextLine that returns true.
            int drawn = 1;
            draw(renderer, words, lines * renderer.lineHeight, true, -1);
            while (renderer.drawNextLine()) {
                drawn++;
            }
            assertEquals(lines == 1, drawn == 1);
        }
        // A left-to-right run with a smiley inside, after a Persian letter, ends where the letter
        // begins.
        byte[] mixed = {126, -126, 121, 43, 122, 35, 44, 45};
        draw(renderer, mixed, renderer.lineHeight, false, 1);
        renderer.drawNextLine();
        int letter = renderer.caretX;
        draw(renderer, mixed, renderer.lineHeight, false, 7);
        renderer.drawNextLine();
        // Switched off so that later draws in other tests do not keep updating the caret.
        renderer.trackCaret = false;
        assertEquals(letter, renderer.caretX);
    }

    private static void draw(TextRenderer renderer, byte[] text, int height, boolean wrapping, int caret) throws Exception {
        // Polls every 50 ms until the renderer's lock is granted, so the text is never set while
        // the lock is held elsewhere.
        while (!renderer.acquireLock(true)) {
            Thread.sleep(50);
        }
        // A negative caret turns caret tracking off.
        renderer.trackCaret = caret >= 0;
        renderer.caretIndex = caret;
        renderer.setContent(text, (short) 0, (short) text.length, 0xFFFFFF, javax.microedition.lcdui.Image.createImage(120, height),
            (short) 120, (short) height, (byte) 1, (byte) 0, wrapping, true);
    }

    @Test
    public void leftOnTheBottomRowOfAScrolledMenuStaysInItsColumn() throws Exception {
        screen.state = 100;
        screen.applyState();
        Phone.key(Phone.SOFT_LEFT);
        // SOFT_LEFT from state 100 opens menu state 500, which must hold more items than fit on
        // the screen, so it scrolls.
        assertEquals(500, screen.state);
        PageGrid menu = screen.listScreen;
        assertTrue(menu.itemCount > menu.visibleRows);
        // visibleRows - 1 presses of DOWN move the cursor onto the last visible row.
        for (int i = 1; i < menu.visibleRows; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.LEFT);
        assertEquals(menu.visibleRows - 1, menu.cursorRow);
        assertEquals(0, menu.cursorCol);
        // Returns to the main menu for the tests that follow.
        screen.state = 0;
        screen.applyState();
    }

    @Test
    public void aListClearedDuringItsPaintIsClearedAfterIt() throws Exception {
        screen.state = 0;
        screen.applyState();
        Phone.settle();
        assertEquals(null, Phone.clearedMidFrame(() -> screen.menuScreen.paint(), () -> screen.menuScreen.reset()));
        // Redraws the main menu after the list was reset inside the check.
        screen.applyState();
    }
}
