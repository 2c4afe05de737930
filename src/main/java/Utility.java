import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Utility - the MIDlet: main loop, key input, texts and drawing helpers
public final class Utility extends MIDlet implements Runnable
{
    static MIDlet      midlet;
    static BirdfluGame game;
    static GameCanvas  canvas;
    static boolean     running;
    static boolean     shown;
    static boolean     paused;
    static boolean     flashBorder      = false;
    static int         blinkPeriod      = 1000;
    static int         frameStep        = 40;     // ms per frame of the main loop
    static int         frameTime        = 1000;   // ms the splash stays up at least
    static int         loadingStep      = 20;     // ms each clip gives the loading screen
    static boolean     moreGamesEnabled = true;
    static int         primaryKey       = -6;     // left soft key
    static int         secondaryKey     = -7;     // right soft key

    // Held while the key or the pointer is down
    static boolean     leftPressed;
    static boolean     rightPressed;
    // Set by a press, cleared after the frame that sees it
    static boolean     keyUp;
    static boolean     keyDown;
    static boolean     keyFire;
    static boolean     keyOk;
    static boolean     keyPause;
    static boolean     keySound;

    static Hashtable   texts;
    private static int codeStep = 0;              // progress through "*", "#" of a hidden code
    private static int presses  = 0;              // key presses so far
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)};

    public Utility()
    {
        midlet = this;
    }

    // Create the canvas, show it and start the sound thread and the main loop
    protected void startApp()
    {
        if (canvas != null)
        {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        canvas = new GameCanvas();
        GameCanvas.screenWidth  = canvas.getWidth();
        GameCanvas.screenHeight = canvas.getHeight();
        if (!getFlag("_FS", true))
        {
            // Without full screen the soft keys come as commands
            canvas.primaryCommand   = new Command("<", Command.BACK, 1);
            canvas.secondaryCommand = new Command(">", Command.SCREEN, 2);
            canvas.addCommand(canvas.primaryCommand);
            canvas.addCommand(canvas.secondaryCommand);
            canvas.setCommandListener(canvas);
        }
        Display.getDisplay(this).setCurrent(canvas);
        SoundPlayer.startThread("NORM");
        game    = new BirdfluGame();
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        if (game != null) game.saveGame();
    }

    // Main loop: one game update and one repaint a frame
    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            if (!paused)
            {
                int seen = presses;
                game.update();
                // A key pressed during the update is left for the next frame
                if (seen == presses) keyUp = keyDown = keyFire = keyOk = keyPause = keySound = false;
            }
            canvas.repaintNow();
            long wait = frameStep - (System.currentTimeMillis() - start);
            sleep(wait > 1L ? wait : 1L);
        }
        game.saveGame();
        SoundPlayer.shutdown();
        notifyDestroyed();
    }

    // Map a key press or release to the input flags
    static void keyEvent(int keyCode, boolean pressed)
    {
        if (!pressed)
        {
            releasePointer();
            return;
        }
        presses++;
        if (keyCode == primaryKey)        keySound = true;
        else if (keyCode == secondaryKey) keyPause = true;
        else
        {
            int action = 0;
            try { action = canvas.getGameAction(keyCode); } catch (Exception ex) { }
            keyOk = true;
            if (action == Canvas.LEFT  || keyCode == Canvas.KEY_NUM4) leftPressed  = true;
            if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) rightPressed = true;
            if (action == Canvas.UP    || keyCode == Canvas.KEY_NUM2) keyUp        = true;
            if (action == Canvas.DOWN  || keyCode == Canvas.KEY_NUM8) keyDown      = true;
            if (action == Canvas.FIRE  || keyCode == Canvas.KEY_NUM5) keyFire      = true;
        }
        // Hidden codes: "*", "#", then 1 to 4
        if (keyCode == Canvas.KEY_STAR) codeStep = 1;
        else if (keyCode == Canvas.KEY_POUND && codeStep == 1) codeStep = 2;
        else
        {
            if (codeStep == 2 && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM4
                && game != null)
                game.onKeyAction(keyCode - Canvas.KEY_NUM0);
            codeStep = 0;
        }
    }

    // Forget all input
    static void flush()
    {
        leftPressed = rightPressed = false;
        keyUp = keyDown = keyFire = keyOk = keyPause = keySound = false;
    }

    // End a pointer press, or a key press
    static void releasePointer()
    {
        leftPressed  = false;
        rightPressed = false;
    }

    // A resource from the jar, or null
    static InputStream openResource(String name)
    {
        return Utility.class.getResourceAsStream("/" + name);
    }

    static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch (Exception ex) { }
    }

    // The key=value lines of the text resource, read once
    private static Hashtable texts()
    {
        if (texts == null)
        {
            texts = new Hashtable();
            try
            {
                InputStreamReader in = new InputStreamReader(
                    openResource(BirdfluGame.getAppName() + ".txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                for (int c = in.read(); ; c = in.read())
                {
                    if (c == '\n' || c == -1)
                    {
                        String s   = line.toString().trim();
                        int    sep = s.indexOf('=');
                        if (sep > 0) texts.put(s.substring(0, sep), s.substring(sep + 1));
                        line.setLength(0);
                        if (c == -1) break;
                    }
                    else line.append((char) c);
                }
                in.close();
            }
            catch (Exception ex) { }
        }
        return texts;
    }

    // The text for key; the key itself when there is none
    static String getText(String key)
    {
        String text = (String) texts().get(key);
        return text != null ? text : key;
    }

    static boolean getFlag(String key, boolean def)
    {
        String text = (String) texts().get(key);
        return text != null ? text.equals("true") : def;
    }

    // Split the text for s (isKey) or s itself at sep
    static String[] splitText(String s, boolean isKey, char sep)
    {
        if (isKey) s = getText(s);
        Vector parts = new Vector();
        int start = 0;
        for (int end = s.indexOf(sep); end != -1; end = s.indexOf(sep, start))
        {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Parse decimal ints, def where one does not parse
    static int[] toInts(String[] strings, int def)
    {
        int[] values = new int[strings.length];
        for (int i = 0; i < strings.length; i++)
        {
            try { values[i] = Integer.parseInt(strings[i].trim()); }
            catch (Exception ex) { values[i] = def; }
        }
        return values;
    }

    // The lines that fit width in the font; wrap false keeps each paragraph on one line
    static String[] wrapText(String[] paragraphs, int width, int font, boolean wrap)
    {
        if (!wrap) return paragraphs;
        Vector lines = new Vector();
        for (int p = 0; p < paragraphs.length; p++)
        {
            String[] words = splitText(paragraphs[p], false, ' ');
            String   line  = "";
            for (int i = 0; i < words.length; i++)
            {
                if (line.length() > 0 && fonts[font].stringWidth(line + " " + words[i]) > width)
                {
                    lines.addElement(line);
                    line = words[i];
                }
                else line = line.length() > 0 ? line + " " + words[i] : words[i];
            }
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static int fontHeight(int font)
    {
        return fonts[font].getHeight();
    }

    // Draw text with a shadow in the menu colours
    static void drawText(int font, String text, int x, int y, int anchor)
    {
        Graphics g = GameCanvas.graphics;
        g.setFont(fonts[font]);
        g.setColor(Menu.shadowColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(Menu.textColor);
        g.drawString(text, x, y, anchor);
    }

    // What the canvas shows before a game exists
    static void paintFallback()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // A loading step: the loading screen is painted again and gets the time of step ms
    static void advanceLoading(int step)
    {
        canvas.repaintNow();
        sleep(step);
    }
}
