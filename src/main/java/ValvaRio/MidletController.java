/*
 * Coordinates the SMS application. The constructor builds the store and the screen, opens the
 * store's connections and shows the initial screen state. The other methods run a store operation,
 * copy a nonzero store.state into errorCode and usually move the screen to a requested state.
 * handleError turns codes 151 to 153 into popup pages and 156 into an exit request, and clears
 * them. Folder rendering and tone playback run on threads of their own, and shutdown closes
 * connections, destroys the screen and then destroys the midlet.
 */
package ValvaRio;

final class MidletController {

    ValvaRio_2 midlet;
    AppScreen screen;
    SmsConnectionManager store;
    MemoryWatcher worker;
    /**
     * 0 means no error; any other code stays set until handleError clears one it recognises or a
     * method resets it.
     */
    int errorCode = 0;
    boolean exitRequested = false;
    TonePlayer tonePlayer;
    /**
     * A single task object is reused by every openFolder call.
     */
    PageRenderTask folderTask;

    final void startWorker() {
        worker = new MemoryWatcher();
        worker.start();
    }

    private void disposeScreen() {
        screen.destroy();
        screen = null;
    }

    private void flushStore() {
        store.closeConnections();
    }

    /**
     * After this, screen is null, so no screen method may be called.
     */
    final void shutdown() {
        flushStore();
        disposeScreen();
        midlet.destroyApp(true);
    }

    /**
     * The store is created before the screen, but its connections are opened only after the screen
     * exists; the initial screen state is applied last.
     */
    public MidletController(ValvaRio_2 midlet, int w, int h) {
        tonePlayer = new TonePlayer();
        this.midlet = midlet;
        store = new SmsConnectionManager(this);
        screen = new AppScreen(midlet, this, w, h);
        store.openConnections();
        screen.applyState();
        errorCode = 0;
    }

    /**
     * Each call overwrites the shared task's slot and mode, resets its state to 0 and starts a new
     * thread on the same task.
     */
    final void openFolder(byte folder, short state) {
        if (folderTask == null) {
            folderTask = new PageRenderTask(this, state, folder);
        } else {
            folderTask.slot = state;
            folderTask.mode = folder;
        }
        folderTask.state = 0;
        new Thread(folderTask).start();
    }

    final void showScreen(short s) {
        screen.state = s;
        screen.applyState();
    }

    /**
     * errorCode is cleared first, so only a failure of this insert is reported. The send form is
     * released and the given state applied whether or not the insert failed.
     */
    final void applyEdit(SmsMessage msg, byte folder, byte position, short state) {
        errorCode = 0;
        store.insertEntry(msg, folder, position);
        if (store.state != 0) {
            System.out.println("have error in edition!!!!");
            errorCode = store.state;
            handleError();
        }
        if (screen.sendForm != null) {
            screen.sendForm.release();
        }
        screen.sendForm = null;
        screen.state = state;
        screen.applyState();

    }

    /**
     * Codes not listed here are left in errorCode unchanged.
     */
    final void handleError() {
        switch (errorCode) {
            case 151:
                errorCode = 0;
                showHelpPage();
                break;
            case 152:
                errorCode = 0;
                showErrorPage();
                break;
            case 153:
                errorCode = 0;
                showAboutPage();
                break;
            case 154:
                errorCode = 0;
                break;
            case 156:
                errorCode = 0;
                exitRequested = true;
                break;
        }
    }

    /**
     * The current state is saved as popup.returnState so the popup can return there, and the
     * screen then switches to the popup state 202.
     */
    private void showAboutPage() {
        byte[] pp = {126, -94, -90, -16, -127, -50, -117, 123, -120, -15, -127, -30, -43, 123, -128, -88, 123, -94, -16,
            -37, -89, 123, -128, -120, -89, -128, -116, -23, -90, -20, -127, 123, -30, -29, -41, -27, 123, -26, -15,
            -81, -117, 77};
        screen.popup.message = pp;
        screen.popup.returnState = screen.state;
        screen.state = 202;
        screen.applyState();
    }

    private void showHelpPage() {
        byte[] pp = {126, -120, -89, -24, -116, -41, -35, 123, -26, -89, -32, 123, -128, -50, -87, -128, -90, 123, -116,
            -53, -15, -15, -89, 123, -42, -89, -94, -22, 123, -128, -82, -117, 77, 123, -34, -65, -49, -127, 123,
            -26, -81, -95, -21, 123, -108, -93, -16, -93, 123, -90, -128, 123, -26, -73, -125, 123, -42, -25, -15,
            -93, 77};
        screen.popup.message = pp;
        screen.popup.returnState = screen.state;
        screen.state = 202;
        screen.applyState();
    }

