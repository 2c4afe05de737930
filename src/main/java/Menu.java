/*
 * Runs every screen except the game board: lists, scrolling text, the high-score table, six-letter
 * name entry, the soft-key icons and birds drifting down behind them. setItems picks the screen by
 * its type number and prepares the wrapped text, and setColors sets the colours and the bird
 * slots. Each frame, update reads Utility's key flags to move the highlight, scroll or edit
 * letters, and spawns and moves birds. draw then paints the screen and stores rows, listTop and
 * listFirst, which the next update and onPointer read. The score table is built by init, replaced
 * by setRecords and filled by addRecord after name entry.
 */
import javax.microedition.lcdui.Graphics;

// Menu - every screen but the game board: lists, texts, records, name entry, soft keys and birds
final class Menu
{
    // High scores, best first, and the last name entered
    static String[] recordNames;
    static int[]    recordScores;
    /**
     * Fills the default table and prefills name entry; addRecord replaces it with each name that
     * is entered.
     */
    static String   playerName   = "PLAYER";

    static int      selectedIndex;          // highlighted list line
    static int      cursor;                 // first text line shown, or the letter in name entry
    static boolean  selected;               // OK this frame
    static boolean  cancelled;              // left soft key this frame
    /**
     * Doubled for side margins and title padding, halved for icon insets and text padding.
     */
    static int      menuGap      = 4;       // spacing in pixels

    // Birds flying over the background: type (-1 for a free slot), place and speed
    static int[]    birdIds      = new int[0];
    static int[]    birdX        = new int[0];
    static int[]    birdY        = new int[0];
    static int[]    birdSpeed    = new int[0];
    /**
     * Wall-clock millisecond time before which no free slot is filled; each spawn sets it to now
     * plus birdMinDelay plus randomInt(birdMaxDelay - birdMinDelay), so with these values 400 plus
     * randomInt(1200).
     */
    static long     nextBirdTime;
    static int      birdMinDelay = 400;
    static int      birdMaxDelay = 1600;

    static int      textColor;
    static int      shadowColor;
    private static int background;
    private static int barColor;
    private static int titleColor;
    private static int frameColor;

    /**
     * Index 0 is the blank, so a box can be left empty and trim removes it; the 27 letters wrap
     * around in update.
     */
    private static final String LETTERS     = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int    NAME_LENGTH = 6;

    /**
     * The code treats 1 and 5 as lists, 2 as the record table, 3 and 9 as scrolling wrapped text,
     * 4 as name entry, and 7 as unwrapped text; type 0 draws without clearing the background.
     */
    private static int              type = -1;  // -1 until the first setItems: the loading screens
    private static String[]         items;
    private static String[]         lines;      // the text of types 3, 4, 7 and 9
    private static String           title;
    private static FrameAnimation   leftIcon;
    private static FrameAnimation   rightIcon;
    private static FrameAnimation[] birds;
    private static char[]           name;
    private static int              enteredScore;
    /**
     * Zero until the first draw; update clamps the text scroll with it.
     */
    private static int              rows;       // text lines that fit, from the last draw
    /**
     * listTop and listFirst are written by draw and read by onPointer, so a tap maps to the lines
     * that were last painted.
     */
    private static int              listTop;    // where the last draw put the list
    private static int              listFirst;

    // A default table when there is none yet
    static void init()
    {
        // Keeps a table that loadGame or setRecords already supplied; the defaults run 500, 400,
        // 300, 200, 100 (i = 0 gives 100 * 5).
        if (recordNames != null) return;
        recordNames  = new String[5];
        recordScores = new int[5];
        for (int i = 0; i < recordNames.length; i++)
        {
            recordNames[i]  = playerName;
            recordScores[i] = 100 * (recordNames.length - i);
        }
    }

    /**
     * Stores the arrays as given, and canEnter and addRecord then write into them; passing null
     * makes the next init build the default table.
     */
    static void setRecords(String[] names, int[] scores)
    {
        recordNames  = names;
        recordScores = scores;
    }

    // Whether score earns a place; the score is kept for the name entry
    static boolean canEnter(int score)
    {
        init();
        enteredScore = score;
        // Only a score above the lowest entry counts: with 100 last, 100 gets no place and 101
        // does.
        return score > recordScores[recordScores.length - 1];
    }

