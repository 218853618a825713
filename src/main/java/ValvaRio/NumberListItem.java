/*
 * Keeps a scrollable list of phone numbers as a CustomItem form field that shows two rows at a
 * time and offers a Delete item command. addNumber validates a number and normalizes it to eleven
 * characters. It stores an encoded byte form in items for drawing and appends the text plus a
 * comma to numbers, so getNumbers returns a comma-separated list. paint draws into the off-screen
 * backImage through the shared AppScreen.renderer and rebuilds it only when dirty is set. traverse
 * and moveCursor move the highlight through selected and scrollOffset, and commandAction removes
 * the highlighted entry from both items and numbers.
 */
package ValvaRio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class NumberListItem extends CustomItem implements ItemCommandListener {

    /**
     * Encoded entries used for drawing; only the first count slots are live, and capacity grows in
     * steps of five.
     */
    private byte[][] items;
    private int count;
    private int width;
    private int height;
    /**
     * Highlighted row relative to the visible window; the absolute entry index is selected +
     * scrollOffset.
     */
    private byte selected = 0;
    /**
     * Rows drawn per paint: two, or fewer when count is below two.
     */
    private byte visibleCount = 2;
    
    /**
     * Set by validateNumber when it rejects input: 2 for a number already in the list, 1 for a
     * number whose 09-style prefix is not one of the accepted 091-style forms, and 0 for a wrong
     * length or prefix. It is left unchanged on success.
     */
    byte errorCode = -1;
    private Image buffer;
    private Image backImage;
    private Graphics itemGraphics;
    private Graphics backGraphics;
    
    /**
     * Index of the entry drawn in the top row.
     */
    private int scrollOffset = 0;
    /**
     * Set when a cursor move cannot proceed; traverse then drops focus and returns false so focus
     * leaves the item.
     */
    private boolean edgeReached;
    private boolean focused = false;
    /**
     * When true, paint rebuilds backImage; otherwise it only copies the cached image to the
     * screen.
     */
    private boolean dirty = true;
    /**
     * Normalized numbers, each followed by a comma, in the same order as items; commandAction
     * relies on every entry taking exactly 12 characters.
     */
    private StringBuffer numbers = new StringBuffer(28);

    private AppScreen owner;
    private Command deleteCommand;

    public NumberListItem(AppScreen core) {
        super("");
        count = 0;

        owner = core;
        items = new byte[5][];
        width = owner.screenWidth;
        // Two text rows plus 14 pixels: a 7-pixel frame above and below the rows.
        height = 2 * AppScreen.renderer.lineHeight + 14;
        visibleCount = 2;
        // count is still zero here, so visibleCount ends at 0.
        if (visibleCount > count) {
            visibleCount = (byte) count;
        }

        setItemCommandListener(this);

        removeCommand(deleteCommand);
        deleteCommand = new Command("Delete", Command.ITEM, 0);

        if (backImage == null) {
            backImage = Image.createImage(width, height);
        }
        backGraphics = backImage.getGraphics();
    }

    /**
     * Empties the list and its text, hides Delete and forces a full repaint, with the window and
     * highlight back at the top.
     */
    public final void reset() {
        count = 0;
        if (visibleCount > count) {
            visibleCount = (byte) count;
        }
        selected = 0;
        scrollOffset = 0;
        dirty = true;
        numbers.delete(0, numbers.length());
        removeCommand(deleteCommand);
        repaint();
    }

    /**
     * Copies length bytes of data from offset into a new slot, growing items by five when it is
     * full and copying each old entry into a fresh array. Visible rows are reset to two, capped at
     * count. Delete is removed before it is added so that it appears once.
     */
    private void addEntry(byte[] data, int offset, int length) {
        if (count == items.length) {
            byte[][] oldItems = items;
            items = null;
            items = new byte[count + 5][];

            for (int i = 0; i < count; i++) {
                items[i] = new byte[oldItems[i].length];
                System.arraycopy(oldItems[i], 0, items[i], 0, oldItems[i].length);
            }
        }

        items[count] = new byte[length];
        System.arraycopy(data, offset, items[count], 0, length);
        count++;

        visibleCount = 2;
        if (visibleCount > count) {
            visibleCount = (byte) count;
        }

        dirty = true;
        removeCommand(deleteCommand);
        addCommand(deleteCommand);
        repaint();
    }

    /**
     * Accepts only numbers of 11 to 14 characters with one of four prefix and length pairs: 091 at
     * 11, 9891 at 12, +9891 at 13 and 009891 at 14. An accepted form is still rejected when its
     * normalized text already occurs in numbers. For example, +989121234567 (13 characters)
     * normalizes to 09121234567 and fails with errorCode 2 if that string is present.
     */
    private boolean validateNumber(String number) {
        if (number.length() >= 11 && number.length() < 15) {
            if ((number.indexOf("091") == 0 && number.length() == 11)
                    || (number.indexOf("9891") == 0 && number.length() == 12)
                    || (number.indexOf("+9891") == 0 && number.length() == 13)
                    || (number.indexOf("009891") == 0 && number.length() == 14)) {
                if (numbers.toString().indexOf(normalizeNumber(number)) != -1) {
                    errorCode = 2;
                    return false;
                } else {
                    return true;
                }
            }

            // Lengths in range with a 09, 989, +989 or 00989 prefix that failed the check above
            // get code 1; anything else gets 0.
            if ((number.indexOf("09") == 0 && number.length() == 11)
                    || (number.indexOf("989") == 0 && number.length() == 12)
                    || (number.indexOf("+989") == 0 && number.length() == 13)
                    || (number.indexOf("00989") == 0 && number.length() == 14)) {
                errorCode = 1;
            } else {
                errorCode = 0;
            }
            return false;
        }
        errorCode = 0;
        return false;
    }

    /**
     * Drops the leading 2, 3 or 4 characters for lengths 12, 13 and 14 and puts a single 0 in
     * front, so each accepted form becomes 11 characters: 00989121234567 becomes 0 + 9121234567.
     * Other lengths are returned unchanged.
     */
    private static String normalizeNumber(String number) {
        if (number.length() == 12) {
            number = new StringBuffer().append("0").append(number.substring(2)).toString();
        } else if (number.length() == 13) {
            number = new StringBuffer().append("0").append(number.substring(3)).toString();
        } else if (number.length() == 14) {
            number = new StringBuffer().append("0").append(number.substring(4)).toString();
        }
        return number;
    }

    public final String getNumbers() {
        return numbers.toString();
    }

    /**
     * On success stores a 14-byte entry whose first byte is 0x7f and whose remaining bytes are
     * filled from index 1 by SmsMessage.encodeAddress. It then appends the normalized text and a
     * comma. On failure it returns false, and errorCode tells why.
     */
    public final boolean addNumber(String number) {
        if (validateNumber(number)) {
            number = normalizeNumber(number);

            SmsMessage message = new SmsMessage();
            message.address = number;

            byte[] encoded = new byte[14];
            encoded[0] = 0x7f;
            message.encodeAddress(encoded, 1);
            addEntry(encoded, 0, encoded.length);
            numbers.append(new StringBuffer().append(number).append(",").toString());
            return true;
        }
        return false;
    }

    /**
     * All four size queries return the size fixed at construction, ignoring the offered dimension;
     * paint only records the width it is given.
     */
    protected final int getMinContentWidth() {
        return width;
    }

    protected final int getMinContentHeight() {
        return height;
    }

    protected final int getPrefContentWidth(int w) {
        return width;
    }

    protected final int getPrefContentHeight(int h) {
        return height;
    }

    /**
     * Rebuilds backImage only when dirty is set, and clears dirty only while unfocused, so a
     * focused item redraws on every paint. Each visible row is filled with its background colour
     * and rendered through the shared renderer into the one-row buffer. The row is then outlined
     * if selected and copied into the frame at y = 7 + row * lineHeight.
     */
    protected final void paint(Graphics graphics, int w, int h) {
        width = w;

        if (dirty) {
            if (!focused) {
                dirty = false;
            }

            // Paint the background rectangle
            backGraphics.setColor(focused ? 0xff9933 : 0xdddddd);
            backGraphics.fillRect(0, 0, w, h);

            backGraphics.setColor(0xffffff);
            backGraphics.fillRect(5, 5, w - 11, h - 11);

            backGraphics.setColor(focused ? 0xbb5500 : 0xcccccc);
            backGraphics.drawRect(5, 5, w - 11, h - 11);

            backGraphics.drawRect(0, 0, w - 1, h - 1);

            // The row buffer is sized once from the first width painted, 14 pixels narrower than
            // the item, matching the 7-pixel inset on each side.
            if (buffer == null) {
                buffer = Image.createImage((w - 14), AppScreen.renderer.lineHeight);
            }
            if (itemGraphics == null) {
                itemGraphics = buffer.getGraphics();
            }

            for (int i = 0; i < visibleCount; i++) {
                // Clear the item
                if (focused) {
                    // The fill colour chosen here is also handed to setContent through
                    // itemGraphics.getColor().
                    itemGraphics.setColor((i == selected) ? 0xff9933 : 0xffffff);
                } else {
                    itemGraphics.setColor((i == selected) ? 0xdddddd : 0xffffff);
                }
                itemGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

                // Wait until the shared text renderer is free
                while (!AppScreen.renderer.acquireLock(true)) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
                // marginX is set for these rows and put back to 0 after the loop.
                AppScreen.renderer.marginX = 4;
                AppScreen.renderer.setContent(items[i + scrollOffset], (short) 0, (short) items[i + scrollOffset].length, itemGraphics.getColor(), buffer, (short) buffer.getWidth(), (short) AppScreen.renderer.lineHeight, (byte) 1, (byte) 0, true, false);
                boolean b;
                // acquireLock(false) is called only when drawNextLine returns true.
                if (b = AppScreen.renderer.drawNextLine()) {
                    AppScreen.renderer.acquireLock(false);
                }

                if (i == selected) {
                    itemGraphics.setColor((focused) ? 0xbb5500 : 0xcccccc);
                    itemGraphics.drawRoundRect(0, 0, buffer.getWidth() - 1, buffer.getHeight() - 1, 2, 2);
                }

                backGraphics.drawImage(buffer, 7, 7 + i * buffer.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            AppScreen.renderer.marginX = 0;
        }
        graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Direction 0 moves up and 1 moves down, and repaint happens only when something moved. The
     * highlight moves inside the window first, and the window scrolls only when the highlight sits
     * on its edge. With count 4, visibleCount 2, selected 1 and scrollOffset 1 (entry 2), down
     * scrolls to offset 2 (entry 3). A further down finds 1 + 2 not below 3 and sets edgeReached.
     * A list of one entry or none always sets edgeReached.
     */
    private void moveCursor(byte direction) {
        switch (direction) {
            case 0:
                if (count > 1) {
                    if (selected > 0) {
                        selected--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        edgeReached = true;
                    }
                } else {
                    edgeReached = true;
                }
                if (!edgeReached) {
                    repaint();
                }
                break;

            case 1:
                if (count > 1) {
                    if (selected < (visibleCount - 1) && selected + scrollOffset < count) {
                        selected++;
                    } else if (selected == (visibleCount - 1) && (selected + scrollOffset) < (count - 1)) {
                        scrollOffset++;
                    } else {
                        edgeReached = true;
                    }
                } else {
                    edgeReached = true;
                }
                if (!edgeReached) {
                    repaint();
                }
                break;
        }
    }

    /**
     * The first traversal into the item only takes focus; later UP and DOWN events move the
     * cursor. When a move hits an edge, focus is dropped and false is returned so the form moves
     * focus on. Other directions keep focus and return true. dirty is set each time so the focus
     * colours are redrawn.
     */
    protected final boolean traverse(int dir, int w, int h, int[] visRect) {
        dirty = true;
        if (focused) {
            edgeReached = false;
            if (dir == Canvas.UP) {
                moveCursor((byte) 0);
            } else if (dir == Canvas.DOWN) {
                moveCursor((byte) 1);
            }
        } else {
            edgeReached = false;
            focused = true;
        }
        if (edgeReached) {
            focused = false;
        }

        if (!edgeReached) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the entry at selected + scrollOffset from both numbers and items. With selected 1
     * and scrollOffset 2, entry 3 is removed: characters 36 to 48 of numbers go, and later items
     * shift down one slot.
     */
    public final void commandAction(Command cmd, Item item) {
        if (cmd.equals(deleteCommand) && count > 0) {
            // Each stored number takes 11 digits plus a comma
            int start = 12 * (selected + scrollOffset);
            numbers.delete(start, start + 12);
            for (int i = selected + scrollOffset; i < count - 1; i++) {
                items[i] = items[i + 1];
            }
            count--;
            if (visibleCount > count) {
                visibleCount = (byte) count;
            }

            // Scrolls back first and then moves the highlight, so the absolute index lands on the
            // last remaining entry when the deleted one was last.
            while (((selected + scrollOffset) > count - 1) && scrollOffset > 0) {
                scrollOffset--;
            }

            while ((selected > count - 1) && selected > 0) {
                selected--;
            }

            // With the list empty, Delete is withdrawn until addEntry adds it again.
            if (count == 0) {
                edgeReached = true;
                removeCommand(deleteCommand);
            }

            repaint();
        }
    }

    /**
     * Drops every held reference so the item's arrays and images can be collected; the item is not
     * meant to be used after this.
     */
    final void dispose() {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
            items = null;
        }

        buffer = null;
        backImage = null;
        numbers = null;
        deleteCommand = null;
        owner = null;
        backGraphics = null;
        itemGraphics = null;
    }
}
