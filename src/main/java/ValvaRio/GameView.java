/*
 * Hosts the application's canvas. Key, release and pointer events go to whichever of four screens
 * appScreen.currentScreen selects, and a repaint then composites the content, the top bar, the
 * bottom bar and, in the editor, an input-mode image. A worker thread created by start keeps
 * repainting at a fixed interval while the editor or popup screen is shown, and stop ends it by
 * clearing running. The volatile dirty flags are shared by the event thread and that worker, and
 * they decide which parts paint redraws. Any exception in painting or input handling falls back to
 * recover.
 */
package ValvaRio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements Runnable {

    /**
     * Stops the worker and marks every region dirty, so the next paint redraws all of them.
     */
    private void reset()
    {
        stop();
        screenDirty = true;
        fullRepaint = true;
        topBarDirty = true;
        bottomBarDirty = true;
    }

    private void recover()
    {
        // Every catch block here lands in this call, which resets the view and then asks appScreen
        // to apply its current state again.
        reset();
        appScreen.applyState();
    }

    public GameView(AppScreen appscreen)
    {
        appScreen = appscreen;
        reset();
    }

    protected final void paint(Graphics graphics)
    {
        try
        {
            if(clearScreen)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                appScreen.paintBackground();
            }
            // Content is redrawn only for the active screen and only when screenDirty or
            // fullRepaint is set, while screen 0 repaints both bars on every paint.
            if((screenDirty || fullRepaint) && appScreen.currentScreen == 0)
                appScreen.menuScreen.paint();
            if((screenDirty || fullRepaint) && appScreen.currentScreen == 1)
                appScreen.listScreen.paint();
            if((screenDirty || fullRepaint) && appScreen.currentScreen == 2)
                appScreen.editorScreen.render();
            if((screenDirty || fullRepaint) && appScreen.currentScreen == 3)
                appScreen.popup.paint();
            if(topBarDirty || appScreen.currentScreen == 0)
                appScreen.paintTopBar();
            if(bottomBarDirty || appScreen.currentScreen == 0)
                appScreen.paintBottomBar();
            if(inputModeDirty && appScreen.currentScreen == 2 && appScreen.editorScreen.type == 0)
                appScreen.paintInputMode();
            // The content sits just below the top bar, at y equal to PduTables.topBarHeight.
            graphics.drawImage(appScreen.contentImage, 0, PduTables.topBarHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(appScreen.topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The bottom bar is pinned to the canvas bottom, and the input-mode image is centred.
            graphics.drawImage(appScreen.bottomBarImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            if(appScreen.currentScreen == 2 && appScreen.editorScreen.type == 0)
                graphics.drawImage(appScreen.inputModeImage, appScreen.screenWidth / 2, appScreen.contentHeight + PduTables.topBarHeight + PduTables.bottomBarHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            // Only screenDirty is set again after a paint, and fullRepaint and the bar flags stay
            // cleared until reset or start sets them.
            clearScreen = false;
            screenDirty = true;
            fullRepaint = false;
            topBarDirty = false;
            bottomBarDirty = false;
            inputModeDirty = false;
        }
        catch(Exception exception)
        {
            recover();
        }
    }

    protected final void keyPressed(int i)
    {
        try
        {
            // Events are dropped while running is false, that is, before start or after stop.
            if(!running)
                return;
            switch(appScreen.currentScreen)
            {
            case 0:
                appScreen.menuScreen.handleKey(i);
                break;

            case 1:
                appScreen.listScreen.keyPressed(i);
                break;

            case 2:
                appScreen.editorScreen.onKeyDown(i);
                break;

            case 3:
                appScreen.popup.keyPressed(i);
                break;
            }
            // The handler may itself have stopped the view, so running is checked again before
            // repainting.
            if(!running)
                return;
            // Clearing screenDirty means this repaint skips the content redraw unless fullRepaint
            // is set.
            screenDirty = false;
            repaint();
        }
        catch(Exception exception)
        {
            recover();
        }
    }

    protected final void keyReleased(int i)
    {
        try
        {
            if(!running)
                return;
            switch(appScreen.currentScreen)
            {
            case 2:
                appScreen.editorScreen.onKeyUp(i);
                break;

            default:
                break;
            }
            if(!running)
                return;
            screenDirty = false;
            repaint();
        }
        catch(Exception exception)
        {
            recover();
        }
    }

    protected final void pointerPressed(int i, int j)
    {
        try
        {
            // Taps below the top bar go to the active screen. On the bar, x below iconWidth + 4 is
            // the first slot, which opens folder 1 when addScoreA(0) is positive, and x from
            // iconWidth + 5 to 2 * iconWidth + 5 is the second slot, which opens folder 2 when
            // addScoreB(0) is positive and state is not 2. x equal to iconWidth + 4 hits neither
            // slot.
            if(j > PduTables.topBarHeight)
            {
                if(!running)
                    return;
                switch(appScreen.currentScreen)
                {
                case 0:
                    appScreen.menuScreen.handlePointer(i, j);
                    break;

                case 1:
                    appScreen.listScreen.pointerPressed(i, j);
                    break;

                case 2:
                    appScreen.editorScreen.onMouse(i, j);
                    break;

                case 3:
                    appScreen.popup.pointerPressed(i, j);
                    break;
                }
                if(!running)
                    return;
                screenDirty = false;
                repaint();
            } else
            if(i < appScreen.iconWidth + 4 && appScreen.session.store.store.addScoreA((byte)0) > 0)
            {
                // Folder 1 is not opened again while state is already 1.
                if(appScreen.state == 1)
                    return;
                appScreen.session.openFolder((byte)1, (short)1);
            } else
            if(i > appScreen.iconWidth + 4 && i < 2 * appScreen.iconWidth + 6 && appScreen.session.store.store.addScoreB((byte)0) > 0 && appScreen.state != 2)
                appScreen.session.openFolder((byte)2, (short)2);
        }
        catch(Exception ex)
        {
            recover();
        }
    }

    /**
     * True only on screen 3, or on screen 2 outside state 102, and then only while running is set.
     */
    private synchronized boolean shouldAnimate()
    {
        if((appScreen.currentScreen != 2 || appScreen.state == 102) && appScreen.currentScreen != 3)
            return false;
        else
            return running;
    }

    public final synchronized void run()
    {
        // A thread started on a screen that does not animate makes one repaint and ends.
        if(shouldAnimate())
        {
            try
            {
                // A start() that replaced this thread ends its loop, so the new thread can run.
                while(shouldAnimate() && thread == Thread.currentThread())
                {
                    repaint();
                    Thread.sleep(interval);
                }
            }
            catch(Exception ex) { }
            return;
        }
        if(running)
            repaint();
    }

    final void start()
    {
        // A worker that is still running gets a 50 ms pause before stop clears its flag.
        if(running)
            try
            {
                Thread.sleep(50L);
            }
            catch(Exception exception) { }
        stop();
        // The editor repaints every 30 ms, and any other screen every 300 ms.
        interval = appScreen.currentScreen != 2 ? 300 : 30;
        // Screen 3 keeps the top bar as it was drawn, while the bottom bar is always redrawn.
        if(appScreen.currentScreen != 3)
            topBarDirty = true;
        bottomBarDirty = true;
        thread = new Thread(this);
        // running is set before thread.start, so the first shouldAnimate check of the new thread
        // sees it.
        running = true;
        screenDirty = true;
        fullRepaint = true;
        thread.start();
    }

    final void stop()
    {
        // Clearing running ends the worker's loop at its next check, and the reference is dropped
        // without a join, so the old thread may still be sleeping.
        running = false;
        if(thread != null)
            Thread.yield();
        thread = null;
    }

    /**
     * These fields are volatile because the event thread and the worker thread both read and write
     * them.
     */
    volatile boolean running;
    volatile int interval;
    AppScreen appScreen;
    volatile boolean screenDirty;
    volatile boolean fullRepaint;
    volatile boolean inputModeDirty;
    volatile boolean clearScreen;
    volatile boolean topBarDirty;
    volatile boolean bottomBarDirty;
    volatile Thread thread;
}
