package ValvaRio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen: its state machine, the layout of the bars and the content area, and the four views
 * drawn into that area (ItemMenu lists, PageGrid grids and menus, the TextEditor, the PageRenderer
 * popup), plus the SendForm. State numbers: 0 main menu, 1..5 folders (SaveStore store numbers),
 * 6 template picker, 7 settings, 8..10 setting choices, 100 compose, 101 template edit, 102 view,
 * 200..203 popups, 300..307 symbol grids, 400..404 folder menus, 500..504 editor menus, 600 form.
 */
final class AppScreen {

    static TextRenderer renderer;

    ValvaRio_2 midlet;
    MidletController session;
    GameView canvas;
    FontData fontData;
    SmsMessage message;
    SendForm sendForm;
    ItemMenu menuScreen;
    PageGrid listScreen;
    TextEditor editorScreen;
    PageRenderer popup;
    int state;
    int currentScreen;
    byte[] selections = new byte[11];
    byte pendingIndex;
    int leftSoftKey = -1;
    int rightSoftKey = -1;
    int screenWidth;
    int contentHeight;
    int softKeyWidth;
    int padding;
    int iconWidth;
    int vMargin;
    int rightMargin;
    int arrowSize;
    Graphics contentGraphics;
    Image contentImage;
    Image topBarImage;
    Image bottomBarImage;
    Image inputModeImage;
    boolean firstOptionConfirmed;
    boolean secondOptionConfirmed;
    boolean thirdOptionConfirmed;
    boolean fourthOptionConfirmed;
    boolean addingNumber;
    boolean editing;
    boolean refreshPending = true;
    byte sourceMenu;

    /**
     * Reads the saved settings, derives the key timeout and loads the font before any view exists,
     * because the views are built from the finished layout.
     */
    AppScreen(ValvaRio_2 midlet, MidletController session, int w, int h) {
        this.midlet = midlet;
        this.session = session;
        byte[] header = new byte[14];
        session.restoreData(header);
        PduTables.copyToSettings(header);
        byte timeout = PduTables.getSetting((byte) 10);
        // Setting 10 picks the key timeout: 0 gives 400, 1 gives 700, any other value 1000.
        PduTables.keyTimeout = timeout == 0 ? (short) 400 : (timeout == 1 ? (short) 700 : 1000);
        renderer = new TextRenderer(this);
        fontData = new FontData();
        // selectOption lays out from the total height less the bars of the fonts loaded before.
        screenWidth = w;
        contentHeight = h - PduTables.topBarHeight - PduTables.bottomBarHeight;
        // canvas is still null here, so selectOption only lays out and leaves state alone; state 0
        // is set at the end.
        selectOption(PduTables.getSetting((byte) 0));
        menuScreen = new ItemMenu(this);
        listScreen = new PageGrid(this);
        editorScreen = new TextEditor(this);
        popup = new PageRenderer(this);
        canvas = new GameView(this);
        canvas.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(canvas);
        session.startWorker();
        state = 0;
    }

    static boolean isPersian(byte b) {
        // The three classes split -128..62 with no overlap: Persian -128..-10, digits -9..42 and
        // 53..62, Latin 43..52.
        return b >= -128 && b <= -10;
    }

    static boolean isLatin(byte b) {
        return b >= 43 && b <= 52;
    }

    static boolean isDigit(byte b) {
        return b >= -9 && b <= 42 || b >= 53 && b <= 62;
    }

    final boolean isBreakChar(byte b) {
        return b == 123 || b == 124 || (b >= 63 && b <= 94);
    }

