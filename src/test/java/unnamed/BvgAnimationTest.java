/*
 * Writes small BVG files next to the compiled test classes, loads them with BvgAnimation, and
 * checks the parsed layers, the header checks and the frame sequencing. load copies the shared
 * FRAMES table but writes its own version and frame-count bytes, so one table serves every case.
 * The draw check renders frame 0 onto a blank image at an offset and samples one pixel.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BvgAnimationTest {

    /** Frame 0 holds one record of each kind and an unknown tag; frame 1 is empty. */
    private static final int[] FRAMES = {
        'B', 'V', 'G', 0x14, 2,
        0, 61, 6,
        83, 0xFF, 0xFE, 0, 3, 0, 4, 0, 5, 0x12, 0x34, 0x56,
        66, 0, 1, 0, 2, 0, 10, 0, 12, 0xFF, 0, 0, 0x05, 0xA1, 0x0E,
        76, 2, 0, 1, 0, 2, 0, 3, 0, 4, 0, 0, 0xFF,
        73, 0, 5, 0, 6, 2, 0, 22,
        74, 0, 7, 0, 8, 1, 0, 22, 1, 2, 3, 4,
        9,
        0, 0, 0,
    };

    @BeforeClass
    public static void host() {
        Game.start();
    }

    /**
     * Each call overwrites the same test.bvg, and BvgAnimation is given only that name.
     */
    private static BvgAnimation load(int version, int frames, int length) throws IOException {
        File file = new File("target/test-classes/test.bvg");
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < length; i++) {
            // Byte 3 takes the version and byte 4 the frame count. Every other byte is copied from
            // FRAMES, up to length.
            out.write(i == 3 ? version : i == 4 ? frames : FRAMES[i]);
        }
        out.close();
        return new BvgAnimation("test.bvg");
    }

    @Test
    public void readsEachRecordKind() throws Exception {
        BvgAnimation animation = load(0x14, 2, FRAMES.length);
        // layers is indexed by frame and then by record, and each record is an int array that
        // starts with its tag.
        int[][][] layers = (int[][][]) Game.get(animation, "layers");
        assertArrayEquals(new int[] {83, -2, 3, 4, 5, 0x123456}, layers[0][0]);
        assertArrayEquals(new int[] {66, 1, 2, 10, 12, 0xFF << 16 | 0xFFFF0000, 90, 270}, layers[0][1]);
        assertArrayEquals(new int[] {76, 2, 1, 2, 3, 4, 0xFF}, layers[0][2]);
        assertArrayEquals(new int[] {73, 5, 6, 2, 0}, layers[0][3]);
        assertArrayEquals(new int[] {74, 7, 8, 1, 1, 1, 2, 3, 4}, layers[0][4]);
        // The unknown tag is kept as a record holding only -1.
        assertArrayEquals(new int[] {-1}, layers[0][5]);
        assertEquals(0, layers[1].length);
        Image[][] images = (Image[][]) Game.get(animation, "images");
        // The image record holds the same Image object that GameResources.getImage(22) returns.
        assertSame(GameResources.getImage(22), images[0][1]);

        Image screen = Image.createImage(20, 20);
        // Offset 2,2 moves the rectangle at -2,3 to 0,5, and pixel 1,6 lies inside it.
        animation.setOffset(2, 2);
        animation.draw(screen.getGraphics());
        int[] pixel = new int[1];
        // One pixel is read at 1,6, and its alpha byte is masked off before the comparison.
        screen.getRGB(pixel, 0, 1, 1, 6, 1, 1);
        assertEquals("the filled rectangle at -2 + 2, 3 + 2", 0x123456, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void rejectsAnotherVersionAndAMissingFrame() throws Exception {
        try {
            // Version 0x13 is reported in the message as 1.3.
            load(0x13, 2, FRAMES.length);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("file is version 1.3"));
        }
        try {
            // Declaring three frames when the data holds two fails with the layer message.
            load(0x14, 3, FRAMES.length);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Layer does not exist in the bvg file", e.getMessage());
        }
    }

    @Test
    public void keepsSequencesAndFramesWithinBounds() throws Exception {
        BvgAnimation animation = load(0x14, 2, FRAMES.length);
        try {
            // setSequence checks each frame index against the frame count and also refuses an
            // empty array.
            animation.setSequence(new int[] {0, 2});
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
            // frame 2 does not exist
        }
        try {
            animation.setSequence(new int[0]);
            fail();
        } catch (IllegalArgumentException e) {
            // an empty sequence
        }
        try {
            animation.setFrame(2);
            fail();
        } catch (IndexOutOfBoundsException e) {
            // beyond the two frames of the default sequence
        }
        // Two advances leave frameIndex at 1, the last frame. The third advance wraps to 0 and is
        // the only one that returns true.
        assertFalse(animation.advanceFrame());
        assertFalse(animation.advanceFrame());
        assertEquals(1, animation.frameIndex);
        assertTrue("the pass ends as it wraps", animation.advanceFrame());
        assertEquals(0, animation.frameIndex);
    }
}
