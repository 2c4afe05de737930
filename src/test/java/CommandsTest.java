/*
 * Starts the MIDlet with full screen turned off, so startApp adds two commands in place of soft
 * keys. The commands must act like the soft keys, and Exit must save before the MIDlet stops. Name
 * order keeps the exit test last, because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A phone without full screen: the soft keys come as commands; then Exit ends the MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandsTest
{
    @BeforeClass
    public static void startWithoutFullScreen()
    {
        // Loading the texts first lets the override stand, since texts() reads the file only while
        // the table is null; it must happen before Phone.start, which runs startApp.
        Utility.getText("_FS");
        Utility.texts.put("_FS", "false");
        Phone.start();
    }

    // Job 25
    @Test
    public void commandsActAsTheSoftKeys()
    {
        GameCanvas canvas = Utility.canvas;
        assertNotNull(canvas.primaryCommand);
        boolean sound = SoundPlayer.isEnabled();
        canvas.commandAction(canvas.primaryCommand, canvas);
        Phone.frames(3);
        assertEquals(!sound, SoundPlayer.isEnabled());
        canvas.commandAction(canvas.secondaryCommand, canvas);
        Phone.waitState(18);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(7);
    }

    // Jobs 18 and 20: Exit asks, then saves and ends
    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception
    {
        boolean sound = SoundPlayer.isEnabled();
        Phone.choose(7);
        Phone.waitState(14);
        Phone.key(Phone.FIRE);
        Phone.frames(10);
        assertFalse(Utility.running);
        RecordStore store = RecordStore.openRecordStore("birdflu", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The first value in record 1 is the sound setting, so it must match the state before
        // exit.
        assertEquals(sound, in.readBoolean());
        store.closeRecordStore();
    }
}
