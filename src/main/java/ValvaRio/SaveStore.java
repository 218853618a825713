/*
 * Persists message entries in MIDP record stores. PR0 holds one settings record. PR1 to PR5 are
 * index stores whose record 1 counts the entries and the chunks used per slot. PR6 to PR23 are
 * chunk stores, four behind each index store and two behind store 5, each with a free-list table
 * in record 1 and 55-byte chunks after it. Entry n of an index store sits in record n + 1 and
 * holds its length, an address and timestamp in stores 1, 2 and 4, a 15-byte text head and a flag
 * word that names its slot and first chunk. appendEntry and insertEntry serialise an SmsMessage,
 * evict the oldest entries of stores 1 to 3 when room runs out, and take chunks through
 * allocateChain. readEntry, removeEntry, prepareStore and resetGroup read the same layout back,
 * with readChain and freeChain following and returning chains, all through the shared
 * recordBuffer, selectedIndices and errorCode.
 */
package ValvaRio;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Two-byte values are written as value / 256 - 128 then value % 256 - 128, and read back by adding
 * 128 to each byte; header counts and chunk tables are plain bytes. The entry methods are
 * synchronized on the instance because they share buffers, handles and errorCode; saveState,
 * loadState, deleteAll, closeAll, release and getProgress are not synchronized.
 */
public final class SaveStore {

    /**
     * Shared scratch buffer for every record operation. Headers are read at offset 0, entry
     * records at offset 10, an outgoing PDU is built from offset 55 and its chunks start at 70, so
     * these regions must not overlap. prepareStore needs 40 bytes, and the other entry methods
     * make it at least 450.
     */
    volatile public byte[] recordBuffer;
    /**
     * Filled by prepareStore with the text previews of one store's entries, newest first, each
     * followed by a byte of value 123.
     */
    volatile public byte[] dataBuffer;
    /**
     * Handles indexed by store number: 0 is PR0, 1 to 5 are the index stores and 6 to 23 the chunk
     * stores. A null slot means closed, and methods reopen stores on demand.
     */
    volatile public RecordStore[] stores;
    /**
     * offsets[i] and offsets[i + 1] bound preview i in dataBuffer, including its trailing
     * separator. offsets[0] is never written, so it stays 0.
     */
    volatile public short[] offsets;
    /**
     * Kind code per preview, set by prepareStore: 13 or 14 for store 1 by flag bit 0, 15, 16 or 17
     * for store 2, and 18, 19 and 20 for stores 3, 4 and 5.
     */
    volatile public byte[] slotKinds;
    /**
     * Result of the last operation: 0 on success, 131 when opening a store or the state record
     * fails, 132 when closing fails, 133 when reading or writing records fails, 134 when an entry
     * does not fit, and 135 when the range check rejects a position or index.
     */
    volatile public int errorCode;
    /**
     * One more than the entry count, set by prepareStore.
     */
    volatile public short recordCount;
    /**
     * Maximum entries per index store 1 to 5. A store with capacity c and s slots gives each slot
     * a chunk store of c * 2 / s chunks, e.g. 20 * 2 / 4 = 10 for store 1 and 10 * 2 / 2 = 10 for
     * store 5.
     */
    volatile public byte[] capacities = new byte[] {0, 20, 10, 10, 20, 10};
    /**
     * Chunk stores behind each index store. Slot t of store k is store 5 + (k - 1) * 4 + t, so
     * slot 3 of store 2 is store 12.
     */
    volatile public byte[] slotCounts = new byte[] {0, 4, 4, 4, 4, 2};
    /**
     * Chunk lists passed between the chain helpers. allocateChain fills it from index 0, while
     * readChain puts the count at index 0 and the chunks from index 1, the form freeChain reads.
     */
    volatile public byte[] selectedIndices = new byte[8];
    /**
     * Set by loadState when PR0 is created. prepareStore(5) then seeds store 5 once, and saveState
     * writes the flag as setting 9.
     */
    boolean needsInit = false;
    /**
     * Scores A, C and D are mirrored in settings 11, 12 and 13; scoreB lives only in memory.
     */
    byte scoreA = 0;
    byte scoreB = 0;
    byte scoreC = 0;
    byte scoreD = 0;

    /**
     * The array covers PR0 through PR23. needsInit stays false until loadState finds no settings
     * record.
     */
    public SaveStore() {
        stores = new RecordStore[24];
        needsInit = false;
    }

    /**
     * Adds delta with a floor of 0. The byte sum wraps, so 127 + 1 becomes -128 and is clamped to
     * 0. A non-zero delta stores the result as setting 11 and saves all settings, which opens and
     * closes PR0.
     */
    final synchronized byte addScoreA(byte delta) {
        scoreA += delta;
        if (scoreA < 0) {
            scoreA = 0;
        }
        if (delta != 0) {
            PduTables.setSetting((byte)11, scoreA);
            saveState();
        }
        return scoreA;
    }

    /**
     * Same clamping as addScoreA, but nothing is saved; this matches loadState, which always
     * starts scoreB at 0.
     */
    final synchronized byte addScoreB(byte delta) {
        scoreB += delta;
        if (scoreB < 0) {
            scoreB = 0;
        }
        return scoreB;
    }

    /**
     * Same as addScoreA, stored as setting 12; removeEntry lowers it for store 2 entries whose
     * flag bit 0 is clear.
     */
    final synchronized byte addScoreC(byte delta) {
        scoreC += delta;
        if (scoreC < 0) {
            scoreC = 0;
        }
        if (delta != 0) {
            PduTables.setSetting((byte)12, scoreC);
            saveState();
        }
        return scoreC;
    }

    /**
     * Same as addScoreA, stored as setting 13. appendEntry adds 1 and removeEntry subtracts 1 for
     * each store 3 entry.
     */
    final synchronized byte addScoreD(byte delta) {
        scoreD += delta;
        if (scoreD < 0) {
            scoreD = 0;
        }
        if (delta != 0) {
            PduTables.setSetting((byte)13, scoreD);
            saveState();
        }
        return scoreD;
    }