    // Keep the six colours; the bird arrays get birdCount slots
    static void setColors(int birdCount, int c0, int c1, int c2, int c3, int c4, int c5)
    {
        background  = c0;
        textColor   = c1;
        shadowColor = c2;
        barColor    = c3;
        titleColor  = c4;
        frameColor  = c5;
        // New arrays drop any birds already flying, and every slot starts free.
        birdIds   = new int[birdCount];
        birdX     = new int[birdCount];
        birdY     = new int[birdCount];
        birdSpeed = new int[birdCount];
        for (int i = 0; i < birdCount; i++) birdIds[i] = -1;
    }

    // Set up the screen that BirdfluGame.setScreen opens
    static void setItems(String[] items, int type, String title, String leftIcon,
                         String rightIcon, boolean keep, FrameAnimation[] birds)
    {
        Menu.items     = items;
        Menu.type      = type;
        Menu.title     = title;
        Menu.leftIcon  = leftIcon != null ? FrameAnimation.createSingle(leftIcon) : null;
        Menu.rightIcon = rightIcon != null ? FrameAnimation.createSingle(rightIcon) : null;
        Menu.birds     = birds;
        // The wrap width is the screen minus menuGap on each side, in font 0, the same font draw
        // uses for these lines; other types get no text block.
        lines = type == 7 ? items : type == 3 || type == 4 || type == 9
            ? Utility.wrapText(items, GameCanvas.screenWidth - (menuGap << 1), 0, true) : null;
        // keep retains the highlight, the scroll and the half-typed name when the same kind of
        // screen is shown again.
        if (!keep)
        {
            selectedIndex = 0;
            cursor        = 0;
            // Six spaces of padding, then a cut to six characters: "ANN" becomes "ANN   " and a
            // longer name loses its end.
            if (type == 4) name = (playerName + "      ").substring(0, NAME_LENGTH).toCharArray();
        }
    }

    // Once a frame on menu screens: keys, name entry and birds
    static void update()
    {
        // These flags are set by Utility.keyEvent and cleared by Utility's main loop after the
        // frame.
        selected  = Utility.keyFire || Utility.keyPause;
        cancelled = Utility.keySound;
        int move  = (Utility.keyDown ? 1 : 0) - (Utility.keyUp ? 1 : 0);
        // Lists wrap because items.length is added before the modulo: with 3 items, 0 and up gives
        // (0 - 1 + 3) % 3 = 2. Text types 3 and 9 clamp the cursor to 0..lines.length - rows, for
        // example 0..4 for 12 lines in 8 rows, and to 0 when everything fits.
        if ((type == 1 || type == 5) && move != 0)
            selectedIndex = (selectedIndex + move + items.length) % items.length;
        else if (type == 3 || type == 9)
            cursor = Math.max(0, Math.min(cursor + move, lines.length - rows));
        else if (type == 4)
        {
            // Subtracting move makes up step forward: 'A' (1) becomes 'B'; down from the blank
            // gives -1, and adding 27 before the modulo turns it into 'Z'.
            int letter = LETTERS.indexOf(name[cursor]) - move;
            name[cursor] = LETTERS.charAt((letter + LETTERS.length()) % LETTERS.length());
            // left/right stay true while held, so clearing them here makes each press move the
            // cursor one box rather than one box per frame.
            if (Utility.leftPressed)  cursor = (cursor + NAME_LENGTH - 1) % NAME_LENGTH;
            if (Utility.rightPressed) cursor = (cursor + 1) % NAME_LENGTH;
            Utility.leftPressed = Utility.rightPressed = false;
            // trim drops the blank padding before the name is stored.
            if (selected) addRecord(new String(name).trim(), enteredScore);
        }
        if (birds != null)
        {
            // The += inside the test moves each live bird down by its speed and frees the slot
            // once its y passes the screen bottom.
            for (int i = 0; i < birdIds.length; i++)
                if (birdIds[i] != -1 && (birdY[i] += birdSpeed[i]) > GameCanvas.screenHeight)
                    birdIds[i] = -1;
            long now = System.currentTimeMillis();
            // Once a bird spawns, nextBirdTime is later than now (as long as randomInt returns
            // nothing negative), so the loop condition fails and at most one bird starts per
            // frame.
            for (int i = 0; i < birdIds.length && now >= nextBirdTime; i++)
                if (birdIds[i] == -1)
                {
                    birdIds[i]   = BirdfluGame.randomInt(birds.length);
                    // x keeps the whole sprite within the width, and y starts one sprite height
                    // above the top so the bird slides in.
                    birdX[i]     = BirdfluGame.randomInt(GameCanvas.screenWidth - birds[birdIds[i]].width);
                    birdY[i]     = -birds[birdIds[i]].height;
                    birdSpeed[i] = 1 + BirdfluGame.randomInt(3);
                    nextBirdTime = now + birdMinDelay + BirdfluGame.randomInt(birdMaxDelay - birdMinDelay);
                }
        }
    }

