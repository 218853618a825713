/*
 * Holds shared UI constants: three bar heights derived from the renderer's line height, a 14-byte
 * settings array shared across threads, and two fixed byte tables, labels and keyRows. Everything
 * is static. The static block fills the settings with zeros and builds both tables when the class
 * loads, while initBarHeights must be called separately once AppScreen.renderer exists. Settings
 * writes take the class lock, reads do not, and the settings reference is volatile.
 */
package ValvaRio;

public final class PduTables {
	/**
	 * Its length of 14, fixed by the static block, bounds every index used below and sets the copy
	 * size in copyToSettings.
	 */
	private static volatile byte[] settings;
	static short barHeight;
	static short bottomBarHeight;
	static short topBarHeight;
	static short keyTimeout;
	static final byte[][] labels;
	static final byte[][] keyRows;

	/**
	 * keyTimeout is not set here.
	 */
	static void initBarHeights() {
		// Reads AppScreen.renderer, so that must be set before this runs. With a line height of 16
		// the bar is 21, the bottom bar 29 and the top bar 21; the casts to short do no range
		// check.
		barHeight = (short) (AppScreen.renderer.lineHeight + 5);
		bottomBarHeight = (short) (barHeight + 8);
		topBarHeight = barHeight;
	}

	static synchronized void setSetting(final byte index, final byte value) {
		// Index must be 0 to 13; anything else, including a negative byte, throws
		// ArrayIndexOutOfBoundsException. Locks the same class monitor as copyToSettings, so a
		// single write cannot interleave with a bulk copy.
		settings[index] = value;
	}

	/**
	 * Copies exactly settings.length (14) bytes, so data must hold at least 14.
	 */
	static synchronized void copyToSettings(final byte[] data) {
		System.arraycopy(data, 0, settings, 0, settings.length);
	}

	/**
	 * Reads without the class lock, so it may see a value while a copyToSettings is still in
	 * progress.
	 */
	static byte getSetting(final byte index) {
		return settings[index];
	}

	/**
	 * Returns the live array rather than a copy, so writes through it bypass the lock taken by
	 * setSetting and copyToSettings.
	 */
	static byte[] getSettings() {
		return settings;
	}

	static {
		PduTables.settings = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0 };
		// 21 rows, each starting with 126 or 127 and followed by the entry's bytes.
		labels = new byte[][] {
				new byte[] { 126, -128, -26, -115, -95, -127, -126 },
				new byte[] { 126, -116, -127, -16, -15, -93 },
				new byte[] { 126, -124, -33, -21 },
				new byte[] { 126, -96, -15, -89 },
				new byte[] { 126, -124, -127, -88, -38, -77, -117 },
				new byte[] { 126, -38, -87, -16, -25, -21 },
				new byte[] { 126, -128, -90, -82, -127, -36 },
				new byte[] { 126, -96, -89, -24, -110 },
				new byte[] { 126, -34, -53, -23 },
				new byte[] { 126, -100, -91, -52 },
				new byte[] { 126, -120, -127, -82, -97 },
				new byte[] { 126, -30, -77, -127, -20, -93, -22 },
				new byte[] { 126, -50, -127 },
				new byte[] { 126, -128, -126 },
				new byte[] { 126, 45, 44 },
				new byte[] { 127, -5, 30 },
				new byte[] { 127, -9, 18 }, new byte[] { 127, -9, -8 },
				new byte[] { 127, 17, 18 },
				new byte[] { 127, 54, 55 },
				new byte[] { 127, -4, 17 } };