    private void showErrorPage() {
        byte[] pp = {126, -108, -19, -117, 123, -94, -90, -16, -127, -50, -117, 123, -26, -81, -95, -21, 123, -108, -93,
            -16, -93, 123, -26, -89, -32, 123, -128, -50, -87, -128, -90, 123, -124, -21, 123, -82, -127, -16, -117,
            123, -20, -29, -89, -128, -22, 123, -128, -24, -36, 123, -30, -89, -128, -108, -57, -21, 123, -42, -25,
            -15, -93, 77};
        screen.popup.message = pp;
        screen.popup.returnState = screen.state;
        // The error page uses state 201, not 202.
        screen.state = 201;
        screen.applyState();
    }

    /**
     * The message is handed over through store.message and cleared afterwards, so the store keeps
     * no reference to it. A failure is recorded but not shown.
     */
    final void saveMessage(SmsMessage m, byte port) {
        store.message = null;
        store.message = m;
        store.storeMessage( port);
        if (store.state != 0) {
            errorCode = store.state;
            System.out.println("have error");
        }
        store.message = null;
    }

    final void readEntry(byte folder, byte position) {
        store.readEntry(folder, position);
        if (store.state != 0) {
            errorCode = store.state;
            System.out.println("have error");
            return;
        }
    }

    /**
     * On failure the screen stays in its current state.
     */
    final void removeEntry(byte folder, byte position, short state) {
        store.removeEntry(folder, position);
        if (store.state != 0) {
            errorCode = store.state;
            System.out.println("have error");
            return;
        }
        screen.state = state;
        screen.applyState();

    }

    /**
     * The app is shut down before the call request, and an exception from either step is swallowed
     * without any message.
     */
    final void callNumber(String t) {
        try {
            shutdown();
            midlet.platformRequest("tel:" + t);
        } catch (Exception e) { /* ignore any failure */ }
    }

    final void sendMessage(SmsMessage msg, boolean fromUi) {
        // The 189-byte payload limit applies only to calls not made from the UI; exceeding it
        // raises 156, which sets exitRequested.
        if (!fromUi && msg.payloadLength > 189) {
            errorCode = 156;
            handleError();
            return;
        }
        // An invalid message is sent once as it is, without splitting any address list.
        if (!msg.valid) {
            store.startSend(msg);
            return;
        }
        // text is a recipient list in which every address, the last one included, ends with a
        // comma. Example: "123,456," sends one copy to 123 and one to 456 and leaves text empty.
        while (msg.text != null && msg.text.length() > 0) {
            SmsMessage m = new SmsMessage();
            m.payload = new byte[msg.payloadLength];
            System.arraycopy(msg.payload, 0, m.payload, 0, msg.payloadLength);
            m.payloadLength = msg.payloadLength;
            m.protocolId = msg.protocolId;
            String t = msg.text.substring(0, msg.text.indexOf(','));
            m.setAddress(t, true);
            t = msg.text.substring(msg.text.indexOf(',') + 1, msg.text.length());
            msg.text = t;
            // An address error from the UI stops the loop; copies sent earlier have already been
            // started and later addresses are not sent.
            if (fromUi && m.errorCode != 0) {
                errorCode = m.errorCode;
                handleError();
                return;
            }
            store.startSend( m);
        }
    }

    /**
     * The melody plays on its own thread so the checks and redraw below need not wait for it.
     */
    final void refreshScreen() {
        new Thread(new Runnable() {
            public final void run() {
                tonePlayer.playMelody();
            }
        }).start();
        errorCode = store.state;
        if (errorCode != 0) {
            handleError();
            return;
        }
        if (screen.state == 0) {
            screen.applyState();
        } else {
            // In a nonzero screen state only the top bar is flagged and the canvas repainted, not
            // a full state change.
            screen.canvas.topBarDirty = true;
            screen.canvas.repaint();
        }

    }

    /**
     * Groups 1 to 5 are reset in this order. The first failure returns at once, leaving later
     * groups untouched and the screen unchanged.
     */
    final void deleteAll(boolean inbox, boolean outbox, boolean drafts, boolean saved, boolean templates, short state) {
        System.out.println("delete ALL");
        if (inbox) {
            store.resetGroup( (byte) 1);
            if (store.state != 0) {
                errorCode = store.state;
                System.out.println(" have error");
                return;
            }
        }
        if (outbox) {
            store.resetGroup( (byte) 2);
            if (store.state != 0) {
                errorCode = store.state;
                System.out.println(" have error");
                return;
            }
        }
        if (drafts) {
            store.resetGroup( (byte) 3);
            if (store.state != 0) {
                errorCode = store.state;
                System.out.println(" have error");
                return;
            }
        }
        if (saved) {
            store.resetGroup( (byte) 4);
            if (store.state != 0) {
                errorCode = store.state;
                System.out.println(" have error");
                return;
            }
        }
        if (templates) {
            store.resetGroup( (byte) 5);
            if (store.state != 0) {
                errorCode = store.state;
                System.out.println(" have error");
                return;
            }
        }
        screen.state = state;
        screen.applyState();
    }

