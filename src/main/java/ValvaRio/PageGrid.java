/*
 * Lays out and draws a selectable box on the owner's content graphics. Owner states below 400 give
 * a multi-column grid of icons, and states from 400 on give a one-column list of rendered labels,
 * each with an icon beside it. init() must run first: it picks the item set from owner.state,
 * sizes cells, columns and visible rows, places the box at the bottom of the content area, and
 * allocates a one-cell image buffer. paint() redraws the whole box from cursorRow, cursorCol and
 * scrollOffset, which keyPressed and pointerPressed change directly or through navigate().
 * release() waits out any paint in progress before dropping the arrays and buffers.
 */
package ValvaRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageGrid {
    /**
     * Screen that supplies sizes, font data, state, soft keys and refresh; dispose() sets it to
     * null.
     */
    AppScreen owner;
    /**
     * True only while paint() runs; it is volatile so that release(), possibly on another thread,
     * sees the current value while it waits.
     */
    volatile boolean drawing = false;
    /**
     * One-cell image that the shared renderer draws each label or glyph into before it is copied
     * onto gfx; init sizes it to the final cellWidth by cellHeight.
     */
    Image buffer;
    byte visibleRows; // number of rows shown at once
    int height;
    /**
     * top is the box's y inside the content area. itemCount is the number of ids or labels.
     * pageCount is the number of item rows: it equals itemCount in list mode and is itemCount
     * divided by cols, rounded up, in grid mode.
     */
    int top, width ,cellWidth, cellHeight, itemCount, cols, pageCount;
    /**
     * cursorRow and cursorCol are relative to the visible window, while scrollOffset counts items
     * rather than rows and so moves in steps of cols; all are bytes, which keeps them at 127 or
     * below.
     */
    byte cursorRow, cursorCol, keyCode, scrollOffset, rowGap;
    Graphics gfx;
    /**
     * pad is the inner margin on each side; iconWidth is the width of the icon column on the right
     * in list mode.
     */
    int pad, iconWidth;
    /**
     * Two-byte text handed to the renderer for one glyph; paint overwrites only the second byte
     * for each cell.
     */
    byte txtBuff[]={(byte)0x7F,0x00};
    int pendingAction=-1; // -1 means no action pending
    /**
     * Indexes into owner.fontData tables for the icon-grid states; stays unset in list mode.
     */
    int ids[];
    /**
     * Encoded byte strings for the list states; their index also selects each row's icon in paint.
     */
    byte labels[][];
    public PageGrid(AppScreen owner) {
        this.owner = owner;
    }

    final void init() {
        drawing=false;
        // Caps the box at 200 px wide, or else leaves a 10 px margin: a screen width of 240 gives
        // 200, and a width of 176 gives 166.
        if (owner.screenWidth>200) {
            width = 200;
        } else {
            width = owner.screenWidth-10;
        }
        this.gfx = owner.contentGraphics;
        rowGap = 1;
        // Sized from character 26, the first of the icons paint draws at 26+idx, plus 4 px of
        // padding.
        iconWidth=4+owner.fontData.charWidths[26];
        cols = 1;
        pad = 3;
        keyCode = -1;
        scrollOffset = cursorRow = cursorCol = 0;

        // Label cells leave room for both side pads and the icon column: a width of 200, pad 3 and
        // a character width of 12 give iconWidth 16 and cellWidth 200-(6+16)=178.
        cellWidth = width - (pad * 2 + iconWidth);
        cellHeight = AppScreen.renderer.lineHeight + 4;
        // Rows that fit in the content height after padding and 5 spare pixels: a contentHeight of
        // 250 with cellHeight 20 and rowGap 1 gives (250-11)/21 = 11.
        visibleRows = (byte) ((owner.contentHeight - (pad * 2 + 5)) / (cellHeight + rowGap));
        if (owner.state == 300|| owner.state == 304) { // sprite icon grid
             int al[] = {35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
                        49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62,
                        63, 64, 65};
            ids = al;
            itemCount = ids.length;
            // Sprite cells are square, 4 px larger than the owner's icon width.
            cellWidth = cellHeight = owner.iconWidth + 4;
        } else if ((owner.state >= 301&&owner.state<304)||(owner.state >= 305&&owner.state<308)) {
            // font glyph codes shown as icons
            int al0[]={63,64,67,70,71,73,76,77,80,82,83,84,90,88,93,92,72,79,74,85};
            int al1[]={63,65,66,67,68,69,70,71,72,73,75,76,77,78,80,81,82,83,84,86,87,88,89,90,91,92,93,94};
            int al2[]={77,73,76,72,79,78,63,65,66,67,68,70,71,75,80,81,82,83,84,86,88,89,90,92,93,94};
            // States 301 and 305 take the first glyph set, 302 and 306 the second, and the
            // remaining glyph states (303, 307) the third.
            if(owner.state ==301||owner.state ==305)ids = al0;
            else if(owner.state ==302||owner.state ==306)ids = al1;
            else ids = al2;
            itemCount = ids.length;
            // Glyph cells are made square using the larger of ascent and lineHeight, so a glyph
            // fits in both directions.
            cellWidth=AppScreen.renderer.ascent;
            cellHeight=AppScreen.renderer.lineHeight;
            if(cellWidth>cellHeight){
                cellHeight=cellWidth;
            }else{
                cellWidth=cellHeight;
            }
        } else if (owner.state == 400) {
            // Each list state selects a fixed set of encoded labels; the set's length becomes
            // itemCount. A state that matches no branch leaves ids, labels and itemCount as they
            // were before.
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x88, (byte) 0x81, (byte) 0xAE, (byte) 0x9F},
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC, (byte) 0x7B, (byte) 0x84, (byte) 0xEB, (byte) 0x7B, (byte) 0xA2, (byte) 0xF0, (byte) 0xDB, (byte) 0xA7, (byte) 0xEE},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0xA7, (byte) 0xD2, (byte) 0xA7, (byte) 0x80, (byte) 0xA6, (byte) 0xEE, (byte) 0x7B, (byte) 0x8C, (byte) 0xE3, (byte) 0x81, (byte) 0xAC},
                    {(byte) 0x7E, (byte) 0xA4, (byte) 0xA0, (byte) 0xF1, (byte) 0xA7, (byte) 0xEA},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC, (byte) 0x7B, (byte) 0xEC, (byte) 0xE3, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 401) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC, (byte) 0x7B, (byte) 0xE2, (byte) 0x95, (byte) 0xA3, (byte) 0xA2},
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC, (byte) 0x7B, (byte) 0x84, (byte) 0xEB, (byte) 0x7B, (byte) 0xA2, (byte) 0xF0, (byte) 0xDB, (byte) 0xA7, (byte) 0xEE},
                    {(byte) 0x7E, (byte) 0xA4, (byte) 0xA0, (byte) 0xF1, (byte) 0xA7, (byte) 0xEA},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC, (byte) 0x7B, (byte) 0xEC, (byte) 0xE3, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 402) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC, (byte) 0x7B, (byte) 0xEC, (byte) 0xE3, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 404) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0xE8, (byte) 0xF0, (byte) 0xA7, (byte) 0x80, (byte) 0xF0, (byte) 0xB1},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 403) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC, (byte) 0x7B, (byte) 0xEC, (byte) 0xE3, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 500) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC},
                    {(byte) 0x7E, (byte) 0xA2, (byte) 0xA6, (byte) 0x92, (byte) 0x7B, (byte) 0xB2, (byte) 0xD7, (byte) 0xDF, (byte) 0xD5},
                    {(byte) 0x7E, (byte) 0xA2, (byte) 0xA6, (byte) 0x92, (byte) 0x7B, (byte) 0xE6, (byte) 0xB3, (byte) 0x81, (byte) 0xE6, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0xA2, (byte) 0xA6, (byte) 0x92, (byte) 0x7B, (byte) 0x80, (byte) 0xDE, (byte) 0xDB, (byte) 0xE9},
                    {(byte) 0x7E, (byte) 0x88, (byte) 0x81, (byte) 0xD4, (byte) 0x7B, (byte) 0xD6, (byte) 0xA7, (byte) 0xA2, (byte) 0xE4, (byte) 0x7B, (byte) 0xD6, (byte) 0xDD, (byte) 0x7B, (byte) 0xB6, (byte) 0xCF, (byte) 0x9D, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0xA4, (byte) 0xA0, (byte) 0xF1, (byte) 0xA7, (byte) 0xEA, (byte) 0x7B, (byte) 0xA2, (byte) 0xA6, (byte) 0x7B, (byte) 0x88, (byte) 0xF1, (byte) 0xB1, (byte) 0xE6, (byte) 0xE9, (byte) 0xF0, (byte) 0xAD, (byte) 0xEC, (byte) 0x81},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 501) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0xA4, (byte) 0xA0, (byte) 0xF1, (byte) 0xA7, (byte) 0xEA},
                    {(byte) 0x7E, (byte) 0xA2, (byte) 0xA6, (byte) 0x92, (byte) 0x7B, (byte) 0xB2, (byte) 0xD7, (byte) 0xDF, (byte) 0xD5},
                    {(byte) 0x7E, (byte) 0xA2, (byte) 0xA6, (byte) 0x92, (byte) 0x7B, (byte) 0xE6, (byte) 0xB3, (byte) 0x81, (byte) 0xE6, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0x88, (byte) 0x81, (byte) 0xD4, (byte) 0x7B, (byte) 0xD6, (byte) 0xA7, (byte) 0xA2, (byte) 0xE4, (byte) 0x7B, (byte) 0xD6, (byte) 0xDD, (byte) 0x7B, (byte) 0xB6, (byte) 0xCF, (byte) 0x9D, (byte) 0xEB},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 502) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC, (byte) 0x7B, (byte) 0x84, (byte) 0xEB, (byte) 0x7B, (byte) 0xA2, (byte) 0xF0, (byte) 0xDB, (byte) 0xA7, (byte) 0xEE},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0xA7, (byte) 0xD2, (byte) 0xA7, (byte) 0x80, (byte) 0xA6, (byte) 0xEE, (byte) 0x7B, (byte) 0x8C, (byte) 0xE3, (byte) 0x81, (byte) 0xAC},
                    {(byte) 0x7E, (byte) 0xA4, (byte) 0xA0, (byte) 0xF1, (byte) 0xA7, (byte) 0xEA},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 503) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC, (byte) 0x7B, (byte) 0xE2, (byte) 0x95, (byte) 0xA3, (byte) 0xA2},
                    {(byte) 0x7E, (byte) 0x80, (byte) 0xA6, (byte) 0xAE, (byte) 0x81, (byte) 0xDC, (byte) 0x7B, (byte) 0x84, (byte) 0xEB, (byte) 0x7B, (byte) 0xA2, (byte) 0xF0, (byte) 0xDB, (byte) 0xA7, (byte) 0xEE},
                    {(byte) 0x7E, (byte) 0xA4, (byte) 0xA0, (byte) 0xF1, (byte) 0xA7, (byte) 0xEA},
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        } else if (owner.state == 504) {
            byte labels[][] = {
                    {(byte) 0x7E, (byte) 0x9C, (byte) 0xA5, (byte) 0xCC},
                    {(byte) 0x7E, (byte) 0x84, (byte) 0x81, (byte) 0xA8, (byte) 0xDA, (byte) 0xB3, (byte) 0x8B}};
            this.labels = labels;
            itemCount = labels.length;
        }
        // List mode has one column and one row per item; visibleRows shrinks to the item count so
        // no empty rows are drawn. For example, 5 items with room for 11 rows and cellHeight 20
        // give visibleRows 5 and height 5*21+6 = 111.
        if (owner.state >= 400) {
            if (itemCount <= visibleRows) {
                visibleRows = (byte) itemCount;
            }
            pageCount = itemCount;
            height = visibleRows * (cellHeight + rowGap) + 2 * pad;
        } else { // multi-column icon grid
            // Grid mode drops the row gap, fits as many whole cells as the width allows, then
            // shrinks width to an exact fit. A width of 200, pad 3 and cellWidth 20 give cols
            // 194/20 = 9 and width 186; 31 sprite items then give 3 full rows plus a remainder of
            // 4, so pageCount is 4.
            rowGap = 0;
            cols = (width - 2 * pad) / cellWidth;
            width = cols * cellWidth + 2 * pad;
            visibleRows = (byte) ((owner.contentHeight - (pad * 2 + 5)) / cellHeight);
            pageCount = itemCount / cols;
            if (itemCount % cols > 0) {
                pageCount++;
            }
            if (pageCount <= visibleRows) {
                visibleRows = (byte) pageCount;
            }
            height = visibleRows * cellHeight + 2 * pad;
        }
        // Allocated only now, because the branches above may have changed the cell size.
        buffer = Image.createImage(cellWidth, cellHeight);
        // Places the box flush with the bottom of the content area.
        top = (owner.contentHeight - height);
        owner.leftSoftKey = 8;
        owner.rightSoftKey = 0;
    }

    public final void paint() {
        // The flag lets release() wait while a paint is in progress; the finally block
        // clears it even if drawing throws.
        drawing=true;
        try {
            // Fills the background. The colour left current on gfx is also used as the text colour
            // for cells not under the cursor, which is why the list branch resets it after each
            // row.
            gfx.setColor(owner.state>=400?0xAAAA88:0xFFFFCC);
            gfx.fillRect(0, top, width, height);
            int x, y, idx;
            if (owner.state >= 400) { // text list with icons
                // cols is 1 in list mode, so idx is just i + scrollOffset.
                for (int i = 0; i < visibleRows; i++) {
                    for (int j = 0; j < cols; j++) {
                        idx = itemIndex(i, j);
                        y = rowY(i);
                        x = colX(j);
                        // Slots past the last item stay as plain background.
                        if (idx < labels.length) {
                            {
                                // wait until the shared font renderer is free
                                while(!AppScreen.renderer.acquireLock(true)) {
                                    // Polls every 50 ms until acquireLock(true) reports success.
                                    try{Thread.sleep(50L);}catch(Exception e){}
                                }
                                // The 1 px margin is set only for this label and set back to 0
                                // straight after drawing, because the renderer is shared.
                                AppScreen.renderer.marginX=1;
                                AppScreen.renderer.setContent(labels[idx], (short) 0, (short) labels[idx].length, i == cursorRow && j == cursorCol ? 0xFF9933 : gfx.getColor(), buffer, (short) cellWidth, (short) cellHeight, (byte) 1, (byte) 0, true, false);
                                boolean b=AppScreen.renderer.drawNextLine();
                                AppScreen.renderer.marginX=0;
                                if(b)AppScreen.renderer.acquireLock(false);
                            }
                            // Copies the rendered label from the shared buffer into its cell.
                            gfx.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
                            if (i == cursorRow && j == cursorCol) {
                                gfx.setColor(0xBB5500);
                                gfx.drawRoundRect(x, y, cellWidth - 1, cellHeight - 1, 2, 2);
                            }
                            // The icon column on the right uses a lighter fill on the cursor row.
                            gfx.setColor(i == cursorRow ? 0xDDDDDD : 0xBBBBBB);
                            gfx.fillRect(width - iconWidth - 2, y, iconWidth, cellHeight);
                            // Draws character 26+idx of the frame image, clipped to iconWidth-4
                            // wide and centred vertically; idx 0 uses character 26, the same
                            // character whose width set iconWidth in init.
                            gfx.drawRegion(owner.fontData.frameImage, owner.fontData.charOffsets[26+idx], 0, iconWidth - 4, owner.fontData.charHeights[26+idx], 0, width - iconWidth, y + cellHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                            gfx.setColor(i == cursorRow ? 0xFFFFFF : 0xDDDDDD);
                            gfx.drawRoundRect(width - iconWidth - 2, y, iconWidth-1, cellHeight - 1, 2, 2);
                            gfx.setColor(0xAAAA88);
                        }
                    }
                }
            } else { // icon grid
                for (int i = 0; i < visibleRows; i++) {
                    for (int j = 0; j < cols; j++) {
                        idx = itemIndex(i, j);
                        y = rowY(i);
                        x = colX(j);
                        if (idx < ids.length) {
                            // The cursor cell is filled orange before its icon is drawn; other
                            // cells use the background colour, which the glyph path then also
                            // passes as its text colour.
                            if (i == cursorRow && j == cursorCol) {
                                gfx.setColor(0xFF9933);
                                gfx.fillRoundRect(x, y, cellWidth, cellHeight, 2, 2);
                            } else {
                                gfx.setColor(0xFFFFCC);
                            }
                            // Sprite icons come straight from the frame image and are centred
                            // horizontally: a cellWidth of 20 and a character width of 12 start
                            // the icon at x+4.
                            if (owner.state == 300 || owner.state == 304) {
                                gfx.drawRegion(owner.fontData.frameImage, owner.fontData.charOffsets[ids[idx]], 0, owner.fontData.charWidths[ids[idx]], owner.fontData.charHeights[ids[idx]], 0, x+(cellWidth-owner.fontData.charWidths[ids[idx]])/2, y+cellHeight/2, Graphics.VCENTER | Graphics.LEFT);
                            } else {
                                // glyph drawn through the font renderer
                                txtBuff[1]=(byte)ids[idx];
                                // Only the second byte of txtBuff changes, so each cell renders
                                // its ids code after the fixed first byte; the lock is polled as
                                // in the list branch.
                                while(!AppScreen.renderer.acquireLock(true)) {
                                    try{Thread.sleep(50L);}catch(Exception e){}
                                }
                                AppScreen.renderer.setContent(txtBuff, (short) 0, (short) txtBuff.length, i == cursorRow && j == cursorCol ? 0xFF9933 : gfx.getColor(), buffer, (short) cellWidth, (short) cellHeight, (byte) 1, (byte) 2, true, false);
                                boolean b=AppScreen.renderer.drawNextLine();
                                if(b)AppScreen.renderer.acquireLock(false);
                                // Copies the rendered glyph from the buffer, centred vertically in
                                // the cell.
                                gfx.drawImage(buffer, x, y+cellHeight/2, Graphics.VCENTER | Graphics.LEFT);
                            }
                            if (i == cursorRow && j == cursorCol) {
                                gfx.setColor(0xBB5500);
                                gfx.drawRoundRect(x, y, cellWidth - 1, cellHeight - 1, 2, 2);
                            }
                        }
                    }
                }
            }
            // Outlines the whole box last, so the border sits on top of the cells.
            gfx.setColor(owner.state >= 400 ? 0x666644 : 0x888888);
            gfx.drawRect(0, top, width, height);
        } finally {
            drawing=false;
        }
    }

    private int rowY(int r) {
        // With top 139, pad 3, cellHeight 20 and rowGap 1, row 2 starts at 139+3+42 = 184.
        return top + pad + r * (cellHeight + rowGap);
    }

    private int colX(int c) {
        // The box starts at x 0, so columns are offset only by the pad.
        return pad + c * cellWidth;
    }

    final int itemIndex(int r, int c) {
        // Because scrollOffset counts items, with cols 9 and scrollOffset 9 the cell at row 1,
        // column 2 is item 9+2+9 = 20.
        return r * cols + c + scrollOffset;
    }

    /**
     * Directions are 0 up, 1 down, 2 left, 3 right and 5 confirm; every movement repaints, but
     * confirm does not.
     */
    private void navigate(byte dir) {
        switch (dir) {
            case 0: // up
                if (cursorRow > 0)cursorRow--;
                else if (scrollOffset > 0) {
                    scrollOffset -= cols;
                } else {
                    // Moving up from the top of the list wraps to the last window. With pageCount
                    // 4, visibleRows 3 and cols 9, scrollOffset becomes 9; if cursorCol is 5,
                    // itemIndex(2,5) = 32 is not below 31, so the cursor lands on row 1.
                    scrollOffset = (byte) (pageCount * cols - visibleRows * cols);
                    cursorRow = (itemIndex(visibleRows - 1, cursorCol) < itemCount) ? (byte) (visibleRows - 1) : (byte) (visibleRows - 2);
                }
                paint();
                return;
            case 1: // down
                // Moves down within the window if the cell below exists, scrolls one row when on
                // the bottom row with more rows below, and otherwise wraps to the top. With 4
                // rows, 3 visible and scrollOffset 0, row 2 scrolls to offset 9; the next press
                // wraps.
                if (cursorRow < visibleRows - 1 && itemIndex(cursorRow + 1, cursorCol) < itemCount)cursorRow++;
                else if (cursorRow == visibleRows - 1&& cursorRow + scrollOffset / cols < pageCount - 1) {
                    scrollOffset += cols;
                } else {
                    scrollOffset = 0;
                    cursorRow = 0;
                }
                paint();
                return;
            case 3: // right
                // On a partly filled last visible row, moving right wraps within the items actually
                // present.
                if ((cursorRow >= visibleRows - 1) && (itemIndex(cursorRow, cols - 1) >= itemCount)) {
                    // If the last row starts at item 27 and itemCount is 31, columns 0 to 3 are
                    // valid, so moving right from column 3 goes back to 0.
                    cursorCol = cursorCol < itemCount - itemIndex(cursorRow, 0) - 1 ? (byte) (cursorCol + 1) : (byte) 0;
                } else {
                    cursorCol = cursorCol < cols - 1 ? (byte) (cursorCol + 1) : (byte) 0;
                }
                paint();
                return;
            case 2: // left
                if (cursorCol > 0)cursorCol--;
                else {
                    // Moving left from column 0 wraps to the last column, or on the bottom visible
                    // row to the last item present: min(9, 31-27)-1 = 3.
                    cursorCol = cursorRow == visibleRows - 1 ? (byte) (Math.min(cols, itemCount - itemIndex(cursorRow, 0)) - 1) : (byte) (cols - 1);
                }
                paint();
                return;
            case 5: // confirm
                // Confirm does something only when pendingAction is set; it then makes that value
                // the owner's state and lets the owner apply it.
                if (pendingAction != -1) {
                    owner.state =pendingAction;
                    owner.applyState();
                }
        }
    }

    protected final void keyPressed(int k) {
        // In list mode, mapped codes 1 to 9 jump to that item. If the item lies past the window,
        // the cursor stays on the bottom row and the list scrolls: with visibleRows 5, code 7
        // gives cursorRow 4 and scrollOffset 2, so itemIndex(4,0) = 6, the seventh item.
        keyCode = owner.mapKey(k);
        if(keyCode>0&&keyCode<10&&owner.state>=400&&keyCode<=itemCount){
            scrollOffset=0;
            cursorRow=(byte)(keyCode-1);
            if(cursorRow>visibleRows-1){
                cursorRow=(byte)(visibleRows-1);
                scrollOffset=(byte)(keyCode-cursorRow-1);
            }
            paint();
            owner.refresh();
        }
        // Codes 12 to 15 move the cursor, 16 and 18 only refresh the owner, and 10, 17, 19 and 21
        // confirm.
        if (keyCode == 12) navigate((byte) 0);
        else if (keyCode == 13) navigate((byte) 1);
        else if (keyCode == 14) navigate((byte) 2);
        else if (keyCode == 15) navigate((byte) 3);
        else if ((keyCode == 16 || keyCode == 18)) {owner.refresh();}
        else if (keyCode == 17||keyCode == 19||keyCode == 21||keyCode == 10) navigate((byte) 5);
    }

    protected final void pointerPressed(int x, int y) {
        // Taps below the content area and top bar hit the soft-key strips, each softKeyWidth wide
        // and inset 2 px from its screen edge.
        if (y >= owner.contentHeight + PduTables.topBarHeight) {
            if (x > 2 && x < 2 + owner.softKeyWidth) { // left soft key
                navigate((byte) 5);
            } else if (x > owner.screenWidth-2-owner.softKeyWidth && x < owner.screenWidth-2) { // right soft key
                owner.refresh();
            }
        }
        // Pointer y is compared with the box after adding topBarHeight to top. A tap inside the
        // box only moves the cursor to the touched existing item; it does not confirm.
        if (x >= 0 && x < width && y >= top + PduTables.topBarHeight && y <= top + height + PduTables.topBarHeight) {
            int row = (y - top - pad - PduTables.topBarHeight) / (cellHeight + rowGap);
            int col = (x - pad) / cellWidth;
            // In list mode the column width used here is the label width plus the icon column
            // width.
            if(owner.state >= 400)col= (x - pad) / (cellWidth+iconWidth);
            if (itemIndex(row, col) < itemCount) {
                cursorCol = (byte) col;
                cursorRow=(byte) row;
                paint();
                owner.refresh();
            }
        }
    }

    final void dispose() {
        // release() runs first, so the arrays are not dropped while a paint is still running. Once
        // owner is null, the grid must not be painted or given input again.
        release();
        txtBuff=null;
        owner = null;
    }

    /**
     * Synchronized so two releases cannot interleave; an ongoing paint is waited for in 100 ms
     * steps.
     */
    final synchronized void release() {
        while(drawing){
            try{Thread.sleep(100);}catch(Exception e){}
        }
        drawing=false;
        if (labels != null) {
            for (byte i = 0; i < labels.length; i++) labels[i] = null;
            labels = null;
        }
        // After release, init() must run again before paint(), because ids, buffer and gfx are now
        // null.
        ids = null;
        buffer = null;
        gfx = null;
    }
}
