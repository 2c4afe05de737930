import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// GameCanvas - main game canvas handling rendering and input
final class GameCanvas extends Canvas implements CommandListener
{
    boolean  altMode      = false;
    boolean  pauseOnHide  = true;
    boolean  sizeTracking = true;
    Command  primaryCommand;
    Command  secondaryCommand;
    int      offsetX;
    int      offsetY;
    boolean  clipToScreen = false;

    static int      screenWidth;
    static int      screenHeight;
    static Graphics graphics;

    GameCanvas()
    {
        if (Utility.getFlag("_FS", true))
            setFullScreenMode(true);
    }

    // Repaint immediately without waiting for next paint cycle
    final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    // Open a URL in the system browser via MIDlet platform request
    static boolean openUrl(String url)
    {
        try
        {
            // platformRequest returning true means the MIDlet must exit before the request can be
            // handled. false also covers any failure.
            return Utility.midlet.platformRequest(url);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    // Handle command button presses for back/next navigation
    public final void commandAction(Command cmd, Displayable disp)
    {
        // altMode swaps the two commands. Normally primaryCommand sends primaryKey and
        // secondaryCommand sends secondaryKey.
        if ((cmd == primaryCommand && !altMode)
            || (cmd == secondaryCommand && altMode))
            Utility.keyEvent(Utility.primaryKey, true);
        else if ((cmd == primaryCommand && altMode)
            || (cmd == secondaryCommand && !altMode))
            Utility.keyEvent(Utility.secondaryKey, true);
    }

    // Called by LCDUI to draw the screen; draws the game or a fallback screen
    public final void paint(Graphics g)
    {
        // Any exception while drawing is swallowed, so a failed frame is skipped rather than
        // ending painting.
        try
        {
            // Both static fields are set on each paint so render code draws into the current
            // Graphics.
            graphics                = g;
            FrameAnimation.graphics = g;
            if (clipToScreen)
            {
                // Translating by the offset minus the current translation leaves the net
                // translation equal to offsetX, offsetY, whatever it was before.
                if (offsetX != 0 || offsetY != 0)
                    g.translate(offsetX - g.getTranslateX(),
                                offsetY - g.getTranslateY());
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            if (Utility.game != null)
                Utility.game.paintGame();
            else
                Utility.paintFallback();
            // The border blinks: with a blinkPeriod of 1000 ms it shows for 500 ms and hides for
            // 500 ms.
            if (Utility.flashBorder && (System.currentTimeMillis()
                     / (Utility.blinkPeriod >> 1) % 2L) == 0L)
            {
                g.setColor(0xff0000);
                // The -1 keeps the right and bottom edges on the last pixel column and row.
                g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            }
        }
        catch (Exception ex)
        {
        }
    }

    // Forward key-press events to Utility
    protected final void keyPressed(int keyCode)
    {
        Utility.keyEvent(keyCode, true);
    }

    // Forward key-release events to Utility
    protected final void keyReleased(int keyCode)
    {
        Utility.keyEvent(keyCode, false);
    }

    // Called when the canvas becomes visible; triggers game resume
    protected final void showNotify()
    {
        Utility.shown = true;
        Utility.paused = false;
        if (Utility.game != null)
            BirdfluGame.resumeGame(false);
    }

    // Called when the canvas is hidden; pauses game if configured
    protected final void hideNotify()
    {
        Utility.paused = pauseOnHide;
        if (Utility.game != null)
            BirdfluGame.pauseGame(true);
    }

    // Update stored screen dimensions when the canvas is resized
    protected final void sizeChanged(int w, int h)
    {
        // Resizes are ignored before a game exists or when sizeTracking is off.
        if (Utility.game != null && sizeTracking)
        {
            screenWidth          = w;
            screenHeight         = h;
            BirdfluGame.needsInit = true;
        }
    }

    // Handle a pointer/touch press and delegate to the game object
    protected final void pointerPressed(int x, int y)
    {
        if (Utility.game != null)
            BirdfluGame.pointerPressed(x, y);
    }

    // Notify Utility of the pointer release
    protected final void pointerReleased(int x, int y)
    {
        Utility.releasePointer();
    }

    // Handle pointer drag events identically to press events
    protected final void pointerDragged(int x, int y)
    {
        // Drags are reported as repeated presses at the new position.
        if (Utility.game != null)
            BirdfluGame.pointerPressed(x, y);
    }

}