    /**
     * Loads the previews and kind codes of every entry in one index store into dataBuffer, offsets
     * and slotKinds, leaving the store open.
     */
    public final synchronized void prepareStore(byte storeId) {
        this.errorCode = 0;
        // Seeding runs only for store 5 and before the handle is checked. appendEntry closes store
        // 5 after each append, so the store is reopened below.
        if (this.needsInit && storeId == 5) {
            this.seedRecords();
        }
        if (this.stores[storeId] == null) {
            this.openStore(storeId);
        }
        if (this.errorCode != 0) {
            return;
        }
        // 40 bytes hold the header at 0 and an entry record of at most 30 bytes read at offset 10.
        if (this.recordBuffer == null || this.recordBuffer.length < 40) {
            this.recordBuffer = new byte[40];
        }
        try {
            this.stores[storeId].getRecord(1, this.recordBuffer, 0);
            // Byte 0 of the header is the entry count. The caches are only grown, never shrunk.
            // dataBuffer is replaced only when below 26 bytes per entry, and then gets 44 per
            // entry.
            if (this.dataBuffer == null
                    || this.dataBuffer.length < 26 * recordBuffer[0]) {
                this.dataBuffer = null;
                this.dataBuffer = new byte[44 * recordBuffer[0]];
            }
            if (this.offsets == null || this.offsets.length < recordBuffer[0] + 1) {
                this.offsets = null;
                this.offsets = new short[recordBuffer[0] + 1];
            }
            if (this.slotKinds == null || this.slotKinds.length < recordBuffer[0]) {
                this.slotKinds = null;
                this.slotKinds = new byte[recordBuffer[0]];
            }
            SmsMessage indexBuf = new SmsMessage();
            // base is where the 15-byte text head sits in recordBuffer: after the 2-byte length at
            // 10 and 11, plus a 6-byte address and 5-byte timestamp in stores 1, 2 and 4 (10 + 2 +
            // 11 = 23), or 12 otherwise.
            int base = storeId == 1 || storeId == 2 || storeId == 4 ? 23 : 12;
            int kind = 0;
            // Base kind per store; for stores 1 and 2 it is adjusted by flag bits below.
            switch (storeId) {
                case 3:
                    kind = 18;
                    break;
                case 4:
                    kind = 19;
                    break;
                case 5:
                    kind = 20;
                    break;
                case 1:
                    kind = 13;
                    break;
                case 2:
                    kind = 16;
            }
            // Entries are read newest first: i = 0 reads record count + 1, which holds entry index
            // count. With 3 entries, records 4, 3 and 2 are read.
            for (int i = 0; i < this.recordBuffer[0]; ++i) {
                offsets[i + 1] = offsets[i];
                stores[storeId].getRecord(recordBuffer[0] + 1 - i, this.recordBuffer, 10);
                // Stored text length. Only the first 15 bytes are inline, so at most 15 are parsed
                // for the preview.
                int length = this.recordBuffer[10] + 128 << 8 | this.recordBuffer[11] + 128;
                int slot0 = this.recordBuffer[base + 11] + 128;
                int slot1 = this.recordBuffer[base + 13] + 128;
                int slot2 = this.recordBuffer[base + 14] + 128;
                int slot3 = this.recordBuffer[base + 12] + 128;
                // When the top bits of head bytes 11, 13 and 14 combine to 27 and those of bytes
                // 12 and 13 do not, those three bytes have their top bits cleared. The values are
                // taken mod 32, 128 and 128 unbiased. This changes recordBuffer only; the stored
                // record is not rewritten.
                if (slot0 / 128 + slot1 / 128 * 2 + slot2 / 32 * 4 == 27
                        && slot3 / 32 + slot1 / 32 % 4 * 8 != 27) {
                    this.recordBuffer[base + 14] = (byte) ((this.recordBuffer[base + 14] + 128) % 32 - 128);
                    this.recordBuffer[base + 13] = (byte) ((this.recordBuffer[base + 13] + 128) % 128 - 128);
                    this.recordBuffer[base + 11] = (byte) ((this.recordBuffer[base + 11] + 128) % 128 - 128);
                }
                // indexBuf is reused for every entry. A payload of length 0 or 1 adds nothing to
                // dataBuffer but still gets a separator.
                indexBuf.setContent(this.recordBuffer, base, length > 15 ? 15 : length);
                System.arraycopy(indexBuf.payload, 0, this.dataBuffer,
                        this.offsets[i + 1],
                        indexBuf.payloadLength > 1 ? (int) indexBuf.payloadLength : 0);
                this.offsets[i + 1] += (short) (indexBuf.payloadLength > 1 ? indexBuf.payloadLength : 0);
                this.dataBuffer[this.offsets[i + 1]] = 123;
                this.offsets[i + 1]++;
                // In stores 1 and 2, flag bit 0 picks kind when set or kind + 1 when clear. In
                // store 2, a set bit 1 overrides the kind with 15.
                int flags = (this.recordBuffer[base + 15] + 128) * 256
                        + this.recordBuffer[base + 16] + 128;
                int tag = flags % 4;
                this.slotKinds[i] = (byte) kind;
                if (storeId < 3) {
                    if (tag % 2 != 0) {
                        this.slotKinds[i] = (byte) kind;
                    } else {
                        this.slotKinds[i]++;
                    }
                    if (storeId == 2) {
                        int r = flags % 4 / 2;
                        if (r != 0) {
                            this.slotKinds[i] = 15;
                        }
                    }
                }
            }
            // One more than the number of previews, matching the minimum length of offsets.
            this.recordCount = (short) (this.recordBuffer[0] + 1);
        } catch (Exception e) {
            this.errorCode = 133;
        }
    }

