/*
 * Tests BitmapFontScreen's static text measuring and wrapping, with font 1 loaded once for the
 * class. Font 2 is loaded and unloaded inside one test to show that measuring needs a loaded font.
 * Under font 1 'A' measures 6 pixels and a space 4.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontScreenTest {

    @BeforeClass
    public static void host() {
        Game.start();
        BitmapFontScreen.loadFont(1);
    }

    @Test
    public void measureTextCountsEachGlyphPlusOneAndTheSpaceWidth() {
        assertEquals(6 + 4 + 6, BitmapFontScreen.measureText(1, "A B"));
        assertEquals("a character the font lacks takes the space width, as drawText moves on",
                6 + 4, BitmapFontScreen.measureText(1, "Aa"));
        // Loaded and unloaded within this test, so measuring with font 2 afterwards gives 0.
        BitmapFontScreen.loadFont(2);
        assertEquals(9 + 9, BitmapFontScreen.measureText(2, "10"));
        assertEquals("a letter above the numbers font's charset", 9, BitmapFontScreen.measureText(2, "1A"));
        BitmapFontScreen.unloadFont(2);
        assertEquals("a font not loaded", 0, BitmapFontScreen.measureText(2, "10"));
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtNewlines() {
        // "AB" is 12 pixels and each word keeps a 4 pixel space.
        assertArrayEquals(new String[] {"AB AB ", "AB "}, BitmapFontScreen.wrapText(1, "AB AB AB", 32));
        // With one pixel less, "AB AB " would need 16 + 16 = 32, so each word gets its own line.
        assertArrayEquals(new String[] {"AB ", "AB ", "AB "}, BitmapFontScreen.wrapText(1, "AB AB AB", 31));
        assertArrayEquals("a word wider than the line is not left after an empty one",
                new String[] {"ABCDEFGHIJ ", "A "}, BitmapFontScreen.wrapText(1, "ABCDEFGHIJ A", 20));
        // The newline stays on the line it ends, and the following space is carried onto that
        // line.
        assertArrayEquals(new String[] {"AB\n ", "AB "}, BitmapFontScreen.wrapText(1, "AB\n AB", 100));
        assertArrayEquals(new String[] {""}, BitmapFontScreen.wrapText(1, "", 100));
        // Font 3 is never loaded in this class, so wrapping with it gives null.
        assertNull(BitmapFontScreen.wrapText(3, "AB", 100));
    }
}