    // Put a name into the table at its score's place
    private static void addRecord(String player, int score)
    {
        playerName = player;
        // This is an insertion from the bottom, where the last entry falls off. With 500, 400,
        // 300, 200, 100 and a score of 350, the entries 200 and 300 shift down and the new entry
        // lands at place 2. An equal score goes below the existing one because the test is strict.
        int place = recordScores.length - 1;
        for (; place > 0 && recordScores[place - 1] < score; place--)
        {
            recordNames[place]  = recordNames[place - 1];
            recordScores[place] = recordScores[place - 1];
        }
        recordNames[place]  = player;
        recordScores[place] = score;
    }

    // A tap on a soft-key icon acts as that key, one on a list line selects the line
    static void onPointer(int x, int y)
    {
        // Taps go through Utility.keyEvent like real soft keys, so they set keySound or keyPause
        // for the next update; the corner zones reach up to the icon height above bottom.
        int bottom = GameCanvas.screenHeight - (menuGap << 1);
        if (leftIcon != null && x < leftIcon.width + (menuGap << 1) && y > bottom - leftIcon.height)
            Utility.keyEvent(Utility.primaryKey, true);
        else if (rightIcon != null && x > GameCanvas.screenWidth - rightIcon.width - (menuGap << 1)
                 && y > bottom - rightIcon.height)
            Utility.keyEvent(Utility.secondaryKey, true);
        else if ((type == 1 || type == 5) && y >= listTop)
        {
            // For example, with fontHeight 16, gap 4, listTop 60 and a tap at y 105, the line is
            // (45 / 20) = 2 past listFirst; setting keyFire makes the next update report selected.
            int line = listFirst + (y - listTop) / (Utility.fontHeight(1) + menuGap);
            if (line < items.length)
            {
                selectedIndex   = line;
                Utility.keyFire = true;
            }
        }
    }

