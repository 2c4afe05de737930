/*
 * Loads packed frame images from a resource pack into a shared static name-to-Image table, and
 * builds single-image or multi-frame animations that refer to those images only by name. load
 * rebuilds each frame as an in-memory PNG from a shared palette block, the frame's stored size and
 * checksum, and its own pixel block, then files it under its header name. createSingle and
 * createAnimation resolve names against that table, so they find nothing until load has filled it.
 * draw paints the current frame through the static graphics target and, once start has run, moves
 * the animation on by one tick. loadImage and loadImageFile return images directly and leave the
 * table alone.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// FrameAnimation - packed image/frame animation loader
final class FrameAnimation
{
    /**
     * Shared by every instance; instances keep only names and look them up at draw time, so after
     * a reload an instance draws whatever the new table holds under that name, or nothing if the
     * name is absent.
     */
    private   static Hashtable images = new Hashtable();  // cache of loaded frame images
    /**
     * Set by load from GameCanvas.graphics and again by GameCanvas.paint on each repaint.
     */
    static Graphics  graphics;                            // drawing target

    private boolean  animated;      // true for multi-frame animation
    String   currentFrame;          // name of current frame image
    int      width;
    int      height;

    /**
     * Null for single-image instances; the copy constructor shares this same array with its copy.
     */
    private final String[] frames;  // frame names for animations
    private int      frameIndex;    // current frame index
    /**
     * setFrame resets tickCount, so with the default of 1 each nextFrame call moves exactly one
     * frame; this private field is only ever copied, never changed.
     */
    private int      frameDelay = 1; // ticks per frame advance
    private int      tickCount;     // ticks since last frame change
    boolean  started = false;
    /**
     * Set true when nextFrame wraps from the last frame back to 0, and cleared by start and by the
     * next nextFrame call.
     */
    private boolean  atFirstFrame = true;

    // Single-image frame constructor
    private FrameAnimation(String name, int w, int h)
    {
        currentFrame = name;
        width        = w;
        height       = h;
        frames       = null;
        animated     = false;
    }

    // Multi-frame animation constructor
    private FrameAnimation(int frameCount)
    {
        currentFrame = null;
        width        = 0;
        height       = 0;
        frames       = new String[frameCount];
        animated     = true;
    }

    // Copy constructor
    FrameAnimation(FrameAnimation other)
    {
        animated     = other.animated;
        currentFrame = other.currentFrame;
        width        = other.width;
        height       = other.height;
        frames       = other.frames;
        frameIndex   = other.frameIndex;
        frameDelay   = other.frameDelay;
        tickCount    = other.tickCount;
        started      = other.started;
        atFirstFrame = other.atFirstFrame;
    }

    // Start playback from frame 0
    final void start()
    {
        // A single-image instance has no frames, so start leaves it unstarted and draw never
        // advances it.
        if (frames != null && frames.length != 0)
        {
            setFrame(0);
            started      = true;
            atFirstFrame = false;
        }
    }

    // Set to specific frame index
    final void setFrame(int index)
    {
        // Callers must pass an index inside frames, and the named image must already be in the
        // table.
        if (frames == null || frames.length == 0) return;
        frameIndex   = index;
        tickCount    = 0;
        currentFrame = frames[frameIndex];
        // The size comes from the decoded image, not from the pack header, so each frame can have
        // its own size.
        width        = ((Image) images.get(currentFrame)).getWidth();
        height       = ((Image) images.get(currentFrame)).getHeight();
    }

    // Advance to next frame
    final void nextFrame()
    {
        // Trace with frameDelay 1 and three frames at index 2: tickCount becomes 1, which equals
        // frameDelay, index becomes 3, wraps to 0 with atFirstFrame set, and setFrame(0) loads
        // frame 0's name and size.
        if (images == null || frames == null || frames.length == 0) return;
        atFirstFrame = false;
        tickCount++;
        if (tickCount == frameDelay)
        {
            frameIndex++;
            if (frameIndex == frames.length)
            {
                frameIndex   = 0;
                atFirstFrame = true;
            }
            setFrame(frameIndex);
        }
    }

    // Draw current frame, optionally advancing
    final void draw(int x, int y)
    {
        if (images == null) return;
        // The image is fetched before advancing, so this call draws the frame that was current on
        // entry and the advance shows on the next draw.
        Image frame = (Image) images.get(currentFrame);
        if (animated && started) nextFrame();
        if (frame != null && graphics != null)
            graphics.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Load all frames from the given directory pack file
    static void load(String directory)
    {
        // The old table is emptied and dropped, and gc is requested, so old images can be
        // reclaimed before the new ones are decoded.
        if (images != null) images.clear();
        images   = null;
        graphics = null;
        System.gc();
        // An empty directory reads all.pck from the resource root; otherwise the path becomes
        // directory/all.pck.
        if (directory.length() > 0) directory = directory + "/";
        graphics = GameCanvas.graphics;
        images   = new Hashtable();
        DataInputStream in = new DataInputStream(
            Utility.openResource(directory + "all.pck"));
        try
        {
            // Header: frame names
            short frameCount = in.readShort();
            // Pack layout: a short count and that many UTF names, a short palette length and its
            // bytes, count entries of short width, short height and int checksum, then count pixel
            // blocks, each a short length followed by its bytes.
            String[] names = new String[frameCount];
            for (int i = 0; i < frameCount; i++)
                names[i] = in.readUTF();

            // Shared palette block
            short paletteLen = in.readShort();
            byte[] palette   = new byte[paletteLen];
            in.readFully(palette);

            // Per-frame metadata
            short[] widths  = new short[frameCount];
            short[] heights = new short[frameCount];
            int[]   crcs    = new int[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
                widths[i]  = in.readShort();
                heights[i] = in.readShort();
                crcs[i]    = in.readInt();
            }

            // Build each frame as a minimal PNG
            for (int i = 0; i < frameCount; i++)
            {
                short pixelLen = in.readShort();
                byte[] pixels  = new byte[pixelLen];
                in.readFully(pixels);

                // The palette and pixel bytes are copied as stored, between the IHDR and IEND
                // chunks built here, with no chunk framing added around them.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream      out = new DataOutputStream(bos);

                out.writeInt(-1991225785);   // PNG signature, first half
                out.writeInt(218765834);     // PNG signature, second half
                out.writeInt(13);            // IHDR length
                out.writeInt(1229472850);    // "IHDR"
                out.writeInt(widths[i]);
                out.writeInt(heights[i]);
                out.writeInt(134414336);     // bit depth, color type, compression, filter
                out.writeByte(0);            // interlace method
                out.writeInt(crcs[i]);       // IHDR CRC
                out.write(palette);          // shared palette data
                out.write(pixels);           // frame image data
                out.writeInt(0);             // IEND length
                out.writeInt(1229278788);    // "IEND"
                out.writeInt(-1371381630);   // IEND CRC
                out.close();

                byte[] imgBytes = bos.toByteArray();
                bos.close();
                Image img = Image.createImage(imgBytes, 0, imgBytes.length);
                // Frames are stored under the header names in header order, one entry per name.
                images.put(names[i], img);
                System.gc();
            }
        }
        catch (Exception ex) { }
        finally
        {
            try { in.close(); } catch (Exception ex2) { }
        }
        Utility.sleep(10L);
    }

    // Look up image by name, retrying without the last three characters
    private static String resolveName(String name)
    {
        // Example: "walk_01" is not found, so "walk" is tried; the name that matched is returned
        // so callers use that same key.
        Image img = (Image) images.get(name);
        if (img == null && name.length() > 3)
        {
            name = name.substring(0, name.length() - 3);
            img  = (Image) images.get(name);
        }
        return img != null ? name : null;
    }

    // Create a single-frame animation using specified image
    static FrameAnimation createSingle(String name)
    {
        if (images == null) return null;
        FrameAnimation anim = null;
        name = resolveName(name);
        // An unresolved name gives null rather than an empty animation.
        if (name != null)
            anim = new FrameAnimation(name,
                ((Image) images.get(name)).getWidth(),
                ((Image) images.get(name)).getHeight());
        return anim;
    }

    // Create a multi-frame animation from a list of image names
    static FrameAnimation createAnimation(String[] names)
    {
        if (images == null) return null;
        String[] resolved = new String[names.length];
        int      validCount = 0;
        // Names that resolve to nothing are dropped and the order is kept; for names a, b, c with
        // b missing, frames becomes a, c.
        for (int i = 0; i < resolved.length; i++)
        {
            resolved[i] = resolveName(names[i]);
            if (resolved[i] != null) validCount++;
        }
        FrameAnimation anim = new FrameAnimation(validCount);
        int idx = 0;
        for (int i = 0; i < resolved.length; i++)
            if (resolved[i] != null)
                anim.frames[idx++] = resolved[i];
        // Sets width and height from frame 0 before start; if no name resolved, frames is empty
        // and setFrame, start and nextFrame do nothing.
        anim.setFrame(0);
        return anim;
    }

    // Load a single image by name from a pack file
    static Image loadImage(String name, String filename)
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(
                Utility.openResource(filename + ".pck"));
            short    frameCount = in.readShort();
            String[] names = new String[frameCount];
            int targetIndex = -1;
            // Every name is read even after a match, because the stream must be past the whole
            // header before the palette can be read.
            for (int i = 0; i < names.length; i++)
            {
                names[i] = in.readUTF();
                if (names[i].equals(name)) targetIndex = i;
            }
            // A name missing from this pack gives null.
            if (targetIndex == -1) return null;
            short paletteLen = in.readShort();
            byte[] palette   = new byte[paletteLen];
            in.readFully(palette);
            short[] widths  = new short[frameCount];
            short[] heights = new short[frameCount];
            int[]   crcs    = new int[frameCount];
            for (int i = 0; i < names.length; i++)
            {
                widths[i]  = in.readShort();
                heights[i] = in.readShort();
                crcs[i]    = in.readInt();
            }
            // Reads past the pixel blocks of earlier frames using each block's own length prefix
            // (skip may pass over fewer bytes than asked).
            for (int i = 0; i < targetIndex; i++)
                in.readFully(new byte[in.readShort()]);
            // The stream now sits at the target frame's pixel block, read just as load reads it.
            short pixelLen = in.readShort();
            byte[] pixels  = new byte[pixelLen];
            in.readFully(pixels);
            in.close();
            // Builds the same PNG layout as load, using the target frame's size and checksum.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream      out = new DataOutputStream(bos);
            out.writeInt(-1991225785);
            out.writeInt(218765834);
            out.writeInt(13);
            out.writeInt(1229472850);
            out.writeInt(widths[targetIndex]);
            out.writeInt(heights[targetIndex]);
            out.writeInt(134414336);
            out.writeByte(0);
            out.writeInt(crcs[targetIndex]);
            out.write(palette);
            out.write(pixels);
            out.writeInt(0);
            out.writeInt(1229278788);
            out.writeInt(-1371381630);
            out.close();
            byte[] pngBytes = bos.toByteArray();
            bos.close();
            return Image.createImage(pngBytes, 0, pngBytes.length);
        }
        catch (Exception ex) { return null; }
        finally
        {
            try { in.close(); } catch (Exception ex2) { }
        }
    }

    // Try to load an image file trying multiple format extensions
    static Image loadImageFile(String filename)
    {
        Image result = null;
        String[] extensions = {".img", ".png", ".jpg"};
        // Extensions are tried in order and the loop stops at the first that decodes; null comes
        // back when none does.
        for (int i = 0; i < extensions.length && result == null; i++)
        {
            try { result = Image.createImage("/" + filename + extensions[i]); }
            catch (Exception ex) { }
        }
        return result;
    }
}
