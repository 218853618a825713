package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The folder store's read, remove and append paths, on the running program's record stores. */
public class SaveStoreTest {
    /**
     * One store shared by all tests, so folder contents carry over between them; the third test
     * clears the store first.
     */
    static SaveStore store;

    @BeforeClass
    public static void start() throws Exception {
        store = Phone.start().session.store.store;
    }

    /**
     * The payload depends only on length and seed, so an expected entry can be rebuilt to compare.
     */
    static SmsMessage message(int length, int seed) {
        SmsMessage message = new SmsMessage();
        message.payload = new byte[length];
        message.payload[0] = 126;
        byte[] letters = {-126, -122, -118, -110, 123, -94, -90, -84};
        for (int i = 1; i < length; i++) {
            message.payload[i] = letters[(i + seed) % letters.length];
        }
        message.payloadLength = (short) length;
        message.setAddress("09121234567", true);
        return message;
    }

    static byte[] read(byte folder, int position) {
        SmsMessage entry = store.readEntry(folder, (byte) position);
        return entry == null ? null : Arrays.copyOf(entry.payload, entry.payloadLength);
    }

    @Test
    public void entriesAreReadNewestFirstAndRemovedInPlace() {
        SmsMessage a = message(6, 0), b = message(90, 1), c = message(8, 2), d = message(120, 3);
        store.appendEntry(a, (byte) 3);
        store.appendEntry(b, (byte) 3);
        store.appendEntry(c, (byte) 3);
        // Positions count from 1, newest first.
        assertArrayEquals(c.payload, read((byte) 3, 1));
        assertArrayEquals(b.payload, read((byte) 3, 2));
        assertArrayEquals(a.payload, read((byte) 3, 3));

        store.removeEntry((byte) 3, (byte) 2);
        assertArrayEquals(a.payload, read((byte) 3, 2));
        // Position 0 is no entry: it reads null and sets 135.
        assertNull(read((byte) 3, 0));
        assertEquals(135, store.errorCode);

        // The long entry's chunks went back to the free list and carry the next long entry.
        store.appendEntry(d, (byte) 3);
        assertArrayEquals(d.payload, read((byte) 3, 1));
        assertArrayEquals(c.payload, read((byte) 3, 2));
        // Inserting at position 2 puts b there and moves a down to 3.
        store.insertEntry(b, (byte) 3, (byte) 2);
        assertArrayEquals(b.payload, read((byte) 3, 2));
        assertArrayEquals(a.payload, read((byte) 3, 3));
    }

    @Test
    public void aFullFolderEvictsItsOldestOrRefuses() {
        // Folder 1 keeps its 20 newest without error; seed 0 is evicted.
        for (int i = 0; i < 21; i++) {
            store.appendEntry(message(30, i), (byte) 1);
            assertEquals(0, store.errorCode);
        }
        store.prepareStore((byte) 1);
        assertEquals(21, store.recordCount);
        assertArrayEquals(message(30, 20).payload, read((byte) 1, 1));
        assertArrayEquals(message(30, 1).payload, read((byte) 1, 20));

        for (int i = 0; i < 20; i++) {
            store.appendEntry(message(10, i), (byte) 4);
        }
        // Folder 4 refuses a 21st entry with 134 and keeps seed 19 as newest.
        store.appendEntry(message(10, 20), (byte) 4);
        assertEquals(134, store.errorCode);
        assertArrayEquals(message(10, 19).payload, read((byte) 4, 1));
    }

    /**
     * Bounds the run in case eviction never frees room.
     */
    @Test(timeout = 60000)
    public void longEntriesEvictTheOldestUntilASlotHasRoomAndDeleteAllKeepsPendingOnes() {
        store.deleteAll();
        // Five long outbox entries: each takes one slot's five chunks, so the fifth evicts the
        // oldest; a removed entry gives its own slot's chunks back, so the sixth evicts nothing.
        for (int i = 0; i < 5; i++) {
            store.appendEntry(message(380, i), (byte) 2);
            assertEquals(0, store.errorCode);
        }
        store.removeEntry((byte) 2, (byte) 2);
        store.appendEntry(message(380, 5), (byte) 2);
        // A message longer than a slot's chunks is refused, and evicts nothing.
        store.appendEntry(message(599, 6), (byte) 2);
        assertEquals(134, store.errorCode);
        // Newest first: seed 0 was evicted and seed 3 removed.
        int[] outbox = {5, 4, 2, 1};
        for (int i = 0; i < outbox.length; i++) {
            assertArrayEquals(message(380, outbox[i]).payload, read((byte) 2, i + 1));
        }

        // A short draft replaced by a long one evicts the oldest draft, not itself; a long draft
        // replaced by another long one reuses its own chunks.
        for (int i = 0; i < 4; i++) {
            store.appendEntry(message(380, 10 + i), (byte) 3);
        }
        store.appendEntry(message(6, 20), (byte) 3);
        // Long draft 21 replaces short draft 20 at position 1 and evicts seed 10. Then 22 replaces
        // 13 in its own chunks, leaving 21, 22, 12, 11.
        store.insertEntry(message(380, 21), (byte) 3, (byte) 1);
        assertEquals(0, store.errorCode);
        store.insertEntry(message(380, 22), (byte) 3, (byte) 2);
        int[] drafts = {21, 22, 12, 11};
        for (int i = 0; i < drafts.length; i++) {
            assertArrayEquals(message(380, drafts[i]).payload, read((byte) 3, i + 1));
        }
        store.prepareStore((byte) 3);
        assertEquals(5, store.recordCount);

        // Deleting all outbox entries keeps the one still being sent.
        SmsMessage sending = message(10, 30);
        // A confirmed entry is the one resetGroup keeps.
        sending.setConfirmed(true);
        store.appendEntry(sending, (byte) 2);
        store.appendEntry(message(10, 31), (byte) 2);
        store.resetGroup((byte) 2);
        store.prepareStore((byte) 2);
        assertEquals(2, store.recordCount);
        assertArrayEquals(sending.payload, read((byte) 2, 1));
        // Leaves the store empty for whatever runs next.
        store.deleteAll();
    }
}
