/*
 * Plays the game board by writing BirdfluGame's private fields through Phone. The board helper
 * stops bird spawning, holds the cloud and the baskets still, and places birds over chosen lanes.
 * Each test then presses a key or taps and waits for collectedCount, totalScore, dropY or the
 * screen state to change. Level games start from the main menu with one level open, quick games
 * start from the quick-game line, and the save tests leave for the main menu and come back to load
 * what they stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// Play, from the briefing to a win, a loss, a save and a load
public class PlayTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    // Level 1 of easy mode, as a player starts it from the main menu
    private static void play(boolean oneKey)
    {
        Phone.home();
        Phone.set("oneKeyMode", Boolean.valueOf(oneKey));
        // Clearing hasHighSave keeps the mode menu at three lines, and with only level 1 open Easy
        // goes straight to the briefing, so the FIREs pick Start, pick Easy and leave the
        // briefing.
        Phone.set("hasHighSave", Boolean.FALSE);
        Phone.set("unlockedEasyLevel", new Integer(1));
        Phone.key(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitState(3);
    }

    // A quick game, with no quick save yet
    private static void quickGame()
    {
        Phone.home();
        // Without a quick save, the quick-game line goes straight to the briefing (6) rather than
        // the load screen (19).
        Phone.set("hasSave", Boolean.FALSE);
        Phone.choose(1);
        Phone.waitState(6);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
    }

    // Pause, save, and leave for the main menu
    private static void saveAndLeave()
    {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(8);
        Phone.choose(1);
        Phone.waitState(21);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(8);
        Phone.choose(5);
        Phone.waitState(7);
    }

    // Baskets, and birds (-1 for none) that have left the cloud, their tops at row y;
    // no bird comes, the cloud stays and the baskets stand still meanwhile
    private static void board(int[] baskets, int[] birds, int y)
    {
        Phone.hold(true);
        // A quarter of Long.MAX_VALUE puts the spawn, drop and tick times far beyond any test
        // while leaving headroom below the largest long.
        Long far = new Long(Long.MAX_VALUE >> 2);
        Phone.set("nextSpawnTime", far);
        Phone.set("nextDropTime", far);
        Phone.set("nextTickTime", far);
        Phone.set("scrollOffset", new Integer(0));
        Phone.set("scrollSpeed", new Integer(0));
        // The game keeps this very array, so callers pass a clone when BASKETS must stay as the
        // expected order.
        Phone.set("laneOrder", baskets);
        int active = 0;
        // The lane arrays are the game's own, so writing into them changes the board; laneY is
        // kept in hundredths of a row, hence y * 100.
        for (int lane = 0; lane < birds.length; lane++)
        {
            ((int[]) Phone.get("laneSprite"))[lane]      = birds[lane];
            ((int[]) Phone.get("laneY"))[lane]           = y * 100;
            ((long[]) Phone.get("laneExpiry"))[lane]     = 0L;
            ((boolean[]) Phone.get("laneFalling"))[lane] = false;
            // A lane holding -1 has no bird, so {0, 1, 2, -1, -1} gives three active lanes.
            active += birds[lane] >= 0 ? 1 : 0;
        }
        Phone.set("activeLaneCount", new Integer(active));
        Phone.hold(false);
    }

    private static final int[] BASKETS = {0, 1, 2, 3, 4};

    private static int hanging()
    {
        // dropY counts tenths of a row. With dropY at 500 and a cloud 20 rows high, hanging birds
        // sit at row 70.
        return Phone.getInt("dropY") / 10 + Phone.getInt("cloudHeight");
    }

    private static void waitFor(String name, int value)
    {
        // Polls every 10 ms for up to 5 s, then asserts, so a timeout fails showing both values.
        for (long end = System.currentTimeMillis() + 5000L;
             Phone.getInt(name) != value && System.currentTimeMillis() < end; )
            Utility.sleep(10L);
        assertEquals(value, Phone.getInt(name));
    }

    // Job 5
    @Test
    public void oneKeyModeTurnsTheBasketsAndAnyKeyOrTapDrops()
    {
        play(true);
        int[] baskets = (int[]) ((int[]) Phone.get("laneOrder")).clone();
        // In one-key mode the baskets turn on their own, so the order must change within 3 s.
        for (long end = System.currentTimeMillis() + 3000L; System.currentTimeMillis() < end
             && java.util.Arrays.equals(baskets, (int[]) Phone.get("laneOrder")); )
            Utility.sleep(10L);
        assertFalse(java.util.Arrays.equals(baskets, (int[]) Phone.get("laneOrder")));
        int score = Phone.getInt("totalScore");
        board((int[]) BASKETS.clone(), new int[] {0, -1, -1, -1, -1}, hanging());
        // In this mode any key drops. Bird 0 over basket 0 is caught for 10 points, and later bird
        // 2 over basket 2 for 30, making 40 in all.
        Phone.key(Canvas.KEY_NUM7);
        waitFor("collectedCount", 1);
        assertEquals(score + 10, Phone.getInt("totalScore"));
        board((int[]) BASKETS.clone(), new int[] {-1, -1, 2, -1, -1}, hanging());
        // A tap anywhere on the screen also drops.
        Phone.tap(GameCanvas.screenWidth >> 1, 100);
        waitFor("collectedCount", 2);
        assertEquals(score + 40, Phone.getInt("totalScore"));
    }

    // Job 6
    @Test
    public void threeKeyModeTurnsWithLeftRightOrTapsAndDropsWithUpDownFire()
    {
        play(false);
        board((int[]) BASKETS.clone(), new int[] {-1, -1, -1, -1, -1}, hanging());
        // RIGHT rotates the order one step, turning {0,1,2,3,4} into {4,0,1,2,3}, and LEFT turns
        // it back; ten frames pass before each read.
        Phone.key(Phone.RIGHT);
        Phone.frames(10);
        assertArrayEquals(new int[] {4, 0, 1, 2, 3}, (int[]) Phone.get("laneOrder"));
        Phone.key(Phone.LEFT);
        Phone.frames(10);
        assertArrayEquals(BASKETS, (int[]) Phone.get("laneOrder"));
        // Taps just below floorY also turn the baskets: the left side rotates the other way,
        // giving {1,2,3,4,0}, and the right side turns it back.
        Phone.tap(10, Phone.getInt("floorY") + 5);
        Phone.frames(10);
        assertArrayEquals(new int[] {1, 2, 3, 4, 0}, (int[]) Phone.get("laneOrder"));
        Phone.tap(GameCanvas.screenWidth - 10, Phone.getInt("floorY") + 5);
        Phone.frames(10);
        assertArrayEquals(BASKETS, (int[]) Phone.get("laneOrder"));
        board((int[]) BASKETS.clone(), new int[] {-1, -1, -1, 3, -1}, hanging());
        // In three-key mode DOWN drops.
        Phone.key(Phone.DOWN);
        waitFor("collectedCount", 1);
    }

    // Job 7: caught together, 10, 20 and 30 points make 10 * 20 * 30
    @Test
    public void birdsCaughtTogetherScoreACombo()
    {
        play(false);
        // Starting dropY at 500 leaves the cloud room to rise after the combo.
        Phone.set("dropY", new Integer(500));
        int score = Phone.getInt("totalScore");
        board((int[]) BASKETS.clone(), new int[] {0, 1, 2, -1, -1}, hanging());
        Phone.key(Phone.FIRE);
        waitFor("collectedCount", 3);
        Phone.frames(2);
        assertEquals(score + 6000, Phone.getInt("totalScore"));
        assertEquals("Triple! +6000", ((String[]) Phone.get("levelLines"))[0]);
        // Each caught bird lifts the cloud 5 rows, which is 50 tenths, so three birds take dropY
        // from 500 to 350.
        assertEquals(500 - 5 * 3 * 10, Phone.getInt("dropY"));
    }

    @Test
    public void aMatchingBasketCatchesAndAnotherLowersTheCloud()
    {
        play(false);
        int score = Phone.getInt("totalScore");
        // Birds of kind 1 sit one row above the baskets in lanes 0 and 1 and reach them with no
        // key pressed. Basket 1 matches and scores 20; basket 0 does not and lowers the cloud to
        // dropY 100, marking lane 0 with 1 and showing "+20" over lane 1.
        board((int[]) BASKETS.clone(), new int[] {1, 1, -1, -1, -1}, Phone.getInt("floorY") - 1);
        waitFor("collectedCount", 1);
        Phone.frames(2);
        assertEquals(score + 20, Phone.getInt("totalScore"));
        assertEquals(100, Phone.getInt("dropY"));
        assertEquals(1, ((int[]) Phone.get("laneMark"))[0]);
        assertEquals("+20", ((String[]) Phone.get("laneLabel"))[1]);
    }

    // Job 8
    @Test
    public void aCompletedLevelUnlocksTheNextAndTheLastLeadsToTheWinParade()
    {
        play(true);
        // Star, pound and 2 complete the level at once: the next briefing opens and level 2 is
        // unlocked.
        Phone.key(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM2);
        Phone.waitState(6);
        assertEquals(2, Phone.getInt("currentLevel"));
        assertEquals(2, Phone.getInt("unlockedEasyLevel"));
        Phone.home();
        // With every easy level open, Start and Easy lead to the level list, whose first line is
        // the last level.
        Phone.set("unlockedEasyLevel", new Integer(Phone.getInt("easyLevelCount")));
        Phone.key(Phone.FIRE, Phone.FIRE);
        Phone.waitState(16);
        Phone.key(Phone.FIRE);
        Phone.waitState(6);
        assertEquals(Phone.getInt("easyLevelCount"), Phone.getInt("currentLevel"));
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        Phone.key(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM2);
        // Completing the last level leads to state 5 with mode 0.
        Phone.waitState(5);
        assertEquals(0, Phone.getInt("mode"));
    }

    // Jobs 9 and 13: lost when the cloud passes the baskets; a good score enters its name
    @Test
    public void theCloudReachingTheBasketsLosesAndAGoodScoreEntersTheRecords()
    {
        play(false);
        board((int[]) BASKETS.clone(), new int[] {-1, -1, -1, -1, -1}, hanging());
        Phone.set("totalScore", new Integer(100000));
        // A dropY of (floorY - cloudHeight) * 10 puts the cloud's bottom exactly on floorY, and
        // play goes on (levelPhase 0). One row more, 10 tenths, loses the game (state 4).
        Phone.set("dropY", new Integer((Phone.getInt("floorY") - Phone.getInt("cloudHeight")) * 10));
        Phone.frames(5);
        assertEquals(0, Phone.getInt("levelPhase"));
        Phone.set("dropY", new Integer(Phone.getInt("dropY") + 10));
        Phone.waitState(4);
        // After 40 frames the lost screen must list at least one bird in Menu.birdIds.
        Phone.frames(40);
        int birds = 0;
        for (int i = 0; i < Menu.birdIds.length; i++) birds += Menu.birdIds[i] >= 0 ? 1 : 0;
        assertTrue(birds > 0);
        // With a score of 100000, FIRE leads to name entry (11). UP changes the first letter, and
        // FIRE stores the name at the top of the records (10).
        Phone.key(Phone.FIRE);
        Phone.waitState(11);
        Phone.key(Phone.UP, Phone.FIRE);
        Phone.waitState(10);
        assertEquals(100000, Menu.recordScores[0]);
        assertEquals(Menu.playerName, Menu.recordNames[0]);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(7);
    }

    // Job 10
    @Test
    public void quickGameHasRandomBasketsCountsCatchesAndEndsInAWin()
    {
        quickGame();
        assertTrue(((Boolean) Phone.get("endlessMode")).booleanValue());
        // A quick game uses endlessBasketCount baskets in random order, so the bird is given the
        // kind of the first basket.
        assertEquals(Phone.getInt("endlessBasketCount"), ((int[]) Phone.get("laneOrder")).length);
        Phone.set("oneKeyMode", Boolean.FALSE);
        int[] baskets = (int[]) Phone.get("laneOrder");
        board(baskets, new int[] {baskets[0], -1, -1, -1, -1}, hanging());
        Phone.key(Phone.FIRE);
        waitFor("collectedCount", 1);
        // One catch short of endlessTarget keeps the game playing (3); reaching the target wins
        // (5).
        Phone.set("collectedCount", new Integer(Phone.getInt("endlessTarget") - 1));
        Phone.frames(5);
        assertEquals(3, Phone.state());
        Phone.set("collectedCount", new Integer(Phone.getInt("endlessTarget")));
        Phone.waitState(5);
    }

    // Job 12: a level game saved and loaded, then a save overwritten
    @Test
    public void aLevelGameIsSavedAndLoadedWithItsScoreLevelAndMode()
    {
        play(false);
        Phone.set("totalScore", new Integer(120));
        Phone.key(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM2);
        Phone.waitState(6);
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        saveAndLeave();
        Phone.set("totalScore", new Integer(0));
        Phone.choose(0);
        Phone.waitState(18);
        assertEquals(4, ((String[]) Phone.get("Menu.items")).length);
        Phone.choose(0);
        Phone.waitState(6);
        assertEquals(2, Phone.getInt("currentLevel"));
        assertEquals(120, Phone.getInt("totalScore"));
        assertEquals(1, Phone.getInt("mode"));
        Phone.key(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitState(8);
        // Saving over an existing save asks first (20); FIRE confirms and shows the saved screen
        // (21).
        Phone.choose(1);
        Phone.waitState(20);
        Phone.key(Phone.FIRE);
        Phone.waitState(21);
    }

    // Job 12: a quick game saved, loaded, and saved again on leaving with a better score
    @Test
    public void aQuickGameIsSavedLoadedAndOfferedASaveOnLeaving()
    {
        quickGame();
        Phone.set("totalScore", new Integer(30));
        Phone.set("collectedCount", new Integer(3));
        saveAndLeave();
        Phone.choose(1);
        Phone.waitState(19);
        Phone.choose(0);
        Phone.waitState(6);
        assertEquals(30, Phone.getInt("totalScore"));
        assertEquals(3, Phone.getInt("collectedCount"));
        Phone.key(Phone.FIRE);
        Phone.waitState(3);
        Phone.set("totalScore", new Integer(50));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(8);
        // Leaving with 50, above the saved 30, offers a save (22); FIRE stores it as savedScore.
        Phone.choose(5);
        Phone.waitState(22);
        Phone.key(Phone.FIRE);
        Phone.waitState(21);
        assertEquals(50, Phone.getInt("savedScore"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(7);
    }
}
