/*
 * Represents one SMS as the program handles it: a normalised address, a payload in the internal
 * byte code, a five-byte timestamp and option flags. Addresses are packed two digits per byte and
 * unpacked again. The payload is packed by Gsm7Packer, expanded by SmileyTextEncoder and filled by
 * PackedTextDecoder. The timestamp is set from a Persian calendar date and written out as digits.
 * Helper coders are created on first use, several drop their buffers after each call, and clear
 * releases everything.
 */
package ValvaRio;

public final class SmsMessage {
    public String address;
    public byte[] payload;
    public short payloadLength;
    /**
     * Holds year of century, month, day, hour and minute, each stored minus 128 so values from 0
     * to 255 fit a signed byte.
     */
    public byte[] timestamp;
    /**
     * Bit 0x1 is set by setUrgent, 0x2 by setRetained and setConfirmed, and 0x4 by
     * setReportRequested.
     */
    public int flags;
    public byte entryIndex;
    public byte storeId;
    byte protocolId;
    String text;
    boolean valid;
    int errorCode;
    SmileyTextEncoder encoder;
    Gsm7Packer packer;
    PackedTextDecoder decoder;
    PersianDate dateFields;

    public SmsMessage() {
        protocolId = 0;
        timestamp = new byte[]{0, 0, 0, 0, 0};
        valid = false;
        errorCode = 0;
    }

    private static String formatAddress(String s) {
        // Every non-null result is "+" and 12 characters: 10 characters get "+98", 11 characters
        // lose their first character and then get "+98", and longer strings keep their last 12.
        // For example, "01234567890" becomes "+981234567890".
        if (s.length() < 10) {
            return null;
        }
        switch (s.length()) {
            case 10: {
                return new StringBuffer().append("+98").append(s).toString();
            }
            case 11: {
                return new StringBuffer().append("+98").append(s.substring(1)).toString();
            }
            default: {
                return new StringBuffer().append("+").append(s.substring(s.length() - 12)).toString();
            }
        }
    }

    public final int encodeAddress(final byte[] buffer, final int offset) {
        if (encoder == null) {
            encoder = new SmileyTextEncoder();
        }
        try {
            final byte[] bytes = formatAddress(address).getBytes("UTF-8");
            // Marker byte 121 takes the place of the leading "+", and each following character is
            // shifted down by 5. The return value counts the marker, so it is 13 for any formatted
            // address; any exception, such as a short buffer, returns -1.
            buffer[offset] = 121;
            for (int i = 1; i < bytes.length; ++i) {
                buffer[offset + i] = (byte) (bytes[i] - 5);
            }
            return bytes.length;
        } catch (Exception ex) {
            return -1;
        }
    }

    public final int packAddress(byte[] buffer, final int offset) {
        try {
            // After the "+" is dropped, the 12 digits pack into 6 bytes; "98" gives 9*16+8 = 152,
            // minus 128 = 24. The return value is the digit count, 12, not the number of bytes
            // written.
            final byte[] bytes = formatAddress(address).substring(1).getBytes("UTF-8");
            if (buffer.length - offset < bytes.length / 2) {
                return -1;
            }
            for (int i = 0; i < bytes.length; i += 2) {
                buffer[offset + i / 2] = (byte) ((bytes[i] - 48) * 16 + (bytes[i + 1] - 48) - 128);
            }
            return bytes.length;
        } catch (Exception ex) {
            return -1;
        }
    }

