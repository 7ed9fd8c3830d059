/*
 * Provides a base class for screens on a 128x128 display and a static bitmap-font renderer shared
 * by all of them. loadFont reads a font's image strip and builds per-character X-offset and width
 * tables from its charset and width list. measureText, wrapText, drawLines and drawText read those
 * tables to size, wrap and draw text by clipping to one glyph cell and drawing the whole strip
 * shifted left. The font state is static, so a font loaded or unloaded by one screen is seen by
 * all, and drawing and measuring do nothing until loadFont has succeeded. Subclasses supply the
 * lifecycle hooks, and start() launches a thread on run(), which is empty here unless a subclass
 * overrides it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BitmapFontScreen implements Runnable {
    public boolean active;
    public int command;
    public boolean running;
    public int counter;
    public Thread thread;
    private String loadingText;
    /**
     * Frame index for the loading dots, cycling 0 to 3.
     */
    private int animStep = 0;
    private static final Image fontImages[] = new Image[3]; // Las 3 fuentes predeterminadas del juego.
    /**
     * Per-font settings, indexed by font ID 0 (title), 1 (text) or 2 (numbers).
     */
    private static final int letterSpacings[] = { 1,1,0 };
    private static final int lineHeights[] = { 12,9,10 };
    private static final String fontImageNames[] = {"typ_title.png","typ_text.png","typ_numbers.png"};
    /**
     * Indexed by character code, sized to the highest code in the charset plus one; codes in that
     * range that are not in the charset keep position 0 and width 0.
     */
    private static short charPositions[][] = new short[3][]; // Posiciones X del carácter sobre la imagen fuente del JBitmapFont de turno.
    private static byte charWidths[][] = new byte[3][]; // Anchos (en sí) del carácter sobre el JBitmapFont de turno en imagen fuente.
    private static final int spaceWidths[] = { 5,4,0 };
    private static final int lineSpacings[] = { 3,1,0 };
    private static final boolean monospaced[] = { false,false,true };
 
    public void run() {
    }
   

    public abstract void onEnter(int mode,int param);
    public abstract void onLeave();
    public abstract void onUpdate();
    public abstract void onPaint(Graphics g);
   
 
    public final void paintLoading(Graphics g) {
        // Loading text gains one dot per frame, resetting every 4 frames
        this.loadingText = (this.animStep == 0) ? GameResources.strings[20] : new StringBuffer().append(this.loadingText).append(".").toString();
        clearScreen(g, 0x2B7A1E);
        // With font 1 (line height 9) the box is 15 pixels tall, so boxY = 122 - 15 = 107 and the
        // box fills rows 107 to 121; the text top is 122 - 9 - 3 = 110, centred at x 64 by anchor
        // 17.
        int boxY = 122 - (getLineHeight(1) + 6);
        g.setColor(0x86BB71);
        g.fillRect(21, boxY, 86, getLineHeight(1) + 6);
        drawText(1, this.loadingText, 64, 122 - getLineHeight(1) - 3, 17, g);
        // When animStep returns to 0 the next frame resets the text, so at most three dots are
        // ever added.
        this.animStep = (this.animStep + 1) % 4;
    }
   

    public abstract void onResume();
 
    /**
     * A negative color skips the fill but still resets the clip to the full 128x128 screen.
     */
    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, 128, 128);
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }
 
    public static void fillScreenRgb(Graphics g, int rColor, int gColor, int bColor) {
        g.setClip(0, 0, 128, 128);
        g.setColor(rColor, gColor, bColor);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }
   
 
    public final void start() {
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
        this.counter = 0;
    }
   

    /**
     * Glyphs sit side by side in the image in charset order, so each character's X offset is the
     * sum of the widths before it. For proportional fonts map[i] is the width of charset character
     * i. Example for font 2: '0' at 0, '1' at 8, ... '9' at 72, '+' at 80.
     */
    private static void buildGlyphTable(int fontID, byte map[], String charset) {
        int glyphCount = charset.length();
        boolean isMonospaced = monospaced[fontID];
        int maxCharValue = 0;
        char currentChar;
       
        if (!isValidFont(fontID)) {
            return;
        }
       
        for (int i=0; i<glyphCount; i++) {
            if ((currentChar = charset.charAt(i)) > maxCharValue) {
                maxCharValue = currentChar;
            }
        }
       
        // For font 2 the highest code is '9' (57), so both tables get 58 entries.
        charPositions[fontID] = new short[maxCharValue + 1];
        charWidths[fontID] = new byte[maxCharValue + 1];
        short currentWidth = 0;
       
        for (int i=0; i<glyphCount; i++) {
            currentChar = charset.charAt(i);
            charPositions[fontID][currentChar] = currentWidth;
            if (!isMonospaced) {
                charWidths[fontID][currentChar] = map[i];
                currentWidth += charWidths[fontID][currentChar];
            } else {
                // Monospaced fonts use the first width for every glyph
                charWidths[fontID][currentChar] = map[0];
                currentWidth += charWidths[fontID][currentChar];
            }
        }
    }
   
 
    /**
     * The character order here must match the width table and the glyph order in the font image;
     * any other ID yields null.
     */
    private static final String getCharset(int fontID) {
        String charset = null;
        switch (fontID) {
            case 0:
                charset = "?\u00bf!\u00a1:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#\u00c1\u00c0\u00c2\u00c3\u00c4\u00c9\u00c8\u00ca\u00cb\u00cd\u00cc\u00ce\u00cf\u00d3\u00d2\u00d4\u00d5\u00d6\u00da\u00d9\u00db\u00dc\u00c7\u00d1\u00df0123456789@";
                break;
            case 1:
                charset = "?\u00bf!\u00a1:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ'/#\u00c1\u00c0\u00c2\u00c3\u00c4\u00c9\u00c8\u00ca\u00cb\u00cd\u00cc\u00ce\u00cf\u00d3\u00d2\u00d4\u00d5\u00d6\u00da\u00d9\u00db\u00dc\u00c7\u00d1\u00df0123456789@+\u00a9";
                break;
            case 2:
                charset = "0123456789+";
                break;
        }
        return charset;
    }
   
 
    private static final byte[] getCharWidthTable(int fontID) {
        byte charWidthTable[] = null;
        switch (fontID) {
            case 0:
                charWidthTable = new byte[] { 6,6,2,2,2,2,3,4,5,5,5,5,5,5,5,6,2,4,6,5,9,7,5,5,6,5,5,6,5,6,10,7,6,6,2,5,9,5,5,5,5,5,5,5,5,5,3,3,4,5,5,5,5,5,5,5,5,5,5,5,7,7,5,3,5,5,5,5,5,5,5,6,10 };
                break;
            case 1:
                charWidthTable = new byte[] { 4,4,1,1,1,1,2,3,5,5, 5,5,4,4,5,5,3,5,5,4, 5,5,5,5,5,5,5,5,5,5, 5,5,5,5,1,5,5,5,5,5, 5,5,4,4,4,4,3,3,3,3, 5,5,5,5,5,5,5,5,5,5, 5,5,5,3,5,5,5,5,5,5, 5,5,5,3,7 };
                break;
            case 2:
                charWidthTable = new byte[] { 8 };
                break;
        }
        return charWidthTable;
    }
   
 
    private static boolean isValidFont(int fontID) {
        return 0 <= fontID && fontID < 3;
    }
   

    public static boolean isLoaded(int fontID) {
        return (isValidFont(fontID) && fontImages[fontID] != null && charPositions[fontID] != null && charWidths[fontID] != null);
    }
   

    /**
     * Returns true without reloading if the font is already loaded; returns false for an invalid
     * ID or when the image resource cannot be read.
     */
    public static boolean loadFont(int fontID) {
        if (isValidFont(fontID)) {
            try {
                if (!isLoaded(fontID)) {
                    fontImages[fontID] = Image.createImage(new StringBuffer().append("/").append(fontImageNames[fontID]).toString());
                    buildGlyphTable(fontID, getCharWidthTable(fontID), getCharset(fontID));
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
   
 
    /**
     * After unloading, isLoaded is false, so drawing returns false and measuring returns 0 until
     * loadFont is called again.
     */
    public static boolean unloadFont(int fontID) {
        if (isValidFont(fontID)) {
            fontImages[fontID] = null;
            charPositions[fontID] = null;
            charWidths[fontID] = null;
            return true;
        } else {
            return false;
        }
    }
   
 
    public static int getSpaceWidth(int fontID) {
        int spaceWidth = -1;
        if (isValidFont(fontID)) {
            spaceWidth = spaceWidths[fontID];
        }
        return spaceWidth;
    }
   

    public static int getLineSpacing(int fontID) {
        int lineSpacing = -1;
        if (isValidFont(fontID)) {
            lineSpacing = lineSpacings[fontID];
        }
        return lineSpacing;
    }
   
 
    /**
     * Does a linear search of the charset string on every call, so it is called once per character
     * while drawing and measuring.
     */
    public static boolean hasGlyph(int fontID, char c) {
        return isValidFont(fontID) && (getCharset(fontID).indexOf(c) >= 0);
    }
   

    public static Image getFontImage(int fontID) {
        Image fontImage = null;
        if (isLoaded(fontID)) {
            fontImage = fontImages[fontID];
        }
        return fontImage;
    }
   
 
    /**
     * The table only spans codes up to the highest charset character, so callers check hasGlyph
     * before calling this.
     */
    public static int getCharWidth(int fontID, char c) {
        int charWidth = -1;
        if (isLoaded(fontID)) {
            charWidth = charWidths[fontID][c];
        }
        return charWidth;
    }
   
 
    public static int getCharX(int fontID, char c) {
        int charX = -1;
        if (isLoaded(fontID)) {
            charX = charPositions[fontID][c];
        }
        return charX;
    }
   
 
    public static int getLineHeight(int fontID) {
        int lineHeight = -1;
        if (isValidFont(fontID)) {
            lineHeight = lineHeights[fontID];
        }
        return lineHeight;
    }
   
 
    /**
     * Returns 0 when the font is not loaded. Example with font 1, "AB": widths 5 and 5 give 6 + 6
     * = 12.
     */
    public static int measureText(int fontID, String text) {
        int textWidth = 0;
        if (isLoaded(fontID)) {
            for (int i=0; i<text.length(); i++) {
                // Each glyph counts its width plus 1. For fonts 0 and 1 this matches drawText's
                // letter spacing of 1. For font 2 it matches its spacing of 0 plus the extra
                // pixel. A space or any character not in the charset counts the space width, as
                // drawText advances by it.
                textWidth += hasGlyph(fontID, text.charAt(i)) ? getCharWidth(fontID, text.charAt(i)) + 1 : getSpaceWidth(fontID);
            }
        }
        return textWidth;
    }
   

    /**
     * Breaks text into lines whose measured width, counting a space after every word, fits
     * maxLineWidth. Returns null for an invalid ID and a single empty line for empty text. Each
     * returned line keeps a trailing space.
     */
    public static String[] wrapText(int fontID, String text, int maxLineWidth) {
        if (isValidFont(fontID)) {
            if (text.length() == 0) {
                return new String[] {""};
            }
           
            Vector words = new Vector();
            int wordStartIndex = 0, lastIndex = 0;
           
            // Split the text into words at each space
            while (wordStartIndex < text.length() && lastIndex != -1) {
                if ((lastIndex = text.indexOf(' ', wordStartIndex)) != -1) {
                    words.addElement(text.substring(wordStartIndex, lastIndex));
                    wordStartIndex = lastIndex + 1;
                } else {
                    words.addElement(text.substring(wordStartIndex, text.length()));
                }
            }
            int currentLine = 0;
            int currentLineWidth = 0;
            // Each word starts at most one new line, so the word count bounds the number of lines.
            String[] lines = new String[words.size()];
            for (int i = 0; i<words.size(); i++) {
                if (lines[currentLine] == null) {
                    lines[currentLine] = "";
                }
                String word = (String) words.elementAt(i);
                currentLineWidth += measureText(fontID, word) + getSpaceWidth(fontID);
                // A word ending in '\n' followed by the appended space forces the next word onto a
                // new line. Example with font 1, limit 30, "AB AB": the first word makes 12 + 4 =
                // 16, the second 32 > 30, so it wraps.
                if (currentLineWidth > maxLineWidth || lines[currentLine].endsWith("\n ")) {
                    // An empty line is reused rather than skipped, so a single word wider than the
                    // limit still occupies one line.
                    if (!lines[currentLine].equals("")) {
                        currentLine++;
                    }
                    currentLineWidth = measureText(fontID, word) + getSpaceWidth(fontID);
                    lines[currentLine] = new StringBuffer().append(word).append(" ").toString();
                } else {
                    lines[currentLine] = new StringBuffer().append(lines[currentLine]).append(word).append(" ").toString();
                }
            }
            String[] result = new String[currentLine + 1];
            System.arraycopy(lines, 0, result, 0, currentLine + 1);
            words.setSize(0);
            return result;
        }
        return null;
    }
   
 
    /**
     * Anchor bits follow the MIDP Graphics constants: 32 bottom, 2 vertical centre, 8 right, 1
     * horizontal centre. Each line is then drawn top-left (20) at the adjusted point.
     */
    public static boolean drawLines(int fontID, String[] lines, int linesX, int linesY, int startLine, int maxLines, int anchor, Graphics g) {
        if (isLoaded(fontID)) {
            // The block height uses maxLines, not the actual line count. Example with font 1 and 3
            // lines: 3*9 + 2*1 = 29.
            int totalHeight = maxLines * getLineHeight(fontID) + (maxLines - 1) * getLineSpacing(fontID);
            if ((anchor & 32) != 0) {
                linesY -= totalHeight;
            } else if ((anchor & 2) != 0) {
                linesY -= totalHeight / 2;
            }
            int currentY = linesY;
            int currentX = linesX;
            for (int line = startLine; line < lines.length && line < (startLine + maxLines); line++){
                // Horizontal alignment is worked out per line, from each line's own measured
                // width.
                if ((anchor & 8) != 0) {
                    currentX -= measureText(fontID, lines[line]);
                } else if ((anchor & 1) != 0) {
                    currentX -= measureText(fontID, lines[line]) / 2;
                }
                drawText(fontID, lines[line], currentX, currentY, 20, g);
                // X is reset so the next line's offset does not build on this one.
                currentX = linesX;
                currentY += getLineHeight(fontID) + getLineSpacing(fontID);
            }
            return true;
        }
        return false;
    }
   
 
    /**
     * Saves the caller's clip and restores it after the glyph loop, because every glyph replaces
     * the clip with its own cell. Vertical anchoring uses one line height; bits other than bottom,
     * vertical centre, right and horizontal centre are treated as top-left.
     */
    public static boolean drawText(int fontID, String drawStr, int x, int y, int anchor, Graphics g) {
        if (!isLoaded(fontID)) {
            return false;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if ((anchor & 32) != 0) {
            y -= getLineHeight(fontID);
        } else if ((anchor & 2) != 0) {
            y -= getLineHeight(fontID) / 2;
        }
        if ((anchor & 8) != 0) {
            x -= measureText(fontID, drawStr);
        } else if ((anchor & 1) != 0) {
            x -= measureText(fontID, drawStr) / 2;
        }
        for (int i=0; i<drawStr.length(); i++) {
            char c = drawStr.charAt(i);
            if (hasGlyph(fontID, c)) {
                g.setClip(x, y, getCharWidth(fontID, c), getLineHeight(fontID));
                // The strip is shifted left by the glyph's X offset, so only that glyph falls
                // inside the clip.
                g.drawImage(getFontImage(fontID), x-getCharX(fontID, c), y, 20);
                x += getCharWidth(fontID, c) + getLetterSpacing(fontID);
                // Font 2 advances one extra pixel, giving a stride of 8 + 0 + 1 = 9, the same
                // amount measureText counts.
                if (fontID == 2) {
                    x++;
                }
            } else {
                // Spaces and characters missing from the charset only advance by the space width,
                // which is 0 for font 2.
                x += getSpaceWidth(fontID);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }
   

    public static int getLetterSpacing(int fontID) {
        int letterSpacing = -1;
        if (isValidFont(fontID)) {
            letterSpacing = letterSpacings[fontID];
        }
        return letterSpacing;
    }
}
