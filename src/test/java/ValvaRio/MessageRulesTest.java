/*
 * Checks the number, address, packing, calendar and length rules against a MIDlet that Phone.start
 * runs once for the whole class. The number list checks accept and refuse numbers, delete them and
 * repaint. SmsMessage addresses are packed to bytes and read back. Packed text is run through
 * PduTables' packer and decoder, and the Persian dates are checked by hand against known days. The
 * send path is checked at its plain-text limit.
 */
package ValvaRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Numbers, addresses, the SMS packing and the plain-text limit that sending rests on. */
public class MessageRulesTest {
    /**
     * Shared by every test here, so store and spool contents left by one test are seen by the
     * next; no other test in this class sends, which the sent-file count in the last test relies
     * on.
     */
    static AppScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start also sets user.home, the spool folder and the own number as system
        // properties on its first call in this JVM.
        screen = Phone.start();
    }

    @Test
    public void numbersAreCheckedAndNormalised() {
        // getNumbers returns each accepted number in the 0-prefixed national form followed by a
        // comma, whether it came with a 98, +98 or 0098 prefix.
        NumberListItem list = new NumberListItem(screen);
        assertTrue(list.addNumber("09121234567"));
        assertTrue(list.addNumber("989131234567"));
        assertTrue(list.addNumber("+989141234567"));
        assertTrue(list.addNumber("00989151234567"));
        assertEquals("09121234567,09131234567,09141234567,09151234567,", list.getNumbers());
        // After a refusal, errorCode tells why. It is 2 for a number already in the list, even
        // when written with another prefix, 1 for a well-formed number with a prefix the list
        // refuses, and 0 for a wrong length or a wrong leading digits.
        assertFalse(list.addNumber("09121234567"));
        assertEquals(2, list.errorCode);
        assertFalse(list.addNumber("+989121234567"));
        assertEquals(2, list.errorCode);
        assertFalse(list.addNumber("09351234567"));
        assertEquals(1, list.errorCode);
        assertFalse(list.addNumber("0912123456"));
        assertEquals(0, list.errorCode);
        assertFalse(list.addNumber("12345678901"));
        assertEquals(0, list.errorCode);
    }

    @Test
    public void theNumberListDeletesAndClearsWhatItShows() throws Exception {
        NumberListItem list = new NumberListItem(screen);
        list.addNumber("09121234567");
        list.addNumber("09131234567");
        list.addNumber("09141234567");
        // Focus, then down twice: the list scrolls by one to the last number, which is deleted.
        for (int i = 0; i < 3; i++) {
            // CustomItem.traverse takes a 100 by 100 viewport and an in/out visible rectangle;
            // three DOWN calls give the focus and the two steps the existing comment describes.
            list.traverse(javax.microedition.lcdui.Canvas.DOWN, 100, 100, new int[4]);
        }
        // deleteCommand is private, so reflection fetches it; with three numbers, the first delete
        // removes the third, and the second delete removes the second, so the highlight falls back
        // to the number above.
        java.lang.reflect.Field delete = NumberListItem.class.getDeclaredField("deleteCommand");
        delete.setAccessible(true);
        javax.microedition.lcdui.Command command = (javax.microedition.lcdui.Command) delete.get(list);
        list.commandAction(command, list);
        assertEquals("09121234567,09131234567,", list.getNumbers());
        list.commandAction(command, list);
        assertEquals("09121234567,", list.getNumbers());

        // Cleared while not focused, the list is drawn again without its numbers.
        list.traverse(javax.microedition.lcdui.Canvas.UP, 100, 100, new int[4]);
        // Image is the list's minimum content size; getRGB returns ARGB, so the alpha byte is
        // masked off before comparing the pixel at (10, 10). After reset the same pixel reads
        // plain white.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(list.getMinContentWidth(), list.getMinContentHeight());
        list.paint(image.getGraphics(), image.getWidth(), image.getHeight());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xDDDDDD, pixel[0] & 0xFFFFFF);
        list.reset();
        list.paint(image.getGraphics(), image.getWidth(), image.getHeight());
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void addressesAreEncodedAndChecked() {
        SmsMessage message = new SmsMessage();
        message.setAddress("sms://+989121234567:19856", false);
        assertEquals("+989121234567", message.address);
        assertEquals(0, message.errorCode);
        byte[] packed = new byte[6];
        assertEquals(12, message.packAddress(packed, 0));
        SmsMessage back = new SmsMessage();
        back.setAddressFromBytes(packed, 0, 6);
        assertEquals("+989121234567", back.address);
        // As built, getConnectionUrl gives the 0-prefixed form with port 19856; with protocolId 1
        // the port is left off.
        assertEquals("sms://09121234567:19856", back.getConnectionUrl());
        back.protocolId = 1;
        assertEquals("sms://09121234567", back.getConnectionUrl());

        // A sender outside 0912 gets the code's fixed notice in place of its text.
        SmsMessage foreign = new SmsMessage();
        // Payload is set before setAddress, so a payloadLength above the two bytes given shows
        // that setAddress put the notice there.
        foreign.payload = new byte[] {126, -126};
        foreign.setAddress("sms://+989351234567", false);
        assertTrue(foreign.payloadLength > 2);
        SmsMessage shortNumber = new SmsMessage();
        // A five-digit number is refused with errorCode 155.
        shortNumber.setAddress("12345", true);
        assertEquals(155, shortNumber.errorCode);
    }

    @Test
    public void packedTextUnpacksToTheSameCodes() {
        // Persian, a line break, Latin, both digit ranges, a smiley and punctuation, each run with
        // the markers the unpacking writes.
        byte[] text = {126, -126, -122, 123, -10, 124, 121, 127, -9, 17, 42, 123, 121, 43, 52, 127, 53, 62, 126, -94, 122, 40, 77, 85};
        // toPduBytes writes two header bytes, 64 then 4 here, and then the packed text; the
        // decoder starts at offset 2. The round trip must give every byte back, so the input
        // already carries the run markers the decoder writes.
        SmsMessage message = new SmsMessage();
        message.payload = text;
        message.payloadLength = (short) text.length;
        byte[] pdu = message.toPduBytes();
        assertEquals(64, pdu[0]);
        assertEquals(4, pdu[1]);
        PackedTextDecoder decoder = new PackedTextDecoder();
        decoder.setInput(pdu, 2, pdu.length - 2);
        decoder.decode();
        assertArrayEquals(text, Arrays.copyOf(decoder.output, decoder.outputLength));

        // The same packing from an offset into a larger array: marker 127 looks ahead within it.
        byte[] tail = {126, -126, 127, 17, 18};
        // Three leading zero bytes come before the tail. If the packer read from index 0, or past
        // offset plus length, its output would differ from toPduBytes on the same five bytes.
        byte[] buffer = new byte[tail.length + 3];
        System.arraycopy(tail, 0, buffer, 3, tail.length);
        Gsm7Packer packer = new Gsm7Packer();
        packer.setInput(buffer, 3, tail.length);
        packer.encode();
        message.payload = tail;
        message.payloadLength = (short) tail.length;
        pdu = message.toPduBytes();
        assertArrayEquals(Arrays.copyOfRange(pdu, 2, pdu.length), Arrays.copyOf(packer.output, packer.outputLength));
    }

    @Test
    public void datesAreWrittenInThePersianCalendar() {
        // Each row holds a Gregorian year, month and day and then the expected Persian ones; the
        // first two rows are a Persian new year's day and the last day of the year before it.
        int[][] dates = {{2024, 3, 20, 1403, 1, 1}, {2023, 3, 20, 1401, 12, 29}, {2026, 12, 12, 1405, 9, 21}, {2000, 1, 1, 1378, 10, 11}};
        for (int i = 0; i < dates.length; i++) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.clear();
            // Calendar months count from 0, hence the minus one; clear() first zeroes the seconds
            // and milliseconds, so only the set fields count.
            calendar.set(dates[i][0], dates[i][1] - 1, dates[i][2], 10, 5);
            PersianDate date = new PersianDate();
            date.setTime(calendar.getTime().getTime());
            assertEquals(dates[i][3], date.persianYear);
            assertEquals(dates[i][4], date.persianMonth);
            assertEquals(dates[i][5], date.persianDay);
        }
        SmsMessage message = new SmsMessage();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        // This is the same day as the third row, 1405/9/21, at 09:07. writeTimestamp fills all 17
        // bytes and returns how many it wrote.
        calendar.set(2026, 11, 12, 9, 7);
        message.setTimestamp(calendar.getTime().getTime());
        byte[] line = new byte[17];
        assertEquals(17, message.writeTimestamp(line, 0));
        // Year 05, month 09, day 21, 09:07, as digit codes with their separators.
        assertArrayEquals(new byte[] {121, 43, 48, 78, 43, 52, 123, 78, 123, 45, 44, 76, 43, 52, 80, 43, 50}, line);
    }

    @Test
    public void plainTextStopsAt189Bytes() throws Exception {
        // The two runs send 189 and then 190 bytes; only the 190-byte run sets exitRequested. The
        // flag is cleared before each call, so each run is judged on its own.
        for (int length = 189; length <= 190; length++) {
            SmsMessage message = new SmsMessage();
            message.payload = new byte[length];
            Arrays.fill(message.payload, (byte) -126);
            message.payload[0] = 126;
            message.payloadLength = (short) length;
            message.protocolId = 1;
            message.valid = true;
            message.text = "09121234567,";
            screen.session.exitRequested = false;
            screen.session.sendMessage(message, false);
            assertEquals(length > 189, screen.session.exitRequested);
        }
        Phone.settle();
        // settle waits for the SmsTask threads. The spool's sent folder then holds a single file,
        // the 189-byte message; the 190-byte one never reaches it.
        assertEquals(1, new java.io.File(System.getProperty("valvario.spool"), "sent").listFiles().length);
    }
}
