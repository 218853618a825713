package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The memory page's fill figures and the settings record of SaveStore. */
public class StoreFiguresTest {

    @Test
    public void fillFiguresFollowEntriesAndChunks() throws Exception {
        SaveStore store = Phone.start().session.store.store;
        store.deleteAll();
        store.appendEntry(SaveStoreTest.message(10, 0), (byte) 1);
        store.appendEntry(SaveStoreTest.message(10, 1), (byte) 1);
        store.appendEntry(SaveStoreTest.message(10, 2), (byte) 2);
        // One long draft: five 55-byte chunks weigh more than its one entry in ten.
        store.appendEntry(SaveStoreTest.message(380, 3), (byte) 3);
        assertArrayEquals(new byte[] {10, 10, 12, 0, 0}, store.getProgress());
    }

    @Test
    public void settingsAreSavedAndLoaded() throws Exception {
        SaveStore store = Phone.start().session.store.store;
        store.deleteAll();
        byte[] settings = new byte[14];
        store.loadState(settings);
        assertArrayEquals(new byte[] {0, 0, 0, 0, -128, -128, -128, -128, 0, 1, 1, 0, 0, 0}, settings);
        assertTrue(store.needsInit);

        PduTables.copyToScratch(settings);
        PduTables.setScratchByte((byte) 0, (byte) 2);
        PduTables.setScratchByte((byte) 10, (byte) 0);
        store.needsInit = false;
        store.addScoreA((byte) 3);
        store.addScoreD((byte) 2);

        SaveStore again = new SaveStore();
        byte[] loaded = new byte[14];
        again.loadState(loaded);
        assertArrayEquals(new byte[] {2, 0, 0, 0, -128, -128, -128, -128, 0, 0, 0, 3, 0, 2}, loaded);
        assertFalse(again.needsInit);
        assertEquals(3, again.addScoreA((byte) 0));
        assertEquals(2, again.addScoreD((byte) 0));
    }
}
