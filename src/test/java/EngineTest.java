/*
 * Drives the running MIDlet through Phone: the state it reaches at start, the soft keys, the
 * hidden codes, hiding and showing, and resizing. It also covers save and load through the
 * "birdflu" record store, and SoundManager. Some tests replace SoundPlayer's private players with
 * proxy clips, or call Utility's key and text helpers directly. Every change to shared static
 * state is undone in a finally block, because the same MIDlet serves all the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet Utility: start, keys, texts, sound, record store, hiding, resizing, SoundManager
public class EngineTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    // Job 1
    @Test
    public void startGoesThroughSplashAndLoadingToTheMainMenu()
    {
        assertEquals("1 2 ", Phone.started);
        assertEquals(100, Phone.getInt("loadProgress"));
    }

    // Job 19
    @Test
    public void leftSoftKeyTurnsSoundOnAndOffOnMenusAndInPlay()
    {
        // The sound setting flips on a menu and again in play (state 3 after three FIREs), and the
        // left icon's frame follows it.
        Phone.home();
        boolean before = SoundPlayer.isEnabled();
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(!before, SoundPlayer.isEnabled());
        assertEquals(before ? "s0" : "s1", ((FrameAnimation) Phone.get("Menu.leftIcon")).currentFrame);
        Phone.key(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitState(3);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(before, SoundPlayer.isEnabled());
        assertEquals(before ? "s1" : "s0", ((FrameAnimation) Phone.get("Menu.leftIcon")).currentFrame);
        Phone.waitState(3);
    }

    // A clip of the phone's that counts its starts and ends when told
    private static Player clip(final int[] starts, final int index)
    {
        // Clips start REALIZED; start counts calls, and stop reports END_OF_MEDIA to the listeners
        // the way a clip's real end would.
        final int[] state = {Player.REALIZED};
        final Vector listeners = new Vector();
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    String name = method.getName();
                    if (name.equals("start")) { state[0] = Player.STARTED; starts[index]++; }
                    else if (name.equals("stop"))
                    {
                        state[0] = Player.PREFETCHED;
                        for (int i = 0; i < listeners.size(); i++)
                            ((PlayerListener) listeners.elementAt(i)).playerUpdate((Player) proxy, PlayerListener.END_OF_MEDIA, null);
                    }
                    else if (name.equals("prefetch")) state[0] = Player.PREFETCHED;
                    else if (name.equals("addPlayerListener")) listeners.addElement(args[0]);
                    else if (name.equals("removePlayerListener")) listeners.removeElement(args[0]);
                    else if (name.equals("getState")) return new Integer(state[0]);
                    // Methods that return long get 0L, because a proxy returning null for a
                    // primitive return type throws.
                    return method.getReturnType() == long.class ? (Object) new Long(0L) : null;
                }
            });
    }

    // Job 19: a looping clip queued after another clip has played loops
    @Test
    public void aLoopingClipQueuedAfterAnotherClipLoops() throws Exception
    {
        Phone.home();
        Phone.hold(true);
        // The real players are swapped out by reflection and put back in finally, along with the
        // sound setting.
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        Object players = field.get(null);
        boolean enabled = SoundPlayer.isEnabled();
        int[] starts = new int[2];
        Player[] clips = {clip(starts, 0), clip(starts, 1)};
        try
        {
            field.set(null, clips);
            SoundPlayer.setEnabled(true);
            SoundPlayer.play(0, false, true);
            for (long end = System.currentTimeMillis() + 2000L; starts[0] == 0 && System.currentTimeMillis() < end; )
                Utility.sleep(5L);
            clips[0].stop();
            SoundPlayer.play(1, true, false);
            for (long end = System.currentTimeMillis() + 2000L; starts[1] == 0 && System.currentTimeMillis() < end; )
                Utility.sleep(5L);
            clips[1].stop();  // as the clip's end
            Utility.sleep(200L);
            // Two starts of clip 1 mean SoundPlayer restarted it after its end, so it loops.
            assertEquals(2, starts[1]);
        }
        finally
        {
            SoundPlayer.setEnabled(enabled);
            field.set(null, players);
            Phone.hold(false);
        }
    }

    // Job 20
    @Test
    public void saveGameWritesTheRecordThatLoadGameReadsBack() throws Exception
    {
        Phone.hold(true);
        SoundPlayer.setEnabled(true);
        Phone.set("unlockedHardLevel", new Integer(3));
        Phone.set("savedScore", new Integer(70));
        Menu.playerName = "ANN";
        Menu.setRecords(new String[] {"BOB", "ANN"}, new int[] {900, 400});
        Utility.game.saveGame();
        // Every saved value is changed before loadGame, so the checks prove they came from the
        // record.
        SoundPlayer.setEnabled(false);
        Phone.set("unlockedHardLevel", new Integer(1));
        Phone.set("savedScore", new Integer(0));
        Menu.playerName = "X";
        Menu.setRecords(null, null);
        Phone.call("loadGame", new Class<?>[0]);
        assertTrue(SoundPlayer.isEnabled());
        assertEquals(3, Phone.getInt("unlockedHardLevel"));
        assertEquals(70, Phone.getInt("savedScore"));
        assertEquals("ANN", Menu.playerName);
        assertArrayEquals(new String[] {"BOB", "ANN"}, Menu.recordNames);
        assertArrayEquals(new int[] {900, 400}, Menu.recordScores);
        RecordStore store = RecordStore.openRecordStore("birdflu", false);
        // Saving replaces the record rather than adding a second one.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    // Job 22
    @Test
    public void hiddenCodesUnlockEveryLevelAndOpenThePortingCredits()
    {
        Phone.home();
        Phone.set("unlockedEasyLevel", new Integer(1));
        // The 0 sends codeStep back to 0, so the # that follows starts nothing and 3 calls no
        // code; the level stays 1. Then * # 3 passes 3 to onKeyAction, and * # 4 passes 4, which
        // leads to state 15.
        Phone.key(Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM3);
        assertEquals(1, Phone.getInt("unlockedEasyLevel"));
        Phone.key(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM3);
        assertEquals(Phone.getInt("easyLevelCount"), Phone.getInt("unlockedEasyLevel"));
        assertEquals(Phone.getInt("hardLevelCount"), Phone.getInt("unlockedHardLevel"));
        Phone.set("unlockedEasyLevel", new Integer(1));
        Phone.key(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM4);
        Phone.waitState(15);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(7);
    }

    // Job 23
    @Test
    public void hidingPausesPlayAndShowingWaitsForThePauseKey()
    {
        Phone.home();
        Phone.key(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitState(3);
        Display display = Display.getDisplay(Utility.midlet);
        display.setCurrent(new Form("call"));
        Phone.frames(5);
        // Showing a Form sets Utility.paused, and the game's own paused flag too.
        assertTrue(Utility.paused);
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        display.setCurrent(Utility.canvas);
        Phone.frames(5);
        // Showing the canvas again resumes the loop, but play stays paused until the right soft
        // key is pressed.
        assertFalse(Utility.paused);
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(((Boolean) Phone.get("paused")).booleanValue());
        assertEquals(3, Phone.state());
    }

    // Job 24
    @Test
    public void aNewScreenSizeLaysTheGameOutAgain()
    {
        Phone.home();
        Utility.canvas.sizeChanged(240, 320);
        Phone.waitState(2);
        Phone.waitState(7);
        // As many lanes as the cloud is wide, centred on the wider screen
        assertEquals(5, Phone.getInt("laneCount"));
        // Both sizes leave 150 px between the offsets, (240 - 150) / 2 = 45 and (176 - 150) / 2 =
        // 13, and floorY sits 45 above the bottom in both.
        assertEquals(45, Phone.getInt("offsetX"));
        assertEquals(275, Phone.getInt("floorY"));
        Utility.canvas.sizeChanged(176, 220);
        Phone.waitState(2);
        Phone.waitState(7);
        assertEquals(13, Phone.getInt("offsetX"));
        assertEquals(175, Phone.getInt("floorY"));
    }

    // Job 26
    @Test
    public void soundManagerLoadsPlaysAndReleasesThroughUtility()
    {
        SoundManager.loadSounds(new String[] {"intro", "hof"});
        assertTrue(SoundManager.isLoaded(0) && SoundManager.isLoaded(1));
        assertFalse(SoundManager.isLoaded(2));
        SoundManager.setEnabled(true);
        SoundManager.play(0, true);
        SoundManager.stopCurrent();
        SoundManager.setEnabled(false);
        assertFalse(SoundManager.isEnabled());
        SoundManager.release();
        // After release no sound counts as loaded.
        assertFalse(SoundManager.isLoaded(0));
    }

    @Test
    public void keysSetTheFlagsThatTheGameAndTheMenusRead()
    {
        Phone.hold(true);
        try
        {
            Utility.flush();
            Utility.keyEvent(Canvas.KEY_NUM4, true);
            assertTrue(Utility.leftPressed && Utility.keyOk);
            // Any release clears both held direction flags.
            Utility.keyEvent(Canvas.KEY_NUM4, false);
            assertFalse(Utility.leftPressed);
            Utility.keyEvent(Phone.RIGHT, true);
            Utility.keyEvent(Canvas.KEY_NUM2, true);
            Utility.keyEvent(Phone.DOWN, true);
            Utility.keyEvent(Canvas.KEY_NUM5, true);
            assertTrue(Utility.rightPressed && Utility.keyUp && Utility.keyDown && Utility.keyFire);
            Utility.flush();
            Utility.keyEvent(Phone.LEFT_SOFT, true);
            Utility.keyEvent(Phone.RIGHT_SOFT, true);
            assertTrue(Utility.keySound && Utility.keyPause);
            // The soft keys set keySound and keyPause, but their branches skip keyOk.
            assertFalse(Utility.keyOk);
        }
        finally
        {
            Utility.flush();
            Phone.hold(false);
        }
    }

    @Test
    public void textsSplitParseAndWrapAsTheGameReadsThem()
    {
        assertEquals(22, Utility.toInts(Utility.splitText("__VARS", true, '|'), -1).length);
        assertArrayEquals(new String[] {"a", "", "b"}, Utility.splitText("a,,b", false, ','));
        // "x" gets the default 7, and " -2" parses after trim.
        assertArrayEquals(new int[] {1, 7, -2}, Utility.toInts(new String[] {"1", "x", " -2"}, 7));
        assertEquals("_NO_SUCH_KEY", Utility.getText("_NO_SUCH_KEY"));
        assertTrue(Utility.getFlag("_FS", false));
        assertFalse(Utility.getFlag("_NO_SUCH_KEY", false));
        String story = Utility.getText("__STORY");
        String[] lines = Utility.wrapText(new String[] {story}, 100, 0, true);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            // fonts[0] in Utility is the same small proportional font, so every wrapped line must
            // fit the 100 px width.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        // Joining with single spaces must give back the story, so wrapping loses and reorders no
        // word.
        assertEquals(story, joined.toString());
        assertNotNull(Utility.openResource("birdflu.txt"));
    }
}
