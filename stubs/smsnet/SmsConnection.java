/*
 * Stand-in for the phone's sms:// MessageConnection, part of the network stand-in of PhoneNetwork.
 * "sms://NUMBER[:PORT]" is a client connection that sends; "sms://:PORT" a server connection that
 * receives what the network delivers to PORT.
 */
package smsnet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.microedition.io.ConnectorDelegate;

final class SmsConnection implements MessageConnection {
    private final String url;
    private final String number;
    private final int port;
    private MessageListener listener;
    private boolean closed;

    SmsConnection(String url) {
        this.url = url;
        String rest = url.substring("sms://".length());
        int colon = rest.indexOf(':');
        number = colon >= 0 ? rest.substring(0, colon) : rest;
        port = colon >= 0 ? Integer.parseInt(rest.substring(colon + 1)) : 0;
        if (number.length() == 0) {
            synchronized (PhoneNetwork.waiting) {
                PhoneNetwork.listening.put(port, this);
            }
        }
    }

    public Message newMessage(String type) {
        return newMessage(type, number.length() > 0 ? url : null);
    }

    public Message newMessage(String type, String address) {
        if (MessageConnection.TEXT_MESSAGE.equals(type)) {
            return new StandInMessage.Text(address, null);
        }
        if (MessageConnection.BINARY_MESSAGE.equals(type)) {
            return new StandInMessage.Binary(address, null);
        }
        throw new IllegalArgumentException("message type " + type);
    }

    /**
     * Throws here, unlike WMA, where this returns the number of segments the message needs, or 0
     * if it cannot be sent.
     */
    public int numberOfSegments(Message message) {
        throw new UnsupportedOperationException("not used by the program");
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (message.getAddress() == null || PhoneNetwork.national(message.getAddress()).length() == 0) {
            throw new IllegalArgumentException("no recipient");
        }
        String address = message.getAddress().substring("sms://".length());
        int colon = address.indexOf(':');
        PhoneNetwork.send(address, colon >= 0 ? Integer.parseInt(address.substring(colon + 1)) : 0, message);
    }

    /** Blocks until the network delivers a message to this server connection's port. */
    public Message receive() throws IOException {
        // A client connection has port 0 here and waits on that port's queue; in WMA, receive on a
        // client connection throws IOException.
        synchronized (PhoneNetwork.waiting) {
            while (true) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                LinkedList<Message> queue = PhoneNetwork.waiting.get(port);
                if (queue != null && !queue.isEmpty()) {
                    return queue.removeFirst();
                }
                try {
                    PhoneNetwork.waiting.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }

    /** Tells the new listener once for each message already waiting. */
    public void setMessageListener(MessageListener listener) throws IOException {
        // A client connection accepts a listener here, whereas WMA throws IOException for one.
        int count;
        synchronized (PhoneNetwork.waiting) {
            this.listener = listener;
            LinkedList<Message> queue = PhoneNetwork.waiting.get(port);
            count = queue == null ? 0 : queue.size();
        }
        for (int i = 0; i < count; i++) {
            notifyListener();
        }
    }

    void notifyListener() {
        final MessageListener current = listener;
        if (current != null) {
            new Thread() {
                public void run() {
                    current.notifyIncomingMessage(SmsConnection.this);
                }
            }.start();
        }
    }


    public void close() {
        synchronized (PhoneNetwork.waiting) {
            closed = true;
            listener = null;
            if (PhoneNetwork.listening.get(port) == this) {
                PhoneNetwork.listening.remove(port);
            }
            PhoneNetwork.waiting.notifyAll();
        }
    }
}

/** Opens the sms:// connections above for javax.microedition.io.Connector. */
final class SmsConnector implements ConnectorDelegate {
    public Connection open(String name) {
        return new SmsConnection(name);
    }

    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    public java.io.DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public java.io.DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public java.io.InputStream openInputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }

    public java.io.OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("sms has no streams");
    }
}
