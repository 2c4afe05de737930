import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

// Phone - runs the MIDlet in MicroEmulator's headless mode and plays it as a player would
final class Phone
{
    static final int LEFT_SOFT  = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP         = -1;
    static final int DOWN       = -2;
    static final int LEFT       = -3;
    static final int RIGHT      = -4;
    static final int FIRE       = -5;

    static String started = "";  // the screens the start went through

    // Start the MIDlet once and wait for the main menu
    static void start()
    {
        if (Utility.game == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Utility"});
            long end = System.currentTimeMillis() + 30000L;
            for (int last = -1; state() != 7 && System.currentTimeMillis() < end; Utility.sleep(2L))
                if (state() != last) started += (last = state()) + " ";
        }
        waitState(7);
    }

    // Press and release keys, each seen by the game
    static void key(int... codes)
    {
        for (int i = 0; i < codes.length; i++)
        {
            Utility.keyEvent(codes[i], true);
            frames(2);
            Utility.keyEvent(codes[i], false);
            frames(1);
        }
    }

    // A tap on the screen
    static void tap(int x, int y)
    {
        Utility.canvas.pointerPressed(x, y);
        frames(2);
        Utility.canvas.pointerReleased(x, y);
        frames(1);
    }

    // Choose a line of the list on screen
    static void choose(int index)
    {
        while (Menu.selectedIndex != index) key(DOWN);
        key(FIRE);
    }

    // Back to the main menu, as the pause menu goes there
    static void home()
    {
        hold(true);
        BirdfluGame.resumeGame(true);
        call("setScreen", new Class<?>[] {int.class, int.class}, 7, 2);
        waitState(7);
    }

    static void frames(int count)
    {
        Utility.sleep(count * Utility.frameStep);
    }

    static int state()
    {
        return getInt("state");
    }

    static void waitState(int expected)
    {
        for (long end = System.currentTimeMillis() + 20000L;
             state() != expected && System.currentTimeMillis() < end; )
            Utility.sleep(5L);
        assertEquals(expected, state());
        frames(1);  // setScreen forgets the keys when it ends
    }

    // Private static fields of BirdfluGame, or of Menu as "Menu.name"
    static Object get(String name)
    {
        try { return field(name).get(null); }
        catch (Exception ex) { throw new RuntimeException(ex); }
    }

    static int getInt(String name)
    {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value)
    {
        try { field(name).set(null, value); }
        catch (Exception ex) { throw new RuntimeException(ex); }
    }

    // Call a private method of the game with the main loop held
    static Object call(String name, Class<?>[] types, Object... args)
    {
        hold(true);
        try
        {
            Method method = BirdfluGame.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(Utility.game, args);
        }
        catch (Exception ex) { throw new RuntimeException(ex); }
        finally { hold(false); }
    }

    // Hold the main loop between frames, or let it go on
    static void hold(boolean on)
    {
        Utility.paused = on;
        if (on) frames(2);
    }

    private static Field field(String name) throws Exception
    {
        Class<?> owner = name.startsWith("Menu.") ? Menu.class : BirdfluGame.class;
        Field field = owner.getDeclaredField(name.substring(name.indexOf('.') + 1));
        field.setAccessible(true);
        return field;
    }
}
