/*
 * Stand-in for the phone's network side of SMS, which MicroEmulator lacks (its sms connection is an
 * empty shell and its push registry lists nothing). Given to the emulator with
 * "--impl smsnet.PhoneNetwork", it registers the sms:// connections and the push registry below.
 *
 * The network is a spool folder (system property valvario.spool, default ~/.valvario-spool):
 * every sent message is written to spool/sent, one file each; a message sent to the phone's own
 * number (system property valvario.number, +98 form) is also delivered to the listener of its
 * port; a file dropped into spool/incoming, named SENDER-PORT (for example
 * 09121234567-19856.bin), is delivered to that port as a binary message from SENDER (a name
 * ending in .part is left alone while it is being written).
 */
package smsnet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PhoneNetwork implements ImplementationInitialization {

    /** Messages waiting to be received, by port. */
    static final Map<Integer, LinkedList<Message>> waiting = new HashMap<Integer, LinkedList<Message>>();
    /** The open server connection of each port. */
    static final Map<Integer, SmsConnection> listening = new HashMap<Integer, SmsConnection>();
    private static int sequence;
    private static Thread watcher;

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new SmsConnector());
        ImplFactory.register(PushRegistryDelegate.class, new PushRegistry());
        synchronized (PhoneNetwork.class) {
            if (watcher == null) {
                watcher = new Thread("incoming sms") {
                    public void run() {
                        watchIncoming();
                    }
                };
                watcher.setDaemon(true);
                watcher.start();
            }
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static File spool(String folder) {
        File dir = new File(System.getProperty("valvario.spool", System.getProperty("user.home") + "/.valvario-spool"), folder);
        dir.mkdirs();
        return dir;
    }

    /** The national part of a number: "+98912...", "98912...", "0912..." all give "912...". */
    static String national(String number) {
        if (number.startsWith("sms://")) {
            number = number.substring(6);
        }
        if (number.indexOf(':') >= 0) {
            number = number.substring(0, number.indexOf(':'));
        }
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        if (number.startsWith("0098")) {
            number = number.substring(4);
        } else if (number.startsWith("98")) {
            number = number.substring(2);
        } else if (number.startsWith("0")) {
            number = number.substring(1);
        }
        return number;
    }

    /** Writes the message to spool/sent and delivers it back when it is addressed to this phone. */
    static void send(String recipient, int port, Message message) throws IOException {
        byte[] payload = message instanceof TextMessage
                ? ((TextMessage) message).getPayloadText().getBytes("UTF-8")
                : ((StandInMessage.Binary) message).getPayloadData();
        String kind = message instanceof TextMessage ? "text" : "binary";
        String name;
        synchronized (PhoneNetwork.class) {
            name = (++sequence) + "-" + System.currentTimeMillis() + "-" + national(recipient) + "-" + port + "-" + kind;
        }
        File sent = new File(spool("sent"), name + ".sms");
        FileOutputStream out = new FileOutputStream(sent);
        try {
            out.write(payload);
        } finally {
            out.close();
        }
        String own = System.getProperty("valvario.number");
        if (own != null && port > 0 && national(own).equals(national(recipient))) {
            deliver(port, message instanceof TextMessage
                    ? new StandInMessage.Text(own, ((TextMessage) message).getPayloadText())
                    : new StandInMessage.Binary(own, payload));
        }
    }

    /** Queues an incoming message on its port and tells the port's listener, if one is set. */
    static void deliver(int port, Message message) {
        SmsConnection connection;
        synchronized (waiting) {
            LinkedList<Message> queue = waiting.get(port);
            if (queue == null) {
                queue = new LinkedList<Message>();
                waiting.put(port, queue);
            }
            queue.add(message);
            waiting.notifyAll();
            connection = listening.get(port);
        }
        if (connection != null) {
            connection.notifyListener();
        }
    }

    private static void watchIncoming() {
        while (true) {
            File[] files = spool("incoming").listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                if (name.endsWith(".part")) {
                    continue;
                }
                if (name.indexOf('.') > 0) {
                    name = name.substring(0, name.indexOf('.'));
                }
                int dash = name.lastIndexOf('-');
                try {
                    RandomAccessFile in = new RandomAccessFile(files[i], "r");
                    byte[] payload = new byte[(int) in.length()];
                    in.readFully(payload);
                    in.close();
                    files[i].delete();
                    deliver(Integer.parseInt(name.substring(dash + 1)),
                            new StandInMessage.Binary("+98" + national(name.substring(0, dash)), payload));
                } catch (Exception e) {
                    System.err.println("incoming sms " + files[i] + ": " + e);
                    files[i].delete();
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static Date now() {
        return new Date();
    }
}
