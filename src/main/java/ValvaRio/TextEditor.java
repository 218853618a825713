/*
 * Keeps an editable byte buffer with a caret and turns key and touch input into inserts, deletes,
 * caret moves and screen changes, drawing the result through the shared AppScreen.renderer.
 * onKeyDown maps a key with root.mapKey and sends it to handleAction, which edits chars through
 * insertChar and deleteChar, moves scratchPos, or changes root.state. Each edit reshapes chars
 * into drawChars with root.shapeText and sets refresh, and render() later redraws from those
 * buffers. readData() (reached through config() or reload()) calls layout(), which sets the sizes,
 * builds the images and picks the input mode that render() relies on. release() waits for a frame
 * in progress, then drops the buffers.
 */
package ValvaRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextEditor
{
    /**
     * True only while render() runs; it is volatile because release() polls it, possibly from
     * another thread, before dropping the buffers render() uses.
     */
    volatile boolean drawing = false;
    /**
     * Set by every edit and caret move; render() then rebuilds the text image with draw() and
     * clears the flag.
     */
    boolean refresh;
    /**
     * Set by a long press (action 2) and cleared by onKeyUp, so render() can tell a key that is
     * still held after one second.
     */
    boolean longPressed = false;
    boolean ctrlCase;
    /**
     * While false, the next insertChar scans the neighbouring bytes and may add separator bytes.
     * It becomes true after that scan and false again after a break character, a mode change or a
     * caret at the start.
     */
    boolean splitting = true;
    /**
     * Tells render() to mark the input mode area dirty once after an insert or delete.
     */
    boolean caseChanged = true;
    /**
     * Records that position 2 of key row index 10 put in two bytes, so the next cycle step deletes
     * one before writing a single byte.
     */
    boolean pairInserted;
    boolean reloadMode = true;
    Image consoleImg, drawImg, infoImg1, infoImg2, controlImg;
    Graphics g;
    /**
     * Screen state that Back (action 8) and menu 2 of action 9 return to.
     */
    int coreScreen = -1;
    /**
     * scratchPos is the index of the byte just left of the caret, and -1 puts the caret before the
     * first byte. For example, a loaded text of 5 bytes gives scratchPos 4, the caret after the
     * last byte.
     */
    int scrWidth, scrHeight, txtLeft, txtTop, txtWidth, txtHeight, hMargin,
            vMargin, textLength, scratchPos, caretX, caretY, modeIcon;
    /**
     * Copy of textLength after the last insertion. insertChar compares it against its 599 or 199
     * limit.
     */
    int charCount;
    AppScreen root;
    /**
     * cycIndex is the position inside a PduTables.keyRows row and restarts at 1, so position 0 of
     * a row is never written by cycling. blink counts frames from 0 to 69 for the caret. index is
     * the row offset chosen in mode 6.
     */
    byte keyAction, lastKey, cycIndex, groupIdx, blink, lineNum, chrNum,
            firstLine, visibleLines, totalLines, index, type;
    /**
     * Menu context used by updateLabels(), action 9 and action 12, where -1 matches none of the
     * menu cases.
     */
    byte menuId = -1;
    /**
     * ttLastKeyTime opens a cycling window, and setting it to 0 closes the window at once (see
     * cycleOver). ttLastPlayedTime is when the last long press started.
     */
    long ttLastKeyTime, ttLastPlayedTime;
    /**
     * Raw text bytes, 600 long unless a longer text was loaded. Only the first textLength entries
     * are meaningful.
     */
    byte[] chars;
    /**
     * Shaped copy of chars that draw() actually renders.
     */
    byte[] drawChars;
    /**
     * The two info lines shown above the text in type 2. A non-null bottomLine is what makes
     * layout() choose type 2.
     */
    byte[] bottomLine;
    byte[] topLine;
    short iconX, iconY, previewWidth = 0;
    /**
     * Soft key and mode icon ids, indexed by updateLabels().
     */
    int[] labelIds;

    /**
     * Starts with a 600-byte buffer and default flags. No image exists until readData() reaches
     * layout().
     */
    public TextEditor(AppScreen c)
    {
        // Sized to match the 599-character limit that insertChar enforces outside states 101 and
        // 304 to 307.
        chars = new byte[600];
        root = c;
        // resetFlags() also reads setting 1 and sets groupIdx for the initial chrNum of 0.
        resetFlags();
    }

    private void initLabelIds()
    {
        if (labelIds == null)
        {
            // Label and icon ids used for the soft keys and the mode icon
            labelIds = new int[] {0, 1, 2, 3, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        }
    }

    /**
     * With rst true the caret, scroll and text length are reset first. A non-empty content resets
     * them anyway inside readData().
     */
    final void config(byte[] topLine, byte[] bottomLine, byte[] content, int start, int length, boolean rst)
    {
        if (rst)
        {
            resetFlags();
        }
        this.bottomLine = null;
        this.bottomLine = bottomLine;
        // Set text information...
        this.topLine = null;
        this.topLine = topLine;
        // Load content...
        readData(content, start, length);
    }

    /**
     * With rst false the current text is laid out again unchanged. With rst true textLength
     * becomes 0, so the editor restarts empty.
     */
    final void reload(boolean rst)
    {
        if (rst)
        {
            resetFlags();
        }
        readData(null, 0, 0);
    }

    /**
     * Copies length bytes from data at offset into both buffers, reshapes them and redoes the
     * layout. A null or empty data keeps the current text, which is how reload() re-lays out an
     * existing text.
     */
    final void readData(byte[] data, int offset, int length)
    {
        // Marks no frame as running, since the shaped buffer and images are about to be replaced.
        drawing = false;

        initLabelIds();
        drawChars = null;
        // A new shaped buffer is made on every load, as long as chars, which may have grown for
        // a longer text.
        drawChars = new byte[chars.length];
        if (data != null && length > 0)
        {
            // Clears textLength, the caret and the scroll position before the new bytes arrive.
            resetFlags();
            // Texts up to 600 bytes reuse the current buffers. A longer text gets buffers of
            // exactly its length, e.g. 750 bytes gives two 750-byte arrays.
            if (length > 600)
            {
                chars = null;
                drawChars = null;
                chars = new byte[length];
                drawChars = new byte[length];
            }
            // Source bytes are read from offset and written from index 0 in both buffers.
            System.arraycopy(data, offset, chars, 0, length);
            System.arraycopy(data, offset, drawChars, 0, length);
            textLength = length;

            // Set cursor
            if (root.state != 102)
            {
                scratchPos = length - 1;
            }
            else
            {
                scratchPos = -1;
            }
        }

        // Shaping runs even when no data was passed, so drawChars always reflects the current
        // chars before layout() lays it out.
        root.shapeText(chars, drawChars, textLength);
        layout();
    }

    /**
     * Returns caret, scroll, cycle and long press state to their start values and sets textLength
     * to 0, which empties the text while leaving the bytes of chars in place. The mode itself is
     * kept.
     */
    final void resetFlags()
    {
        splitting = false;
        index = lineNum = firstLine = 0;
        textLength = 0;
        // -1 matches no mapped key, so the next key press always starts a new character.
        lastKey = keyAction = -1;
        scratchPos = -1;
        cycIndex = 1;
        // Setting 1 decides ctrlCase, and ctrlCase picks the character group for mode 0 and
        // swaps the roles of the two keys handled in action 10.
        ctrlCase = (PduTables.getSetting((byte) 1) == 1);
        changeCase();
        caseChanged = true;
        refresh = true;
        longPressed = false;
    }

    /**
     * Picks the soft key labels and the mode icon from type, menuId and chrNum, then marks the
     * bottom bar and input mode as dirty. For type 0 the right key follows the mode: chrNum 0
     * gives labelIds[5] (13), chrNum 3 gives labelIds[9] (17).
     */
    private void updateLabels()
    {
        if (type == 0)
        {
            root.rightSoftKey = (chrNum == 0 || chrNum == 6) ? labelIds[5] :
                                (chrNum == 1 || chrNum == 7) ? labelIds[6] :
                                labelIds[chrNum + 6];
        }
        else if (menuId == 1)
        {
            // Outside the editor type the right soft key depends only on menuId: 1 gives 10, 4
            // gives 6, any other value up to 5 (including -1) gives 4, and higher values hide it
            // with -1.
            root.rightSoftKey = 10;
        }
        else if (menuId == 4)
        {
            root.rightSoftKey = 6;
        }
        else if (menuId <= 5)
        {
            root.rightSoftKey = 4;
        }
        else
        {
            root.rightSoftKey = -1;
        }
        // The left label is 5 in the editor type and for menus 1 to 5, otherwise 4.
        root.leftSoftKey = (menuId >= 1 && menuId <= 5) || type == 0 ? 5 : 4;
        // modeIcon is the mode icon drawn by drawModeIcon(): entry 4 for modes 0 and 1, entry 7 for
        // modes 2 to 5, and entry 12 for anything higher.
        modeIcon = labelIds[12];
        if (chrNum < 2)
        {
            modeIcon = labelIds[4];
        }
        else if (chrNum < 6)
        {
            modeIcon = labelIds[7];
        }
        root.canvas.bottomBarDirty = true;
        root.canvas.inputModeDirty = true;
        refresh = true;
    }

    /**
     * groupIdx is the base row in PduTables.keyRows for the current mode, and a key's row is groupIdx
     * plus its key index. For example, mode 3 gives 30, so key 4 reads row 34.
     */
    private void changeCase()
    {
        // Modes 1 and 7 share row base 20, modes 2 and 4 share 40, and mode 0 picks 0 or 10 by
        // ctrlCase. A chrNum above 7 matches no branch and keeps the previous groupIdx.
        if (chrNum == 0)
        {
            groupIdx = (ctrlCase ? (byte) 10 : (byte) 0);
            return;
        }
        if (chrNum == 1 || chrNum == 7)
        {
            groupIdx = 20;
            return;
        }
        if (chrNum == 2 || chrNum == 4)
        {
            groupIdx = 40;
            return;
        }
        if (chrNum == 3 || chrNum == 5 || chrNum == 6)
        {
            groupIdx = (byte) (chrNum * 10);
            return;
        }
    }

    /**
     * When reload is true, the mode remembered in setting 2 is restored. When setType is
     * true, the next family is chosen. Otherwise the mode cycles within its family.
     */
    private void nextInputType(boolean setType, boolean reload)
    {
        // Any mode change also closes the current cycle, so the next key starts a fresh character.
        splitting = false;
        ttLastKeyTime = 0;
        cycIndex = 1;
        if (reload)
        {
            // Setting 2 holds 0, 1 or 2, as written by insertChar for a new text, so a restored
            // mode is always 0, 1 or 2.
            chrNum = PduTables.getSetting((byte) 2);
        }
        else if (setType)
        {
            // Families advance as {0,1} to 2, {2..5} to 6, and {6,7} back to 0. A chrNum of 8 or
            // more is left as it is.
            if (chrNum < 2)
            {
                chrNum = 2;
            }
            else if (chrNum < 6)
            {
                chrNum = 6;
            }
            else if (chrNum >= 6 && chrNum < 8)
            {
                chrNum = 0;
            }
        }
        else
        {
            // Within a family the modes step as 0 to 1 to 0, 2 to 5 and back to 2, and 6 to 7 to
            // 6.
            if (chrNum < 2)
            {
                chrNum = (byte) ((chrNum + 1) % 2);
            }
            else if (chrNum < 6)
            {
                if (chrNum < 5)
                {
                    chrNum++;
                }
                else
                {
                    chrNum = 2;
                }
            }
            else if (chrNum >= 6 && chrNum < 8)
            {
                if (chrNum < 7)
                {
                    chrNum++;
                }
                else
                {
                    chrNum = 6;
                }
            }
        }

        changeCase();
        updateLabels();
    }

    /**
     * layout() recomputes the layout from the screen size and the type. Type 2 has info lines above
     * and below the text, type 3 is screen 102, and type 0 is the normal editor.
     */
    private void layout()
    {
        // Setting 1 is read again on every layout, so a changed setting takes effect on the next
        // load.
        ctrlCase = (PduTables.getSetting((byte) 1) == 1);
        if (bottomLine != null)
        {
            type = 2;
        }
        else
        {
            // Without info lines the type is 3 on screen 102 and 0 otherwise.
            type = (byte) (root.state == 102 ? 3 : 0);
        }
        scrWidth = root.screenWidth;
        scrHeight = root.contentHeight;
        vMargin = root.vMargin;
        hMargin = root.padding;
        // The icon column is centred half an icon in from the right edge. The cycling preview
        // strip (previewWidth) ends one and a half icons to the left of that.
        iconX = (short) (scrWidth - root.iconWidth / 2);
        // For example, with scrWidth 240 and iconWidth 20, iconX is 230 and previewWidth is 230 -
        // 20 - 10 = 200.
        iconY = (short) (11 + PduTables.barHeight / 2);
        previewWidth = (short) (iconX - root.iconWidth - root.iconWidth / 2);
        txtLeft = hMargin;
        // For example, with barHeight 20, vMargin 4 and contentHeight 300, txtTop is 37 and
        // txtHeight is 300 - 43 = 257.
        txtTop = PduTables.barHeight + vMargin + 13;
        txtWidth = scrWidth - 2 * hMargin;
        txtHeight = scrHeight - (PduTables.barHeight + 2 * vMargin + 15);
        if (type == 3)
        {
            // Type 3 has no header strip, so the text area grows up into that space by barHeight +
            // 10.
            txtHeight += PduTables.barHeight + 10;
            txtTop -= PduTables.barHeight + 10;
        }
        else if (bottomLine != null)
        {
            // Type 2 reserves two text lines at the top for the info lines instead of the header
            // strip.
            txtHeight = scrHeight - (2 * AppScreen.renderer.lineHeight + 2 * vMargin + 4);
            txtTop = 2 * AppScreen.renderer.lineHeight + vMargin + 2;
        }
        // Whole lines only. For example, a txtHeight of 257 with lineHeight 16 gives 16 visible
        // lines.
        visibleLines = (byte) (txtHeight / AppScreen.renderer.lineHeight);

        // These images are sized from the layout, so they are dropped here and rebuilt by
        // ensureImages() at the new size.
        drawImg = null;
        consoleImg = null;
        controlImg = null;
        ensureImages();
        // reloadMode is set back to true at the end, so every later layout() also restores the
        // remembered input mode.
        if (reloadMode)
        {
            // Because nextInputType gives reload precedence over setType, this restores chrNum
            // from setting 2 rather than advancing the family.
            nextInputType(true, true);
        }
        else
        {
            updateLabels();
        }
        // Type 0 gets the header box and type 2 gets the info lines. Type 3 draws neither.
        if (type == 0)
        {
            drawHeaderBox();
        }
        else if (type == 2)
        {
            info();
        }
        reloadMode = true;
        refresh = true;
    }

    /**
     * Buffers are created lazily. Only drawImg, consoleImg and controlImg are cleared by layout(),
     * while the others keep their first size until release().
     */
    private synchronized void ensureImages()
    {
        if (g == null)
        {
            g = root.contentGraphics;
        }
        if (drawImg == null)
        {
            // drawImg holds one rendered line, which draw() copies line by line into controlImg.
            drawImg = Image.createImage(txtWidth, AppScreen.renderer.lineHeight);
        }
        if (consoleImg == null)
        {
            // consoleImg holds the cycling preview strip drawn by drawModeIcon().
            consoleImg = Image.createImage(previewWidth, AppScreen.renderer.lineHeight);
        }
        if (infoImg1 == null)
        {
            infoImg1 = Image.createImage(scrWidth - 2, AppScreen.renderer.lineHeight);
        }
        if (infoImg2 == null)
        {
            infoImg2 = Image.createImage(scrWidth - 2, AppScreen.renderer.lineHeight);
        }
        if (controlImg == null)
        {
            // controlImg holds the whole visible text area, built by draw() and copied to the
            // screen by drawTxt().
            controlImg = Image.createImage(txtWidth, txtHeight);
        }
    }

    /**
     * Draws one frame. The text image is rebuilt only when refresh is set, while the text area,
     * caret and mode icon are repainted as the blink cycle needs.
     */
    final void render()
    {
        drawing = true;
        try
        {
            // Recreates any image release() or layout() dropped, so a frame after a reload never
            // draws into a null image.
            ensureImages();
            // A long press older than one second resets the editor state on the next frame. The key's
            // release clears longPressed.
            if (longPressed && System.currentTimeMillis() - ttLastPlayedTime > 1000)
            {
                // The reset sets textLength to 0, so holding the delete key for over a second
                // empties the whole text.
                resetFlags();
            }
            // The text is repainted on every frame while blink < 35. On the frame where caret()
            // then steps blink to 35, that repaint is what erases the caret line, which stays
            // hidden until blink wraps past 69.
            if (refresh || (blink < 35 && type == 0))
            {
                if (refresh)
                {
                    draw();
                }
                drawTxt();
                refresh = false;
            }
            if (type == 0)
            {
                caret();
                drawModeIcon();
                if (caseChanged)
                {
                    root.canvas.inputModeDirty = true;
                    caseChanged = false;
                }
            }
        }
        finally
        {
            drawing = false;
        }
    }

    /**
     * Fills the grey header, renders the first line of each info text into its own image and
     * places them at the top of the screen, with a frame around them.
     */
    private void info()
    {
        g.setColor(0xDDDDDD);
        g.fillRect(1, 1, scrWidth - 2, txtTop - vMargin - 5);
        // The renderer is shared, so this polls every 50 ms until acquireLock(true) succeeds
        // before changing its content.
        while (!AppScreen.renderer.acquireLock(true))
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
        }
        AppScreen.renderer.marginX = 2;
        AppScreen.renderer.setContent(bottomLine, (short)0, (short) bottomLine.length, 0xDDDDDD,
                infoImg1, (short)(scrWidth - 2), (short) AppScreen.renderer.lineHeight, (byte) 1, (byte) 0,
                true, false);
        // Only the first line of an info text is drawn. When drawNextLine reports more lines,
        // acquireLock(false) is called, the same pairing used after every partial draw in this
        // class.
        boolean more = AppScreen.renderer.drawNextLine();
        if (more)
        {
            AppScreen.renderer.acquireLock(false);
        }
        while (!AppScreen.renderer.acquireLock(true))
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
        }
        AppScreen.renderer.marginX = 2;
        AppScreen.renderer.setContent(topLine, (short)0, (short) topLine.length, 0xDDDDDD,
                infoImg2, (short)(scrWidth - 2), (short) AppScreen.renderer.lineHeight, (byte) 1, (byte) 0,
                true, false);
        boolean moreTop = AppScreen.renderer.drawNextLine();
        if (moreTop)
        {
            AppScreen.renderer.acquireLock(false);
        }
        g.drawImage(infoImg2, 1, 1, Graphics.TOP | Graphics.LEFT);
        // The lower info line is anchored by its bottom edge just above the text area.
        g.drawImage(infoImg1, 1, txtTop - vMargin - 4, Graphics.BOTTOM | Graphics.LEFT);
        // marginX is shared renderer state, so it is set back to 0 before the text passes run.
        AppScreen.renderer.marginX = 0;
        g.setColor(0xCCCCCC);
        g.drawRect(1, 1, scrWidth - 3, txtTop - vMargin - 5);
    }

    /**
     * Draws the grey box at previewWidth + 2 that onMouse treats as the input-type switch, plus
     * its divider lines. It uses content coordinates, while onMouse adds topBarHeight to them.
     */
    private void drawHeaderBox()
    {
        g.setColor(0xEEEEEE);
        g.fillRect(previewWidth + 2, 6, 100, PduTables.barHeight + 6);
        g.setColor(0xCCCCCC);
        g.drawLine(previewWidth + 2, 7, previewWidth + 2, 13 + PduTables.barHeight);
        g.drawLine(0, 14, previewWidth + 2, 14);
        g.drawLine(previewWidth + 2, 6, previewWidth + 50, 6);
        g.drawLine(0, 10 + PduTables.barHeight, previewWidth + 2, 10 + PduTables.barHeight);
    }

    /**
     * Draws the mode icon and, while a cycle is open, a strip with the current key's character
     * row, highlighting the entry that cycIndex points at.
     */
    private void drawModeIcon()
    {
        g.drawImage(root.getIcon(modeIcon), iconX + 4, iconY, Graphics.VCENTER | Graphics.RIGHT);
        // Show the characters of the key being cycled
        if (((keyAction > -1 && keyAction < 12)|| keyAction == 14 || keyAction == 15) && !cycleOver())
        {
            AppScreen.renderer.flipped = true;
            AppScreen.renderer.selStart = cycIndex;
            // Row index 10 at position 2 writes two bytes, so both entries are highlighted to
            // match.
            AppScreen.renderer.selEnd = (index == 10 && cycIndex == 2) ? cycIndex + 1 : cycIndex;
            AppScreen.renderer.highlightColor = 0xFF9933;
            AppScreen.renderer.marginX = 2;
            AppScreen.renderer.marginY = 0;
            while (!AppScreen.renderer.acquireLock(true))
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (Exception e)
                {
                }
            }
            // Mode 6 chooses its row by index, set in handleAction, while the other modes use the
            // pressed key. For example, mode 3 with key 4 shows row 34.
            AppScreen.renderer.setContent(PduTables.keyRows[groupIdx + (chrNum != 6 ? keyAction : index)], (short)0,
                    (short) PduTables.keyRows[groupIdx + (chrNum != 6 ? keyAction : index)].length,
                    0xDDDDDD, consoleImg, previewWidth, (short) AppScreen.renderer.lineHeight, (byte) 2, (byte) 0,
                    true, false);
            boolean more = AppScreen.renderer.drawNextLine();
            if (more)
            {
                AppScreen.renderer.acquireLock(false);
            }

            g.drawImage(consoleImg, 2, 15, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // With no open cycle, the preview strip is cleared to the header grey.
            g.setColor(0xDDDDDD);
            g.fillRect(0, 15, previewWidth + 2, PduTables.barHeight - 5);
        }
    }

    /**
     * Advances the blink counter and draws the caret as a vertical line during the first 35 of
     * every 70 frames.
     */
    private void caret()
    {
        blink++;
        blink %= 70;
        if (blink < 35)
        {
            g.setColor(0x777799);
            // At scratchPos -1 the caret sits at the right edge for modes 0, 1, 6 and 7 and at the
            // left edge for the others. Otherwise it uses the x that draw() recorded for
            // scratchPos.
            caretX = scratchPos == -1 ? ((chrNum == 0 || chrNum == 1 ||
                                          chrNum == 6 || chrNum == 7) ?
                                         txtLeft + txtWidth - 1 : txtLeft) :
                     txtLeft + AppScreen.renderer.caretX;
            // The caret line is made relative to the first visible line. For example, lineNum 5
            // with firstLine 3 and lineHeight 16 gives txtTop + 32.
            caretY = txtTop + (lineNum - firstLine) * AppScreen.renderer.lineHeight;
            g.drawLine(caretX, caretY, caretX,
                       caretY + AppScreen.renderer.lineHeight - 4);
        }
    }

    /**
     * Rebuilds controlImg in two renderer passes. The first only measures the lines, clamps the
     * scroll and keeps the caret line in view. The second renders lines one at a time and copies
     * the visible ones.
     */
    private void draw()
    {
        final Graphics g2 = controlImg.getGraphics();
        g2.setColor(0xFFFFFF);
        g2.fillRect(0, 0, txtWidth, txtHeight);
        // Starts at 1 because measureLine returns true once for each extra line. A one-line text
        // leaves totalLines at 1.
        totalLines = 1;
        // This measuring pass also records lineEnds and the caret x, which caretLine(),
        // replaceChar() and caret() read afterwards.
        AppScreen.renderer.recordLines = true;
        AppScreen.renderer.trackCaret = true;
        AppScreen.renderer.caretIndex = scratchPos;
        while (!AppScreen.renderer.acquireLock(true))
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
        }
        AppScreen.renderer.setContent(drawChars, (short)0, (short) textLength, 0xFFFFFF, drawImg,
                (short) txtWidth, (short) AppScreen.renderer.lineHeight, (byte) 1, (byte) 1, false, false);
        while (AppScreen.renderer.measureLine())
        {
            totalLines++;
        }
        // Pulls the window back when it would run past the text. For example, 20 lines, 16 visible
        // and firstLine 10 gives firstLine 4.
        if (totalLines >= visibleLines && firstLine + visibleLines > totalLines)
        {
            firstLine = (byte) (totalLines - visibleLines);
        }

        AppScreen.renderer.recordLines = false;
        AppScreen.renderer.trackCaret = false;
        // Reads the lineEnds that the measuring pass just recorded for the current text.
        lineNum = caretLine();

        // Ensure screen is aligned
        while (lineNum > firstLine + visibleLines - 1)
        {
            firstLine++;
        }
        while (lineNum < firstLine)
        {
            firstLine--;
        }

        int numLines = 0;
        while (!AppScreen.renderer.acquireLock(true))
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
        }
        AppScreen.renderer.setContent(drawChars, (short)0, (short) textLength, 0xFFFFFF, drawImg,
                (short) txtWidth, (short) AppScreen.renderer.lineHeight, (byte) 1, (byte) 1, false, false);
        AppScreen.renderer.backColor = 0xFFFFFF;
        boolean isExist = true;
        // Lines above firstLine must still be rendered, since the renderer produces them in order,
        // but they are not copied. The loop ends after the last visible line or at the end of the
        // text.
        while (isExist && numLines < firstLine + visibleLines)
        {
            isExist = AppScreen.renderer.drawNextLine();
            if (numLines >= firstLine)
            {
                g2.drawImage(drawImg, 0, (numLines - firstLine) * AppScreen.renderer.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            numLines++;
        }

        // A true isExist means rendering stopped with lines left over, so acquireLock(false) is
        // called as after the other partial draws.
        if (isExist)
        {
            AppScreen.renderer.acquireLock(false);
        }

    }

    /**
     * Copies the prepared text image onto the screen inside a white, framed area on a grey
     * background, then draws the scroll bar.
     */
    private void drawTxt()
    {
        // Main rect
        g.setColor(0xEEEEEE);
        g.fillRect(0, txtTop - vMargin - 2, scrWidth, txtHeight + 2 * hMargin);

        // White Text area
        g.setColor(0xFFFFFF);
        g.fillRect(txtLeft - hMargin / 2, txtTop - vMargin / 2,
                   txtWidth + hMargin, txtHeight + vMargin);

        // Frame area
        g.setColor(0xCCCCCC);
        g.drawRect(txtLeft - hMargin / 2, txtTop - vMargin / 2,
                   txtWidth + hMargin, txtHeight + vMargin);

        // Text...
        g.drawImage(controlImg, txtLeft, txtTop, Graphics.TOP | Graphics.LEFT);

        // Scrollbar
        if (visibleLines < totalLines)
        {
            // The last argument tells root whether there are more lines than fit, so a scroll bar
            // is only marked as needed when the text overflows.
            root.drawScrollBar(txtTop - vMargin, txtHeight + 2 * vMargin, true);
        }
        else
        {
            root.drawScrollBar(txtTop - vMargin, txtHeight + 2 * vMargin, false);
        }
    }

    /**
     * Inserts count bytes from sequence one after another, feeding each returned position into the
     * next call. Clearing splitting first makes the first byte check the neighbouring separators
     * again.
     */
    final int insertChars(int pos, byte[] sequence, int offset, int count)
    {
        splitting = false;
        for (int i = offset; i < offset + count; i++)
        {
            pos = insertChar(pos, sequence[i], true);
        }
        return pos;
    }

    /**
     * Inserts newChar after index j and returns the index it ended up at, which also becomes
     * scratchPos. With allowDelete false nothing is shifted and the byte at j is overwritten,
     * which is how a repeated key press replaces the character it last typed.
     */
    final int insertChar(int j, byte newChar, boolean allowDelete)
    {
        byte stop = -1;
        int offs = -1;
        if (newChar == 95 || newChar == 96)
        {
            // Values 95 and 96 are stored as 123 and 124.
            newChar += 28;
        }
        // The limit is 599 characters except in state 101 and states 304 to 307, where it is 199.
        // When full, chars is left untouched and only the flags and scratchPos are updated.
        if ((root.state != 101 && !(root.state >= 304 && root.state < 308) && charCount < 599) ||
            (charCount < 199))
        {
            if (!splitting)
            {
                splitting = true;
                // Get the previous character to check whether it needs a separator
                for (int k = j; k > -1 && stop == -1; k--)
                {
                    // The class of the nearest preceding byte that AppScreen classifies sets stop
                    // to 121, 126 or 127. A byte preceded by 122 does not count, and the scan goes
                    // on past it. At j = -1 the scan is skipped and stop stays -1.
                    if (AppScreen.isLatin(chars[k]))
                    {
                        stop = 121;
                    }
                    else if (AppScreen.isPersian(chars[k]))
                    {
                        stop = 126;
                    }
                    else if (AppScreen.isDigit(chars[k]))
                    {
                        stop = 127;
                    }
                    if (k > 0 && chars[k - 1] == 122)
                    {
                        stop = -1;
                    }
                }
                int sep;
                // Pick the separator for the new character
                if (AppScreen.isLatin(newChar))
                {
                    sep = 121;
                }
                else if (AppScreen.isPersian(newChar))
                {
                    sep = 126;
                }
                else if (AppScreen.isDigit(newChar))
                {
                    sep = 127;
                }
                else if (stop != -1)
                {
                    sep = stop;
                }
                else if (chrNum == 0 ||
                         chrNum == 6)
                {
                    sep = 126;
                }
                else if (chrNum >= 2 && chrNum < 6)
                {
                    sep = 127;
                }
                else
                {
                    sep = 121;
                }

                byte a = (byte) sep;
                // offs is the class of the byte just after the insertion point, falling back to
                // stop when that byte has none, and -1 when inserting at the end.
                if (j >= -1 && j < textLength - 1)
                {
                    offs = AppScreen.isLatin(chars[j + 1]) ? 121 :
                            AppScreen.isPersian(chars[j + 1]) ? 126 :
                            AppScreen.isDigit(chars[j + 1]) ? 127 :
                            stop;
                }
                // Insert a separator only when the language changes
                if (stop != a)
                {
                    // The recursive call runs with splitting already true, so it inserts the
                    // separator directly. When the runs on both sides share a class, a second
                    // separator restores it for the bytes that follow.
                    if (a != offs)
                    {
                        insertChar(j, a, true);
                        if ((stop == offs) && stop != -1)
                        {
                            insertChar(j + 1, (byte) stop, true);

                        }
                    }
                    // For example, a digit typed after a 5-byte text whose class is 126 (j = 4,
                    // offs -1) puts separator 127 at 5 and the digit at 6, leaving textLength 7
                    // and the caret at 6.
                    j++;
                }
            }

            if (allowDelete)
            {
                if (j < textLength - 1)
                {
                    // Shifts everything after j one place right to open a slot at j + 1.
                    for (int k = textLength - 1; k > j; k--)
                    {
                        chars[k + 1] = chars[k];
                    }
                }

                scratchPos++;
                textLength++;
                charCount = textLength;

                // Advance the position
                if (++j > scratchPos)
                {
                    scratchPos++;
                }
            }
            // In mode 2, shift the character by 26 at the start or after a marker
            if (chrNum == 2 && newChar > 16 && newChar < 43)
            {
                // In mode 2, a byte from 17 to 42 is lowered by 26 when it lands at index 1, or
                // when the walk back over bytes 77, 123, 124 and separators meets 77 or 127. For
                // example, 30 at index 1 is stored as 4.
                int prevNdx = j - 1; // Index to previous character
                if (j == 1)
                {
                    newChar -= 26;
                }
                else
                {
                    while (prevNdx > 0 && (chars[prevNdx] == 77 ||
                                           chars[prevNdx] == 123 ||
                                           chars[prevNdx] == 124 ||
                                           isSeparator(prevNdx, true)))
                    {
                        if (chars[prevNdx] == 77 ||
                            chars[prevNdx--] == 127)
                        {
                            newChar -= 26;
                            prevNdx = 0;
                        }
                    }
                }
            }
            chars[j] = newChar;

            // Apply...
            if (drawChars != null)
            {
                // Reshapes after every insertion so drawChars matches chars for the next draw().
                root.shapeText(chars, drawChars, textLength);
            }
        }

        caseChanged = true;
        if (root.isBreakChar(newChar))
        {
            // A break character ends the current run, so the next insertion scans for separators
            // again.
            splitting = false;
        }

        // Remember the language of a new text
        if (textLength == 2 && type == 0)
        {
            // When a new text in the editor type reaches two bytes, its first byte is saved as the
            // remembered mode in setting 2: 121 becomes 1, 126 becomes 0 and anything else becomes
            // 2. nextInputType later reloads that mode.
            if (textLength > 0)
            {
                PduTables.setSetting((byte) 2, (byte) ((chars[0] == 121) ? 1 : (chars[0] == 126) ? 0 : 2));
            }
            else
            {
                PduTables.setSetting((byte) 2, (byte) (chrNum == 1 || chrNum == 7 ? 1 : (chrNum == 0 || chrNum == 6 ? 0 : 2)));
            }
        }

        scratchPos = j;
        return j;
    }

    /**
     * Removes the byte at j by shifting the rest left, then moves the caret back one. If that
     * leaves a separator with nothing after it, or next to another separator, the separator is
     * removed too and the mode is taken again from the text.
     */
    private int deleteChar(int j)
    {
        if (this.textLength > 0 && j > -1)
        {
            // Shift characters
            for (int i = j; i < textLength - 1; i++)
            {
                this.chars[i] = this.chars[i + 1];
            }
            j--;
            scratchPos--;
            textLength--;

            // Separator handling
            if (j > -1 && isSeparator(j, true))
            {
                if (j < textLength - 1 && !isSeparator(j + 1, true))
                {
                    // Only a separator at index 0 followed by ordinary text is kept. The caret
                    // then moves before it to -1, and splitting is cleared.
                    if (j == 0 && isSeparator(j, true) && j < textLength - 1 && !isSeparator(j + 1, true))
                    {
                        scratchPos--;
                        j--;
                        splitting = false;
                    }
                }
                else
                {
                    // For example, [126, x, 127, 5] with the caret at 3: deleting 5 leaves 127 at
                    // the end, which is deleted as well, ending with textLength 2 and scratchPos
                    // 1.
                    deleteChar(j);
                    modeFromText();
                }
            }
            else if (j == -1)
            {
                splitting = false;
            }

            // Apply...
            if (drawChars != null)
            {
                root.shapeText(chars, drawChars, textLength);
            }

        }
        caseChanged = true;
        return j;
    }

    private boolean cycleOver()
    {
        // Modes 1, 5 and 7 never cycle. Otherwise a cycle stays open for PduTables.keyTimeout ms
        // after the last key press.
        return ((chrNum == 1 || chrNum == 5 || chrNum == 7 ||
                 System.currentTimeMillis() - ttLastKeyTime >= PduTables.keyTimeout));
    }

    /**
     * With fromText true the byte at pos is tested, otherwise pos itself is taken as the value.
     * Only 121, 122, 126 and 127 count.
     */
    private boolean isSeparator(int pos, boolean fromText)
    {
        int value = fromText ? chars[pos] : pos;
        if (value == 121 || value == 122 || value == 126 || value == 127)
        {
            return true;
        }
        return false;
    }

    private byte caretLine()
    {
        byte line = 0;
        for (int j = 0; j < AppScreen.renderer.lineCount; j++)
        {
            if (scratchPos >= AppScreen.renderer.lineEnds[j])
            {
                line++;
            }
        }

        return line;
    }

    /**
     * Sets the mode from the nearest language character at or before the caret. Index 0 is
     * skipped, and the loop stops at the first language character. The 6 and 7 variants are kept.
     */
    private void modeFromText()
    {
        if (scratchPos > -1)
        {
            boolean found = false;
            // A digit always gives mode 2, even from modes 3 to 5. When no classified byte is
            // found, chrNum is left as it was.
            for (int j = scratchPos; j > 0 && !found; j--)
            {
                found = true;
                if (AppScreen.isLatin(chars[j]))
                {
                    chrNum = (chrNum == 7) ? (byte) 7 : (byte) 1;
                }
                else if (AppScreen.isPersian(chars[j]))
                {
                    chrNum = (chrNum == 6) ? (byte) 6 : (byte) 0;
                }
                else if (AppScreen.isDigit(chars[j]))
                {
                    chrNum = 2;
                }
                else
                {
                    found = false;
                }
            }
        }
        else
        {
            // With the caret at the start, the mode remembered for new texts is used.
            chrNum = PduTables.getSetting((byte) 2);
        }
        changeCase();
        updateLabels();
    }

    /**
     * Moves the caret to the same column on the line above (up) or below, using the lineEnds from
     * the last draw(). Types 2 and 3 also scroll by one line per press, while type 0 relies on
     * draw() to bring the caret line into view.
     */
    private void replaceChar(boolean up)
    {
        // Get current line
        lineNum = caretLine();
        if (up)
        {
            // Scroll up when moving up
            if (((type == 2) || (type == 3)) && firstLine > 0)
            {
                firstLine--;
            }

            if (lineNum > 0)
            {
                if (lineNum > 1)
                {
                    // The column is scratchPos minus the start of the current line, added to the
                    // start of the target line. For example, lineEnds {10, 22, 30} with scratchPos
                    // 25 gives 10 + 3 = 13, then it is clamped to 21 if the target line is
                    // shorter.
                    scratchPos = (AppScreen.renderer.lineEnds[lineNum - 2] +
                                   (scratchPos - AppScreen.renderer.lineEnds[lineNum - 1]));
                }
                else
                {
                    scratchPos = (scratchPos - AppScreen.renderer.lineEnds[lineNum - 1]);
                }
                if (scratchPos > (AppScreen.renderer.lineEnds[lineNum - 1] - 1))
                {
                    scratchPos = AppScreen.renderer.lineEnds[lineNum - 1] - 1;
                }
                // Check if we are in the middle of a character to move the point
                while ((scratchPos > 0 && chars[scratchPos - 1] == 122) ||
                       (scratchPos > -1 && isSeparator(scratchPos, true) &&
                        chars[scratchPos] != 122))
                {
                    scratchPos--;
                }
            }
            else
            {
                // Moving up from the first line puts the caret before the first byte.
                scratchPos = -1;
                splitting = false;
            }
        }
        else
        {
            // Scroll down when moving down
            if ((type == 2 || type == 3) && firstLine < totalLines - visibleLines)
            {
                firstLine++;
            }
            // Get next line if it exists
            if (lineNum < totalLines - 1)
            {
                if (lineNum > 0)
                {
                    scratchPos = (AppScreen.renderer.lineEnds[lineNum] +
                                   (scratchPos - AppScreen.renderer.lineEnds[lineNum - 1]));
                }
                else
                {
                    // On the first line, scratchPos is already the column. For example, 4 with
                    // lineEnds[0] = 10 gives 14, clamped to lineEnds[1] - 1.
                    scratchPos = (AppScreen.renderer.lineEnds[lineNum] + scratchPos);
                }

                // Clamp the point to the end of the line
                if (scratchPos > (AppScreen.renderer.lineEnds[lineNum + 1] - 1))
                {
                    scratchPos = AppScreen.renderer.lineEnds[lineNum + 1] - 1;
                }
            }
            else
            // Reach the end of the text
            {
                // From the last line the caret goes to the end of that line.
                scratchPos = (AppScreen.renderer.lineEnds[lineNum] - 1);
            }
            // Check if we are in the middle of a character to move the point
            if (scratchPos < textLength - 1 && scratchPos > 0 && chars[scratchPos - 1] == 122)
            {
                scratchPos++;
            }

            while ((scratchPos > 0 && chars[scratchPos - 1] == 122) ||
                   (scratchPos > -1 && isSeparator(scratchPos, true) &&
                    chars[scratchPos] != 122))
            {
                scratchPos++;
            }
        }

        // The caret may have crossed into a run of another class, so the mode is taken again from
        // the text. The open cycle is also closed.
        modeFromText();
        refresh = true;
        ttLastKeyTime = 0;
        root.canvas.fullRepaint = true;
    }

    /**
     * In mode 6 with an open cycle, steps forward through the current key's row and overwrites the
     * last character. Otherwise it moves the caret one character right, skipping separators.
     */
    private void next()
    {
        if (chrNum == 6 && !cycleOver())
        {
            cycIndex++;
            // Position 3 of row index 10 is the second byte of the pair written at position 2, so
            // it is skipped. Past the row's end the cycle wraps to 1.
            if (index == 10 && cycIndex == 3)
            {
                cycIndex++;
            }
            if (cycIndex >
                PduTables.keyRows[groupIdx + index].length - 1)
            {
                cycIndex = 1;
            }

            if (!cycleOver())
            {
                if (index == 10 && cycIndex == 2)
                {
                    // The pair is written as an overwrite of the current byte followed by an
                    // inserted second byte, and pairInserted records the extra byte.
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx +
                                   index][cycIndex],
                          false);
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx + index][cycIndex + 1],
                          true);
                    pairInserted = true;
                }
                else
                {
                    if (pairInserted)
                    {
                        pairInserted = false;
                        // Leaving the pair removes its extra byte first, so a single byte replaces
                        // the two.
                        deleteChar(scratchPos);
                    }
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx + index][cycIndex],
                          false);
                }

                ttLastKeyTime = System.currentTimeMillis();
            }

        }
        else
        {
            if (scratchPos < this.textLength - 1)
            {
                do
                {
                    scratchPos++;
                }
                while ((scratchPos > 0			// Move to the end of character
                        && isSeparator(scratchPos, true)));

                // The caret never rests at index 0 when moving right, because index 0 is skipped
                // over.
                if (scratchPos == 0)
                {
                    scratchPos++;
                }
                // Change points language if it is changed
                if (chars[scratchPos - 1] != 122 && isSeparator(scratchPos - 1, true))
                {
                    modeFromText();
                }
            }
            ttLastKeyTime = 0;
        }

        refresh = true;
    }

    /**
     * Mirrors next(): cycles backward in mode 6, wrapping from 1 to the row's last entry, or
     * otherwise moves the caret one character left.
     */
    private void previous()
    {
        if (chrNum == 6 && !cycleOver())
        {
            cycIndex--;
            if (cycIndex < 1)
            {
                cycIndex = (byte) (PduTables.keyRows[
                                  groupIdx +
                                  index].length - 1);
            }
            if (index == 10 && cycIndex == 3)
            {
                cycIndex--;
            }
            if (!cycleOver())
            {
                if (index == 10 && cycIndex == 2)
                {
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx +
                                   index][cycIndex],
                          false);
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx +
                                   index][cycIndex + 1],
                          true);
                    pairInserted = true;
                }
                else
                {
                    if (pairInserted)
                    {
                        pairInserted = false;
                        deleteChar(scratchPos);
                    }
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx +
                                   index][cycIndex],
                          false);
                }
                ttLastKeyTime = System.currentTimeMillis();
            }

        }
        else
        {
            if (scratchPos > 0)
            {
                do
                {
                    scratchPos--;
                }
                while (scratchPos > 0			// Move to the end of character
                       && isSeparator(scratchPos, true));

                // Reaching index 0 puts the caret before the first byte, and the next insertion
                // checks separators again.
                if (scratchPos == 0)
                {
                    scratchPos--;
                    splitting = false;
                }
                // Change points language if it is changed
                if (chars[scratchPos + 1] != 122 && isSeparator(scratchPos + 1, true))
                {
                    modeFromText();
                }
            }
            ttLastKeyTime = 0;
        }

        refresh = true;
    }

    /**
     * Runs one editor action. onKeyDown and onMouse map 1 to character keys, 2 to long press, 4
     * and 5 to up and down, 6 and 7 to sideways, 8 to back, 9 to the right soft key, 10 to keys 10
     * and 11, 11 to send and 12 to the dialog.
     */
    private void handleAction(byte action)
    {
        switch (action)
        {
        case 1:
            if (chrNum != 6)
            {
                // If the cycle timeout passed or it is a different key
                if (cycleOver() ||
                    keyAction != lastKey)
                {
                    // Add new character
                    lastKey = keyAction;
                    cycIndex = 1;
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx +
                                   keyAction][cycIndex],
                          true);
                }
                else if ((keyAction == lastKey))
                {
                    // Cycle the changed character
                    cycIndex = (cycIndex <
                                PduTables.keyRows[groupIdx +
                                         keyAction].length -
                                1) ?
                               (byte) (cycIndex + 1) : (byte) 1;
                    insertChar(scratchPos,
                          PduTables.keyRows[groupIdx +
                                   keyAction][cycIndex],
                          false);
                }
            }
            else
            {
                cycIndex = 1;
                boolean insert = true;
                // In mode 6 repeated presses of one key step index within that key's range and
                // overwrite the last character. For example, key 3 pressed four times gives rows
                // 5, 6, 7, then 5 again, each at entry 1.
                if (!cycleOver() && keyAction == lastKey)
                {
                    index++;
                    insert = false;
                }
                else
                {
                    lastKey = keyAction;
                    index = 0;
                }

                switch (keyAction)
                {
                case 0:
                case 1:
                    index = keyAction;
                    break;
                case 2:
                    if (!(index >= 2 && index <= 4))
                    {
                        index = 2;
                    }
                    break;
                case 3:
                    if (!(index >= 5 && index <= 7))
                    {
                        index = 5;
                    }
                    break;
                case 4:
                    if (!(index >= 8 && index <= 10))
                    {
                        index = 8;
                    }
                    break;
                case 5:
                    if (!(index >= 11 && index <= 13))
                    {
                        index = 11;
                    }
                    break;
                case 6:
                    if (!(index >= 14 && index <= 16))
                    {
                        index = 14;
                    }
                    break;
                case 7:
                    if (!(index >= 17 && index <= 20))
                    {
                        index = 17;
                    }
                    break;
                case 8:
                    if (!(index >= 21 && index <= 23))
                    {
                        index = 21;
                    }
                    break;
                case 9:
                    if (!(index >= 24 && index <= 27))
                    {
                        index = 24;
                    }
                    break;
                default:
                    break;
                }
                insertChar(scratchPos,
                      PduTables.keyRows[groupIdx +
                               index][cycIndex],
                      insert);
            }

            // Each character key opens a fresh cycling window measured from now.
            ttLastKeyTime = System.currentTimeMillis();
            refresh = true;
            return;
        case 2: // Long press deletes
            ttLastPlayedTime = System.currentTimeMillis();
            longPressed = true;
            // Deletes only in the editor type and only while more than one byte remains. A caret
            // at -1 deletes nothing.
            if (textLength > 1 && type == 0)
            {
                deleteChar(scratchPos);
                ttLastKeyTime = 0;
                refresh = true;
                return;
            }
            break;
        case 4: // Move up a line
            if (this.textLength > 0)
            {
                replaceChar(true);
                return;
            }
            break;

        case 5: // Move down a line
            if (this.textLength > 0)
            {
                replaceChar(false);
                return;
            }
            break;

        case 6:
            if (this.textLength > 0)
            {
                // When the first byte is 126, action 6 moves forward and 7 moves backward.
                // Otherwise the two are reversed.
                if (chars[0] == 126)
                {
                    next();
                    return;
                }
                previous();
                return;
            }
            break;

        case 7:
            if (this.textLength > 0)
            {
                if (chars[0] == 126)
                {
                    previous();
                    return;
                }
                next();
                return;
            }
            break;
        case 8: // Back
            root.state = coreScreen;
            root.applyState();
            return;
        case 9: // Change input mode, or leave a menu
            // Outside the editor type the right soft key acts by menu. Menu 1 starts a new message
            // addressed from session entry selections[1] + 1, menu 2 returns to coreScreen, and
            // menu 4 opens state 100. Any other menu returns before resetting anything.
            if (type != 0)
            {
                if (menuId == 1)
                {
                    if (root.message != null)
                    {
                        root.message.clear();
                    }
                    root.message = null;
                    root.message = new SmsMessage();
                    root.session.readEntry((byte) 1, (byte) (root.selections[1] + 1));
                    root.message.address = root.session.store.message.address;
                    root.state = 100;
                }
                else if (menuId == 2)
                {
                    root.state = coreScreen;
                }
                else
                {
                    if (menuId != 4)
                    {
                        return;
                    }
                    root.sourceMenu = 4;
                    root.state = 100;
                }

                resetFlags();
                root.applyState();
                return;
            }
            nextInputType(false, false);
            return;
        case 10:
            // ctrlCase swaps the two keys. Without it key 10 switches the input family and key 11
            // opens the symbols. With it key 10 inserts byte 123 and key 11 switches the family.
            if (keyAction == 10)
            {
                if (!ctrlCase)
                {
                    nextInputType(true, false);
                    return;
                }
                insertChar(scratchPos, (byte) 123, true);
                ttLastKeyTime = 0;
                refresh = true;
                return;
            }
            if (ctrlCase)
            {
                nextInputType(true, false);
                return;
            }
            root.showSymbols();
            return;
        case 11: // Send the message
            // In mode 6 this only closes the open cycle, which confirms the character being
            // chosen.
            if (chrNum == 6)
            {
                ttLastKeyTime = 0;
                refresh = true;
                return;
            }
            if (root.state == 100)
            {
                if (root.message == null)
                {
                    root.message = new SmsMessage();
                }
                // Get message
                root.message.payload = null;
                // The payload is a new array of exactly textLength bytes, so it does not change
                // when the editor's text changes later.
                root.message.payload = new byte[textLength];
                System.arraycopy(chars, 0, root.message.payload, 0, textLength);
                root.message.payloadLength = (short) textLength;
                root.state = 600;
                root.applyState();
                return;
            }
            break;
        case 12: // Open the dialog screen
            // The dialog gets a fixed message and a command chosen by menu (5, 6 or else 8). It
            // returns to the current state, and the menu id is passed as the next state.
            root.popup.message = new byte[] {126, -10, -16, -127, 123, -30, -127, -16, -33, -15, -93, 123, -120, -15, -127, -32, 123, -94, -90, -16, -127, -50, -115, -17, 123, -100, -91, -52, 123, -78, -23, -94, 85};
            root.popup.command = (byte) (menuId == 1 ? 5 :
                                       menuId == 2 ? 6 :
                                       8);
            root.popup.returnState = root.state;
            root.popup.nextState = menuId;
            root.sourceMenu = menuId;
            root.state = 200;
            root.applyState();
            break;
        default:
            break;
        }
    }

    /**
     * The order of these checks decides the key meaning. In types 2 and 3 the character keys 0 to
     * 9 and key 11 match no branch, so the text cannot be edited there. Key 19 opens the dialog in
     * menus 1, 2 and 4 and otherwise is a long press delete.
     */
    final void onKeyDown(int key)
    {
        keyAction = root.mapKey(key);
        if (type == 0 && keyAction > -1 && keyAction < 10)
        {
            handleAction((byte) 1);
            return;
        }
        else if (type == 0 && keyAction == 11)
        {
            handleAction((byte) 10);
            return;
        }
        else if (type == 0 && keyAction == 10)
        {
            handleAction((byte) 10);
            return;
        }
        else if (type != 0 && keyAction == 10)
        {
            handleAction((byte) 8);
            return;
        }
        else if (keyAction == 19 && type != 0 && (menuId == 1 || menuId == 2 || menuId == 4))
        {
            handleAction((byte) 12);
            return;
        }
        else if (keyAction == 19)
        {
            handleAction((byte) 2);
            return;
        }
        else if (keyAction == 17)
        {
            root.openMenu();
            return;
        }
        else if (keyAction == 18)
        {
            handleAction((byte) 9);
            return;
        }
        else if (keyAction > 11 && keyAction < 16) // Navigation keys
        {
            // Navigation keys 12 to 15 become actions 4 to 7: up, down and the two sideways moves.
            handleAction((byte) (keyAction - 8));
            return;
        }
        else if (type != 0 && keyAction == 21)
        {
            handleAction((byte) 8);
            return;
        }
        else if (type == 0 && keyAction == 21) // Options key
        {
            root.showOptions();
            return;
        }
        else if (type == 0 && keyAction == 16)
        {
            handleAction((byte) 11);
            return;
        }
        else if (type != 0 && keyAction == 16)
        {
            handleAction((byte) 8);
            return;
        }
    }

    final void onKeyUp(int key)
    {
        // Clearing longPressed here keeps render()'s one-second reset from firing once the key is
        // released.
        root.mapKey(key);
        longPressed = false;
    }

    /**
     * Touch coordinates include topBarHeight above the content area, so each test adds it to the
     * drawing coordinates used in layout().
     */
    final void onMouse(int x, int y)
    {

        // Change scroll direction
        if (x < txtLeft)
        {
            // Mouse up
            if (y >= txtTop - vMargin + PduTables.topBarHeight &&
                y <= txtTop + PduTables.topBarHeight)
            {
                handleAction((byte) 4);
            }
            // Mouse down
            else if (y >= txtTop + txtHeight + PduTables.topBarHeight &&
                     y <= txtTop + txtHeight + vMargin +
                     PduTables.topBarHeight)
            {
                handleAction((byte) 5);
            }
        }
        // Click Bottom button
        if (y >= root.contentHeight + PduTables.topBarHeight)
        {
            if (x > 2 && x < 2 + root.softKeyWidth)
            {
                root.openMenu();
            }
            else if (x >
                     scrWidth -
                     2 - root.softKeyWidth &&
                     x < scrWidth - 2)
            {
                handleAction((byte) 9);
            }
        }
        // Change keyboard type...
        if (y > PduTables.topBarHeight + 11 && y < PduTables.topBarHeight + PduTables.barHeight + 11 &&
            x > previewWidth + 2 &&
            x < previewWidth + 100)
        {
            nextInputType(true, false);
        }

        // Line under the touch point
        if (x > txtLeft && x < txtLeft + txtWidth &&
            y > txtTop + PduTables.topBarHeight && y < txtTop + txtHeight +
            PduTables.topBarHeight)
        {
            int line = (y - (this.txtTop + PduTables.topBarHeight)) / AppScreen.renderer.lineHeight;
            System.out.println(line);
        }
    }

    /**
     * Drops the buffers, the text and the link to root, so no other method can be used afterwards.
     */
    final void destroy()
    {
        release();
        chars = null;
        root = null;
        labelIds = null;
    }

    /**
     * chars and textLength survive, so a later reload() lays out the same text again and layout()
     * rebuilds the images. The info lines are dropped, so that layout can no longer pick type 2.
     */
    final synchronized void release()
    {
        // While a frame is in progress, this waits in 100 ms steps before dropping the buffers
        // that render() uses.
        while (drawing)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception ex)
            {
            }
        }
        drawing = refresh = false;      // Reset edit state...
        drawChars = null;
        consoleImg = null;
        drawImg = null;
        g = null;
        bottomLine = null;
        topLine = null;
        infoImg1 = infoImg2 = null;
        controlImg = null;
    }
}
