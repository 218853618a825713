package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** insertChar: run markers where the script changes, and the length limits; loading text and the caret's language. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorRulesTest {
    /**
     * Shared by both tests, which run in name order on one started MIDlet.
     */
    static AppScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void scriptChangesGetMarkersAndLimitsHold() throws Exception {
        Phone.key('1');
        TextEditor editor = screen.editorScreen;
        editor.insertChar(editor.scratchPos, (byte) -126, true);
        editor.insertChar(editor.scratchPos, (byte) 123, true);
        editor.insertChar(editor.scratchPos, (byte) -9, true);
        editor.insertChar(editor.scratchPos, (byte) 123, true);
        editor.insertChar(editor.scratchPos, (byte) 43, true);
        editor.insertChar(editor.scratchPos, (byte) 44, true);
        // A word is checked once: the second digit needs no marker of its own.
        assertArrayEquals(new byte[] {126, -126, 123, 127, -9, 123, 121, 43, 44}, Phone.text(screen));

        // With charCount at 599 the insert is refused in state 100. In state 101 the limit is
        // lower: 199 is refused and 198 accepted, taking the length from 9 to 10.
        editor.charCount = 599;
        editor.insertChar(editor.scratchPos, (byte) 45, true);
        assertEquals(9, editor.textLength);
        screen.state = 101;
        editor.charCount = 199;
        editor.insertChar(editor.scratchPos, (byte) 45, true);
        assertEquals(9, editor.textLength);
        editor.charCount = 198;
        editor.insertChar(editor.scratchPos, (byte) 45, true);
        assertEquals(10, editor.textLength);

        // A long insertion between two frames stops at the limit too.
        screen.state = 100;
        // 700 letters inserted into a 10-byte text stop when the text reaches 599 bytes.
        byte[] letters = new byte[700];
        Arrays.fill(letters, (byte) -126);
        editor.insertChars(editor.scratchPos, letters, 0, letters.length);
        assertEquals(599, editor.textLength);
    }

    @Test
    public void theCaretAndLoadingKeepTextAndLanguage() throws Exception {
        TextEditor editor = screen.editorScreen;
        screen.state = 100;
        screen.applyState();
        // Down inside Latin text that follows Persian keeps the mode of the nearest letter.
        editor.config(null, null, new byte[] {126, -126, -122, 127, 20, 21}, 0, 6, true);
        editor.chrNum = 2;
        // Waits for layout to finish so DOWN acts on the laid-out text.
        Phone.waitFor("the text laid out", () -> !editor.refresh);
        Phone.key(Phone.DOWN);
        assertEquals(2, editor.chrNum);

        // Content is read from its offset.
        byte[] content = {9, 9, 9, 126, -110, -94};
        editor.config(null, null, content, 3, 3, true);
        assertArrayEquals(new byte[] {126, -110, -94}, Phone.text(screen));

        // A text longer than the buffer is shaped again without a new load.
        byte[] longText = new byte[700];
        Arrays.fill(longText, (byte) -126);
        longText[0] = 126;
        editor.config(null, null, longText, 0, longText.length, true);
        editor.reload(false);
        assertEquals(700, editor.textLength);

        // The view's layout, with sender and date lines, gives the text image its smaller size.
        editor.config(new byte[] {126}, new byte[] {126}, content, 3, 3, true);
        assertEquals(2, editor.type);
        assertEquals(editor.txtHeight, editor.controlImg.getHeight());

        // Released while a frame waits for the renderer, the editor drops its buffers after it.
        screen.canvas.stop();
        Phone.settle();
        editor.refresh = true;
        // null means render threw nothing although release ran while it waited.
        assertEquals(null, Phone.clearedMidFrame(() -> editor.render(), () -> editor.release()));
        // Restarts the view for whatever runs next.
        screen.applyState();
    }
}
