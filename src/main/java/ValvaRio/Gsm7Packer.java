/*
 * Converts a slice of single-byte character codes into a packed stream of 5-bit codes. encode
 * walks the input given by setInput and writes a shift pair (28 followed by a shift value)
 * whenever the character class changes. It maps each character through charTable, and through
 * shiftTable by the current shift when the table value is 64 or more. It then pads the code count
 * to a multiple of eight and packs each group of eight codes into five bytes at the start of
 * output, leaving the byte count in outputLength.
 */
package ValvaRio;

public final class Gsm7Packer {

    /**
     * encode later points input at output, so the packing pass reads the unpacked codes from the
     * same array it writes.
     */
    byte[] output, input;
    /**
     * outputLength holds the number of unpacked codes during encode and the packed byte count once
     * encode returns.
     */
    int inputLength, outputLength, inputOffset;
    /**
     * Next write index of the first pass; encode resets it to 0.
     */
    int outputPos = 0;
    /**
     * Indexed by the signed input byte plus 128. A value up to 31 is written as one code, 32 to 63
     * as the escape 27 followed by the value minus 32, and 64 or more selects a row of shiftTable.
     */
    static byte[] charTable = {2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 33, 0, 0, 0, 6, 0, 0, 0, 7, 0, 0, 0, 8, 0, 0, 0, 9, 0, 0, 0, 10, 0, 34, 0, 11, 0, 12, 0, 35, 0, 13, 0, 0, 0, 14, 0, 0, 0, 36, 0, 0, 0, 37, 0, 0, 0, 15, 0, 0, 0, 38, 0, 0, 0, 16, 0, 0, 0, 39, 0, 0, 0, 17, 0, 0, 0, 18, 0, 0, 0, 19, 0, 0, 0, 20, 0, 0, 0, 21, 0, 0, 0, 22, 0, 0, 0, 23, 0, 0, 0, 24, 0, 25, 0, 0, 0, 26, 0, 0, 0, 40, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 64, 42, 34, 35, 65, 37, 38, 66, 67, 68, 69, 59, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 60, 80, 53, 81, 82, 83, 57, 84, 85, 86, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 61, 62, 0, 0};
    /**
     * Rows of three entries, one column per shift state: state 0 uses column 0, states 1 and 2 use
     * column 1, and state 3 uses column 2.
     */
    static byte[] shiftTable = {41, 33, 33, 43, 36, 36, 44, 39, 38, 45, 40, 39, 57, 41, 24, 46, 42, 22, 0, 43, 40, 47, 44, 23, 48, 45, 21, 0, 46, 26, 58, 0, 25, 49, 47, 41, 0, 48, 42, 50, 49, 43, 51, 50, 44, 52, 51, 45, 0, 52, 46, 54, 54, 47, 0, 55, 48, 53, 56, 49, 56, 58, 50, 55, 59, 51, 0, 60, 52};

    public Gsm7Packer() {
        // All unpacked codes plus padding must fit in these 600 bytes; the buffer is never grown.
        output = new byte[600];
        outputLength = 0;
    }

    /**
     * Keeps any existing output buffer and allocates one only if it is null, so repeated calls
     * reuse the same array.
     */
    final void setInput(byte[] in, int offset, int len) {
        input = in;
        inputLength = len;
        inputOffset = offset;
        outputLength = 0;
        if (output == null) {
            output = new byte[600];
        }
    }

