/*
 * Turns a packed byte stream into a byte sequence by unpacking 5-bit codes and running them
 * through a small state machine that selects one of four lookup tables. Callers set the source
 * with setInput, call decode, and then read output up to outputLength. decode first expands each 5
 * input bytes into 8 codes, then treats those codes as its new input and writes table bytes and
 * marker bytes into a fresh output array. The state set by control codes decides which table a
 * plain code indexes and which markers are written on a switch.
 */
package ValvaRio;

public final class PackedTextDecoder {

    /**
     * Source bytes; decode replaces this with the array of unpacked codes, so afterwards it no
     * longer refers to the caller's buffer.
     */
    byte[] input;
    int inputLength;
    int inputOffset;

    /**
     * Result bytes; only the first outputLength are meaningful, and decode may replace the array
     * with one of a different size.
     */
    byte[] output = new byte[600];
    int outputLength = 0;

    /**
     * Resets outputLength and recreates output if it is null; call it before each decode, because
     * decode overwrites input and inputLength.
     */
    final void setInput(byte[] buffer, int offset, int length) {
        input = buffer;
        inputLength = length;
        inputOffset = offset;
        outputLength = 0;

        if (output == null) {
            output = new byte[600];
        }

    }

    final void decode() {
        int i;
        // A length running past the end of the buffer is clipped to what remains, never below
        // zero.
        if (inputLength > input.length - inputOffset) {
            inputLength = Math.max(0, input.length - inputOffset);
        }
        if (inputLength == 0) {
            outputLength = 0;
            output = new byte[0];
            return;
        }

        // Only whole 5-byte groups are unpacked, and trailing bytes are ignored: for inputLength
        // 12, two groups give 16 codes.
        int codeCount = inputLength / 5 * 8;
        if (output == null || output.length <= codeCount) {
            output = new byte[codeCount + 1];
        }

        byte[] unpacked = new byte[8];
        // Unpack each group of 5 bytes into 8 5-bit codes (bytes are shifted by 128 to make them unsigned)
        for (i = 0; i < inputLength / 5; i++) {
            unpacked[0] = (byte) ((input[0 + i * 5 + inputOffset] + 128) % 32);
            unpacked[1] = (byte) ((input[1 + i * 5 + inputOffset] + 128) % 32);
            unpacked[2] = (byte) ((input[2 + i * 5 + inputOffset] + 128) % 32);
            unpacked[3] = (byte) ((input[3 + i * 5 + inputOffset] + 128) % 32);
            unpacked[4] = (byte) ((input[4 + i * 5 + inputOffset] + 128) % 32);
            // The three high bits of bytes 0 and 2 give codes 5 and 6, with bits 5 and 6 of bytes
            // 1 and 3 as their upper two bits. Example: unsigned bytes 225 and 96 give code 0 = 1,
            // code 1 = 0 and code 5 = 7 + 3 * 8 = 31.
            unpacked[5] = (byte) ((((input[0 + i * 5 + inputOffset] + 128) / 32) + ((((input[1 + i * 5 + inputOffset] + 128) / 32) % 4) * 8)));
            unpacked[6] = (byte) ((((input[2 + i * 5 + inputOffset] + 128) / 32) + ((((input[3 + i * 5 + inputOffset] + 128) / 32) % 4) * 8)));
            // Code 7 takes the top bit of byte 1, the top bit of byte 3 and the three high bits of
            // byte 4, so every code stays within 0 to 31.
            unpacked[7] = (byte) ((((input[1 + i * 5 + inputOffset] + 128) / 128) + (((input[3 + i * 5 + inputOffset] + 128) / 128) * 2) + ((((input[4 + i * 5 + inputOffset] + 128) / 32)) * 4)));

            for (int j = 0; j < 8; j++) {
                output[i * 8 + j] = unpacked[j];
            }
        }
        // The unpacked codes become the input for the second pass. The new output holds at least
        // two bytes per code plus one, because each code writes at most two bytes and one leading
        // marker may come first.
        input = output;
        inputLength = (inputLength / 5 * 8);
        output = null;
        output = new byte[Math.max(600, 2 * inputLength + 1)];
        
        // Trailing 28 codes are dropped before the state machine runs.
        while (inputLength > 0 && input[inputLength - 1] == 0x1C) {
            inputLength--;
        }

        int state = 0;
        int readPos = 0;
        int writePos = 0;

        // When the stream does not open with a control code, 0x7e is written first, the same byte
        // control 0 writes.
        if (input[0] != 0x1C) {
            output[0] = 0x7e;
            writePos++;
        }
        // Codes 27, 28 and 30 consume the following code as their argument; codes 29 and 31 write
        // nothing.
        while (readPos < inputLength) {
            byte b = input[readPos];
            readPos++;
            // Plain code, looked up in the current state's table
            if (b <= 26) {
                switch (state) {
                    case 0:
                        output[writePos] = tableD[b];
                        writePos++;
                        break;
                    case 1:
                        output[writePos] = tableC[b];
                        writePos++;
                        break;
                    case 2:
                        output[writePos] = tableA[b];
                        writePos++;
                        break;
                    case 3:
                        // In states 3 and 4, a code in the other state's range first writes a
                        // marker, 0x7f or 0x79, and flips the state; the table byte is written in
                        // either case.
                        if (b >= 11 && b <= 20) {
                            output[writePos] = 0x7f;
                            writePos++;
                            state = 4;
                        }
                        output[writePos] = tableB[b];
                        writePos++;
                        break;
                    case 4:
                        if (b >= 1 && b <= 10) {
                            output[writePos] = 0x79;
                            writePos++;
                            state = 3;
                        }
                        output[writePos] = tableB[b];
                        writePos++;
                        break;
                    default:
                        break;
                }
            } // Shifted code: the next value indexes the upper half of the table
            else if (b == 27) {
                // The argument indexes the table at shifted + 32, and every table has 64 entries
                // to cover 32 to 63. In state 4 the argument is read but nothing is written.
                byte shifted = input[readPos];
                readPos++;
                switch (state) {
                    case 0:
                        output[writePos] = tableD[shifted + 32];
                        writePos++;
                        break;
                    case 1:
                        output[writePos] = tableC[shifted + 32];
                        writePos++;
                        break;
                    case 2:
                        output[writePos] = tableA[shifted + 32];
                        writePos++;
                        break;
                    case 3:
                        output[writePos] = tableB[shifted + 32];
                        writePos++;
                        break;
                    case 4:
                        break;
                    default:
                        break;
                }
            } // Escaped code: written with a 0x7a prefix
            else if (b == 30) {
                output[writePos] = 0x7a;
                // The argument is written with 34 added, after the 0x7a marker.
                output[writePos + 1] = (byte) (input[readPos] + 34);
                writePos += 2;
                readPos++;
            } // Control code: changes the current state
            else if (b == 28) {
                byte control = input[readPos];
                readPos++;
                switch (control) {
                    case 0:
                        state = 0;
                        output[writePos] = 0x7e;
                        writePos++;
                        break;
                    case 1:
                        // Entering state 2 or 1 from state 0 or 3 writes 0x7f first; from states
                        // 1, 2 or 4 no marker is written.
                        if (state == 0 || state == 3) {
                            output[writePos] = 0x7f;
                            writePos++;
                        }
                        state = 2;
                        break;
                    case 2:
                        if (state == 0 || state == 3) {
                            output[writePos] = 0x7f;
                            writePos++;
                        }
                        state = 1;
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        // Looks ahead without consuming for the first code from 2 to 19. A code of
                        // 11 or more picks state 4, with 0x7f unless already in state 1 or 2, and
                        // a lower code picks state 3 with 0x79. For remaining codes 25, 0, 14 the
                        // first match is 14, giving state 4. If nothing matches, the state stays
                        // as it is.
                        for (i = readPos; i < inputLength && (input[i] >= 20 || input[i] <= 1); i++) {
                        }
                        if (i >= inputLength) {
                            break;
                        }
                        if (input[i] >= 11) {
                            if (state != 1 && state != 2) {
                                output[writePos] = 0x7f;
                                writePos++;
                            }
                            state = 4;
                            break;
                        } else if (input[i] < 11) {
                            output[writePos] = 121;    // 0x79
                            writePos++;
                            state = 3;
                            break;
                        }
                    case 6:
                    case 7:
                    default:
                        break;
                }
            }
        }
        // outputLength counts the bytes written, which can be fewer than output.length.
        outputLength = writePos;
    }

