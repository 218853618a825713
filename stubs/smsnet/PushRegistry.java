/*
 * Stand-in for the phone's push registry, part of the network stand-in of PhoneNetwork: it lists
 * the running MIDlet's MIDlet-Push-N connections, with available == true only those that have a
 * message waiting on their port.
 */
package smsnet;

import java.util.LinkedList;
import java.util.Vector;

import javax.wireless.messaging.Message;

import org.microemu.MIDletBridge;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

final class PushRegistry implements PushRegistryDelegate, Implementation {

    public String[] listConnections(boolean available) {
        Vector<String> found = new Vector<String>();
        for (int n = 1; MIDletBridge.getAppProperty("MIDlet-Push-" + n) != null; n++) {
            String connection = MIDletBridge.getAppProperty("MIDlet-Push-" + n);
            connection = connection.substring(0, connection.indexOf(',')).trim();
            int port = connection.lastIndexOf(':') > 5 ? Integer.parseInt(connection.substring(connection.lastIndexOf(':') + 1)) : 0;
            synchronized (PhoneNetwork.waiting) {
                LinkedList<Message> queue = PhoneNetwork.waiting.get(port);
                if (!available || (queue != null && !queue.isEmpty())) {
                    found.addElement(connection);
                }
            }
        }
        String[] list = new String[found.size()];
        found.copyInto(list);
        return list;
    }

    /**
     * This method and the other members below throw here, unlike MIDP's PushRegistry, which
     * registers and removes connections at run time and answers for them.
     */
    public void registerConnection(String connection, String midlet, String filter) {
        throw new UnsupportedOperationException("not used by the program");
    }

    public boolean unregisterConnection(String connection) {
        throw new UnsupportedOperationException("not used by the program");
    }

    public String getMIDlet(String connection) {
        throw new UnsupportedOperationException("not used by the program");
    }

    public String getFilter(String connection) {
        throw new UnsupportedOperationException("not used by the program");
    }

    public long registerAlarm(String midlet, long time) {
        throw new UnsupportedOperationException("not used by the program");
    }
}
