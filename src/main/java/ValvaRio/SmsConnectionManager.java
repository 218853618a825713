/*
 * Connects the messaging API, the persistent SaveStore and the MIDlet controller. openConnections
 * registers this object as listener on push-registered SMS connections, and each incoming message
 * starts a receiving SmsTask on its own thread. startSend stores an outgoing message and starts a
 * sending SmsTask, and handleSent updates the stored entry once the send completes. Most store
 * operations copy store.errorCode into state afterwards, and notifyController passes a nonzero
 * state to the controller.
 */
package ValvaRio;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsConnectionManager implements MessageListener {
	SaveStore store;
	/**
	 * Last store error code, 0 when there is none; queueMessage keeps the first nonzero code until
	 * another operation resets it.
	 */
	int state;
	SmsMessage message;
	Vector threads;
	MidletController controller;
	Vector connections;

	public SmsConnectionManager(MidletController midletController) {
		connections = new Vector(2);
		state = 0;
		store = new SaveStore();
		// Static link, so only the most recently constructed manager receives task callbacks.
		SmsTask.store = this;
		controller = midletController;
	}

	final void openConnections() {
		// Passing true lists only connections with input waiting. Only when none are waiting is
		// every registered connection opened. Connections refused for security or I/O reasons are
		// skipped silently.
		String[] urls = PushRegistry.listConnections(true);
		if (urls == null || urls.length == 0) {
			urls = PushRegistry.listConnections(false);
			for (int i = urls.length - 1; i >= 0; i--) {
				try {
					MessageConnection messageConnection = (MessageConnection) Connector.open(urls[i]);
					messageConnection.setMessageListener(this);
					connections.addElement(messageConnection);
				} catch (SecurityException ex) {
				} catch (IOException ex) {
				}
			}
		} else {
			for (int i = urls.length - 1; i >= 0; i--) {
				try {
					MessageConnection messageConnection = (MessageConnection) Connector.open(urls[i]);
					messageConnection.setMessageListener(this);
					connections.addElement(messageConnection);
				} catch (SecurityException ex) {
				} catch (IOException ex) {
				}
			}
		}
		state = 0;
	}

	final synchronized void queueMessage(SmsMessage message) {
		if (store == null) {
			openConnections();
		}
		// Stores the message in group 1; state only takes the store's code when no earlier error
		// is pending.
		store.appendEntry(message, (byte) 1);
		if (state == 0) {
			state = store.errorCode;
		}
	}

	final synchronized void notifyController() {
		// Counts the arrival, then either redraws or hands the pending error to the controller.
		store.addScoreA((byte) 1);
		if (state == 0) {
			controller.refreshScreen();
		} else {
			controller.errorCode = state;
			controller.handleError();
		}
	}

	final synchronized void handleSent(SmsMessage message) {
		store.updateEntry(message.storeId, message.entryIndex, message.flags,
				message.timestamp, false);
		// Both branches undo the addScoreB(1) made in startSend; only a send without a report
		// request also adds to score C.
		if (message.isReportRequested()) {
			store.addScoreB((byte) -1);
			controller.screen.canvas.topBarDirty = true;
			controller.screen.canvas.repaint();
		} else {
			store.addScoreB((byte) -1);
			store.addScoreC((byte) 1);
			if (controller.screen.currentScreen == 0) {
				controller.screen.applyState();
			} else {
				controller.screen.canvas.topBarDirty = true;
				controller.screen.canvas.repaint();
			}
		}
		// Releases the message's buffers, so the caller must not read its fields afterwards.
		message.clear();
	}

	final void prepareStore(byte storeId) {
		state = 0;
		store.prepareStore(storeId);
		state = store.errorCode;
	}

	final void readEntry(final byte group, final byte index) {
		message = null;
		message = store.readEntry(group, index);
		state = store.errorCode;
	}

	// Synchronized with handleSent, whose store calls would otherwise overwrite the error code read here.
	final synchronized void removeEntry(final byte group, final byte index) {
		store.removeEntry(group, index);
		state = store.errorCode;
	}

	final void storeMessage(final byte group) {
		store.appendEntry(message, group);
		state = store.errorCode;
	}

	/**
	 * The message is stamped and stored in group 2 before the sending thread starts. threads keeps
	 * a reference to every sender still running; finished ones are dropped here.
	 */
	final synchronized void startSend(SmsMessage message) {
		message.setConfirmed(true);
		message.setTimestamp(System.currentTimeMillis());
		store.addScoreB((byte) 1);
		store.appendEntry(message, (byte) 2);
		SmsTask smsTask = new SmsTask((byte) 0);
		smsTask.pending = message;
		if (threads == null) {
			threads = new Vector();
		}
		// Walks backwards so that removing an element does not shift elements still to be checked.
		for (int i = threads.size() - 1; i >= 0; i--) {
			if (!((Thread) threads.elementAt(i)).isAlive()) {
				threads.removeElementAt(i);
			}
		}
		Thread thread = new Thread(smsTask);
		threads.addElement(thread);
		thread.start();
	}

	final void closeConnections() {
		if (connections != null) {
			while (!connections.isEmpty()) {
				final MessageConnection messageConnection = (MessageConnection) connections.firstElement();
				if (messageConnection != null) {
					try {
						// The listener is detached first so no callback arrives for a closing
						// connection. Each element is removed even if close throws.
						messageConnection.setMessageListener(null);
						messageConnection.close();
					} catch (Exception ex) {
					}
				}
				connections.removeElementAt(0);
			}
		}
		store.closeAll();
		store.release();
	}

	final void resetGroup(byte group) {
		store.resetGroup(group);
		state = store.errorCode;
	}

	final void refreshInfo() {
		if (message == null) {
			message = new SmsMessage();
		}
		message.payload = store.getProgress();
		message.payloadLength = message.payload != null ? (short) message.payload
				.length
				: 0;
		state = store.errorCode;
	}

	final void loadState(byte[] data) {
		store.loadState(data);
		state = store.errorCode;
	}

	final void saveState() {
		store.saveState();
		state = store.errorCode;
	}

	final void insertEntry(final SmsMessage message, final byte group,
			final byte index) {
		state = 0;
		store.insertEntry(message, group, index);
		state = store.errorCode;
	}

	final void deleteAll() {
		store.deleteAll();
		state = store.errorCode;
	}

	/**
	 * Called by the messaging API on its own thread; the message is read by a new SmsTask thread,
	 * so this callback returns at once.
	 */
	public final void notifyIncomingMessage(final MessageConnection messageConnection) {
		SmsTask smsTask = new SmsTask((byte) 1);
		smsTask.connection = messageConnection;
		new Thread(smsTask).start();
	}
}
