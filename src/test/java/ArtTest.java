/*
 * Loads the shipped art and sounds through FrameAnimation and Utility, and checks sizes, missing
 * names and pixel colours. It also reads the level strings the game reads. One test builds its own
 * pack file from the first frame of "dop" to check that a frame lying behind a large earlier frame
 * still loads. Phone.start runs once before all the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The shipped packs, backgrounds and clips, read as the game reads them
public class ArtTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    /**
     * Reads one pixel as ARGB through getRGB on a 1x1 area with a scanlength of 1.
     */
    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void packFramesHaveTheirSizesAndAShortenedNameFallsBack()
    {
        FrameAnimation basket = FrameAnimation.createSingle("t0");
        assertEquals(20, basket.width);
        assertEquals(20, basket.height);
        assertEquals(16, FrameAnimation.createSingle("s1").width);
        // A type with no basket in the pack gives null rather than an image.
        assertNull(FrameAnimation.createSingle("t9"));
        assertEquals("b3", FrameAnimation.createSingle("b3_01").currentFrame);
    }

    @Test
    public void loadImageReadsOneFrameOfAPackAndTheBackgroundsAreNumberedFromOne()
    {
        Image cloud = FrameAnimation.loadImage("clouds", "dop");
        assertEquals(176, cloud.getWidth());
        assertEquals(Phone.getInt("cloudHeight"), cloud.getHeight());
        // loadImage finds frames only in the named pack, so "t0" is missing from "dop".
        assertNull(FrameAnimation.loadImage("t0", "dop"));
        assertNotNull(FrameAnimation.loadImageFile("level1"));
        assertNotNull(FrameAnimation.loadImageFile("level2"));
        assertNull(FrameAnimation.loadImageFile("level3"));
        assertEquals(2, Phone.getInt("levelImageCount"));
    }

    // A frame behind more earlier pixel data than a stream buffers at once (8 KB) still loads
    @Test
    public void loadImageReadsAFrameBehindLargeEarlierFrames() throws Exception
    {
        // Reads the first frame in the field order the copy below writes back: a count, one name,
        // the palette, then width, height, the int named crc, and the pixel length and bytes.
        DataInputStream in = new DataInputStream(Utility.openResource("dop.pck"));
        in.readShort();
        String name = in.readUTF();
        byte[] palette = new byte[in.readShort()];
        in.readFully(palette);
        short width = in.readShort(), height = in.readShort();
        int crc = in.readInt();
        byte[] pixels = new byte[in.readShort()];
        in.readFully(pixels);
        in.close();
        // The file goes in the folder that holds this test class, so openResource can find
        // "large.pck" by pack name.
        File dir = new File(ArtTest.class.getResource("ArtTest.class").toURI()).getParentFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "large.pck")));
        // The new pack lists two names: a 1x1 "pad" frame with 20000 bytes, which the loader must
        // skip by length, followed by the real frame with its bytes unchanged.
        out.writeShort(2);
        out.writeUTF("pad");
        out.writeUTF(name);
        out.writeShort(palette.length);
        out.write(palette);
        out.writeShort(1);
        out.writeShort(1);
        out.writeInt(0);
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(crc);
        out.writeShort(20000);
        out.write(new byte[20000]);
        out.writeShort(pixels.length);
        out.write(pixels);
        out.close();
        Image cloud = FrameAnimation.loadImage(name, "dop");
        assertEquals(pixel(cloud, width / 2, height / 2), pixel(FrameAnimation.loadImage(name, "large"), width / 2, height / 2));
    }

    @Test
    public void eachBirdTypeHasFramesIconAndBasketOfOneColour()
    {
        int types = Phone.getInt("spriteTypes");
        assertTrue(types <= Phone.getInt("laneCount"));
        for (int type = 0; type < types; type++)
        {
            // The colour of each type is sampled from its basket; its icon and every flying frame
            // must show the same colour at the sampled points.
            int colour = pixel(FrameAnimation.loadImage("t" + type, "all"), 10, 10);
            assertEquals(colour, pixel(FrameAnimation.loadImage("b" + type, "all"), 8, 9));
            for (int frame = 0; frame < Phone.getInt("birdFrameCount"); frame++)
                assertEquals(colour, pixel(FrameAnimation.loadImage("b" + type + frame, "all"), 10, 11));
            // Each later type must differ in colour from type 0.
            if (type > 0) assertTrue(colour != pixel(FrameAnimation.loadImage("t0", "all"), 10, 10));
        }
        String[] clips = {"intro", "dead", "duble", "triple", "quatra", "penta", "save",
                          "level_complete", "game_over", "hof"};
        for (int i = 0; i < clips.length; i++)
            assertNotNull(clips[i], Utility.openResource(clips[i] + ".mid"));
    }

    @Test
    public void everyLevelDropsOnlyBirdsThatHaveABasket()
    {
        String[] modes = {"__CFG_EASY", "__CFG_MEDI"};
        for (int m = 0; m < modes.length; m++)
        {
            String[] levels = Utility.splitText(modes[m], true, ';');
            for (int level = 0; level < levels.length; level++)
            {
                String[] parts = Utility.splitText(levels[level], false, '|');
                // Adding commas around the list makes the search match whole numbers, so target 1
                // is not found inside "12".
                String baskets = "," + parts[0] + ",";
                // A target that does not parse becomes -1 and fails the range check.
                int[] targets  = Utility.toInts(Utility.splitText(parts[1], false, ','), -1);
                for (int i = 0; i < targets.length; i++)
                {
                    assertTrue(levels[level], targets[i] >= 0 && targets[i] < Phone.getInt("spriteTypes"));
                    assertTrue(levels[level], baskets.indexOf("," + targets[i] + ",") >= 0);
                }
            }
        }
        assertTrue(Phone.getInt("hardLevelCount") >= 4);
    }
}