    // Output codes for state 2
    static byte[] tableA = {
        '{', -9, -8, -7, -6, -5, -4, -3, -2, -1, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
        0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00,
        0x3F, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4B,
        0x4C, 0x4D, 0x4E, 0x50, 0x51, 0x52, 0x53, 0x54, 0x56, 0x57, 0x58,
        0x59, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E,
        '|', '}',
        0x00
    };
    // Output codes for states 3 and 4
    static byte[] tableB = {
        '{', '+', ',', '-', '.', '/', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        ':', ';', '<', '=', '>', 'M', 'I', 'L', 'H', 'O', 'N',
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00,
        0x3F, 0x41, 0x42, 0x43, 0x44, 0x46, 0x47, 0x4B, 0x50, 0x51, 0x52, 0x53, 0x54, 0x56, 0x58,
        0x59, 0x5A, 0x5C, 0x5D, 0x5E,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        '|', '}',
        0x00
    };
    // Output codes for state 1
    static byte[] tableC = {
        '{', 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B,
        0x1C, 0x1D, 0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00,
        0x3F, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4B,
        0x4C, 0x4D, 0x4E, 0x50, 0x51, 0x52, 0x53, 0x54, 0x56, 0x57, 0x58,
        0x59, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E,
        '|', '}',
        0x00
    };
    // Output codes for state 0
    static byte[] tableD = {
        '{', -10, -128, -126, -122, -118, -110, -106, -102, -98, -94, -90, -88, -84, -80, -68,
        -60, -52, -48, -44, -40, -36, -32, -28, -24, -22, -18,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        -114, -92, -86, -76, -72, -64, -56, -14,
        63, 64, 67, 70, 71, 73, 76, 77, 80, 82, 83, 84, 90, 88,
        93, 92, 72, 79, 74, 85,
        '|', '}',
        0x00
    };

}