    // Paint the current screen
    static void draw()
    {
        Graphics g = GameCanvas.graphics;
        int width  = GameCanvas.screenWidth;
        int top    = 0;
        int bottom = GameCanvas.screenHeight - menuGap;
        // Type 0 paints over whatever the canvas already holds.
        if (type != 0)
        {
            g.setColor(background);
            g.fillRect(0, 0, width, GameCanvas.screenHeight);
        }
        // Birds are drawn before the title, list and text, so they pass behind them.
        for (int i = 0; birds != null && i < birdIds.length; i++)
            if (birdIds[i] != -1) birds[birdIds[i]].draw(birdX[i], birdY[i]);
        if (title != null)
        {
            top = Utility.fontHeight(1) + (menuGap << 1);
            g.setColor(titleColor);
            g.fillRect(0, 0, width, top);
            Utility.drawText(1, title, width >> 1, menuGap, Graphics.TOP | Graphics.HCENTER);
            top += menuGap;
        }
        if (leftIcon != null)
        {
            leftIcon.draw(menuGap >> 1, GameCanvas.screenHeight - menuGap - leftIcon.height);
            // The content area ends above the taller soft-key icon so text never overlaps it.
            bottom = Math.min(bottom, GameCanvas.screenHeight - menuGap - leftIcon.height);
        }
        if (rightIcon != null)
        {
            rightIcon.draw(width - rightIcon.width - (menuGap >> 1), GameCanvas.screenHeight - menuGap - rightIcon.height);
            bottom = Math.min(bottom, GameCanvas.screenHeight - menuGap - rightIcon.height);
        }
        if (type == 1 || type == 5)
        {
            int lineHeight = Utility.fontHeight(1) + menuGap;
            int visible    = (bottom - top) / lineHeight;
            listFirst      = selectedIndex >= visible ? selectedIndex - visible + 1 : 0;
            int count      = Math.min(items.length - listFirst, visible);
            // Minus binds tighter than >>, so the leftover height is halved and the lines are
            // centred.
            listTop        = top + ((bottom - top) - count * lineHeight >> 1);
            for (int i = 0; i < count; i++)
            {
                int y = listTop + i * lineHeight;
                if (listFirst + i == selectedIndex)
                {
                    g.setColor(barColor);
                    g.fillRect(menuGap, y, width - (menuGap << 1), lineHeight);
                }
                Utility.drawText(1, items[listFirst + i], width >> 1, y + (menuGap >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (type == 2)
        {
            // One row for each entry with no scrolling: rank and name at the left margin, and the
            // score right-aligned.
            for (int i = 0; i < recordNames.length; i++)
            {
                int y = top + i * (Utility.fontHeight(1) + menuGap);
                Utility.drawText(1, (i + 1) + ". " + recordNames[i], menuGap << 1, y, Graphics.TOP | Graphics.LEFT);
                Utility.drawText(1, "" + recordScores[i], width - (menuGap << 1), y, Graphics.TOP | Graphics.RIGHT);
            }
        }
        else if (type == 4)
        {
            // The name in boxes, the one at the cursor highlighted
            int box = Utility.fontHeight(1) + menuGap;
            // (width - 6 * box) / 2 centres the six boxes; lowering bottom above them keeps the
            // type 4 text clear of them.
            int x   = width - NAME_LENGTH * box >> 1;
            bottom -= box + menuGap;
            for (int i = 0; i < NAME_LENGTH; i++)
            {
                g.setColor(i == cursor ? barColor : frameColor);
                // The +1 and -2 leave a two-pixel gap between neighbouring boxes.
                g.fillRect(x + i * box + 1, bottom, box - 2, box);
                Utility.drawText(1, String.valueOf(name[i]), x + i * box + (box >> 1), bottom + (menuGap >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (lines != null)
        {
            // Centred when the text fits, else shown from cursor
            int lineHeight = Utility.fontHeight(0) + 2;
            // Stored for the scroll clamp in update.
            rows      = (bottom - top) / lineHeight;
            // Name entry always shows its text from the first line; types 3 and 9 scroll by
            // cursor.
            int first = type == 4 ? 0 : cursor;
            int count = Math.min(lines.length - first, rows);
            int y     = lines.length <= rows ? top + ((bottom - top) - count * lineHeight >> 1) : top;
            for (int i = 0; i < count; i++)
                Utility.drawText(0, lines[first + i], width >> 1, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // The loading progress as a row of baskets
    static void drawProgress(int percent, FrameAnimation baskets)
    {
        if (baskets == null) return;
        // For example, with width 176, gap 4 and a basket 20 wide: (176 - 16) / 20 = 8 baskets, x
        // = (176 - 160) / 2 = 8, and 50% draws 4 of them.
        int count = (GameCanvas.screenWidth - (menuGap << 2)) / baskets.width;
        int x     = GameCanvas.screenWidth - count * baskets.width >> 1;
        int y     = GameCanvas.screenHeight - baskets.height >> 1;
        Graphics g = GameCanvas.graphics;
        g.setColor(frameColor);
        g.drawRect(x - 2, y - 2, count * baskets.width + 3, baskets.height + 3);
        // Resetting the frame first makes each basket show the next frame and every call paint the
        // same sequence.
        baskets.setFrame(0);
        for (int i = 0; i < count * percent / 100; i++)
        {
            baskets.draw(x + i * baskets.width, y);
            baskets.nextFrame();
        }
        Utility.drawText(0, percent + "%", GameCanvas.screenWidth >> 1, y + baskets.height + menuGap, Graphics.TOP | Graphics.HCENTER);
    }
}