    public final void setAddress(String address, final boolean skipCheck) {
        // From a URL, up to 13 characters after "://" are taken as the number.
        if (address.indexOf("://") > 0) {
            address = address.substring(address.indexOf("://") + 3, Math.min(address.length(), address.indexOf("://") + 16));
        }
        this.address = formatAddress(address);
        if (this.address == null) {
            // No address is stored; errorCode 155 flags it, and the payload is left unchanged.
            errorCode = 155;
            valid = false;
            return;
        }
        errorCode = 0;
        // Unless skipCheck is set, a number whose digits do not start with 9891 has its payload
        // replaced by a fixed text.
        if (!skipCheck && this.address.indexOf("9891") != 1) {
            this.payload = null;
            this.payload = new byte[]{126, -98, -68, -128, 80, 123, -94, -90, -18, -128, -52, -118, 123, -122, -18, -128, -32, -44, 123, -28, -128, -32, -60, -118, -126, -90, 124, -126, -90, -28, -128, -32, -22, 123, -48, -128, -94, -90, 123, -126, -22, 123, -28, -32, -128, -18, -80, 123, -122, -18, -128, -32, -44, 123, -22, -128, -18, 123, -94, -90, -18, -128, -52, -118, -18, 123, -128, -88, 123, -32, -80, -118, -90, -44, -128, -28, 123, -56, -18, -90, 123, -22, -32, -90, -128, -22, 123, -128, -24, -36, 123, -28, -32, -18, 123, -126, -128, -80, -94, 77};
            this.payloadLength = (short) this.payload.length;
        }
        this.valid = false;
    }

    /**
     * Inverse of packAddress: each byte is expanded back to two digit characters before
     * normalising.
     */
    public final void setAddressFromBytes(final byte[] buffer, final int offset, final int length) {
        final StringBuffer sb = new StringBuffer(12);
        for (int i = 0; i < length; ++i) {
            // Each byte plus 128 gives 0 to 255, which is split into two digit characters; byte 24
            // gives 152, so '9' then '8'.
            sb.append((char) ((buffer[i + offset] + 128) / 16 + 48));
            sb.append((char) ((buffer[i + offset] + 128) % 16 + 48));
        }
        address = formatAddress(sb.toString());
        valid = false;
    }

    public final byte[] toPduBytes() {
        if (payload == null) {
            return null;
        }
        if (packer == null) {
            packer = new Gsm7Packer();
        }
        packer.setInput(payload, 0, payloadLength);
        packer.encode();
        packer.input = null;
        // Two fixed header bytes, 64 and 4, precede the packed text; the packer's buffers are
        // released after the copy.
        final byte[] result = new byte[packer.outputLength + 2];
        System.arraycopy(packer.output, 0, result, 2, packer.outputLength);
        result[0] = 64;
        result[1] = 4;
        packer.output = null;
        return result;
    }

    public final int writePdu(final byte[] buffer, final int offset) {
        if (payload == null) {
            return 0;
        }
        if (packer == null) {
            packer = new Gsm7Packer();
        }
        packer.setInput(payload, 0, payloadLength);
        packer.encode();
        packer.input = null;
        // Returns -1 when the packed text does not fit, 0 when there is no payload, and otherwise
        // the number of bytes written.
        if (buffer.length - offset < packer.outputLength) {
            return -1;
        }
        System.arraycopy(packer.output, 0, buffer, offset, packer.outputLength);
        packer.output = null;
        return packer.outputLength;
    }

    public final byte[] getEncodedBody() {
        if (payload == null) {
            return null;
        }
        if (encoder == null) {
            encoder = new SmileyTextEncoder();
        }
        encoder.reset(payload, 0, payloadLength);
        encoder.encode();
        // When the result exactly fills the encoder's buffer, that buffer is handed over and the
        // encoder dropped, so a later call cannot overwrite it. Otherwise a trimmed copy is
        // returned and the encoder is kept for reuse.
        if (encoder.output.length != encoder.outputLength) {
            final byte[] result = new byte[encoder.outputLength];
            System.arraycopy(encoder.output, 0, result, 0, encoder.outputLength);
            return result;
        }
        final byte[] output = encoder.output;
        encoder = null;
        return output;
    }

    public final byte[] getEncodedBodyTrimmed() {
        if (payload == null) {
            return null;
        }
        if (encoder == null) {
            encoder = new SmileyTextEncoder();
        }
        encoder.reset(payload, 0, payloadLength);
        encoder.encode();
        // Unlike getEncodedBody, the encoder is dropped in both cases.
        if (encoder.output.length != encoder.outputLength) {
            final byte[] result = new byte[encoder.outputLength];
            System.arraycopy(encoder.output, 0, result, 0, encoder.outputLength);
            encoder = null;
            return result;
        }
        final byte[] output = encoder.output;
        encoder = null;
        return output;
    }