    /**
     * Appends a message as the newest entry of an index store. The text beyond 15 bytes is spread
     * over chunks in the emptiest slot, and the store's oldest entries are evicted first when
     * needed.
     */
    public final synchronized void appendEntry(SmsMessage entry, byte storeId) {
        this.errorCode = 0;
        if (this.stores[storeId] == null) {
            this.openStore(storeId);
        }
        // openStore sets errorCode to 0 on success, so this catches only a failed open.
        if (this.errorCode != 0) {
            return;
        }
        // 450 bytes hold the header, the record built after it, the PDU from offset 55 and its
        // chunks from offset 70.
        if (this.recordBuffer == null || this.recordBuffer.length < 450) {
            this.recordBuffer = null;
            this.recordBuffer = new byte[450];
        }
        try {
            this.stores[storeId].getRecord(1, this.recordBuffer, 0);
            // A full store drops its oldest entry in stores 1 to 3, while stores 4 and 5 refuse
            // with 134. removeEntry closes the store, so it is reopened and the header reread.
            if (this.recordBuffer[0] == this.capacities[storeId]) {
                if (storeId != 1 && storeId != 2 && storeId != 3) {
                    this.errorCode = 134;
                    return;
                }
                this.removeEntry(storeId, this.recordBuffer[0]);
                this.openStore(storeId);
                this.stores[storeId].getRecord(1, this.recordBuffer, 0);
            }
            short bestSlot = 2;
            short bestUsed = (short) this.capacities[storeId];
            // Picks the slot with the fewest used chunks. Ties go to the lowest slot, and slot 2
            // remains if no slot is below capacity.
            for (short j = 1; j <= this.slotCounts[storeId]; ++j) {
                if (this.recordBuffer[j] < bestUsed) {
                    bestUsed = (short) this.recordBuffer[j];
                    bestSlot = j;
                }
            }
            // writePdu puts the serialised entry at offset 55 and returns its length. The first 15
            // bytes stay inline in the record, and the rest goes into 55-byte chunks.
            int pdu = entry.writePdu(this.recordBuffer, 55);
            // For pdu = 100, 85 bytes remain, giving 85 / 55 + 1 = 2 chunks. Any pdu of 15 or less
            // gives 0, since the integer division truncates toward zero.
            short chunks = (short) ((pdu - 15) % 55 > 0 ? (pdu - 15) / 55 + 1
                    : (pdu - 15) / 55);
            // Each slot's chunk store has capacity * 2 / slotCounts chunks. While the emptiest
            // slot cannot take the whole message, the oldest entry is evicted and the emptiest
            // slot found again, but only in stores 1 to 3, while they hold an entry and when a
            // slot could ever take the message; otherwise the append fails with 134.
            while (chunks > this.capacities[storeId] * 2 / this.slotCounts[storeId]
                    - bestUsed) {
                if (storeId != 1 && storeId != 2 && storeId != 3 || this.recordBuffer[0] == 0
                        || chunks > this.capacities[storeId] * 2 / this.slotCounts[storeId]) {
                    this.errorCode = 134;
                    return;
                }
                // removeEntry closes the index store, so it is reopened and the header reread
                // before the slots are compared again.
                this.removeEntry(storeId, this.recordBuffer[0]);
                this.openStore(storeId);
                this.stores[storeId].getRecord(1, this.recordBuffer, 0);
                // bestUsed carries over between rounds, so the chosen slot changes only when
                // another slot becomes strictly emptier after an eviction.
                for (short j = 1; j <= this.slotCounts[storeId]; ++j) {
                    if (this.recordBuffer[j] < bestUsed) {
                        bestUsed = (short) this.recordBuffer[j];
                        bestSlot = j;
                    }
                }
            }
            // The record is built right after the header bytes that share recordBuffer, from
            // offset slotCounts + 1. It holds the PDU length, then the address and timestamp for
            // stores 1, 2 and 4, then the 15-byte head and 2 flag bytes. For store 1 it spans 5 to
            // 34, which is 30 bytes; for store 3 it spans 5 to 23, which is 19 bytes.
            short targetIdx = bestSlot;
            // The new entry gets index count + 1, stored in record count + 2, because record 1 is
            // the header.
            short writePos = (short) (this.recordBuffer[0] + 2);
            short offset = (short) (1 + this.slotCounts[storeId]);
            short lowPos = (short) (offset + 1);
            this.recordBuffer[offset] = (byte) (pdu / 256 - 128);
            short cursor = (short) (lowPos + 1);
            this.recordBuffer[lowPos] = (byte) (pdu % 256 - 128);
            if (storeId == 1 || storeId == 2 || storeId == 4) {
                entry.packAddress(this.recordBuffer, cursor);
                short stampPos = (short) (cursor + 6);
                System.arraycopy(entry.timestamp, 0,
                        this.recordBuffer, stampPos, 5);
                cursor = (short) (stampPos + 5);
            }
            // The head is the first 15 PDU bytes, so the chunks written from offset 70 continue it
            // exactly.
            System.arraycopy(this.recordBuffer, 55, this.recordBuffer,
                    cursor, pdu > 15 ? 15 : pdu);
            cursor = (short) (cursor + 15);
            // allocateChain fills selectedIndices from index 0 with free chunk numbers from the
            // target slot's chunk store and leaves that store open for the writes below.
            if (chunks != 0) {
                this.allocateChain((byte) (5 + (storeId - 1) * 4 + targetIdx),
                        (byte) chunks, (byte) ((int) this.capacities[storeId] * 2 / (int) this.slotCounts[storeId]));
            }
            int chunkOffset = 70;
            // Chunk number c lives in record c + 1 of the chunk store, after its free-list table
            // in record 1.
            for (int k = 0; k < chunks; ++k) {
                this.stores[5 + (storeId - 1) * 4 + targetIdx].setRecord(
                        this.selectedIndices[k] + 1,
                        this.recordBuffer, chunkOffset, 55);
                chunkOffset += 55;
            }
            // A successful close also sets errorCode back to 0.
            this.closeStore((byte) (5 + (storeId - 1) * 4 + targetIdx));
            // The flag word records the slot and the first chunk so that readEntry and removeEntry
            // can find the chain. With no chunks, selectedIndices[0] holds an older value, but
            // chains are only followed when the length exceeds 15.
            int flags = SaveStore.encodeSlot(entry.flags,
                    (byte) targetIdx, this.selectedIndices[0], storeId);
            this.recordBuffer[cursor] = (byte) (flags / 256 - 128);
            short recLen = (short) (cursor + 2);
            this.recordBuffer[cursor + 1] = (byte) (flags % 256 - 128);
            // Writes only the record bytes, skipping the header at the front of the buffer.
            this.stores[storeId].setRecord(writePos, this.recordBuffer,
                    this.slotCounts[storeId] + 1,
                    (short) (recLen - (this.slotCounts[storeId] + 1)));
            // The header is saved after the record: the count rises by 1, and the slot's used
            // chunks by the chunk count. For example, 2 chunks in slot 3 raise recordBuffer[3] by
            // 2.
            this.recordBuffer[0]++;
            this.recordBuffer[targetIdx] += (byte) chunks;
            this.stores[storeId].setRecord(1, this.recordBuffer, 0,
                    this.slotCounts[storeId] + 1);
            // entryIndex is the index counted from the oldest, not the position readEntry takes.
            entry.storeId = storeId;
            entry.entryIndex = this.recordBuffer[0];
            // Only store 3 raises a score on append.
            if (storeId == 3) {
                this.addScoreD((byte) 1);
            }
            this.closeStore(storeId);
        } catch (InvalidRecordIDException e) {
            this.errorCode = 133;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 133;
        } catch (RecordStoreException e) {
            this.errorCode = 133;
        }
    }

