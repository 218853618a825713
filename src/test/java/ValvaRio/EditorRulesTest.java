package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** insertChar: run markers where the script changes, and the length limits. */
public class EditorRulesTest {

    @Test
    public void scriptChangesGetMarkersAndLimitsHold() throws Exception {
        AppScreen screen = Phone.start();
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
    }
}