    final void encode() {
        // old_state is the current shift (0, 1, 2 or 3). A shift change writes the pair 28,n.
        // forceShift == 1 forces the next shift pair to be written even if the state is unchanged.
        int old_state = 0;
        byte number;
        // Starting at 1 makes the first class-dependent character always emit its pair: input
        // starting with byte 20 gives 28,2 before that character's code, although the state was 0.
        int forceShift = 1;
        outputPos = 0;
        for (int i = inputOffset; i < inputOffset + inputLength;) {
            int c = input[i++];
            // 'z' consumes two input bytes, writing 30 and then the next byte minus 34 as a raw
            // code, so a byte must follow it. It also forces the next shift pair to be written.
            if (c == 'z') {
                output[outputPos] = 30;
                output[outputPos + 1] = (byte) ( input[i++] - 34);
                outputPos += 2;
                forceShift = 1;
                continue;
            }
            // '~' returns to shift 0 and writes no character code; the pair 28,0 is written only
            // when the state is not already 0.
            if (c == '~') {
                if (old_state != 0) {
                    output[outputPos] = 28;
                    output[outputPos + 1] = 0;
                    outputPos += 2;
                    old_state = 0;
                    forceShift = 0;
                }
                continue;
            }

            if (c == 'y') {
                if (old_state != 3 || forceShift == 1) {
                    output[outputPos] = 28;
                    output[outputPos + 1] = 5;
                    outputPos += 2;
                    old_state = 3;
                    forceShift = 0;
                }
                continue;
            }
            // Byte 127 writes no character. It scans ahead for the first byte in -9..42 or 53..62
            // and selects the shift that byte needs: 17..42 gives state 1, 53..62 gives state 3,
            // and -9..16 or no such byte gives state 2. For example, 127, 45, 20 skips 45, stops
            // at 20 and writes 28,2.
            if (c == 127) {
                int j = i;
                for (;
                        j < inputOffset + inputLength && (input[j] <= -10 || input[j] >= 43) && (input[j] < 53 || input[j] > 62);
                        j++) {
                }
                if (j != inputOffset + inputLength && input[j] > 16 && j != inputOffset + inputLength + 1) {
                    if (input[j] <= 42) {
                        if (old_state == 1 && forceShift != 1) {
                            continue;
                        }
                        output[outputPos] = 28;
                        output[outputPos + 1] = 2;
                        outputPos += 2;
                        old_state = 1;
                        forceShift = 0;
                        continue;
                    }
                    if (old_state == 3 && forceShift != 1) {
                        continue;
                    }
                    output[outputPos] = 28;
                    output[outputPos + 1] = 5;
                    outputPos += 2;
                    old_state = 3;
                    forceShift = 0;
                    continue;
                }
                if (old_state == 2 && forceShift != 1) {
                    continue;
                }
                output[outputPos] = 28;
                output[outputPos + 1] = 1;
                outputPos += 2;
                old_state = 2;
                forceShift = 0;
                continue;
            }
            // Bytes 53..62 need state 3, -9..16 need state 2, and 17..42 need state 1. Any other
            // byte keeps the current state, and a pair is written only on a change or when forced.
            if (c >= '5' && c <= '>') {
                if (old_state != 3 || forceShift == 1) {
                    output[outputPos] = 28;
                    output[outputPos + 1] = 5;
                    outputPos += 2;
                    old_state = 3;
                    forceShift = 0;
                }
            }
            if (c <= 16 && c >= -9) {
                if (old_state != 2 || forceShift == 1) {
                    output[outputPos] = 28;
                    output[outputPos + 1] = 1;
                    outputPos += 2;
                    old_state = 2;
                    forceShift = 0;
                }
            } else if (c <= 42 && c >= 17) {
                if (old_state != 1 || forceShift == 1) {
                    output[outputPos] = 28;
                    output[outputPos + 1] = 2;
                    outputPos += 2;
                    old_state = 1;
                    forceShift = 0;
                }
            } else if (c <= 62 && c >= '5') {
                if (old_state != 3 || forceShift == 1) {
                    output[outputPos] = 28;
                    output[outputPos + 1] = 5;
                    outputPos += 2;
                    old_state = 1;
                    forceShift = 0;
                }
            }
            // Example: a table value of 40 is written as 27 and then 8.
            if ((number = charTable[c + 128]) <= 31) {
                output[outputPos] = number;
                outputPos++;
            } else if (number <= 63) {
                output[outputPos] = 27;
                outputPos++;
                output[outputPos] = (byte) (number - 32);
                outputPos++;
            } else {
                // Example: a table value of 65 in state 3 reads row 1 with shift 2, that is
                // shiftTable[5].
                int index = (number - 64) * 3;
                int shift = old_state;
                if (shift >= 2) {
                    shift--;
                }
                byte code = shiftTable[index + shift];
                if (code <= 31) {
                    output[outputPos] = code;
                    outputPos++;
                } else if (code <= 63) {
                    output[outputPos] = 27;
                    outputPos++;
                    output[outputPos] = (byte) (code - 32);
                    outputPos++;
                }
            }
        }
        // Example: 13 codes give mod 5, so three 28 codes are appended, which makes 16 codes and
        // 10 packed bytes.
        outputLength = outputPos;
        int mod;
        if ((mod = outputLength % 8) > 0) {
            for (int i = 0; i < 8 - mod; i++) {
                output[outputLength] = 28;
                outputLength++;
            }
        }
        byte[] temp = new byte[5];
        // In-place packing works because each group is copied into temp before bytes i*5..i*5+4
        // are written, and all of those lie below (i+1)*8, where the next read starts.
        input = output;
        inputLength = outputLength;
        // pack every eight codes into five bytes
        for (int i = 0; i < inputLength / 8; i++) {
            // Each byte holds one code in its low five bits plus three bits of code 5, 6 or 7
            // above them, and subtracting 128 flips the top bit. Example: code0 0 and code5 9 give
            // 0 + 1*32 - 128 = -96.
            temp[0] = (byte) (input[0 + i * 8] + (input[5 + i * 8] % 8) * 32 - 128);
            // Bits 3-4 of code 5 go to bits 5-6, and bit 0 of code 7 goes to bit 7.
            temp[1] = (byte) (input[1 + i * 8] + (input[5 + i * 8] / 8 % 4) * 32 + (input[7 + i * 8] % 2) * 128 - 128);
            temp[2] = (byte) (input[2 + i * 8] + (input[6 + i * 8] % 8) * 32 - 128);
            // Bits 3-4 of code 6 and bit 1 of code 7 are placed as in byte 1.
            temp[3] = (byte) (input[3 + i * 8] + (input[6 + i * 8] / 8 % 4) * 32 + (input[7 + i * 8] % 4 / 2) * 128 - 128);
            // Bits 2-4 of code 7 fill the top three bits.
            temp[4] = (byte) (input[4 + i * 8] + (input[7 + i * 8] / 4) * 32 - 128);
            for (int j = 0; j < 5; j++) {
                output[i * 5 + j] = temp[j];
            }
        }
        outputLength = (outputLength / 8) * 5;
    }
}