    /**
     * Replaces the entry at a position counted from the newest, keeping its index, so the count
     * and scores are unchanged. The old chain is freed before room is sought so its chunks can be
     * reused.
     */
    public final synchronized void insertEntry(SmsMessage entry, byte storeId, byte slot) {
        this.errorCode = 0;
        if (this.stores[storeId] == null) {
            this.openStore(storeId);
            if (this.errorCode != 0) {
                return;
            }
        }
        if (this.recordBuffer == null || this.recordBuffer.length < 450) {
            this.recordBuffer = null;
            this.recordBuffer = new byte[450];
        }
        try {
            this.stores[storeId].getRecord(1, this.recordBuffer, 0);
            // Position 1 is the newest: with 4 entries, slot 1 gives index 4 and slot 4 gives
            // index 1. A position below 1 gives an index above the count and fails with 135.
            byte idx = (byte) (this.recordBuffer[0] + 1 - slot);
            if (this.recordBuffer[0] < idx) {
                this.errorCode = 135;
                return;
            }
            // The old record supplies its length and flag word, which name its slot and chain
            // head.
            this.stores[storeId].getRecord(idx + 1, this.recordBuffer, 10);
            int textLength = (this.recordBuffer[10] + 128 << 8)
                    + this.recordBuffer[11] + 128;
            byte fieldBase = storeId == 1 || storeId == 2 || storeId == 4
                    ? (byte) 23 : 12;
            byte oldFlagsPos = (byte) (fieldBase + 15);
            int oldFlags = (this.recordBuffer[oldFlagsPos] + 128) * 256
                    + this.recordBuffer[oldFlagsPos + 1] + 128;
            short freedSlots = 0;
            // An entry of 15 bytes or less has no chain, so nothing is freed.
            if (textLength > 15) {
                freedSlots = this.freeChain((byte) (5 + (storeId - 1) * 4 + oldFlags / 4 % 8),
                        (byte) (oldFlags / 32 % 16));
            }
            // The freed count comes off the old slot's usage, and the header is saved before new
            // room is sought.
            this.recordBuffer[oldFlags / 4 % 8] -= (byte) freedSlots;
            this.stores[storeId].setRecord(1, this.recordBuffer, 0,
                    this.slotCounts[storeId] + 1);
            short bestSlot = 2;
            short bestUsed = (short) this.capacities[storeId];
            for (short j = 1; j <= this.slotCounts[storeId]; ++j) {
                if (this.recordBuffer[j] < bestUsed) {
                    bestUsed = (short) this.recordBuffer[j];
                    bestSlot = j;
                }
            }
            int pdu = entry.writePdu(this.recordBuffer, 55);
            // The eviction loop below removes the oldest entry other than the one being replaced,
            // which moves down by one index when it was not the oldest; the emptiest slot is then
            // found again. A message no slot could ever take evicts nothing.
            short chunks = (short) ((pdu - 15) % 55 > 0 ? (pdu - 15) / 55 + 1
                    : (pdu - 15) / 55);
            while (chunks > this.capacities[storeId] * 2 / this.slotCounts[storeId]
                    - bestUsed) {
                // A count of 1 means only the entry being replaced is left, so nothing can be
                // evicted.
                if (storeId != 1 && storeId != 2 && storeId != 3 || this.recordBuffer[0] == 1
                        || chunks > this.capacities[storeId] * 2 / this.slotCounts[storeId]) {
                    this.errorCode = 134;
                    return;
                }
                // Position count evicts index 1. When index 1 is the entry being replaced,
                // position count - 1 evicts index 2 instead.
                this.removeEntry(storeId, (byte) (idx == 1 ? this.recordBuffer[0] - 1 : this.recordBuffer[0]));
                if (idx > 1) {
                    idx--;
                }
                this.openStore(storeId);
                this.stores[storeId].getRecord(1, this.recordBuffer, 0);
                for (short j = 1; j <= this.slotCounts[storeId]; ++j) {
                    if (this.recordBuffer[j] < bestUsed) {
                        bestUsed = (short) this.recordBuffer[j];
                        bestSlot = j;
                    }
                }
            }
            short targetIdx = bestSlot;
            // The new record overwrites record idx + 1, the one the old entry held.
            short writePos = (short) idx;
            short offset = (short) (1 + this.slotCounts[storeId]);
            short lowPos = (short) (offset + 1);
            this.recordBuffer[offset] = (byte) (pdu / 256 - 128);
            short cursor = (short) (lowPos + 1);
            this.recordBuffer[lowPos] = (byte) (pdu % 256 - 128);
            if (storeId == 1 || storeId == 2 || storeId == 4) {
                entry.packAddress(this.recordBuffer, cursor);
                short stampPos = (short) (cursor + 6);
                System.arraycopy(entry.timestamp, 0,
                        this.recordBuffer, stampPos, 5);
                cursor = (short) (stampPos + 5);
            }
            // The inline 15-byte text head is the start of the PDU at offset 55, as in appendEntry,
            // so that the chunks continue it.
            System.arraycopy(this.recordBuffer, 55, this.recordBuffer, cursor, pdu > 15 ? 15 : pdu);
            short flagsPos = (short) (cursor + 15);
            if (chunks != 0) {
                this.allocateChain((byte) (5 + (storeId - 1) * 4 + targetIdx),
                        (byte) chunks, (byte) ((int) this.capacities[storeId] * 2 / (int) this.slotCounts[storeId]));
            }
            int chunkOffset = 70;
            for (int k = 0; k < chunks; ++k) {
                this.stores[5 + (storeId - 1) * 4 + targetIdx].setRecord(
                        this.selectedIndices[k] + 1,
                        this.recordBuffer, chunkOffset, 55);
                chunkOffset += 55;
            }
            this.closeStore((byte) (5 + (storeId - 1) * 4 + targetIdx));
            int flags = SaveStore.encodeSlot(entry.flags,
                    (byte) targetIdx, this.selectedIndices[0], storeId);
            this.recordBuffer[flagsPos] = (byte) (flags / 256 - 128);
            short recLen = (short) (flagsPos + 2);
            this.recordBuffer[flagsPos + 1] = (byte) (flags % 256 - 128);
            this.stores[storeId].setRecord(writePos + 1, this.recordBuffer,
                    this.slotCounts[storeId] + 1,
                    (short) (recLen - (this.slotCounts[storeId] + 1)));
            // Only the slot usage changes in the header; the count stays because the record is
            // replaced in place.
            this.recordBuffer[targetIdx] += (byte) chunks;
            this.stores[storeId].setRecord(1, this.recordBuffer, 0,
                    this.slotCounts[storeId] + 1);
            this.closeStore(storeId);
        } catch (InvalidRecordIDException e) {
            this.errorCode = 133;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 133;
        } catch (RecordStoreException e) {
            this.errorCode = 133;
        }
    }

    // Packs the chain head (from bit 5), the slot (bits 2-4) and the store's flag bits (bits 0-1).
    private static synchronized int encodeSlot(int flags, byte slot,
            byte chainHead, byte storeId) {
        // Example for store 1 with flags 3, slot 2 and chain head 4: 4 * 32 + 2 * 4 + 3 = 139,
        // written as the bytes -128 and 11.
        int base = 0;
        // Store 1 keeps flag bits 0 and 1, store 2 keeps bit 1 and moves bit 2 to bit 0, and
        // stores 3 to 5 keep no flag bits. Any other store yields 0.
        switch (storeId) {
            case 3: 
            base = chainHead * 32 + slot * 4;
            break;
            case 2: 
            base = chainHead * 32 + slot * 4 + flags % 4 / 2 * 2 + flags / 4 % 2;
            break;
            case 1: 
            base = chainHead * 32 + slot * 4 + flags % 4;
            break;
            case 5: 
            base = chainHead * 32 + slot * 4;
            break;
            case 4: 
            base = chainHead * 32 + slot * 4;
        }
        return base;
    }

