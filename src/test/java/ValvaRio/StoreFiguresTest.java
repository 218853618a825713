package ValvaRio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The memory page's fill figures of SaveStore. */
public class StoreFiguresTest {

    @Test
    public void fillFiguresFollowEntriesAndChunks() throws Exception {
        SaveStore store = Phone.start().session.store.store;
        // The store is emptied first so the figures count only the four entries added here.
        store.deleteAll();
        store.appendEntry(SaveStoreTest.message(10, 0), (byte) 1);
        store.appendEntry(SaveStoreTest.message(10, 1), (byte) 1);
        store.appendEntry(SaveStoreTest.message(10, 2), (byte) 2);
        // One long draft: five 55-byte chunks of the drafts' twenty weigh more than its one entry
        // in ten.
        store.appendEntry(SaveStoreTest.message(380, 3), (byte) 3);
        assertArrayEquals(new byte[] {10, 10, 25, 0, 0}, store.getProgress());
    }
}
