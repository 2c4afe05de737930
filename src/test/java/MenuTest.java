/*
 * Drives the running MIDlet through its menus with the Phone helper: each test presses keys or
 * taps, then waits for the numbered screen state that action should reach, with 7 as the main
 * menu. All tests share one emulator started once, so each begins from Phone.home, and some
 * restore what they change, such as the control mode. Menu state is read straight from Menu or
 * from private fields through reflection. The name-entry test holds the main loop and calls
 * Menu.update itself, setting one key flag per call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Every screen but the game board, driven by keys and taps
public class MenuTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    private static String[] items()
    {
        // The list now on screen, read through reflection because the field is private.
        return (String[]) Phone.get("Menu.items");
    }

    // Play level 1 of easy mode from the main menu
    private static void play()
    {
        Phone.home();
        // With only level 1 open, choosing Easy skips the level list, so the three FIREs pick
        // Start, pick Easy and leave the briefing for play (state 3).
        Phone.set("unlockedEasyLevel", new Integer(1));
        Phone.key(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitState(3);
    }

    // Job 2
    @Test
    public void mainMenuMovesWrapsAndOpensEachLine()
    {
        Phone.home();
        assertEquals(8, items().length);
        // UP from the first line wraps to the last, 7, and DOWN from there wraps back to 0.
        Phone.key(Phone.UP);
        assertEquals(7, Menu.selectedIndex);
        Phone.key(Phone.DOWN);
        assertEquals(0, Menu.selectedIndex);
        int[] lines   = {0, 1, 3, 4, 5, 6, 7};
        int[] screens = {18, 6, 9, 10, 12, 13, 14};
        for (int i = 0; i < lines.length; i++)
        {
            Phone.choose(lines[i]);
            Phone.waitState(screens[i]);
            // The left soft key goes back, and the main menu still has the chosen line selected.
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitState(7);
            assertEquals(lines[i], Menu.selectedIndex);
        }
        boolean oneKey = ((Boolean) Phone.get("oneKeyMode")).booleanValue();
        Phone.choose(2);
        assertEquals(!oneKey, ((Boolean) Phone.get("oneKeyMode")).booleanValue());
        // After the toggle the line names the mode now in force: starting in one-key mode, it
        // reads _THREEKEYS.
        assertEquals(Utility.getText(oneKey ? "_THREEKEYS" : "_ONEKEY"), items()[2]);
        assertEquals(2, Menu.selectedIndex);
        // Choosing the line again restores the starting mode for the tests that follow.
        Phone.choose(2);
    }

    // Jobs 3 and 4
    @Test
    public void startGoesThroughModesAndLevelsToTheBriefingAndPlay()
    {
        Phone.home();
        // Without a high save the mode menu holds just the three difficulties; PlayTest sees a
        // fourth line once a save exists.
        Phone.set("hasHighSave", Boolean.FALSE);
        Phone.set("unlockedEasyLevel", new Integer(1));
        Phone.choose(0);
        Phone.waitState(18);
        assertArrayEquals(new String[] {"Easy", "Medium", "Hard"}, items());
        Phone.choose(0);
        Phone.waitState(6);
        String briefing = ((String[]) Phone.get("Menu.items"))[0];
        // The target count must stand as its own word inside the text, not at its start: a count
        // of 20 must appear as " 20 ".
        assertTrue(briefing, briefing.indexOf(" " + Phone.getInt("targetCount") + " ") > 0);
        boolean oneKey = ((Boolean) Phone.get("oneKeyMode")).booleanValue();
        // The briefing closes with the controls hint for the current mode.
        assertTrue(briefing.endsWith(Utility.getText(oneKey ? "__BRIF3" : "__BRIF4")));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(18);
        // With two levels open, Easy leads to the level list, which shows the newest level first.
        Phone.set("unlockedEasyLevel", new Integer(2));
        Phone.choose(0);
        Phone.waitState(16);
        assertArrayEquals(new String[] {"Level 2", "Level 1"}, items());
        Phone.choose(0);
        Phone.waitState(6);
        assertEquals("Level 2", Phone.get("Menu.title"));
        String tip = items()[0];
        // __TIPS holds the tips separated by '|'. Padding both sides with '|' lets only a whole
        // tip match, so "Go" would not match inside "Go left".
        assertTrue(tip, ("|" + Utility.getText("__TIPS") + "|").indexOf("|" + tip + "|") >= 0);
        // FIRE on the briefing starts the level picked from the list.
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        assertEquals(2, Phone.getInt("currentLevel"));
    }

    // Job 11
    @Test
    public void pauseMenuContinuesShowsFactsHelpRecordsAndLeaves()
    {
        play();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(8);
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        Phone.choose(0);
        Phone.waitState(3);
        assertFalse(((Boolean) Phone.get("paused")).booleanValue());
        Phone.key(Phone.RIGHT_SOFT);
        int[] lines   = {4, 2, 3};
        int[] screens = {17, 9, 10};
        for (int i = 0; i < lines.length; i++)
        {
            Phone.waitState(8);
            Phone.choose(lines[i]);
            Phone.waitState(screens[i]);
            Phone.key(Phone.LEFT_SOFT);
        }
        Phone.waitState(8);
        Phone.set("highSavedScore", new Integer(0));
        Phone.choose(5);
        Phone.waitState(7);
    }

    // Job 11: continued while "Level complete!" shows, the message comes back
    @Test
    public void continuingDuringTheLevelMessageShowsItAgain()
    {
        play();
        // Star, pound and 2 end the level, which brings up the _COMP message; the right soft key
        // then pauses while that message is up.
        Phone.key(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM2, Phone.RIGHT_SOFT);
        Phone.waitState(8);
        Phone.choose(0);
        Phone.waitState(3);
        // After continuing, levelPhase is 1 and the message is rebuilt by wrapping the _COMP text
        // to the screen width.
        assertEquals(1, Phone.getInt("levelPhase"));
        assertArrayEquals(Utility.wrapText(new String[] {Utility.getText("_COMP")}, GameCanvas.screenWidth, 1, true),
                          (String[]) Phone.get("messageLines"));
        // The level then moves on to the next briefing.
        Phone.waitState(6);
    }

    // Job 15
    @Test
    public void helpScrollsTheStory()
    {
        Phone.home();
        Phone.choose(3);
        Phone.waitState(9);
        // Help opens at the top, and DOWN and UP move the cursor one line each.
        assertEquals(0, Menu.cursor);
        Phone.key(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Menu.cursor);
        Phone.key(Phone.UP);
        assertEquals(1, Menu.cursor);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(7);
    }

    // Job 16
    @Test
    public void aboutShowsStudioVersionAndEmail()
    {
        Phone.home();
        Phone.choose(5);
        Phone.waitState(12);
        assertArrayEquals(new String[] {"GAMESTUDIO", "Version : 1.0.0", Utility.getText("EMAIL")}, items());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(7);
    }

    // Job 17
    @Test
    public void moreGamesOpensTheUrlThroughThePhone()
    {
        final Vector shown = new Vector();
        // Collects the text of every message the emulator shows; the request to open the link is
        // expected to surface as one of them.
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable thrown)
            {
                shown.addElement(text);
            }
        });
        Phone.home();
        Phone.choose(6);
        Phone.waitState(13);
        // FIRE on the More games screen returns to the main menu. A few frames later the URL must
        // have been reported, and the MIDlet must still be running.
        Phone.key(Phone.FIRE);
        Phone.waitState(7);
        Phone.frames(5);
        assertTrue(shown.toString(), shown.toString().indexOf(Utility.getText("URL")) >= 0);
        assertTrue(Utility.running);
    }

    // Job 21
    @Test
    public void tapsChooseLinesAndSoftKeyIcons()
    {
        Phone.home();
        boolean sound = SoundPlayer.isEnabled();
        // A tap in the bottom-left corner, where the left soft key icon sits, toggles sound on the
        // main menu.
        Phone.tap(5, GameCanvas.screenHeight - 10);
        assertEquals(!sound, SoundPlayer.isEnabled());
        int listTop = ((Integer) Phone.get("Menu.listTop")).intValue();
        // Each list row is one font line plus menuGap high, so the tap lands 2 pixels into row 4.
        // With listTop 40, a 12-pixel font and a gap of 4, that is y = 40 + 64 + 2 = 106.
        int line    = Utility.fontHeight(1) + Menu.menuGap;
        Phone.tap(GameCanvas.screenWidth >> 1, listTop + 4 * line + 2);
        Phone.waitState(10);
        // On the records screen the same corner tap goes back to the main menu.
        Phone.tap(5, GameCanvas.screenHeight - 10);
        Phone.waitState(7);
        // The bottom-right corner, the right soft key icon, opens records (10) from the main menu.
        Phone.tap(GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 10);
        Phone.waitState(10);
    }

    @Test
    public void aScoreEarnsAPlaceAndTheNameEntryKeepsTheTableInOrder()
    {
        Phone.home();
        // Holding the loop means Menu.update runs only when the test calls it. Each call sees one
        // key flag, and Utility.flush clears the flags before the next.
        Phone.hold(true);
        try
        {
            Menu.setRecords(new String[] {"A", "B", "C"}, new int[] {300, 200, 100});
            // A score equal to the lowest record, 100, earns no place, while 250 does.
            assertFalse(Menu.canEnter(100));
            assertTrue(Menu.canEnter(250));
            Menu.playerName = "PLAYER";
            Menu.setItems(new String[] {"hint"}, 4, "name", null, "-", false, null);
            Utility.flush();
            // UP raises the letter under the cursor (P to Q), RIGHT moves to the second letter,
            // and DOWN lowers that one (L to K), giving QKAYER.
            Utility.keyUp = true;
            Menu.update();
            Utility.flush();
            Utility.rightPressed = true;
            Menu.update();
            Utility.flush();
            Utility.keyDown = true;
            Menu.update();
            assertEquals(1, Menu.cursor);
            Utility.flush();
            Utility.keyFire = true;
            // FIRE confirms the name: 250 goes between 300 and 200, and 100 drops off the
            // three-line table.
            Menu.update();
            assertEquals("QKAYER", Menu.playerName);
            assertArrayEquals(new String[] {"A", "QKAYER", "B"}, Menu.recordNames);
            assertArrayEquals(new int[] {300, 250, 200}, Menu.recordScores);
        }
        finally
        {
            // Flags are cleared and the loop released even when an assert fails, so later tests
            // find the game running.
            Utility.flush();
            Phone.hold(false);
        }
    }
}