    /**
     * Returns the entry at a position counted from the newest, rebuilding its text from the inline
     * head and its chunk chain. On failure it returns null with errorCode set.
     */
    public final synchronized SmsMessage readEntry(byte storeType, byte position) {
        this.errorCode = 0;
        if (this.stores[storeType] == null) {
            this.openStore(storeType);
            if (this.errorCode != 0) {
                return null;
            }
        }
        if (this.recordBuffer == null || this.recordBuffer.length < 450) {
            this.recordBuffer = null;
            this.recordBuffer = new byte[450];
        }
        try {
            this.stores[storeType].getRecord(1, this.recordBuffer, 0);
            // Same mapping as insertEntry: with 4 entries, position 1 reads index 4 from record 5.
            byte index = (byte) (this.recordBuffer[0] + 1 - position);
            if (this.recordBuffer[0] < index) {
                this.errorCode = 135;
                return null;
            }
            this.stores[storeType].getRecord(index + 1, this.recordBuffer, 10);
            int len = (this.recordBuffer[10] + 128 << 8)
                    + this.recordBuffer[11] + 128;
            SmsMessage entry = new SmsMessage();
            // offset tracks the head: 12 for stores 3 and 5, or 23 after the address at 12 and the
            // timestamp at 18 for stores 1, 2 and 4.
            int offset = 12;
            if (storeType == 1 || storeType == 2 || storeType == 4) {
                entry.setAddressFromBytes(this.recordBuffer, 12, 6);
                System.arraycopy(this.recordBuffer, 18, entry.timestamp,
                        0, 5);
                offset = 23;
            }
            // The head is copied to 50 so that chunks read from 65 follow it directly and
            // setContent sees one run of len bytes. The record at 10 stays intact for the
            // write-back.
            System.arraycopy(this.recordBuffer, offset, this.recordBuffer,
                    50, 15);
            offset += 15;
            int flags = (this.recordBuffer[offset] + 128) * 256
                    + this.recordBuffer[offset + 1] + 128;
            // In store 1 the low flag bit marks a read entry. Reading an unread one sets it and
            // lowers scoreA; the entry is marked urgent, and the flags are written back below.
            if (storeType == 1) {
                if (flags % 2 == 0) {
                    ++flags;
                    this.addScoreA((byte) -1);
                }
                if ((flags & 1) == 1) {
                    entry.setUrgent(true);
                }
            } else if (storeType == 2) {
                // In store 2, flag bit 0 is the report request; in every store, bit 1 is the
                // retained flag.
                entry.setReportRequested(flags % 2 == 1);
            }
            entry.setRetained(flags / 2 % 2 == 1);
            // readChain leaves the chunk store open and lists the chain in selectedIndices.
            // getRecord returns each chunk's byte count, which advances pos.
            if (len > 15) {
                this.readChain((byte) (5 + (storeType - 1) * 4 + flags / 4 % 8),
                        (byte) (flags / 32 % 16));
                int pos = 65;
                for (int k = 0; k < this.selectedIndices[0]; ++k) {
                    pos += this.stores[(byte) (5 + (storeType - 1) * 4 + flags / 4 % 8)].getRecord(
                            this.selectedIndices[k + 1] + 1,
                            this.recordBuffer, pos);
                }
            }
            entry.setContent(this.recordBuffer, 50, len);
            // Only store 1 writes back, to save the read bit, and only that branch closes the
            // index store. offset - 8 is the record length from offset 10: 38 - 8 = 30 bytes,
            // ending with the flag bytes at 38 and 39.
            if (storeType == 1) {
                this.recordBuffer[offset] = (byte) (flags / 256 - 128);
                this.recordBuffer[offset + 1] = (byte) (flags % 256 - 128);
                this.stores[storeType].setRecord(index + 1, this.recordBuffer,
                        10, offset - 8);
                this.closeStore(storeType);
            }
            entry.storeId = storeType;
            // entryIndex holds the index counted from the oldest, the form updateEntry takes
            // directly.
            entry.entryIndex = index;
            return entry;
        } catch (InvalidRecordIDException e) {
            this.errorCode = 133;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 133;
        } catch (RecordStoreException e) {
            this.errorCode = 133;
        }
        return null;
    }

    /**
     * Deletes the entry at a position counted from the newest, frees its chunks, adjusts the
     * scores and shifts later records down so the indexes stay contiguous.
     */
    public final synchronized void removeEntry(byte storeType, byte removeIdx) {
        this.errorCode = 0;
        if (this.stores[storeType] == null) {
            this.openStore(storeType);
            if (this.errorCode != 0) {
                return;
            }
        }
        if (this.recordBuffer == null || this.recordBuffer.length < 450) {
            this.recordBuffer = null;
            this.recordBuffer = new byte[450];
        }
        try {
            this.stores[storeType].getRecord(1, this.recordBuffer, 0);
            // Passing the current count removes index 1, the oldest, which is how the eviction
            // loops use this method.
            byte idx = (byte) (this.recordBuffer[0] + 1 - removeIdx);
            if (this.recordBuffer[0] < idx) {
                this.errorCode = 135;
                return;
            }
            int length = 0;
            this.stores[storeType].getRecord(idx + 1, this.recordBuffer, 10);
            int textLength = (this.recordBuffer[10] + 128 << 8)
                    + this.recordBuffer[11] + 128;
            byte offset = storeType == 1 || storeType == 2 || storeType == 4
                    ? (byte) 23
                    : 12;
            // The flag word follows the 15-byte head, at offset + 15 and + 16.
            int flags = (this.recordBuffer[offset + 15] + 128) * 256
                    + this.recordBuffer[offset + 16] + 128;
            // Score bookkeeping depends on the store: store 3 always lowers scoreD, store 2 lowers
            // scoreC when flag bit 0 is clear, and store 1 lowers scoreA when the entry was unread
            // (bit 0 clear).
            switch (storeType) {
                case 3: {
                    this.addScoreD((byte) -1);
                    break;
                }
                case 2: {
                    if (flags % 2 != 1) {
                        this.addScoreC((byte) -1);
                    }
                    break;
                }
                case 1: {
                    if (flags % 2 == 0) {
                        // ++flags only sets bit 0, so the slot and chain head read below are
                        // unchanged.
                        ++flags;
                        this.addScoreA((byte) -1);
                    }
                    break;
                }
            }
            short freedSlots = 0;
            if (textLength > 15) {
                freedSlots = this.freeChain((byte) (5 + (storeType - 1) * 4 + flags / 4 % 8),
                        (byte) (flags / 32 % 16));
            }
            // The count and the slot usage drop, and the header is written before any records
            // move.
            this.recordBuffer[0]--;
            this.recordBuffer[flags / 4 % 8] -= (byte) freedSlots;
            this.stores[storeType].setRecord(1, this.recordBuffer, 0,
                    this.slotCounts[storeType] + 1);
            // Shift the following records down by one.
            for (int i = idx + 1; i <= this.recordBuffer[0] + 1; ++i) {
                // Record i + 1 is copied into record i at its own length. Removing index 1 of 3
                // copies record 3 to 2 and record 4 to 3. The last record keeps its old bytes
                // until a later append overwrites it.
                length = this.stores[storeType].getRecord(i + 1,
                        this.recordBuffer, 10);
                this.stores[storeType].setRecord(i, this.recordBuffer,
                        10, (short) length);
            }
            this.closeStore(storeType);
        } catch (InvalidRecordIDException e) {
            this.errorCode = 133;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 133;
        } catch (RecordStoreException e) {
            this.errorCode = 133;
        }
    }

