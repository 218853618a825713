/*
 * Stand-in for the phone's SMS messages (javax.wireless.messaging TextMessage and BinaryMessage),
 * part of the network stand-in of PhoneNetwork: an address, a timestamp and a payload.
 */
package smsnet;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

abstract class StandInMessage implements Message {
    private String address;
    private final Date timestamp;

    StandInMessage(String address, Date timestamp) {
        this.address = address;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    static final class Text extends StandInMessage implements TextMessage {
        private String text;

        /** An outgoing message (no timestamp yet), or one received from sender. */
        Text(String address, String text) {
            super(address.startsWith("sms://") ? address : "sms://" + address, text == null ? null : PhoneNetwork.now());
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static final class Binary extends StandInMessage implements BinaryMessage {
        private byte[] data;

        Binary(String address, byte[] data) {
            super(address.startsWith("sms://") ? address : "sms://" + address, data == null ? null : PhoneNetwork.now());
            this.data = data;
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
