/*
 * Sends or receives one SMS through the Wireless Messaging API, depending on the mode passed to
 * the constructor. Mode 0 sends the message in pending over a connection it opens itself; any
 * other mode blocks on receive() of the connection the caller has stored in the connection field.
 * The outcome goes into status as a numeric code and is passed to the shared static store: sent
 * messages through handleSent, received ones through state, queueMessage and notifyController.
 * Except for the early return on a parse error, run() ends in reset(), so pending and connection
 * must be set again before another run.
 */
package ValvaRio;

import java.io.IOException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsTask implements Runnable {

    /**
     * Shared by every task; it must be set before run(), because the send path always reports to
     * it.
     */
    static volatile SmsConnectionManager store;

    byte mode = 0;
    /**
     * 0 means success; run() sets 121 to 125 for failures, and 151 and 152 for header flags on
     * received messages.
     */
    int status = 0;
    SmsMessage pending = null;
    /**
     * Read only in receive mode; the send path opens its own local connection instead.
     */
    MessageConnection connection;

    public SmsTask(byte mode) {
        this.mode = mode;
        status = 0;
    }

    public final void run() {
        this.status = 0;
        if (mode == 0) {
            if (pending == null) {
                this.status = 121;
                return;
            }
            MessageConnection connection = null;
            try {
                connection = (MessageConnection)Connector.open(pending.getConnectionUrl());
                // protocolId chooses the payload: 1 sends the body as UTF-8 text, 0 sends binary
                // PDU bytes, and any other value sends the trimmed body as text. The message is
                // marked confirmed while it is sent, and marked urgent only on success.
                if(pending.protocolId==1){
                    TextMessage m0 = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    pending.setConfirmed(true);
                    m0.setPayloadText(new String(pending.getEncodedBody(),"UTF-8"));
                    connection.send(m0);
                }else if(pending.protocolId==0){
                    BinaryMessage m0 = (BinaryMessage) connection.newMessage(MessageConnection.BINARY_MESSAGE);
                    pending.setConfirmed(true);
                    m0.setPayloadData(pending.toPduBytes());
                    connection.send(m0);
                }else{
                    TextMessage m0 = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    pending.setConfirmed(true);
                    m0.setPayloadText(new String(pending.getEncodedBodyTrimmed(),"UTF-8"));
                    connection.send(m0);
                }
                pending.setConfirmed(false);
                pending.setUrgent(true);
                this.status = 0;
            }catch (IOException e) {
                System.out.println("Error Dar Ersal...");
                pending.setConfirmed(false);
                pending.setUrgent(false);
                this.status = 122;
            } catch (IllegalArgumentException e) {
                this.status = 123;
                pending.setConfirmed(false);
                pending.setUrgent(false);
            } catch (Exception e) {
                this.status = 124;
                pending.setConfirmed(false);
                pending.setUrgent(false);
            }
            // The connection is closed whatever the outcome, and close errors are ignored; the
            // message is then stamped with the current time and handed to the store, even when
            // sending failed.
            try {
                if (connection != null) connection.close();
            } catch (Exception e) {
            }
            pending.setTimestamp(System.currentTimeMillis());
            store.handleSent(pending);
        }else {
            try {
                this.status = 0;
                // Blocks until a message arrives; messages that are not binary are dropped without
                // touching status.
                Message received = this.connection.receive();
                if (received instanceof BinaryMessage) {
                    BinaryMessage binaryMessage = (BinaryMessage) received;
                    if (pending == null) {
                        pending = new SmsMessage();
                    }
                    byte[] payloadData = binaryMessage.getPayloadData();
                    // the first two payload bytes are header flags
                    pending.setContent(payloadData, 2, payloadData.length-2);
                    // Status 151 means one of the low six bits of the first byte is set. Status
                    // 152 replaces it when the combined value is above 1 and bit 2 of the second
                    // byte is set: bytes 0x40 and 0x05 give 1+1*4 = 5, and 0x05 has bit 2 set, so
                    // status is 152.
                    if ((payloadData[0] & 0x3F) > 0) { this.status = 151; }
                    if (payloadData[0] / 64 + (payloadData[1] % 4) * 4 > 1) {
                        if ((payloadData[1] & 0x04) != 0) {
                            this.status = 152;
                        }
                    }
                    pending.setAddress(binaryMessage.getAddress(), false);
                    Date msgDate = binaryMessage.getTimestamp();
                    if (msgDate != null) {
                        pending.setTimestamp(msgDate.getTime());
                    } else {
                        pending.setTimestamp(System.currentTimeMillis());
                    }
                    pending.setConfirmed(false);
                    pending.setReportRequested(false);
                    pending.setUrgent(false);
                    // If setContent left an error code, it becomes both status and the store's
                    // state, and the method returns without queuing the message or running
                    // reset().
                    if (pending.errorCode != 0) {
                        status = pending.errorCode;
                        store.state = pending.errorCode;
                        store.notifyController();
                        return;
                    }
                    // Otherwise the header status (0, 151 or 152) reaches the store before the
                    // message is queued; the task then clears pending and drops its reference.
                    store.state = status;
                    store.queueMessage(pending);
                    store.notifyController();
                    pending.clear();
                    pending = null;
                }
            } catch (Exception e) {
                status = 125;
            }
        }
        this.reset();
    }

    private void reset() {
        if (this.pending != null) {
            this.pending.clear();
            this.pending = null;
        }
        this.connection = null;
    }
}