    /**
     * Rewrites the flag word of the entry at an index counted from the oldest, not a position. In
     * stores 1, 2 and 4 it can also replace the timestamp.
     */
    public final synchronized void updateEntry(byte storeType, byte index, int action, byte[] newTimestamp,
            boolean retainedOnly) {
        this.errorCode = 0;
        if (this.stores[storeType] == null) {
            this.openStore(storeType);
            if (this.errorCode != 0) {
                return;
            }
        }
        if (this.recordBuffer == null || this.recordBuffer.length < 450) {
            this.recordBuffer = null;
            this.recordBuffer = new byte[450];
        }
        try {
            this.stores[storeType].getRecord(1, this.recordBuffer, 0);
            // index is used as given and addresses record index + 1.
            if (this.recordBuffer[0] < index) {
                this.errorCode = 135;
                return;
            }
            // len is the record's stored length, at most 30 bytes, so the byte cast keeps it.
            short len = (byte) this.stores[storeType].getRecord(index + 1,
                    this.recordBuffer, 10);
            byte fieldPos = 12;
            if (storeType == 1 || storeType == 2 || storeType == 4) {
                fieldPos = 18;
            }
            if (storeType == 1 || storeType == 2 || storeType == 4) {
                if (newTimestamp != null && !retainedOnly) {
                    System.arraycopy(newTimestamp, 0, this.recordBuffer,
                            fieldPos, 5);
                }
                fieldPos = (byte) (fieldPos + 5);
            }
            int offset = fieldPos + 15;
            int flags = (this.recordBuffer[offset] + 128) * 256
                    + this.recordBuffer[offset + 1] + 128;
            // With retainedOnly, bit 1 ends up set exactly when action is 2; e.g. flags 139 with
            // action 0 becomes 137. Otherwise action is re-encoded as the new flag bits, keeping
            // the slot and chain head.
            int next = retainedOnly
                    ? (flags / 2 % 2 == 1 ? (action != 2 ? flags - 2 : flags)
                            : (action == 2 ? flags + 2 : flags))
                    : SaveStore.encodeSlot(action, (byte) (flags / 4 % 8),
                            (byte) (flags / 32 % 16), storeType);
            this.recordBuffer[offset] = (byte) (next / 256 - 128);
            this.recordBuffer[offset + 1] = (byte) (next % 256 - 128);
            this.stores[storeType].setRecord(index + 1, this.recordBuffer, 10, len);
            this.closeStore(storeType);
        } catch (InvalidRecordIDException e) {
            this.errorCode = 133;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 133;
        } catch (RecordStoreException e) {
            this.errorCode = 133;
        }
    }

    /**
     * Removes every entry whose retained bit is clear, or every entry in store 5, then zeroes the
     * scores tied to the store.
     */
    public final synchronized void resetGroup(byte storeType) {
        this.errorCode = 0;
        if (this.stores[storeType] == null) {
            this.openStore(storeType);
            if (this.errorCode != 0) {
                return;
            }
        }
        if (this.recordBuffer == null || this.recordBuffer.length < 450) {
            this.recordBuffer = null;
            this.recordBuffer = new byte[450];
        }
        try {
            this.stores[storeType].getRecord(1, this.recordBuffer, 0);
            // toRemove[i] refers to index i + 1, which is record i + 2, read from the oldest.
            byte[] toRemove = new byte[this.recordBuffer[0]];
            int offset = storeType == 1 || storeType == 2 || storeType == 4
                    ? 38 : 27;
            for (short i = 0; i < this.recordBuffer[0]; ++i) {
                this.stores[storeType].getRecord(i + 2, this.recordBuffer, 10);
                // offset + 1 is the low flag byte; its bit 1 is the retained flag.
                if ((this.recordBuffer[offset + 1] + 128) / 2 % 2 == 0) {
                    toRemove[i] = 1;
                    continue;
                }
                toRemove[i] = 0;
            }
            // The index store is closed here, and removeEntry reopens it for each removal.
            this.closeStore(storeType);
            // The loop bound comes from the count still in recordBuffer from the last read, before
            // any removal changes it. Index i counts from the oldest; removeEntry takes the
            // position from the newest, which is the current count (each removal rereads it) less i.
            for (short i = (byte) (this.recordBuffer[0] - 1); i >= 0; --i) {
                // Working from the newest down means each removal shifts only entries already
                // handled, so the indexes recorded in toRemove stay valid.
                if (toRemove[i] != 1 && storeType != 5) continue;
                this.removeEntry(storeType, (byte) (this.recordBuffer[0] - i));
            }
            // Scores are zeroed directly, without going through PduTables or saveState.
            switch (storeType) {
                case 1: {
                    this.scoreA = 0;
                    break;
                }
                case 2: {
                    this.scoreB = 0;
                    this.scoreC = 0;
                    break;
                }
                case 3: {
                    this.scoreD = 0;
                }
            }
        } catch (InvalidRecordIDException e) {
            this.errorCode = 133;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 133;
        } catch (RecordStoreException e) {
            this.errorCode = 133;
        }
    }

    /**
     * Opens PR followed by the store number. A store with no records yet is formatted first, so
     * later setRecord calls on fixed record ids find their records.
     */
    private synchronized void openStore(byte storeType) {
        try {
            if (this.stores[storeType] == null) {
                this.stores[storeType] = RecordStore.openRecordStore(
                        new StringBuffer().append("PR").append(storeType).toString(),
                        true, 0, false);
            }
            // A next record id of 1 means no record was ever added.
            if (this.stores[storeType].getNextRecordID() == 1) {
                // init is sized for the largest record written here, 55 bytes. It starts zeroed,
                // so index headers begin with count 0 and no chunks used.
                byte[] init = new byte[55];
                byte recordTotal = 0;
                byte headerSize = 0;
                int recLen = 0;
                switch (storeType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // An index store gets a header of 1 + slots bytes and capacity records of
                        // 30 bytes, e.g. 5 and 20 for store 1.
                        recordTotal = this.capacities[storeType];
                        headerSize = (byte) (1 + this.slotCounts[storeType]);
                        recLen = 30;
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23: {
                        // (storeType - 6) / 4 + 1 maps chunk stores 6 to 9 to index store 1, 10 to
                        // 13 to store 2, and so on up to 22 and 23 for store 5. For store 1 this
                        // gives 10 chunks, a table {1, 2, ..., 11} with 11 as the end mark, and 10
                        // records of 55 bytes.
                        recordTotal = (byte) (this.capacities[(storeType - 6) / 4 + 1] * 2
                                / this.slotCounts[(storeType - 6) / 4 + 1]);
                        headerSize = (byte) (recordTotal + 1);
                        recLen = 55;
                        // Initial free list: each chunk points to the next one.
                        for (int j = 1; j <= headerSize; ++j) {
                            init[j - 1] = (byte) j;
                        }
                        break;
                    }
                }
                // Record 1 is the header or the free-list table. Any other store number, 0
                // included, leaves all three sizes at 0 and adds one empty record.
                this.stores[storeType].addRecord(init, 0, headerSize);
                for (int j = 0; j < recLen; ++j) {
                    init[j] = 0;
                }
                for (int j = 0; j < recordTotal; ++j) {
                    this.stores[storeType].addRecord(init, 0, recLen);
                }
            }
            this.errorCode = 0;
        } catch (RecordStoreException e) {
            this.errorCode = 131;
        }
    }