    public final int writeTruncatedText(final byte[] buffer, final int offset) {
        // Needs 24 free bytes although at most 15 are written; only the first 24 payload bytes are
        // packed.
        if (buffer.length - offset < 24) {
            return -1;
        }
        if (packer == null) {
            packer = new Gsm7Packer();
        }
        packer.setInput(payload, 0, (payloadLength < 24) ? payloadLength : 24);
        packer.encode();
        System.arraycopy(packer.output, 0, buffer, offset, (packer.outputLength > 15) ? 15 : packer.outputLength);
        packer.input = null;
        packer.output = null;
        return (packer.outputLength > 15) ? 15 : packer.outputLength;
    }

    public final void setContent(final byte[] buffer, final int offset, final int length) {
        if (decoder == null) {
            decoder = new PackedTextDecoder();
        }
        decoder.setInput(buffer, offset, length);
        decoder.decode();
        payload = null;
        // Takes the decoder's output array itself; clearing the decoder's fields afterwards leaves
        // this message as the array's only holder.
        payload = decoder.output;
        payloadLength = (short) decoder.outputLength;
        decoder.input = null;
        decoder.output = null;
    }

    public final int writeTimestamp(final byte[] buffer, final int offset) {
        // Holds 17 bytes: the 121 marker, two digit bytes for each of the five fields, and six
        // separator bytes. Each digit is its value plus 43, so minute 7, stored as -121, gives 43
        // then 50.
        final byte[] digits = new byte[17];
        digits[0] = 121;
        int pos = 1;
        for (int i = 0; i < 5; ++i) {
            digits[pos] = (byte) ((timestamp[i] + 128) / 10 + 43);
            ++pos;
            digits[pos] = (byte) ((timestamp[i] + 128) % 10 + 43);
            ++pos;
            switch (i) {
                case 0: {
                    digits[pos] = 78;
                    ++pos;
                    break;
                }
                case 1: {
                    digits[pos] = 123;
                    ++pos;
                    digits[pos] = 78;
                    ++pos;
                    digits[pos] = 123;
                    ++pos;
                    break;
                }
                case 2: {
                    digits[pos] = 76;
                    ++pos;
                    break;
                }
                case 3: {
                    digits[pos] = 80;
                    ++pos;
                    break;
                }
            }
        }
        if (buffer.length - offset < pos) {
            return -1;
        }
        System.arraycopy(digits, 0, buffer, offset, pos);
        return pos;
    }

    public final void setTimestamp(final long time) {
        if (dateFields == null) {
            dateFields = new PersianDate();
        }
        dateFields.setTime(time);
        // Only the last two digits of the year are kept; minute 59 is stored as -69.
        timestamp[0] = (byte) (dateFields.persianYear % 100 - 128);
        timestamp[1] = (byte) (dateFields.persianMonth - 128);
        timestamp[2] = (byte) (dateFields.persianDay - 128);
        timestamp[3] = (byte) (dateFields.hour - 128);
        timestamp[4] = (byte) (dateFields.minute - 128);
    }

    public final void clear() {
        // Called from handleSent once the sent entry has been updated in the store.
        address = null;
        payload = null;
        timestamp = null;
        text = null;
        encoder = null;
        packer = null;
        decoder = null;
        dateFields = null;
    }

    public final String getConnectionUrl() {
        return new StringBuffer().append("sms://0").append(address.substring(3)).append((protocolId == 0) ? ":19856" : "").toString();
    }

    public final boolean isReportRequested() {
        if ((flags & 0x4) != 0x0) {
            return true;
        }
        return false;
    }

    public final void setUrgent(final boolean enabled) {
        flags = (enabled ? (flags | 0x1) : (flags & 0xFE));
    }

    public final void setRetained(final boolean enabled) {
        flags = (enabled ? (flags | 0x2) : (flags & 0xFD));
    }

    public final void setReportRequested(final boolean enabled) {
        flags = (enabled ? (flags | 0x4) : (flags & 0xFB));
    }

    public final void setConfirmed(final boolean enabled) {
        flags = (enabled ? (flags | 0x2) : (flags & 0xFD));
    }
	
}