    final void deleteStores() {
        store.deleteAll();
    }

    /**
     * As in saveSettings below, a failure is recorded in errorCode but not shown.
     */
    final void restoreData(byte[] header) {
        store.loadState(header);
        if (store.state != 0) {
            errorCode = store.state;
            return;
        }

    }

    final void saveSettings() {
        store.saveState();
        if (store.state != 0) {
            errorCode = store.state;
            System.out.println("savesettings have error!!");
            return;
        }
    }

    /**
     * refreshInfo leaves four counts in store.message.payload[0..3], and they are written as
     * digits into the text below.
     */
    final void showCreditPage(short returnId) {
        store.refreshInfo();
        byte[] pp = {126, -52, -72, -128, -18, 123, -94, -90, 123, -102, -128, -36, 123, -128, -84, -118, -52, -128,
            -94, -22, 123, -110, -60, -126, -22, 123, -22, -128, 123, -126, -22, 123, -80, -90, -102, 123, -88, -18,
            -90, 123, -32, -18, 123, -126, -128, -80, -94, 123, 80, 124, -94, -90, -18, -128, -52, -118, -18, 120,
            -22, -128, 123, 80, 123, 123, 123, 123, 123, 67, 124, -128, -90, -84, -128, -36, -18, 120, -22, -128,
            123, 80, 123, 123, 123, 123, 123, 67, 124, -122, -18, -80, 120, -28, -24, -18, -84, 120, -22, -128, 123,
            80, 123, 123, 123, 123, 123, 67, 124, -92, -98, -18, -90, -22, 120, -22, -128, 123, 80, 123, 123, 123,
            123, 123, 67};

        // On failure the method returns before the counts or the payload are touched.
        if (store.state != 0) {
            errorCode = store.state;
            System.out.println(" have error");
            return;
        }
        // write up to three decimal digits of each count into its slot
        pp[62] = 'y';
        // Digits are stored as the value plus 43. A count of 125 writes 48 at 65, 45 at 64 and 44
        // at 63, while a count of 7 writes only position 65, and 63 and 64 keep their bytes. 'y'
        // and '~' around each number switch Gsm7Packer's shift to 3 and back to 0.
        pp[65] = (byte) (store.message.payload[0] % 10 + 43);
        store.message.payload[0] /= 10;
        if (store.message.payload[0] > 0) {
            pp[64] = (byte) (store.message.payload[0] % 10 + 43);
        }
        store.message.payload[0] /= 10;
        if (store.message.payload[0] > 0) {
            pp[63] = (byte) (store.message.payload[0] % 10 + 43);
        }
        pp[66] = '~';
        pp[80] = 'y';
        pp[83] = (byte) (store.message.payload[1] % 10 + 43);
        store.message.payload[1] /= 10;
        if (store.message.payload[1] > 0) {
            pp[82] = (byte) (store.message.payload[1] % 10 + 43);
        }
        store.message.payload[1] /= 10;
        if (store.message.payload[1] > 0) {
            pp[81] = (byte) (store.message.payload[1] % 10 + 43);
        }
        pp[84] = '~';
        pp[100] = 'y';
        pp[103] = (byte) (store.message.payload[2] % 10 + 43);
        store.message.payload[2] /= 10;
        if (store.message.payload[2] > 0) {
            pp[102] = (byte) (store.message.payload[2] % 10 + 43);
        }
        store.message.payload[2] /= 10;
        if (store.message.payload[2] > 0) {
            pp[101] = (byte) (store.message.payload[2] % 10 + 43);
        }
        pp[104] = '~';
        pp[117] = 'y';
        pp[120] = (byte) (store.message.payload[3] % 10 + 43);
        store.message.payload[3] /= 10;
        if (store.message.payload[3] > 0) {
            pp[119] = (byte) (store.message.payload[3] % 10 + 43);
        }
        store.message.payload[3] /= 10;
        if (store.message.payload[3] > 0) {
            pp[118] = (byte) (store.message.payload[3] % 10 + 43);
        }
        pp[121] = '~';
        // The counts were consumed by the divisions above; the payload now becomes this text.
        store.message.payload = pp;
        store.message.payloadLength = (short) pp.length;
        screen.state = returnId;
        screen.applyState();
    }

}