    /**
     * Appends ten fixed payloads to store 5 with flags 0, stopping without error when appendEntry
     * reports 134. needsInit is cleared either way, but not saved here.
     */
    private void seedRecords() {
        byte[][] seedPdus = new byte[][]{
            {
                126, -32,
                -24, -52,
                -48, 123,
                -126, -128,
                -80, -18,
                -94, 123,
                -24, 123,
                -98, -94,
                -128, -102,
                -128, -52,
                -64, 77
            },
            {
                126, -84,
                -36, -128,
                -32, 74,
                123, -32,
                -118, -128,
                -84, -52,
                -128, -28,
                -22, 123,
                -44, -32,
                -44, -18,
                123, -128,
                -88, 123,
                -94, -84,
                -118, -32,
                123, -84,
                -128, -98,
                -118, -22,
                123, -28,
                -18, -84,
                -118, 77
            },
            {
                126, -84,
                -90, 123,
                -44, -36,
                -128, -84,
                -32, 74,
                123, -126,
                -18, -90,
                -24, -28,
                123, -128,
                -24, -32,
                -94, -32,
                74, 123,
                -88, -28,
                -40, 123,
                -32, -18,
                123, -88,
                -28, -32,
                77
            },
            {
                126, -84,
                -36, -128,
                -32, 74,
                123, -128,
                -36, -128,
                -28, 123,
                -32, -80,
                -56, -24,
                -36, 123,
                -22, -84,
                -118, -32,
                77, 123,
                -94, -90,
                123, -128,
                -24, -36,
                -18, -28,
                123, -52,
                -90, -76,
                -118, 123,
                -126, -128,
                -22, -128,
                -118, -24,
                -28, 123,
                -118, -32,
                -128, -84,
                123, -32,
                -18, 123,
                -40, -18,
                -90, -32,
                77
            },
            {
                126, -122,
                -18, -56,
                -128, -32,
                -118, -24,
                -28, 123,
                -90, -24,
                123, -94,
                -90, -18,
                -128, -52,
                -118, 123,
                -44, -90,
                -94, -32,
                74, 123,
                -94, -90,
                123, -52,
                -90, -76,
                -118, 123,
                -32, -28,
                -128, -84,
                -126, 123,
                -88, -28,
                -40, 123,
                -32, -18,
                123, -88,
                -28, -32,
                77
            },
            {
                126, -118,
                -24, 123,
                -110, -36,
                -84, -22,
                123, -128,
                -32, 74,
                123, -126,
                -60, -94,
                -128, 123,
                -118, -32,
                -128, -84,
                123, -32,
                -18, 123,
                -40, -18,
                -90, -32,
                77
            },
            {
                126, -84,
                -36, -128,
                -32, 74,
                123, -98,
                -24, -28,
                -22, 123,
                -128, -32,
                77, 123,
                -126, -128,
                123, -98,
                -24, -28,
                -22, 123,
                -118, -32,
                -128, -84,
                123, -126,
                -40, -18,
                -90, 77
            },
            {
                126, -84,
                -36, -128,
                -32, 74,
                123, -32,
                -28, 123,
                -94, -18,
                -90, 123,
                -32, -18,
                123, -90,
                -84, -32,
                77
            },
            {
                126, -106,
                -22, 123,
                -44, -128,
                -90, 123,
                -32, -18,
                123, -44,
                -28, -18,
                85, 123,
                -106, -22,
                123, -98,
                -126, -90,
                85
            },
            {
                126, -84,
                -36, -128,
                -32, 74,
                123, -98,
                -24, -126,
                -18, 85
            }
        };
        // One SmsMessage is reused; appendEntry serialises it before the next payload replaces it.
        SmsMessage pdu = new SmsMessage();
        for (int j = 0; j < seedPdus.length; ++j) {
            pdu.payload = seedPdus[j];
            pdu.payloadLength = (short) seedPdus[j].length;
            pdu.flags = 0;
            this.appendEntry(pdu, (byte) 5);
            if (this.errorCode != 134) continue;
            this.errorCode = 0;
            this.needsInit = false;
            return;
        }
        this.needsInit = false;
    }

    /**
     * Closing nulls the handle so the next use reopens the store. Success sets errorCode to 0, and
     * any failure sets 132.
     */
    private void closeStore(byte storeType) {
        try {
            if (this.stores != null && this.stores[storeType] != null) {
                this.stores[storeType].closeRecordStore();
                this.stores[storeType] = null;
            }
            this.errorCode = 0;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 132;
        } catch (RecordStoreException e) {
            this.errorCode = 132;
        }
    }

    /**
     * Closes all 24 handles; errorCode ends as the result of the last close.
     */
    public final void closeAll() {
        this.errorCode = 0;
        if (this.stores == null) {
            return;
        }
        for (int i = 0; i < this.stores.length; ++i) {
            this.closeStore((byte) i);
        }
    }

    /**
     * Writes the settings through PduTables into record 1 of PR0 and closes it. It assumes
     * loadState has already created that record.
     */
    public final void saveState() {
        try {
            if (this.stores[0] == null) {
                this.stores[0] = RecordStore.openRecordStore("PR0", true, 0, false);
            }
            // needsInit goes into setting 9 before the settings array is written, the byte
            // loadState reads back.
            PduTables.setSetting((byte) 9, (byte) (this.needsInit ? 1 : 0));
            byte[] state = PduTables.getSettings();
            this.stores[0].setRecord(1, state, 0, state.length);
            this.closeStore((byte) 0);
            this.errorCode = 0;
        } catch (Exception e) {
            this.errorCode = 131;
        }
    }

    /**
     * Fills buffer, which must hold at least 14 bytes, from PR0 record 1, creating the record with
     * defaults on first run. needsInit and the scores are restored from it.
     */
    public final void loadState(byte[] buffer) {
        try {
            this.stores[0] = RecordStore.openRecordStore("PR0", true, 0, false);
            if (this.stores[0].getNextRecordID() == 1) {
                // The first-run defaults have byte 9 set, matching needsInit = true below, so
                // store 5 is seeded on its next prepareStore.
                byte[] defaults = new byte[]{0, 0, 0, 0,
                    -128, -128, -128, -128,
                    0, 1, 1, 0,
                    0, 0
                };
                System.arraycopy(defaults, 0, buffer, 0, defaults.length);
                this.stores[0].addRecord(defaults, 0, defaults.length);
                this.closeStore((byte) 0);
                this.errorCode = 0;
                // Only the local reference is cleared; the caller's array already holds the
                // defaults.
                buffer = null;
                this.needsInit = true;
                this.scoreA = 0;
                this.scoreB = 0;
                this.scoreC = 0;
                this.scoreD = 0;
                return;
            }
            this.stores[0].getRecord(1, buffer, 0);
            this.errorCode = 0;
            // Byte 9 is the needsInit flag and bytes 11 to 13 are scores A, C and D, the same
            // positions saveState writes through PduTables. scoreB is never saved.
            this.needsInit = buffer[9] == 1;
            this.scoreA = buffer[11];
            this.scoreB = 0;
            this.scoreC = buffer[12];
            this.scoreD = buffer[13];
            return;
        } catch (Exception e) {
            this.errorCode = 131;
            // The fallback differs in byte 9, which is 0 to match needsInit = false, and nothing
            // is written to PR0.
            byte[] fallback = new byte[]{0, 0, 0, 0,
                -128, -128, -128, -128,
                0, 0, 1, 0,
                0, 0
            };
            System.arraycopy(fallback, 0, buffer, 0, fallback.length);
            this.needsInit = false;
            this.scoreA = 0;
            this.scoreB = 0;
            this.scoreC = 0;
            this.scoreD = 0;
        }
    }

