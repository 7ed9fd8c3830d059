/*
 * Drives a set of menu and info screens laid out for a 128-pixel-wide display, choosing behaviour
 * by the screen id passed to onEnter. onEnter loads fonts, images and per-screen state. onUpdate
 * advances the blink and frame counters, reads key bits and either requests a screen switch or
 * scrolls. onPaint draws from that state, and onLeave releases it again. Screen 1 moves to 2 after
 * 15 updates, screen 2 moves to 3 on any key, screen 6 lists score strings, and screens 18 to 21
 * share a panel with a scroll thumb and arrows: text pages scroll one wrapped line at a time, and
 * screen 20 scrolls two icon entries at a time.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 extends BitmapFontScreen {

    /**
     * Selects which per-screen branch applies in onEnter, onUpdate, onPaint and the scroll
     * helpers.
     */
    private int screenId;
    /**
     * Counts updates between blink toggles and is reset to 0 at each toggle, so between updates it
     * stays in 0 to 4.
     */
    private int blinkCounter = 0;
    /**
     * Counts updates on screen 1 and returns to 0 each time it reaches 15.
     */
    private int frameCounter;

    private BvgAnimation backMenu;
    private Image titleImage;
    private Image iconSheet;
    private Image arrowImage;

    /**
     * Panel rectangle as x, y, width, height. The wrap widths in setLines and loadMenuItems are
     * derived from it, with text starting at x 12, 3 pixels inside its left edge.
     */
    private final int[] panelBounds = {9, 51, 106, 61};
    /**
     * Top of the scroll thumb, kept between 40 and 116 minus the thumb height, which is the span
     * of the track drawn in paintList.
     */
    private int thumbY = 40;
    private boolean blinkOn;

    private String[][] menuItems;
    /**
     * Six level-text indices, one for each slot of the six-entry menuItems array.
     */
    private static int[] menuIndices = {0, 1, 2, 3, 4, 5};

    private String[] lines;
    /**
     * Number of wrapped lines shown at once on a text page.
     */
    private int pageSize;
    /**
     * On text pages this is the largest scrollOffset, which is lines minus pageSize. On screen 20
     * it is the last page index, 2.
     */
    private int pageCount;
    /**
     * Moves in step with scrollOffset and drives the arrows and the thumb position.
     */
    private int pageIndex;
    /**
     * First visible line on text pages, or first visible entry on screen 20, where it moves by 2.
     */
    private int scrollOffset;

    public final void onEnter(int screenId, int arg) {
        // Raising active makes onUpdate and onPaint return early while resources are being
        // replaced, so no frame sees half-loaded fields. It is cleared at the end.
        super.active = true;
        blinkOn = false;
        this.screenId = screenId;
        this.scrollOffset = 0;
        
        // Both fonts are loaded here and unloaded in reverse order in onLeave.
        BitmapFontScreen.loadFont(0);
        BitmapFontScreen.loadFont(1);
        
        backMenu = new BvgAnimation("back_menu.bvg");
        new BvgAnimation("softkey.bvg");
        
        iconSheet = GameResources.getImage(22);
        arrowImage = GameResources.getImage(27);

        switch (screenId) {
            case 1:
                titleImage = GameResources.loadImage(0);
                break;
                
            case 2:
                backMenu = new BvgAnimation("back_menu.bvg");
                MIDletController.getSoundPlayer().playTrack(0);
                break;
                
            case 3:
                MIDletController.getInstance().canvas.showHudMessage(1);
                break;
                
            case 4:
                MIDletController.getInstance().canvas.showHudMessage(7);
                break;
                
            case 5:
                MIDletController.getInstance().canvas.showHudMessage(2);
                break;
                
            case 6:
                this.lines = GameResources.getScoreStrings();
                // Integer count of font-0 lines that fit in 41 pixels. With a 10-pixel line height
                // that is 4, and 9 score strings then give pageCount 2.
                this.pageSize = 41 / BitmapFontScreen.getLineHeight(0);
                this.pageCount = lines.length / pageSize;
                MIDletController.getInstance().canvas.showHudMessage(8);
                break;
                
            case 7:
                MIDletController.getInstance().canvas.showHudMessage(0);
                break;
                
            // scrollable text pages
            case 18:
                // The wrapped lines must exist before initPaging runs, because it derives
                // pageCount from lines.length.
                setLines(GameResources.getHelpTexts());
                initPaging(6);
                MIDletController.getInstance().canvas.showHudMessage(11);
                break;
                
            case 19:
                setLines(GameResources.getCreditsTexts());
                initPaging(6);
                MIDletController.getInstance().canvas.showHudMessage(12);
                break;
                
            case 20:
                loadMenuItems();
                initPaging(6);
                MIDletController.getInstance().canvas.showHudMessage(13);
                break;
                
            case 21:
                setLines(GameResources.getAboutTexts());
                initPaging(6);
                MIDletController.getInstance().canvas.showHudMessage(14);
                break;
                
            default:
                break;
        }
        super.active = false;
    }
    
    /**
     * Releases what onEnter loaded. It drops the image, animation and text references, unloads
     * both fonts in reverse load order, then clears the image cache and requests a collection.
     */
    public final void onLeave() {
        backMenu = null;
        iconSheet = null;
        arrowImage = null;
        titleImage = null;
        lines = null;
        menuItems = null;
        
        BitmapFontScreen.unloadFont(1);
        BitmapFontScreen.unloadFont(0);
        GameResources.clearImageCache();
        GameResources.collectGarbage();
    }

    public final void onUpdate() {
        if (active) return;

        // blinkOn flips on every fifth update, so the button on screen 2 shows for five updates
        // and hides for five.
        blinkCounter++;
        if (blinkCounter % 5 == 0) {
            blinkOn = !blinkOn;
            blinkCounter = 0;
        }

        int keys = MIDletController.getInstance().canvas.getKeyBits(false);
        
        // Screen 2 switches to screen 3 on any nonzero key bits. Screen 1 switches to screen 2
        // after 15 updates, whatever the keys.
        if (screenId == 2) {
            if (keys != 0) {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 3, -1, true, false);
            }
        } else if (screenId == 1) {
            frameCounter++;
            if (frameCounter % 15 == 0) {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 2, -1, true, false);
                frameCounter = 0;
            }
        } else if (screenId == 18 ||
                   screenId == 19 ||
                   screenId == 20 ||
                   screenId == 21) {
            scrollByKeys(keys);
        }
    }

    public final void onPaint(Graphics g) {
        if (active) return;

        // Every frame starts on a white background, since 16777215 is 0xFFFFFF.
        BitmapFontScreen.clearScreen(g, 16777215);

        if (screenId == 2) {
            backMenu.setFrame(0);
            backMenu.draw(g);
            
            String btnText;
            if (blinkOn) {
                btnText = GameResources.strings[5];
                // The button sits 10 pixels above the bottom text row. With a 12-pixel line
                // height, y is 128 - 12 - 10 = 106, and the fill extends 2 pixels past the text on
                // each side. Anchor 17 centres the text on x 64.
                int y = 128 - BitmapFontScreen.getLineHeight(1) - 10;
                int textWidth = BitmapFontScreen.measureText(1, btnText);
                int x = (128 - textWidth) / 2;
                g.setColor(8829809);
                int padding = 2;
                g.fillRect(x - padding, y, textWidth + padding * 2, BitmapFontScreen.getLineHeight(1));
                BitmapFontScreen.drawText(1, btnText, 64, y, 17, g);
            }
            
            btnText = GameResources.strings[31];
            // Right-aligns the second label 2 pixels from the right edge on the last text row.
            // Anchor 20 places the top-left corner, so the text width is subtracted first.
            BitmapFontScreen.drawText(1, btnText,
                    128 - BitmapFontScreen.measureText(1, btnText) - 2,
                    128 - BitmapFontScreen.getLineHeight(1),
                    20, g);
        } else if (screenId == 1) {
            // Anchor 3 centres the title image on (64, 64).
            g.drawImage(titleImage, 64, 64, 3);
        } else if (screenId == 18 ||
                   screenId == 19 ||
                   screenId == 20 ||
                   screenId == 21) {
            backMenu.setFrame(1);
            backMenu.draw(g);
            paintList(g);
        } else if (screenId == 6) {
            backMenu.setFrame(1);
            backMenu.draw(g);
            int y = 52;
            int step = 0;
            // Screen 6 draws every score line without paging, each one line height plus 1 pixel
            // below the last.
            for (int i = 0; i < lines.length; i++) {
                BitmapFontScreen.drawText(0, lines[i], 64, y + step, 17, g);
                step += BitmapFontScreen.getLineHeight(0) + 1;
            }
        } else if (screenId == 3 ||
                   screenId == 4 ||
                   screenId == 5 ||
                   screenId == 7) {
            backMenu.setFrame(1);
            backMenu.draw(g);
        }
    }

    /**
     * Draws the shared panel for screens 18 to 21 in this order: filled background, scroll track,
     * an optional thumb, the arrows, then the visible slice of text or entries.
     */
    private void paintList(Graphics g) {
        boolean hasScroll = false;

        g.setColor(8829809);
        g.fillRect(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);

        if (screenId == 19 ||
            screenId == 18 ||
            screenId == 21) {
            // Text pages show a thumb only when the wrapped lines exceed one page. Screen 20
            // always shows one.
            hasScroll = lines.length > pageSize;
        } else if (screenId == 20) {
            hasScroll = true;
        }

        g.setColor(16777215);
        // One-pixel track at x 122 running from y 40 to 116, the range thumbY is kept within.
        g.fillRect(122, 40, 1, 76);

        if (hasScroll) {
            // The thumb is the seventh of eight equal-width cells in iconSheet, drawn at x 117.
            int imgW = iconSheet.getWidth() / 8;
            GameResources.drawImageRegion(g, iconSheet, 6 * imgW, 0, imgW, iconSheet.getHeight(),
                    0, 117, thumbY, 20);
        }

        paintArrows(g);

        int y;
        int k;
        if (screenId == 19 || 
            screenId == 18 || 
            screenId == 21) {
            y = 52;
            BitmapFontScreen.drawLines(1, lines, 12, y, scrollOffset, pageSize, 20, g);
        } else if (screenId == 20) {
            y = 52;
            // Draws entries scrollOffset and scrollOffset + 1. With scrollOffset at 0, 2 or 4 this
            // covers all six menuItems. Each icon is the 11-pixel cell at k * 11, and the next
            // entry starts below the taller of the text or icon, plus the line spacing and 2
            // pixels.
            k = scrollOffset;
            for (; k < 2 + scrollOffset; k++) {
                GameResources.drawImageRegion(g, iconSheet, k * 11, 0, 11, 11,
                        0, 14, y, 20);
                BitmapFontScreen.drawLines(1, menuItems[k], 29, y, 0, menuItems[k].length, 20, g);
                y += itemHeight(k) + menuItems[k].length * BitmapFontScreen.getLineSpacing(1) + 2;
            }
        }
    }

    /**
     * Centres two arrows side by side at y 115. With 8-pixel-wide arrows, startX is (128 - 16) / 2
     * = 56. The down arrow uses transform 0 and the up arrow uses transform 1 on the same region,
     * and each is drawn only while a page lies in its direction.
     */
    private void paintArrows(Graphics g) {
        boolean hasDown = false;
        boolean hasUp = false;
        int gap = arrowImage.getWidth();
        int startX = (128 - 2 * gap) / 2;

        if (screenId == 19 ||
            screenId == 18 ||
            screenId == 21) {
            hasDown = pageIndex < pageCount;
            hasUp = pageIndex > 0;
        } else if (screenId == 20) {
            hasDown = pageIndex < pageCount;
            hasUp = pageIndex > 0;
        }

        if (hasDown) {
            GameResources.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
                    0, startX, 115, 20);
        }
        if (hasUp) {
            GameResources.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
                    1, startX + arrowImage.getWidth(), 115, 20);
        }
    }

    /**
     * Restarts track 0 when returning to screen 2, the same track onEnter starts there.
     */
    public final void onResume() {
        if (screenId == 2) {
            MIDletController.getSoundPlayer().playTrack(0);
        }
    }

    /**
     * Bit 0x40 scrolls down and bit 2 scrolls up. These equal the MIDP GameCanvas DOWN_PRESSED and
     * UP_PRESSED values. When both bits are set, only the down scroll is handled.
     */
    private void scrollByKeys(int keyBits) {
        if ((keyBits & 0x40) != 0) {
            scrollDown();
        } else if ((keyBits & 2) != 0) {
            scrollUp();
        }
    }

    private void scrollDown() {
        boolean scrolled = false;

        if (screenId == 19 ||
            screenId == 18 ||
            screenId == 21) {
            // Moves one line per step until the last page is fully in view. With 20 lines and
            // pageSize 6, scrollOffset stops at 14, which equals pageCount.
            if (scrollOffset + 1 <= lines.length - this.pageSize) {
                scrollOffset++;
                pageIndex++;
                scrolled = true;
            }
        } else if (screenId == 20 && pageIndex < pageCount) {
            scrollOffset += 2;
            pageIndex++;
            scrolled = true;
        }

        if (scrolled) {
            // Places the thumb in proportion to pageIndex / pageCount. With pageCount 14 and a
            // 12-pixel thumb, pageIndex 7 gives 40 + 7 * 64 / 14 = 72. The clamp keeps the thumb's
            // bottom at 116 or above the top of it.
            thumbY = 40 + pageIndex * (76 - iconSheet.getHeight()) / this.pageCount;
            if (thumbY + iconSheet.getHeight() >= 116) {
                thumbY = 116 - iconSheet.getHeight();
            }
        }
    }

    private void scrollUp() {
        boolean scrolled = false;

        if (screenId == 19 ||
            screenId == 18 ||
            screenId == 21) {
            if (scrollOffset - 1 >= 0) {
                scrollOffset--;
                pageIndex--;
                scrolled = true;
            }
        } else if (screenId == 20 && pageIndex > 0) {
            scrollOffset -= 2;
            pageIndex--;
            scrolled = true;
        }

        if (scrolled) {
            thumbY = 40 + pageIndex * (76 - iconSheet.getHeight()) / this.pageCount;
            // Keeps the thumb from rising above the top of the track.
            if (thumbY <= 40) {
                thumbY = 40;
            }
        }
    }

    /**
     * Wraps each source text to 106 - 2 * (12 - 9) = 100 pixels and joins all wrapped lines into
     * one array, keeping source order. A first pass counts the lines so the result can be
     * allocated at its exact size.
     */
    private void setLines(String[] sourceTexts) {
        Vector allLines = new Vector();
        int totalCount = 0;
        
        for (int i = 0; i < sourceTexts.length; i++) {
            int maxWidth = panelBounds[2] - 2 * (12 - panelBounds[0]);

            String[] wrapped = BitmapFontScreen.wrapText(1, sourceTexts[i], maxWidth);
            totalCount += wrapped.length;
            allLines.addElement(wrapped);
        }

        String[] result = new String[totalCount];
        int offset = 0;

        for (int i = 0; i < allLines.size(); i++) {
            String[] chunk = (String[]) allLines.elementAt(i);
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }

        lines = result;
    }

    /**
     * Resets the scroll state, and lines must already be set for text pages. If the text fits on
     * one page, pageCount is 0 or negative, so hasDown stays false and scrollDown never moves.
     */
    private void initPaging(int pageSize) {
        scrollOffset = 0;
        pageIndex = 0;
        this.pageSize = pageSize;
        thumbY = 40;

        if (screenId == 18 ||
            screenId == 19 ||
            screenId == 21) {
            pageCount = lines.length - this.pageSize;
        } else if (screenId == 20) {
            pageCount = 2;
        }
    }

    /**
     * Wraps each level text to 106 - 11 - 4 - 6 = 85 pixels, reusing the array if it is already
     * allocated.
     */
    private void loadMenuItems() {
        if (menuItems == null) {
            menuItems = new String[6][];
        }

        for (int i = 0; i < menuIndices.length; i++) {
            String text = GameResources.getLevelText(menuIndices[i]);
            // leaves room for the 11px icon beside each entry
            int maxWidth = panelBounds[2] - 11 - 4 - 2 * (12 - panelBounds[0]);
            menuItems[i] = BitmapFontScreen.wrapText(1, text, maxWidth);
        }
    }

    /**
     * An entry is as tall as its wrapped text, but at least 11 pixels so that a one-line entry
     * still covers the height of its icon.
     */
    private int itemHeight(int index) {
        int height = menuItems[index].length * BitmapFontScreen.getLineHeight(1);
        return Math.max(height, 11);
    }
}
