/*
 * Converts a byte string in the program's internal code to output bytes, turning each input byte
 * into at most two output bytes. reset points the encoder at a slice of a caller's array and
 * clears the previous result. encode then walks the slice and leaves the result in
 * output[0..outputLength). Most bytes map through the smileyCodes table; code 122 plus the
 * following byte expands to a short ASCII smiley; other codes above 89, except 123 and 124, are
 * dropped.
 */
package ValvaRio;

public final class SmileyTextEncoder {
	byte[] input;
	int inputLength;
	int inputOffset;
	/**
	 * Reused result buffer of at least 400 bytes; only the first outputLength bytes are valid
	 * after encode.
	 */
	byte[] output;
	int outputLength;

	public SmileyTextEncoder() {
		output = new byte[400];
		outputLength = 0;
	}

	/**
	 * Keeps a reference to the caller's array rather than copying it, so the caller must not
	 * change it before encode finishes.
	 */
	final void reset(byte[] input, int offset, int length) {
		this.input = input;
		inputLength = length;
		inputOffset = offset;
		outputLength = 0;
		if (output == null) {
			output = new byte[400];
		}
	}

	final void encode() {
		int outPos = 0;
		int inPos = inputOffset;
		int end = inputLength + inputOffset;
		// Clamps a length that runs past the array. With offset 10 and length 50 on a 40-byte
		// array, only bytes 10 to 39 are encoded.
		if (end > input.length) {
			end = input.length;
		}
		// Two bytes per input byte is the most either branch writes: a table entry yields one or
		// two bytes, and a 122 pair yields at most four smiley bytes for its two inputs.
		int needed = (end - inPos) * 2;
		if (output == null || output.length < needed) {
			output = new byte[needed > 400 ? needed : 400];
		}
		while (inPos < end) {
			byte b = input[inPos];
			inPos++;
			if (b != 123 && b != 124 && b > 89) {
				// 122 introduces a smiley index in the next byte; other codes above 89 are skipped
				if (b == 122) {
					// A 122 as the last byte has no index byte to read, so it is dropped and the
					// loop ends.
					if (inPos >= end) {
						break;
					}
					// Indexes outside 1 to 31 leave the smiley empty and write nothing.
					byte smileyIndex = (byte) (input[inPos] - 32);
					inPos++;
					String smiley = "";
					switch (smileyIndex) {
					case 1:
						smiley = new String(":)");
						break;
					case 2:
						smiley = new String(":))");
						break;
					case 3:
						smiley = new String(":(");
						break;
					case 4:
						smiley = new String(":((");
						break;
					case 5:
						smiley = new String(";(");
						break;
					case 6:
						smiley = new String(":\">");
						break;
					case 7:
						smiley = new String("=;");
						break;
					case 8:
						smiley = new String("=D>");
						break;
					case 9:
						smiley = new String(":D");
						break;
					case 10:
						smiley = new String(":-*");
						break;
					case 11:
						smiley = new String(":-c");
						break;
					case 12:
						smiley = new String("[-(");
						break;
					case 13:
						smiley = new String(":)>-");
						break;
					case 14:
						smiley = new String(":p");
						break;
					case 15:
						smiley = new String(":-\"");
						break;
					case 16:
						smiley = new String(":-X");
						break;
					case 17:
						smiley = new String("'=((");
						break;
					case 18:
						smiley = new String(":-o");
						break;
					case 19:
						smiley = new String("~X(");
						break;
					case 20:
						smiley = new String("X-(");
						break;
					case 21:
						smiley = new String("@};-");
						break;
					case 22:
						smiley = new String(":-&");
						break;
					case 23:
						smiley = new String("B-)");
						break;
					case 24:
						smiley = new String("o:-)");
						break;
					case 25:
						smiley = new String(">:)");
						break;
					case 26:
						smiley = new String(">:p");
						break;
					case 27:
						smiley = new String(">:S");
						break;
					case 28:
						smiley = new String(">:SS");
						break;
					case 29:
						smiley = new String("(:|");
						break;
					case 30:
						smiley = new String(":-/");
						break;
					case 31:
						smiley = new String(":-?");
						break;
					}
					try {
						byte[] bytes = smiley.getBytes("utf-8");
						for (int k = 0; k < bytes.length; k++) {
							output[outPos] = bytes[k];
							outPos++;
						}
					} catch (Exception ex) {
					}
				}
			} else {
				// table entry holds the high byte (if any) and low byte, each offset by 128
				byte highByte = 0;
				// Example: entry 22567 gives 22567/256 = 88, minus 128 = -40, written as the high
				// byte, then 22567%256 = 39, minus 128 = -89. Entries from 32768 to 33023 give a
				// high part of 0 and write one byte only; an entry of 0 writes -128 twice.
				if ((highByte = (byte) (smileyCodes[b+128] / 256 - 128)) != 0) {
					output[outPos] = highByte;
					outPos++;
				}
				output[outPos] = (byte) (smileyCodes[b+128] % 256 - 128);
				outPos++;
			}
		}
		outputLength = outPos;
	}

	/**
	 * Indexed by the input byte plus 128, so byte -128 reads entry 0 and byte 89 reads entry 217.
	 */
	static int[] smileyCodes = new int[] { 22567, 0, 22568, 0, 0, 0, 22846, 0,
			0, 0, 22570, 0, 0, 0, 22571, 0, 0, 0, 22572, 0, 0, 0, 23046, 0, 0,
			0, 22573, 0, 0, 0, 22574, 0, 0, 0, 22575, 0, 22576, 0, 22577, 0,
			22578, 0, 23064, 0, 22579, 0, 0, 0, 22580, 0, 0, 0, 22581, 0, 0, 0,
			22582, 0, 0, 0, 22583, 0, 0, 0, 22584, 0, 0, 0, 22585, 0, 0, 0,
			22586, 0, 0, 0, 22785, 0, 0, 0, 22786, 0, 0, 0, 23081, 0, 0, 0,
			23087, 0, 0, 0, 22788, 0, 0, 0, 22789, 0, 0, 0, 22790, 0, 0, 0,
			22792, 0, 22791, 0, 0, 0, 23308, 0, 0, 0, 22561, 0, 0, 0, 22562,
			32961, 32962, 32963, 32964, 32965, 32966, 32967, 32968, 32969,
			32970, 32971, 32972, 32973, 32974, 32975, 32976, 32977, 32978,
			32979, 32980, 32981, 32982, 32983, 32984, 0, 0, 32993, 32994,
			32995, 32996, 32997, 32998, 32999, 33000, 33001, 33002, 33003,
			33004, 33005, 33006, 33007, 33008, 33009, 33010, 33011, 33012,
			33013, 33014, 33015, 33016, 33017, 33018, 22816, 22817, 22818,
			22819, 22820, 22821, 22822, 22823, 22824, 22825, 32944, 32945,
			32946, 32947, 32948, 32949, 32950, 32951, 32952, 32953, 32929,
			32930, 32931, 32932, 32933, 32934, 32935, 32936, 32937, 32938,
			32939, 32940, 32940, 32941, 32942, 32943, 17207, 32954, 32955,
			32956, 32957, 32958, 22559, 32959, 32960, 32987, 32988, 32989,
			32991, 33019, 33021, 33022,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32928, 32906,
			0, 0, 0, 0
	};
}
