/*
 * Draws a centred dialog box over the content area and turns its two soft keys into actions. build
 * must run first: it picks a mode from screen.state, sizes the box, lays out the title and up to
 * three message lines through the shared AppScreen.renderer, and sets the soft keys. paint then
 * draws the frame once per build, copies the title and body images on every call and blinks an
 * indicator in mode 2. Key and pointer input become action 0 or 1, which either returns to
 * returnState or runs the pending command. release and dispose drop the images once any paint in
 * progress has finished.
 */
package ValvaRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageRenderer {

	AppScreen screen;
	byte mode;
    /**
     * returnState is the state restored when the box is left, nextState is handed on to the
     * commands, and command selects one of ten actions, where -1 means none.
     */
    int returnState;
    int nextState;
    int width;
    int height;
    int left;
    int top;
    int lastAction;
    int titleColor;
    int headerColor;
    byte command;
    /**
     * Text for the body, which build consumes and then sets back to null.
     */
    byte[] message;
    boolean frameDrawn;
    boolean blink;
    volatile boolean painting;
    Image lineImage;
    Image bodyImage;
    Image titleImage;
    Graphics screenGraphics;

    public PageRenderer(AppScreen appscreen)
    {
        returnState = -1;
        nextState = -1;
        lastAction = -1;
        mode = 0;
        command = -1;
        frameDrawn = false;
        painting = false;
        screen = appscreen;
    }
    
    final synchronized void build()
    {
        painting = false;
        frameDrawn = false;
        // States 200 to 203 map to modes 1, 0, 3 and 2, and any other state gives mode 3.
        switch(screen.state)
        {
        case 200:
            mode = 1;
            break;

        case 201:
            mode = 0;
            break;

        case 202:
            mode = 3;
            break;

        case 203:
            mode = 2;
            break;

        default:
            mode = 3;
            break;
        }
        // The box is 30 px narrower than the screen and as tall as four text lines plus 14 px, but
        // at most contentHeight - 10; for example, lineHeight 16 gives 78, which is cut to 70 when
        // contentHeight is 80.
        width = screen.screenWidth - 30;
        height = 4 * AppScreen.renderer.lineHeight + 14;
        if((screen.contentHeight - 10) < height)
            height = screen.contentHeight - 10;
        left = (screen.screenWidth - width) / 2;
        top = (screen.contentHeight - height) / 2;
        // All three images are 8 px narrower than the box, which matches the 4 px inset at which
        // paint copies them.
        lineImage = Image.createImage(width - 8, AppScreen.renderer.lineHeight);
        bodyImage = Image.createImage(width - 8, 3 * AppScreen.renderer.lineHeight);
        titleImage = Image.createImage(width - 8, AppScreen.renderer.lineHeight);
        // Each mode has its own pair of values: titleColor goes to the renderer with the title
        // text, and headerColor fills the title bar in paint.
        titleColor = mode != 0 ? mode == 1 ? 0xdddd00 : mode != 2 ? 0xdd5533 : 0x339955 : 0x335599;
        headerColor = mode != 0 ? mode == 1 ? 0xffff55 : mode != 2 ? 0xff5533 : 0x33bb55 : 0x3355bb;
        // One title per mode, indexed by mode.
        byte titles[][] = {
            {
                126, -120, -15, -127, -32
            }, {
                126, -120, -89, -82, -79
            }, {
                126, -34, -65, -49, -127, 123, -74, -123, -89, 123,
                -42, -25, -15, -93, 77, 77, 77
            }, {
                126, -96, -65, -127
            }
        };
        // Spins in 50 ms steps until the shared renderer lock is taken. It blocks this thread,
        // and build is synchronized, for as long as another user holds the lock.
        while(!AppScreen.renderer.acquireLock(true))
            try
            {
                Thread.sleep(50L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        AppScreen.renderer.setContent(titles[mode], (short)0, (short)titles[mode].length, titleColor, titleImage,
                (short)(width - 8), (short)AppScreen.renderer.lineHeight, (byte)1, (byte)0, true, false);
        // The lock is released here only when drawNextLine reports more text, so a title that
        // fits on one line leaves the lock held after this call.
        if(AppScreen.renderer.drawNextLine())
            AppScreen.renderer.acquireLock(false);
        // The body is cleared to the same 0xeeeeee fill that paint uses for the box interior, so
        // an absent message leaves it blank.
        Graphics graphics = bodyImage.getGraphics();
        graphics.setColor(0xeeeeee);
        graphics.fillRect(0, 0, bodyImage.getWidth(), bodyImage.getHeight());
        if(message != null)
        {
            while(!AppScreen.renderer.acquireLock(true)) 
                try
                {
                    Thread.sleep(50L);
                }
                catch(Exception e) { }
            AppScreen.renderer.setContent(message, (short)0, (short)message.length, 0xeeeeee, lineImage, 
            		(short)(width - 8), (short)AppScreen.renderer.lineHeight, (byte)1, (byte)0, 
                    false, true);
            boolean hasMore = true;
            // at most three lines of the message fit into the body
            for(byte line = 0; hasMore && line < 3 && ((line + 1) * AppScreen.renderer.lineHeight) < height; line++)
            {
                AppScreen.renderer.bufferWidth = (short)(width - 8);
                AppScreen.renderer.bufferHeight = (short)AppScreen.renderer.lineHeight;
                hasMore = AppScreen.renderer.drawNextLine();
                // overflow is set only after the third line has been drawn, which is when the body
                // is full.
                if(line == 2)
                    AppScreen.renderer.overflow = true;
                // Each line lands in bodyImage one lineHeight below the one before it.
                graphics.drawImage(lineImage, 0, line * AppScreen.renderer.lineHeight, Graphics.TOP | Graphics.LEFT);
            }

            // As with the title, the lock is released only when text remains.
            if(hasMore)
                AppScreen.renderer.acquireLock(false);
        }
        // Modes 0 and 3 show only right soft key 1, mode 1 shows right key 2 and left key 3, and
        // mode 2 shows neither key.
        screen.leftSoftKey = -1;
        screen.rightSoftKey = -1;
        if(mode == 0 || mode == 3)
        {
            screen.rightSoftKey = 1;
        } else
        if(mode == 1)
        {
            screen.rightSoftKey = 2;
            screen.leftSoftKey = 3;
        }
        // Example: lineHeight 16 gives size 2 * 5 = 10 and indicatorY = top + 4 + 3, which centres
        // the square on the title image.
        indicatorSize = 2 * (AppScreen.renderer.lineHeight / 3);
        indicatorY = (top + 4) + (titleImage.getHeight() - indicatorSize) / 2;
        // Because message is cleared, a later build without new text shows an empty body.
        message = null;
    }

    private synchronized void ensureGraphics()
    {
        // Taken from screen.contentGraphics on first use and cached until release clears it.
        if(screenGraphics == null)
            screenGraphics = screen.contentGraphics;
    }

    public final void paint()
    {
        // The painting flag lets release() wait instead of nulling the images mid-frame.
        painting = true;
        try
        {
            ensureGraphics();
            // The frame is drawn once after each build, since build resets frameDrawn.
            if(!frameDrawn)
            {
            	// draw rectangle border around
                screenGraphics.setColor(0x222222);
                screenGraphics.fillRoundRect(left, top, width, height, 3, 3);
                
                //fill the title bar
                screenGraphics.setColor(headerColor);
                screenGraphics.fillRoundRect(left + 2, top + 2, width - 4, AppScreen.renderer.lineHeight + 4, 3, 3);
                
                //fill rest of rectangle gray
                screenGraphics.setColor(0xeeeeee);
                // The interior starts below the title bar at top + lineHeight + 8 and ends 2 px
                // above the bottom of the box.
                screenGraphics.fillRoundRect(left + 2, top + AppScreen.renderer.lineHeight + 8, width - 4, height - (AppScreen.renderer.lineHeight + 10), 3, 3);
                
                frameDrawn = true;
            }
            // Both images are null after release, so only the frame can be drawn then.
            if(titleImage != null && bodyImage != null)
            {
            	// draw title image
                screenGraphics.drawImage(titleImage, left + 4, top + 4, Graphics.TOP | Graphics.LEFT);
                
                // draw body image
                screenGraphics.drawImage(bodyImage, left + 4, (top + AppScreen.renderer.lineHeight) + 10, Graphics.TOP | Graphics.LEFT);
            }
            // Mode 2 draws a small square at the left of the title, switching between two colour
            // pairs on every paint.
            if(mode == 2)
            {
                screenGraphics.setColor(blink ? 0xff00 : 0x7700);
                screenGraphics.fillRect((left + 7) + 1, indicatorY + 1, indicatorSize - 2, indicatorSize - 2);
                screenGraphics.setColor(blink ? 0x5500 : 0x4400);
                screenGraphics.drawRect((left + 7) + 1, indicatorY + 1, indicatorSize - 3, indicatorSize - 3);
            }
            // blink flips on every paint, in all modes.
            blink = !blink;
        }
        finally
        {
            painting = false;
        }
    }

    /**
     * Action 0 comes from keys 18 and 16 and from the right soft key area, and action 1 comes from
     * key 17 and from the left area. Mode 2 ignores both actions.
     */
    private void handleCommand(byte action)
    {
        switch(action)
        {
        case 0:
            if(mode == 0 || mode == 3)
            {
                screen.state = returnState;
                screen.applyState();
            } else
            if(mode == 1)
            {
                // command is reset to -1 after any action 0 in mode 1, so pressing again runs
                // nothing.
                if(command >= 0 && command <= 9)
                {
                    switch(command)
                    {
                    case 0:
                        screen.runDefaultCommand();
                        break;

                    case 1:
                        // Commands 1 to 4 each set their own confirmation flag before running the
                        // flagged command with nextState.
                        screen.firstOptionConfirmed = true;
                        screen.runFlaggedCommand((short)nextState);
                        break;

                    case 2:
                        screen.secondOptionConfirmed = true;
                        screen.runFlaggedCommand((short)nextState);
                        break;

                    case 3:
                        screen.thirdOptionConfirmed = true;
                        screen.runFlaggedCommand((short)nextState);
                        break;

                    case 4:
                        screen.fourthOptionConfirmed = true;
                        screen.runFlaggedCommand((short)nextState);
                        break;

                    // Each folder case opens the entry under its folder's cursor, one past the selection.
                    case 5:
                        // Commands 5 to 8 address folders 1 to 4, passing the folder's selection
                        // plus one; for example, command 6 with selections[2] = 3 calls
                        // removeEntry(2, 4, nextState).
                        screen.session.removeEntry((byte)1, (byte)(screen.selections[1] + 1), (short)nextState);
                        break;

                    case 6:
                        screen.session.removeEntry((byte)2, (byte)(screen.selections[2] + 1), (short)nextState);
                        break;

                    case 7:
                        screen.session.removeEntry((byte)3, (byte)(screen.selections[3] + 1), (short)nextState);
                        break;

                    case 8:
                        screen.session.removeEntry((byte)4, (byte)(screen.selections[4] + 1), (short)nextState);
                        break;

                    case 9:
                        // The payload is a copy of the first textLength bytes of the editor's
                        // chars.
                        SmsMessage smsmessage = new SmsMessage();
                        smsmessage.payload = new byte[screen.editorScreen.textLength];
                        System.arraycopy(screen.editorScreen.chars, 0, smsmessage.payload, 0, screen.editorScreen.textLength);
                        smsmessage.payloadLength = (short)screen.editorScreen.textLength;
                        // The message goes to folder 3 through session.applyEdit when the editor came
                        // from folder 3. Otherwise it is saved to folder 3 and that folder is
                        // opened.
                        if(screen.editorScreen.coreScreen == 3)
                        {
                            screen.session.applyEdit(smsmessage, (byte)3, (byte)(screen.selections[3] + 1), (short)nextState);
                            break;
                        }
                        screen.session.saveMessage(smsmessage, (byte)3);
                        screen.session.openFolder((byte)3, (short)nextState);
                        break;
                    }
                }
                command = -1;
            }
            break;

        // Action 1 leaves the box only in mode 1, while modes 0 and 3 leave through action 0.
        case 1:
            if(mode == 1)
            {
                screen.state = returnState;
                screen.applyState();
            }
            break;
        }
    }

    protected final void keyPressed(int i)
    {
        // The mapped key is kept in lastAction.
        lastAction = screen.mapKey(i);
        if(lastAction == 18 || lastAction == 16)
            handleCommand((byte)0);
        else
        if(lastAction == 17)
            handleCommand((byte)1);
    }

    /**
     * Below the content, the left area runs from x = 3 to 1 + softKeyWidth and gives action 1, and
     * the right area runs from screenWidth - softKeyWidth - 1 to screenWidth - 3 and gives action
     * 0.
     */
    protected final void pointerPressed(int i, int j)
    {
        // only the soft key area below the content reacts
        if(j >= screen.contentHeight + PduTables.topBarHeight)
            if(i > 2 && i < 2 + screen.softKeyWidth)
                handleCommand((byte)1);
            else
            if(i > screen.screenWidth - screen.softKeyWidth - 2 && i < screen.screenWidth - 2)
                handleCommand((byte)0);
    }

    final void dispose()
    {
        // build and paint both read screen, so neither of them can follow dispose.
        release();
        screen = null;
    }

    /**
     * Because this method is synchronized, release also waits for any build that is in progress.
     */
    final synchronized void release()
    {
        // Waits in 100 ms steps while a paint is running, so the paint finishes before the images
        // go.
        while(painting)
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception exception) { }
        painting = false;
        lineImage = null;
        bodyImage = null;
        titleImage = null;
        screenGraphics = null;
    }

    int indicatorSize;
    int indicatorY;
}