		// Every row starts with 126; rows vary in length from two bytes upward.
		keyRows = new byte[][] {
				new byte[] { 126, 95, 96 },
				new byte[] { 126, 77, 85, 63, 74 },
				new byte[] { 126, -126, -122, -118, -114},
				new byte[] { 126, -128, -10, -14 },
				new byte[] { 126, -84, -80, -76, -72 },
				new byte[] { 126, -94, -92, -90, -88, -86 },
				new byte[] { 126, -110, -106, -102, -98 },
				new byte[] { 126, -28, -24, -22, -18 },
				new byte[] { 126, -52, -48, -44, -40, -36, -32 },
				new byte[] { 126, -68, -64, -60, -56 },
				new byte[] { 126, 95, 96 },
				new byte[] { 126, 77, 85, 63, 74 },
				new byte[] { 126, -110, -106, -102, -98 },
				new byte[] { 126, -128, -10, -126, -122, -118, -114 },
				new byte[] { 126, -68, -64, -60, -56 },
				new byte[] { 126, -84, -80, -76, -72 },
				new byte[] { 126, -94, -92, -90, -88, -86},
				new byte[] { 126, -22, -18, -14 }, new byte[]{126, -32, -28, -24}, new byte[]{126, -52, -48, -44, -40, -36},
				new byte[] { 126, 43 }, new byte[] { 126, 44 }, new byte[] {126, 45 }, new byte[] { 126, 46 }, new byte[] { 126, 47 }, new byte[] { 126, 48 }, new byte[] { 126, 49 }, new byte[] {126, 50 }, new byte[] { 126, 51 }, new byte[] { 126, 52 },
				new byte[] { 126, 95, 96, 53 }, new byte[] { 126, 77, 86, 63, 75, 54 }, new byte[] { 126, -9, -8, -7, 55}, new byte[] { 126, -6, -5, -4, 56}, new byte[] { 126, -3, -2, -1, 57 }, new byte[] { 126, 0, 1, 2, 58}, new byte[] { 126, 3, 4, 5, 59}, new byte[] { 126, 6, 7, 8, 9, 60}, new byte[] { 126, 10, 11, 12, 61}, new byte[] { 126, 13, 14, 15, 16, 62},
				new byte[] { 126, 95, 96, 53 }, new byte[] { 126, 77, 86, 63, 75, 54 }, new byte[] { 126, 17, 18, 19, 55}, new byte[] { 126, 20, 21, 22, 56}, new byte[] { 126, 23, 24, 25, 57 }, new byte[] { 126, 26, 27, 28, 58}, new byte[] { 126, 29, 30, 31, 59}, new byte[] { 126, 32, 33, 34, 35, 60}, new byte[] { 126, 36, 37, 38, 61}, new byte[] { 126, 39, 40, 41, 42, 62},
				new byte[] { 126, 53 },
				new byte[] { 126, 54 },
				new byte[] { 126, 55 },
				new byte[] { 126, 56 },
				new byte[] { 126, 57 },
				new byte[] { 126, 58 },
				new byte[] { 126, 59 },
				new byte[] {126, 60},
				new byte[] { 126, 61 },
				new byte[] { 126, 62 }, new byte[] { 126, 95, 96 },
				new byte[] { 126, 77, 85, 63, 74, 44 }, new byte[] { 126, -128, -10, -60},
				new byte[]{126, -126}, new byte[]{126, -106}, new byte[]{126, -94}, new byte[]{126, -128, -60}, new byte[]{126, -52}, new byte[]{126, -40, -48, -56}, new byte[]{126, -22, -102}, new byte[]{126, -18, -128, -18}, new byte[]{126, -110, -86}, new byte[]{126, -44, -98}, new byte[]{126, -36}, new byte[]{126, -32}, new byte[]{126, -28}, new byte[]{126, -128, -24, -60},new byte[]{126, -122}, new byte[]{126, -48}, new byte[]{126, -90}, new byte[]{126, -84, -80, -76, -114}, new byte[]{126, -118, -68}, new byte[]{126, -24}, new byte[]{126, -24}, new byte[]{126, -24}, new byte[]{126, -98},new byte[]{126, -18}, new byte[]{126, -88, -86, -72, -92, -64}};
	}
}