    /**
     * Digits give 0..9, '#' 10, '*' 11, the four directions 12..15, fire 16, the soft keys 17 and
     * 18, clear 19 and a back key 21; any other key gives -1.
     */
    final byte mapKey(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return (byte) (key - Canvas.KEY_NUM0);
        }
        switch (key) {
            case Canvas.KEY_POUND:
                return 10;
            case Canvas.KEY_STAR:
                return 11;
            case -6:
                return 17;
            case -7:
                return 18;
            case -8:
            case 8:
                return 19;
            case -11:
                return 21;
        }
        // getGameAction throws IllegalArgumentException for a code that is no key; such a code
        // maps to -1 like any other unmapped key.
        try {
            switch (canvas.getGameAction(key)) {
                case Canvas.UP:
                    return 12;
                case Canvas.DOWN:
                    return 13;
                case Canvas.LEFT:
                    return 14;
                case Canvas.RIGHT:
                    return 15;
                case Canvas.FIRE:
                    return 16;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    /**
     * Writes each Persian base letter of src in its contextual form: the forms follow the base
     * code as isolated, final, initial, medial. Every other byte is copied.
     */
    final void shapeText(byte[] src, byte[] dst, int len) {
        // A code is a base letter when it appears among tableD's Persian entries; the codes after
        // it, up to the next base letter, are its other forms.
        boolean[] base = new boolean[256];
        for (int k = 0; k < PackedTextDecoder.tableD.length; k++) {
            if (isPersian(PackedTextDecoder.tableD[k])) {
                base[PackedTextDecoder.tableD[k] + 128] = true;
            }
        }
        boolean joined = false;
        // dst may be src: each byte and the one after it are read before dst[i] is written. An
        // empty text (len 0) writes nothing.
        for (int i = 0; i < len; i++) {
            byte b = src[i];
            if (!isPersian(b) || !base[b + 128]) {
                dst[i] = b;
                // Any other byte breaks the join, so the next letter takes no joined-back form.
                joined = false;
                continue;
            }
            // Counts the forms of b: the run of non-base codes after it, up to -10. With a next
            // base at b + 4 this gives 4.
            int forms = 1;
            while (b + forms < -9 && !base[b + forms + 128]) {
                forms++;
            }
            // Only a four-form letter joins forward, and only to a Persian base letter right after
            // it.
            boolean forward = forms == 4 && i + 1 < len && isPersian(src[i + 1]) && base[src[i + 1] + 128];
            int form = forward ? 2 : 0;
            // With four forms this gives 0 isolated, 1 final, 2 initial or 3 medial; a two-form
            // letter joined from before takes 1; a one-form letter stays at 0.
            if (joined && forms > 1) {
                form++;
            }
            dst[i] = (byte) (b + form);
            // A letter that does not join forward never lets the next one join back.
            joined = forward;
        }
    }

    /**
     * Reloads the font and the icon glyphs for size choice and lays the screen out again, then
     * returns to the settings list. A choice of -1 only returns.
     */
    final void selectOption(byte choice) {
        if (choice >= 0) {
            // The total height is taken before initBarHeights changes the bar heights, so the
            // content area shrinks or grows by their difference.
            int height = contentHeight + PduTables.topBarHeight + PduTables.bottomBarHeight;
            PduTables.setSetting((byte) 0, choice);
            renderer.loadFont(choice);
            // Choice 0 takes icon set 0; every larger choice shares set 1.
            fontData.load(choice == 0 ? (byte) 0 : 1);
            PduTables.initBarHeights();
            contentHeight = height - PduTables.topBarHeight - PduTables.bottomBarHeight;
            padding = 8;
            vMargin = 4;
            arrowSize = 8;
            softKeyWidth = screenWidth / 3;
            iconWidth = 0;
            rightMargin = 0;
            // iconWidth is the widest glyph of the set; rightMargin is the widest of glyphs
            // 11..20.
            for (int i = 0; i < fontData.charWidths.length; i++) {
                iconWidth = Math.max(iconWidth, fontData.charWidths[i]);
                if (i >= 11 && i <= 20) {
                    rightMargin = Math.max(rightMargin, fontData.charWidths[i]);
                }
            }
            contentImage = Image.createImage(screenWidth, contentHeight);
            contentGraphics = contentImage.getGraphics();
            topBarImage = Image.createImage(screenWidth, PduTables.topBarHeight);
            bottomBarImage = Image.createImage(screenWidth, PduTables.bottomBarHeight);
            inputModeImage = Image.createImage(softKeyWidth - 4, renderer.lineHeight);
            // During the constructor the views do not exist yet; on a later change they drop what
            // they built for the old font.
            if (canvas != null) {
                menuScreen.reset();
                listScreen.release();
                editorScreen.release();
                popup.release();
                canvas.clearScreen = true;
            }
        }
        // Only after construction does a choice return to the settings list; the constructor then
        // sets state 0.
        if (canvas != null) {
            state = 7;
            applyState();
        }
    }

    /**
     * Shows the current state: builds the view it needs and makes it the one the canvas paints.
     */
    final synchronized void applyState() {
        // Painting stops while views are rebuilt. The form path returns without restarting it,
        // since the canvas is not shown then.
        canvas.stop();
        if (state == 600) {
            // A notice shown from the form clears refreshPending, so the form comes back as it was.
            if (sendForm == null || refreshPending) {
                if (sendForm != null) {
                    sendForm.release();
                }
                sendForm = new SendForm(this);
                sendForm.build();
            }
            // Set again on every form entry, so only a notice that clears it right before spares
            // the form.
            refreshPending = true;
            Display.getDisplay(midlet).setCurrent(sendForm);
            return;
        }
        if (state <= 102) {
            // Lists and the editor fill the whole content area; grids and popups lie over it.
            paintBackground();
        }
        if (state <= 10) {
            // An entry still waiting to be opened (the memory page, when its figures failed) is
            // dropped with the list.
            pendingIndex = 0;
            if (state <= 5) {
                // Leaving the editor for a list drops the text and the message being composed.
                editorScreen.reload(true);
                message = null;
                sourceMenu = 0;
            }
            // Every entry to the settings list stores the settings, which covers a return from
            // choices 8..10 and from selectOption.
            if (state == 7) {
                session.saveSettings();
            }
            menuScreen.reset();
            // The template picker (6) and the choice lists (8..10) show check boxes.
            menuScreen.hasCheckboxes = state == 6 || state >= 8;
            // Rows of the built-in lists: 7 for the main menu, 5 for settings, 4 for choice 9, 3
            // for choices 8 and 10.
            short count = (short) (state == 0 ? 7 : (state == 7 ? 5 : (state == 9 ? 4 : 3)));
            if (state >= 1 && state <= 6) {
                // The template picker lists store 5, the templates.
                session.store.prepareStore((byte) (state == 6 ? 5 : state));
                SaveStore store = session.store.store;
                if (state != 6) {
                    menuScreen.values = store.slotKinds;
                }
                // The last argument counts offsets, one more than the rows; here the text ends at
                // the last offset.
                menuScreen.load(store.dataBuffer, store.offsets[store.recordCount - 1], store.offsets, store.recordCount);
            } else {
                // These lists carry no label text: each row is a run marker, numbered by its glyph.
                byte[] rows = new byte[count];
                short[] offsets = new short[count + 1];
                for (short i = 0; i < count; i++) {
                    rows[i] = 126;
                    // One byte per row: count 3 gives the offsets 0, 1, 2, 3, passed with a count
                    // of 4.
                    offsets[i + 1] = (short) (i + 1);
                }
                menuScreen.load(rows, (short) 0, offsets, (short) (count + 1));
            }
            int selected = selections[state];
            if (state >= 8) {
                // A choice list shows the stored value of its setting (8 setting 0, 9 setting 1,
                // 10 setting 10) and checks that row.
                selected = PduTables.getSetting((byte) (state == 8 ? 0 : (state == 9 ? 1 : 10)));
                menuScreen.checked[selected] = true;
            }
            if (editing) {
                // The entry just sent again was removed, so the cursor starts again at the top.
                editing = false;
                selected = 0;
            }
            if (selected > 0 && selected < menuScreen.itemCount) {
                // At most visibleRows - 1 rows down; the rest goes into scrollOffset. Selection 7
                // with 5 visible rows gives row 4, offset 3.
                menuScreen.selectedIndex = (byte) Math.min(selected, menuScreen.visibleRows - 1);
                menuScreen.scrollOffset = selected - menuScreen.selectedIndex;
            }
            // A selection past the end, as after deletions, is stored as 0.
            selections[state] = (byte) (selected < menuScreen.itemCount ? Math.max(selected, 0) : 0);
            currentScreen = 0;
        } else if (state <= 102) {
            SmsMessage entry = session.store.message;
            byte from = pendingIndex;
            pendingIndex = 0;
            // A folder 1..5 in pendingIndex opens its selected entry; positions are one-based, so
            // selection 0 reads entry 1.
            if (from > 0 && from <= 5) {
                session.readEntry(from, (byte) (selections[from] + 1));
                entry = session.store.message;
            }
            // For forward and send again, sourceMenu gives the folder whose message is loaded into
            // the editor.
            if (sourceMenu > 0) {
                from = sourceMenu;
                sourceMenu = 0;
            }
            if (from > 0 && entry != null) {
                byte[] top = null;
                byte[] bottom = null;
                // Only the view shows sender and date lines, and never for the memory page (7).
                if (state == 102 && from != 7) {
                    byte[] line = new byte[20];
                    int length = entry.encodeAddress(line, 0);
                    // The sender line is at least one byte long; without an address it holds a
                    // single 126.
                    top = new byte[length > 0 ? length : 1];
                    System.arraycopy(line, 0, top, 0, top.length);
                    if (length <= 0) {
                        top[0] = 126;
                    }
                    bottom = new byte[17];
                    entry.writeTimestamp(bottom, 0);
                }
                // Only the view keeps a menu id; every other state sets -1.
                editorScreen.menuId = state == 102 ? from : -1;
                editorScreen.coreScreen = from;
                editorScreen.config(top, bottom, entry.payload, 0, entry.payloadLength, true);
            } else if (state == 102) {
                editorScreen.reload(false);
            } else {
                // The text stays; a reply from the view drops the view's sender and date lines.
                editorScreen.config(null, null, null, 0, 0, false);
            }
            currentScreen = 2;
        } else if (state <= 203) {
            popup.build();
            currentScreen = 3;
        } else {
            listScreen.release();
            // Grids 300..303 and menu 500 return to compose (100); 304..307 and 501 to the
            // template editor (101); 400..404 to folders 1..5; 502..504 to the view (102).
            listScreen.pendingAction = state < 304 || state == 500 ? 100 : (state < 308 || state == 501 ? 101 : (state < 500 ? state - 399 : 102));
            listScreen.init();
            currentScreen = 1;
        }
        if (Display.getDisplay(midlet).getCurrent() != canvas) {
            // Coming back from the form, the canvas is made current again and repainted in full.
            canvas.clearScreen = true;
            Display.getDisplay(midlet).setCurrent(canvas);
        }
        canvas.start();
    }

    /**
     * The left soft key: the main menu exits, a folder opens its menu, the other lists go back,
     * and the editor opens the menu of its state.
     */
    final void openMenu() {
        if (state == 0) {
            session.shutdown();
            return;
        }
        if (state >= 1 && state <= 5) {
            // Folders 1..5 open menus 400..404.
            state += 399;
        } else if (state == 100 || state == 101) {
            state += 400;
        } else if (state == 102 && (editorScreen.menuId == 1 || editorScreen.menuId == 2 || editorScreen.menuId == 4)) {
            state = editorScreen.menuId == 1 ? 502 : (editorScreen.menuId == 2 ? 503 : 504);
        } else {
            goBack();
            return;
        }
        applyState();
    }

    final void goBack() {
        if (state == 102) {
            // The view returns to its origin: a folder, or 7 for the memory page, which gives the
            // settings.
            state = editorScreen.coreScreen;
        } else if (state >= 8 && state <= 10) {
            state = 7;
        } else if (state == 6) {
            // The template picker returns to compose.
            state = 100;
        } else if (state != 0) {
            state = 0;
        }
        applyState();
    }

    /**
     * The editor's back key: asks whether to keep the text as a draft (popup command 9). Either
     * answer leaves the editor for the folder it came from, or the main menu.
     */
    final void showOptions() {
        popup.message = new byte[] {126, -92, -96, -15, -89, -22, 123, -94, -90, 123, -120, -15, -79, -26, -23, -16, -83, -20, -127};
        popup.command = 9;
        // Any origin other than a folder 1..5 returns to the main menu.
        popup.returnState = editorScreen.coreScreen >= 1 && editorScreen.coreScreen <= 5 ? editorScreen.coreScreen : 0;
        popup.nextState = popup.returnState;
        state = 200;
        applyState();
    }

    /**
     * Opens the symbol grid of the editor's current language: 301 Persian, 302 Latin, 303 digits,
     * or 305..307 from the template editor.
     */
    final void showSymbols() {
        byte mode = editorScreen.chrNum;
        // chrNum 0 or 6 adds 0, 2..5 adds 2 and any other value adds 1, from base 305 in the
        // template editor or 301 otherwise.
        state = (state == 101 ? 305 : 301) + (mode == 0 || mode == 6 ? 0 : (mode >= 2 && mode < 6 ? 2 : 1));
        applyState();
    }

    /**
     * A cell or menu row was chosen in the PageGrid: a grid inserts its glyph into the editor, a
     * menu runs the action of its row on the selected message.
     */
    final void refresh() {
        int item = listScreen.itemIndex(listScreen.cursorRow, listScreen.cursorCol);
        int back = listScreen.pendingAction;
        if (state < 400) {
            // The smiley grids 300 and 304 insert two bytes, 122 and then the glyph id; the other
            // grids insert the id alone.
            if (state == 300 || state == 304) {
                editorScreen.insertChars(editorScreen.scratchPos, new byte[] {122, (byte) listScreen.ids[item]}, 0, 2);
            } else {
                editorScreen.insertChar(editorScreen.scratchPos, (byte) listScreen.ids[item], true);
            }
            state = back;
            applyState();
            return;
        }
        if (state == 500 || state == 501) {
            // Copies the text before any action, because clear or a state change may reset the
            // editor.
            SmsMessage text = new SmsMessage();
            text.payload = new byte[editorScreen.textLength];
            System.arraycopy(editorScreen.chars, 0, text.payload, 0, editorScreen.textLength);
            text.payloadLength = (short) editorScreen.textLength;
            // Menu 501 (save, smiley, symbol, clear, back) as the rows of menu 500 they match.
            int action = state == 501 ? new int[] {0, 1, 2, 4, 6}[item] : item;
            state = back;
            // Save in the template editor writes the template back over its selected position in
            // store 5.
            if (action == 0 && back == 101) {
                session.applyEdit(text, (byte) 5, (byte) (selections[5] + 1), (short) 5);
            } else if (action == 0) {
                // Save while composing acts like fire; the editor is redrawn only if fire left the
                // state at 100.
                editorScreen.onKeyDown(canvas.getKeyCode(Canvas.FIRE));
                if (state == 100) {
                    applyState();
                }
            } else if (action == 1) {
                state = back == 100 ? 300 : 304;
                applyState();
            } else if (action == 2) {
                showSymbols();
            } else if (action == 3) {
                // Opens the template picker (store 5, state 6).
                session.openFolder((byte) 5, (short) 6);
            } else if (action == 4) {
                editorScreen.reload(true);
                applyState();
            } else if (action == 5 && editorScreen.coreScreen == 3) {
                session.applyEdit(text, (byte) 3, (byte) (selections[3] + 1), (short) 3);
            } else if (action == 5) {
                session.saveMessage(text, (byte) 3);
                session.openFolder((byte) 3, (short) 3);
            } else if (back == 101) {
                state = 5;
                applyState();
            } else {
                showOptions();
            }
            return;
        }
        // Rows of each folder and view menu as actions: 0 reply, 1 forward, 2 call, 3 save,
        // 4 delete, 5 delete all, 6 back, 7 send again, 8 edit.
        byte[][] menus = {
            {0, 1, 2, 3, 4, 5, 6}, {7, 1, 3, 4, 5, 6}, {4, 5, 6}, {1, 4, 5, 6}, {8, 6},
            {}, {}, {1, 2, 3, 4, 6}, {7, 1, 3, 4, 6}, {4, 6}};
        // A folder menu acts on that folder; a view menu acts on the folder the view came from.
        byte folder = (byte) (state < 500 ? state - 399 : editorScreen.coreScreen);
        byte action = menus[state < 500 ? state - 400 : state - 495][item];
        byte position = (byte) (selections[folder] + 1);
        // state is set back first, so every action below that calls applyState returns to the
        // folder or the view.
        state = back;
        if (action == 6) {
            applyState();
            return;
        }
        if (action == 8) {
            pendingIndex = 5;
            state = 101;
            applyState();
            return;
        }
        if (action == 4 || action == 5) {
            popup.message = new byte[] {126, -10, -16, -127, 123, -30, -127, -16, -33, -15, -93, 123, -120, -15, -127, -32, 123, -94, -90, -16, -127, -50, -115, -17, 123, -100, -91, -52, 123, -78, -23, -94, 85};
            // Deleting one entry sends command folder + 4, deleting all sends the folder itself;
            // either answer then shows the folder.
            popup.command = action == 4 ? (byte) (folder + 4) : folder;
            popup.returnState = back;
            popup.nextState = folder;
            state = 200;
            applyState();
            return;
        }
        session.readEntry(folder, position);
        SmsMessage entry = session.store.message;
        // An entry that could not be read only redraws.
        if (entry == null) {
            applyState();
        } else if (action == 2) {
            // Calling does not redraw.
            session.callNumber(entry.address);
        } else if (action == 3) {
            session.saveMessage(entry, (byte) 4);
            applyState();
        } else if (action == 0) {
            // Reply keeps only the sender's address; the text is dropped, and the draft question
            // returns to this folder.
            message = new SmsMessage();
            message.address = entry.address;
            editorScreen.reload(true);
            editorScreen.coreScreen = folder;
            state = 100;
            applyState();
        } else {
            // sourceMenu makes applyState load this entry's text into the editor.
            sourceMenu = folder;
            state = 100;
            applyState();
            message = new SmsMessage();
            if (action == 7) {
                message.address = entry.address;
                message.payload = entry.payload;
                message.payloadLength = entry.payloadLength;
                // Send again goes straight to the form with the old address and text.
                state = 600;
                applyState();
                addingNumber = true;
            }
        }
    }

    /** Settings row 3: the memory page, read-only, returning to the settings. */
    final void runSettingsAction() {
        // Origin 7 gives a view without sender and date, with no menu, whose back key returns to
        // the settings.
        pendingIndex = 7;
        session.showCreditPage((short) 102);
    }

    /**
     * The confirmed reset: every record store is deleted, the settings return to their defaults
     * (the templates are seeded again on next use) and the settings list is shown again.
     */
    final void runDefaultCommand() {
        session.deleteStores();
        byte[] header = new byte[14];
        // After the stores are deleted, the header read back holds the defaults.
        session.restoreData(header);
        PduTables.copyToSettings(header);
        byte timeout = PduTables.getSetting((byte) 10);
        PduTables.keyTimeout = timeout == 0 ? (short) 400 : (timeout == 1 ? (short) 700 : 1000);
        // Stored list positions refer to deleted entries, so they all return to 0.
        selections = new byte[11];
        selectOption(PduTables.getSetting((byte) 0));
    }

    /** Deletes the folders whose delete-all was confirmed, then shows nextState. */
    final void runFlaggedCommand(short next) {
        boolean inbox = firstOptionConfirmed;
        boolean outbox = secondOptionConfirmed;
        boolean drafts = thirdOptionConfirmed;
        boolean saved = fourthOptionConfirmed;
        // The flags are cleared before deleting, so a later delete does not repeat them.
        firstOptionConfirmed = secondOptionConfirmed = thirdOptionConfirmed = fourthOptionConfirmed = false;
        session.deleteAll(inbox, outbox, drafts, saved, false, next);
    }

    /** Renders row id of PduTables.labels (a soft-key label or an input-mode icon) into an image. */
    final Image getIcon(int id) {
        byte[] text = PduTables.labels[id];
        // The first byte of a label is not measured; 4 pixels of margin plus two glyphs of 6 and 7
        // give 17.
        int width = 4;
        for (int i = 1; i < text.length; i++) {
            width += renderer.charWidths[text[i] + 128];
        }
        Image icon = Image.createImage(width, renderer.lineHeight);
        // Waits in 50 ms steps for the renderer, which the content views also draw with; it is
        // given back only when drawNextLine reports true.
        while (!renderer.acquireLock(true)) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        renderer.setContent(text, (short) 0, (short) text.length, 0xDDDDDD, icon, (short) width, (short) renderer.lineHeight, (byte) 1, (byte) 2, true, false);
        if (renderer.drawNextLine()) {
            renderer.acquireLock(false);
        }
        return icon;
    }

    /** The scroll strip left of the content, with its two arrows when the content scrolls. */
    final void drawScrollBar(int y, int h, boolean scrollable) {
        contentGraphics.setColor(0xEEEEEE);
        contentGraphics.fillRect(0, y, padding, h);
        if (scrollable) {
            contentGraphics.setColor(0x777799);
            contentGraphics.fillTriangle(padding / 2, y + 1, 1, y + arrowSize - 1, padding - 1, y + arrowSize - 1);
            contentGraphics.fillTriangle(padding / 2, y + h - 1, 1, y + h - arrowSize + 1, padding - 1, y + h - arrowSize + 1);
            contentGraphics.fillRect(padding / 2 - 1, y + arrowSize, 2, h - 2 * arrowSize);
        }
    }

    final void paintBackground() {
        contentGraphics.setColor(0xFFFFFF);
        contentGraphics.fillRect(0, 0, screenWidth, contentHeight);
        canvas.topBarDirty = true;
        canvas.bottomBarDirty = true;
        canvas.inputModeDirty = true;
    }

    /** The top bar, with the unread icon and the pending icon while there are such messages. */
    final void paintTopBar() {
        Graphics g = topBarImage.getGraphics();
        g.setColor(0x335599);
        g.fillRect(0, 0, screenWidth, PduTables.topBarHeight);
        SaveStore store = session.store.store;
        // The second icon always keeps its own slot at iconWidth + 6, even when the first is
        // missing.
        if (store.addScoreA((byte) 0) > 0) {
            g.drawRegion(fontData.frameImage, fontData.charOffsets[14], 0, fontData.charWidths[14], fontData.charHeights[14], 0, 2, PduTables.topBarHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        if (store.addScoreB((byte) 0) > 0) {
            g.drawRegion(fontData.frameImage, fontData.charOffsets[16], 0, fontData.charWidths[16], fontData.charHeights[16], 0, iconWidth + 6, PduTables.topBarHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /** The bottom bar: the left and right soft-key labels, rows of PduTables.labels. */
    final void paintBottomBar() {
        Graphics g = bottomBarImage.getGraphics();
        g.setColor(0xDDDDDD);
        g.fillRect(0, 0, screenWidth, PduTables.bottomBarHeight);
        if (leftSoftKey >= 0) {
            g.drawImage(getIcon(leftSoftKey), 2, PduTables.bottomBarHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        if (rightSoftKey >= 0) {
            g.drawImage(getIcon(rightSoftKey), screenWidth - 2, PduTables.bottomBarHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /** Edit mode only: keeps the editor's length in charCount, which its limits check, and shows it. */
    final void paintInputMode() {
        editorScreen.charCount = editorScreen.textLength;
        byte[] digits = {127, 43, 43, 43};
        // Three digits after the 127 marker, each digit d as 43 + d: 145 gives 127, 44, 47, 48.
        // Only the last three digits of a larger count show.
        for (int i = 3, n = editorScreen.charCount; i > 0; i--, n /= 10) {
            digits[i] = (byte) (43 + n % 10);
        }
        while (!renderer.acquireLock(true)) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        renderer.setContent(digits, (short) 0, (short) digits.length, 0xDDDDDD, inputModeImage, (short) inputModeImage.getWidth(), (short) renderer.lineHeight, (byte) 1, (byte) 2, true, false);
        if (renderer.drawNextLine()) {
            renderer.acquireLock(false);
        }
    }

    /** pauseApp: the canvas stops its repaint thread until startApp starts it again. */
    final void pause() {
        canvas.stop();
    }

    final void destroy() {
        canvas.stop();
        if (sendForm != null) {
            sendForm.release();
        }
        menuScreen.release();
        listScreen.dispose();
        editorScreen.destroy();
        popup.dispose();
    }
}