    /**
     * Closes every handle first, since RecordStore.deleteRecordStore fails on a store that is
     * still open, then deletes each store listed for this suite. When none exist, it returns
     * before resetting the scores.
     */
    public final void deleteAll() {
        try {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; i < 24; ++i) {
                this.closeStore((byte) i);
            }
            if (names == null) {
                return;
            }
            for (int i = 0; i < names.length; ++i) {
                RecordStore.deleteRecordStore(names[i]);
            }
            this.scoreA = 0;
            this.scoreB = 0;
            this.scoreC = 0;
            this.scoreD = 0;
            this.errorCode = 0;
        } catch (Exception e) {
            this.errorCode = 131;
        }
    }

    /**
     * After this, stores is null. closeStore and closeAll check for that; the other methods index
     * the array directly.
     */
    public final void release() {
        this.closeAll();
        this.stores = null;
    }

    // Follows the chunk chain starting at slot and collects it into selectedIndices (count at index 0).
    private void readChain(byte store, byte slot) {
        if (this.stores[store] == null) {
            this.openStore(store);
            if (this.errorCode != 0) {
                return;
            }
        }
        // n is the slot's chunk count and n + 1 the end mark. In a 10-chunk store, head 3 with
        // table[3] = 4 and table[4] = 11 gives selectedIndices {2, 3, 4}. The store is left open
        // for the caller.
        byte n = (byte) (capacities[(store - 6) / 4 + 1] * 2
                / slotCounts[(store - 6) / 4 + 1]);
        byte[] table = new byte[n + 1];
        if (this.stores[store] == null) {
            this.openStore(store);
        }
        try {
            this.stores[store].getRecord(1, table, 0);
            byte count = 1;
            byte idx = slot;
            while (idx != n + 1) {
                this.selectedIndices[count++] = idx;
                idx = table[idx];
            }
            this.selectedIndices[0] = (byte) (count - 1);
        } catch (Exception e) {
            this.errorCode = 133;
            this.selectedIndices[0] = 0;
        }
    }

    // Returns the chunk chain starting at slot to the sorted free list; yields the number of chunks freed.
    private byte freeChain(byte rec, byte slot) {
        this.readChain(rec, slot);
        byte n = (byte) (capacities[(rec - 6) / 4 + 1] * 2
                / slotCounts[(rec - 6) / 4 + 1] + 1);
        byte[] table = new byte[n];
        try {
            this.stores[rec].getRecord(1, table, 0);
            // head walks the free list while region keeps its first chunk. Chain chunks below the
            // free head stay linked as they are, and the last of them is pointed at the old head.
            // Each later chunk is spliced in after the last free chunk below it. An empty free
            // list has head n + 1, which is larger than any chunk.
            byte head = table[0];
            byte region = table[0];
            byte sel = 1;
            while (sel <= this.selectedIndices[0]
                    && this.selectedIndices[sel] < head) {
                ++sel;
            }
            if (sel > 1) {
                table[this.selectedIndices[sel - 1]] = head;
            }
            while (sel <= this.selectedIndices[0]) {
                byte pos = head;
                while (pos < this.selectedIndices[sel]) {
                    head = pos;
                    pos = table[head];
                }
                table[head] = this.selectedIndices[sel];
                head = table[head];
                table[this.selectedIndices[sel]] = pos;
                ++sel;
            }
            // Example with 10 chunks, free list 5 to 10 and freed chain {2, 3}: table[3] becomes 5
            // and table[0] becomes 2, giving the free list 2, 3, 5, 6 and onward.
            if (this.selectedIndices[1] < region) {
                table[0] = this.selectedIndices[1];
            }
            this.stores[rec].setRecord(1, table, 0, n);
            this.closeStore(rec);
            return this.selectedIndices[0];
        } catch (Exception e) {
            // On failure it reports 0 freed, so callers leave the slot usage unchanged.
            return 0;
        }
    }

    // Takes the first head chunks off the free list into selectedIndices and terminates the taken chain.
    private void allocateChain(byte rec, byte head, byte size) {
        if (this.stores[rec] == null) {
            this.openStore(rec);
            if (this.errorCode != 0) {
                return;
            }
        }
        // size is the slot's chunk count n, so the table is n + 1 bytes.
        byte[] table = new byte[size + 1];
        try {
            this.stores[rec].getRecord(1, table, 0);
            byte next = 0;
            byte remaining = table[0];
            int n = 0;
            // appendEntry and insertEntry call this only after checking that head does not exceed
            // n minus the slot's used chunks. While those counts match the free list, the walk
            // never reaches the end mark.
            while (n < head) {
                this.selectedIndices[n] = remaining;
                next = remaining;
                remaining = table[remaining];
                ++n;
            }
            // Example: table[0] = 2 with 2 to 3 to 5 and head 2 yields {2, 3}, sets table[3] = 11
            // and table[0] = 5. The store stays open for the chunk writes.
            table[next] = (byte) (size + 1);
            table[0] = remaining;
            this.stores[rec].setRecord(1, table, 0, table.length);
            this.errorCode = 0;
        } catch (InvalidRecordIDException e) {
            this.errorCode = 133;
        } catch (RecordStoreNotOpenException e) {
            this.errorCode = 133;
        } catch (RecordStoreException e) {
            this.errorCode = 133;
        }
    }

    /**
     * Fill percentage per store 1 to 5: the larger of the entry count share of capacity and the
     * chunk use share of its capacity * 2 chunks. It returns null on any failure.
     */
    final byte[] getProgress() {
        try {
            byte[] result = new byte[5];
            this.errorCode = 0;
            for (byte i = 1; i < 6; ++i) {
                if (this.stores[i] == null) {
                    this.openStore(i);
                    if (this.errorCode != 0) {
                        return null;
                    }
                }
                if (this.recordBuffer == null || this.recordBuffer.length < 1 + slotCounts[i]) {
                    this.recordBuffer = null;
                    // The array is sized from store 1's 4 slots, the largest slot count, so it
                    // holds every store's header.
                    this.recordBuffer = new byte[1 + slotCounts[1]];
                }
                this.stores[i].getRecord(1, this.recordBuffer, 0);
                result[i - 1] = (byte) (this.recordBuffer[0] * 100 / this.capacities[i]);
                byte avg = 0;
                for (byte k = 0; k < this.slotCounts[i]; ++k) {
                    avg = (byte) (avg + this.recordBuffer[1 + k]);
                }
                // Example for store 2 with 5 entries and slot usage 3, 0, 2, 0: the entries give 5
                // * 100 / 10 = 50 and the chunks give 5 * 100 / 20 = 25, so 50 is reported.
                avg = (byte) (avg * 100 / (this.capacities[i] * 2));
                if (avg > result[i - 1]) {
                    result[i - 1] = avg;
                }
                this.closeStore(i);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
