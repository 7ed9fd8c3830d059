/*
 * Draws and drives a set of on-screen menus. setState picks, for a numbered menu state, the header
 * and footer text, the list of item ids, the fonts, and the two softkey labels or images. Item ids
 * are also indices into labels and action codes, so handleKeys turns a cursor move, the fire bit
 * or a softkey bit into dispatchAction, which toggles sound, quits, or asks the canvas to switch
 * screens. paint draws the optional highlight box, the header, the footer, a vertically centred
 * item list with an animated cursor, and then the softkeys. Selection is kept per state in
 * selectedIndices, and only setStateAndHighlight runs layoutItems to size the highlight box.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
{
    private Image rightImage;
    /**
     * Display text for each action id. Item arrays, softkey indices and dispatchAction cases all
     * use these positions, so entries must not be reordered. Entry 2 is rebuilt by refreshLabels,
     * and entry 6 is empty, which paintSoftkeys treats as no softkey.
     */
    private final String[] labels;
    /**
     * Item id lists, one for each menu that shows a list. setState points currentItems at one of
     * them, and each id is both a labels index and an action for dispatchAction.
     */
    private final int[] soundItems;
    private final int[] quitItems;
    private final int[] exitItems;
    private final int[] mainMenuItems;
    private final int[] gameOverItems;
    private final int[] pauseItems;
    private final int[] moreItems;
    /**
     * Selected row for each menu state, indexed by menuState. It is read only while currentItems
     * is non-null. States 0, 2, 3 and 4 reset their slot in setState, while states 1, 5 and 7 keep
     * the last choice.
     */
    private int[] selectedIndices;
    private String headerText;
    /**
     * Font ids passed to BitmapFontScreen. setState resets all four to 1 and sets some to 0 for
     * each state. selectedFont only enters the padding sum in layoutItems.
     */
    private int headerFont;
    private int footerFont;
    private int itemFont;
    private int selectedFont;
    private String footerText;
    /**
     * Item list of the current state, or null when the state shows no list. Every cursor, fire and
     * item-drawing path checks for null first.
     */
    private int[] currentItems;
    /**
     * Label indices of the left and right softkeys. Their text is drawn from labels, and the index
     * is passed to dispatchAction when the matching key bit is set.
     */
    private int leftLabelIndex;
    private int rightLabelIndex;
    private int menuState;
    /**
     * Highlight box geometry, filled in by layoutItems and drawn by paintMenu only while
     * highlightVisible is true.
     */
    private boolean highlightVisible;
    private int highlightX;
    private int highlightY;
    private int contentHeight;
    private Image cursorImage;
    private int cursorFrame;
    private BvgAnimation softkeys;
    private Image leftImage;
    
    public Hud() {
        this.labels = new String[] { GameResources.strings[4], GameResources.strings[6], GameResources.strings[7] + ": ", GameResources.strings[15], GameResources.strings[19], GameResources.strings[21], "", GameResources.strings[12], GameResources.strings[13], GameResources.strings[14], GameResources.strings[2], GameResources.strings[2], GameResources.strings[3], GameResources.strings[3], GameResources.strings[17], GameResources.strings[18], GameResources.strings[8], GameResources.strings[9], GameResources.strings[16], GameResources.strings[16], GameResources.strings[13], GameResources.strings[13], GameResources.strings[39], GameResources.strings[40], GameResources.strings[41], GameResources.strings[42] };
        this.soundItems = new int[] { 16, 17 };
        this.quitItems = new int[] { 11, 13 };
        this.exitItems = new int[] { 10, 12 };
        this.mainMenuItems = new int[] { 0, 1, 2, 3 };
        this.gameOverItems = new int[] { 5, 20 };
        this.pauseItems = new int[] { 4, 2, 8 };
        this.moreItems = new int[] { 22, 23, 24, 25 };
        this.selectedIndices = new int[14];
        // The softkey backdrop animation uses frame 0 for the left key and frame 1 for the right.
        this.softkeys = new BvgAnimation("softkey.bvg");
        // paintItemList and layoutItems both treat cursorImage as eight equal-width columns.
        this.cursorImage = GameResources.getImage(22);
        this.cursorFrame = 0;
        this.highlightVisible = false;
        this.highlightX = 0;
        this.highlightY = 0;
    }
    
    /**
     * setState clears highlightVisible, so the flag is set afterwards. layoutItems then sizes the
     * box from the new header, footer and items, which setState alone never does.
     */
    public final void setStateAndHighlight(final int state, final boolean highlight) {
        this.setState(state);
        this.highlightVisible = highlight;
        this.layoutItems();
    }
    
    /**
     * Each call first resets the fonts to 1, clears both softkey images and turns the highlight
     * off, so each case only sets what differs from those defaults.
     */
    public final void setState(final int menuState) {
        this.menuState = menuState;
        this.highlightVisible = false;
        this.headerFont = 1;
        this.footerFont = 1;
        this.itemFont = 1;
        this.selectedFont = 1;
        this.rightImage = null;
        this.leftImage = null;
        switch (this.menuState) {
            case 0: {
                // Resets the selection to the first row each time this state is entered.
                this.selectedIndices[0] = 0;
                this.headerFont = 0;
                this.footerFont = 0;
                this.itemFont = 0;
                this.headerText = GameResources.strings[7];
                this.footerText = GameResources.strings[0];
                this.currentItems = this.soundItems;
                this.leftLabelIndex = 9;
                this.rightLabelIndex = 6;
                break;
            }
            // This state has no selectedIndices reset, so returning to this menu keeps the last
            // selected row.
            case 1: {
                this.headerFont = 0;
                this.footerFont = 0;
                this.itemFont = 0;
                this.headerText = GameResources.strings[1];
                this.footerText = null;
                this.currentItems = this.mainMenuItems;
                this.leftLabelIndex = 9;
                this.rightLabelIndex = 7;
                // mainMenuItems holds item 2, whose text gets its on/off suffix only from
                // refreshLabels.
                this.refreshLabels();
                break;
            }
            case 2: {
                this.selectedIndices[2] = 0;
                this.headerFont = 0;
                this.footerFont = 0;
                this.itemFont = 0;
                this.headerText = GameResources.strings[10];
                this.footerText = null;
                this.currentItems = this.exitItems;
                this.leftLabelIndex = 9;
                this.rightLabelIndex = 6;
                break;
            }
            case 3: {
                this.selectedIndices[3] = 0;
                this.headerText = null;
                this.footerText = GameResources.strings[11];
                this.currentItems = this.quitItems;
                this.leftLabelIndex = 9;
                this.rightLabelIndex = 6;
                break;
            }
            case 4: {
                this.selectedIndices[4] = 0;
                this.headerText = null;
                this.footerText = null;
                this.currentItems = this.pauseItems;
                this.leftLabelIndex = 9;
                this.rightLabelIndex = 6;
                this.refreshLabels();
                break;
            }
            case 5: {
                this.headerText = null;
                this.footerText = null;
                this.currentItems = this.gameOverItems;
                this.leftLabelIndex = 9;
                this.rightLabelIndex = 6;
                break;
            }
            // State 6 has no list. Its left softkey uses the empty label 6, so nothing is drawn
            // there, while the right side shows an image instead of text.
            case 6: {
                this.headerText = null;
                this.footerText = null;
                this.currentItems = null;
                this.leftLabelIndex = 6;
                this.rightLabelIndex = 15;
                this.rightImage = GameResources.getImage(34);
                this.leftImage = null;
                break;
            }
            case 7: {
                this.headerFont = 0;
                this.itemFont = 0;
                this.headerText = GameResources.strings[15];
                this.footerText = null;
                this.currentItems = this.moreItems;
                this.leftLabelIndex = 9;
                this.rightLabelIndex = 14;
                break;
            }
            case 8: {
                this.headerFont = 0;
                this.headerText = GameResources.strings[6];
                this.footerText = null;
                this.currentItems = null;
                this.leftLabelIndex = 19;
                this.rightLabelIndex = 6;
                break;
            }
            case 9: {
                this.headerText = null;
                this.footerText = null;
                this.currentItems = null;
                this.leftLabelIndex = 18;
                this.rightLabelIndex = 6;
                break;
            }
            // States 11 to 14 each show only a header, with right softkey 14, for which
            // dispatchAction calls popQueuedScreen on the canvas.
            case 11: {
                this.headerFont = 0;
                this.headerText = GameResources.strings[39];
                this.footerText = null;
                this.currentItems = null;
                this.leftLabelIndex = 6;
                this.rightLabelIndex = 14;
                break;
            }
            case 12: {
                this.headerFont = 0;
                this.headerText = GameResources.strings[40];
                this.footerText = null;
                this.currentItems = null;
                this.leftLabelIndex = 6;
                this.rightLabelIndex = 14;
                break;
            }
            case 13: {
                this.headerFont = 0;
                this.headerText = GameResources.strings[41];
                this.footerText = null;
                this.currentItems = null;
                this.leftLabelIndex = 6;
                this.rightLabelIndex = 14;
                break;
            }
            case 14: {
                this.headerFont = 0;
                this.headerText = GameResources.strings[42];
                this.footerText = null;
                this.currentItems = null;
                this.leftLabelIndex = 6;
                this.rightLabelIndex = 14;
                break;
            }
        }
    }
    
    /**
     * Polls the key bits once per call. Up, down and fire are exclusive and checked in that order,
     * but the softkey test is separate, so fire and a softkey in the same poll both dispatch. Fire
     * sends the selected item's id, and the softkeys send their label index.
     */
    public final void handleKeys() {
        int keys = MIDletController.getInstance().canvas.getKeyBits(false);
        if ((keys & 0x2) != 0x0) {
            this.moveCursorUp();
        }
        else if ((keys & 0x40) != 0x0) {
            this.moveCursorDown();
        }
        else if ((keys & 0x100) != 0x0 && this.currentItems != null) {
            this.dispatchAction(this.currentItems[this.selectedIndices[this.menuState]]);
        }
        if ((keys & 0x4000) != 0x0) {
            this.dispatchAction(this.leftLabelIndex);
        }
        else if ((keys & 0x1000) != 0x0) {
            this.dispatchAction(this.rightLabelIndex);
        }
    }
    
    /**
     * Wraps from the first row to the last. With pauseItems (3 rows), index 0 becomes -1 and then
     * 2.
     */
    private void moveCursorUp() {
        if (this.currentItems == null) {
            return;
        }
        --this.selectedIndices[this.menuState];
        if (this.selectedIndices[this.menuState] < 0) {
            this.selectedIndices[this.menuState] = this.currentItems.length - 1;
        }
    }
    
    /**
     * Wraps from the last row to the first. With pauseItems, index 2 becomes 3, which exceeds 2,
     * so it returns to 0.
     */
    private void moveCursorDown() {
        if (this.currentItems == null) {
            return;
        }
        ++this.selectedIndices[this.menuState];
        if (this.selectedIndices[this.menuState] > this.currentItems.length - 1) {
            this.selectedIndices[this.menuState] = 0;
        }
    }
    
    /**
     * The menu is painted before the softkeys, so softkey art lies on top of any overlapping menu
     * pixels.
     */
    public final void paint(final Graphics graphics) {
        this.paintMenu(graphics);
        this.paintSoftkeys(graphics);
    }
    
    /**
     * Each side draws its image if one is set, otherwise its label over the softkey backdrop
     * frame. Label index 6, the empty label, suppresses that side completely.
     */
    private void paintSoftkeys(final Graphics graphics) {
        if (this.leftImage != null) {
            GameResources.drawImageRegion(graphics, this.leftImage, 0, 0, this.leftImage.getWidth(), this.leftImage.getHeight(), 0, 5, 5, 36);
        }
        else if (this.leftLabelIndex != 6) {
            this.softkeys.setFrame(0);
            this.softkeys.draw(graphics);
            BitmapFontScreen.drawText(1, this.labels[this.leftLabelIndex], 2, 126, 36, graphics);
        }
        if (this.rightImage != null) {
            GameResources.drawImageRegion(graphics, this.rightImage, 0, 0, this.rightImage.getWidth(), this.rightImage.getHeight(), 0, 123, 123, 40);
        }
        else if (this.rightLabelIndex != 6) {
            this.softkeys.setFrame(1);
            this.softkeys.draw(graphics);
            BitmapFontScreen.drawText(1, this.labels[this.rightLabelIndex], 126, 126, 40, graphics);
        }
    }
    
    /**
     * y tracks the bottom of the last text row so the item list starts below it. A footer at 64
     * replaces the header's y.
     */
    private void paintMenu(final Graphics graphics) {
        int y = 0;
        // Two fills, the second inset by one pixel on each side, give a one-pixel border. Both
        // extend up by half the cursor height and stay centred because their width is 128 minus
        // twice the left edge. For example, highlightX 21 gives an outer box from x 19, 90 wide.
        if (this.highlightVisible) {
            graphics.setColor(604416);
            graphics.fillRect(this.highlightX - 2, this.highlightY - 2 - this.cursorImage.getHeight() / 2, 128 - 2 * (this.highlightX - 2), this.contentHeight + 4 + this.cursorImage.getHeight() / 2);
            graphics.setColor(8829809);
            graphics.fillRect(this.highlightX - 1, this.highlightY - 1 - this.cursorImage.getHeight() / 2, 128 - 2 * (this.highlightX - 1), this.contentHeight + 2 + this.cursorImage.getHeight() / 2);
        }
        if (this.headerText != null) {
            BitmapFontScreen.drawText(this.headerFont, this.headerText, 64, 33, 17, graphics);
            y = 33 + BitmapFontScreen.getLineHeight(this.headerFont);
        }
        if (this.footerText != null) {
            BitmapFontScreen.drawText(this.footerFont, this.footerText, 64, 64, 17, graphics);
            y = 64 + BitmapFontScreen.getLineHeight(this.footerFont);
        }
        if (this.currentItems != null) {
            // Centres the list in the space left below y, counting one pixel between rows and two
            // spare pixels. For instance, with y 45 and four rows of height 12, (128-45-3-48-2)/2
            // = 15, so the list starts at 60. If padding is below 1, the list starts one pixel
            // below y.
            final int padding = (128 - y - 1 * (this.currentItems.length - 1) - BitmapFontScreen.getLineHeight(this.itemFont) * this.currentItems.length - 2) / 2;
            if (padding < 1) {
                ++y;
            }
            else {
                y += padding;
            }
            this.paintItemList(y, graphics);
        }
    }
    
    /**
     * After the increment, cursorFrame runs 1, 2, 3, 4, 0, 1 and so on. The result is 2 when it is
     * 0 or 1 and 0 otherwise, so of each five calls two return 2 and three return 0. It advances
     * once per paint of the selected row, so the animation speed follows the paint rate.
     */
    private int nextCursorFrame() {
        ++this.cursorFrame;
        if (this.cursorFrame > 4) {
            this.cursorFrame = 0;
        }
        int frame;
        if (this.cursorFrame > 1) {
            frame = 0;
        }
        else {
            frame = 2;
        }
        return frame;
    }
    
    /**
     * Draws each item centred at x 64 with one pixel between rows, and the cursor beside the
     * selected row.
     */
    private void paintItemList(int y, final Graphics graphics) {
        if (this.currentItems == null) {
            return;
        }
        for (int i = 0; i < this.currentItems.length; ++i) {
            BitmapFontScreen.drawText(this.itemFont, this.labels[this.currentItems[i]], 64, y, 3, graphics);
            if (i == this.selectedIndices[this.menuState]) {
                // (128 - width)/2 is where centred text starts, and subtracting 6 before halving
                // places the cursor 3 pixels to its left. With a 40-pixel label, the text starts
                // at 44 and the cursor at 41.
                final int cursorX = (128 - BitmapFontScreen.measureText(this.itemFont, this.labels[this.currentItems[i]]) - 6) / 2;
                // Draws only the seventh of eight equal-width columns of cursorImage, at offset
                // width/8*6 with width width/8.
                GameResources.drawImageRegion(graphics, this.cursorImage, this.cursorImage.getWidth() / 8 * 6, 0, this.cursorImage.getWidth() / 8, this.cursorImage.getHeight(), this.nextCursorFrame(), cursorX, y, 10);
            }
            y += 1 + BitmapFontScreen.getLineHeight(this.itemFont);
        }
    }
    
    /**
     * Rewrites label 2 as its prefix plus one of two state texts according to
     * GameResources.isSoundEnabled().
     */
    private void refreshLabels() {
        // Runs whenever the sound setting changes and when states 1 and 4 open, so the shown label
        // matches the current setting.
        if (GameResources.isSoundEnabled()) {
            this.labels[2] = GameResources.strings[7] + ": " + GameResources.strings[8];
        }
        else {
            this.labels[2] = GameResources.strings[7] + ": " + GameResources.strings[9];
        }
    }
    
    /**
     * Runs the action for a label index, since item ids and softkey indices share this numbering.
     * Most cases only ask the canvas to switch screens, with arguments this class passes through
     * without inspecting. Ids with no case do nothing.
     */
    private void dispatchAction(final int action) {
        switch (action) {
            case 0:
            case 5: {
                // Actions 0 and 5 stop every playing sound before switching.
                MIDletController.getSoundPlayer().stopAll();
                MIDletController.getInstance().canvas.requestScreenSwitch(1, 0, 1, true, true);
                break;
            }
            case 4: {
                MIDletController.getInstance().canvas.requestScreenSwitch(1, 0, 2, false, false);
                break;
            }
            case 1: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 6, -1, true, false);
                break;
            }
            case 15: {
                MIDletController.getInstance().canvas.requestScreenSwitch(1, 2, -1, false, false);
                break;
            }
            case 8: {
                MIDletController.getInstance().canvas.requestScreenSwitch(1, 1, -1, false, false);
                break;
            }
            case 13: {
                MIDletController.getInstance().canvas.requestScreenSwitch(1, 2, -1, false, false);
                break;
            }
            case 3: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 4, -1, true, false);
                break;
            }
            case 11: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 3, -1, true, true);
                break;
            }
            case 10: {
                // Action 10 ends the application instead of switching screens.
                MIDletController.getInstance().quit();
                break;
            }
            case 12: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 3, -1, false, false);
                break;
            }
            case 18: {
                MIDletController.getInstance().canvas.requestScreenSwitch(1, 5, -1, false, false);
                break;
            }
            case 7: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 5, -1, true, false);
                break;
            }
            case 9: {
                // Action 9 repeats the selected item's action, so that softkey acts as a second
                // fire key. The guard against a selected id of 9 stops it from calling itself
                // forever, and the null test covers states with no list.
                if (this.currentItems == null || this.currentItems[this.selectedIndices[this.menuState]] == 9) {
                    break;
                }
                this.dispatchAction(this.currentItems[this.selectedIndices[this.menuState]]);
                break;
            }
            case 2: {
                // Toggles the stored setting. Sounds are stopped only when turning it off, and the
                // label is refreshed so the next paint shows the new state.
                final boolean enabled = !GameResources.isSoundEnabled();
                if (!enabled) {
                    MIDletController.getSoundPlayer().stopAll();
                }
                GameResources.setSoundEnabled(enabled);
                this.refreshLabels();
                break;
            }
            case 22: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 18, -1, true, false);
                break;
            }
            case 23: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 19, -1, true, false);
                break;
            }
            case 24: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 20, -1, true, true);
                break;
            }
            case 25: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 21, -1, true, false);
                break;
            }
            // Id 6 is the empty softkey, so pressing that side has no effect.
            case 6: {
                break;
            }
            case 14: {
                // Action 14 has no target of its own; it calls popQueuedScreen on the canvas.
                MIDletController.getInstance().canvas.popQueuedScreen();
                break;
            }
            case 16: {
                // Actions 16 and 17 set sound on or off explicitly, refresh label 2, and then
                // switch screens the same way.
                GameResources.setSoundEnabled(true);
                this.refreshLabels();
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 1, -1, true, false);
                break;
            }
            case 17: {
                GameResources.setSoundEnabled(false);
                this.refreshLabels();
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 1, -1, true, false);
                break;
            }
            case 19:
            case 20:
            case 21: {
                MIDletController.getInstance().canvas.requestScreenSwitch(0, 3, -1, true, false);
                break;
            }
        }
    }
    
    // Sizes the highlight box: its width follows the widest line, its height covers all text rows.
    private void layoutItems() {
        // maxWidth starts at -1 so any measured header becomes the first widest line. The local
        // itemFont records which font the widest line uses, for the final re-measure.
        int maxWidth = -1;
        int itemFont = 1;
        // highlightY -1 marks that no row has set the box top yet. The first row present fixes it:
        // the header at 33, otherwise the footer at 64, otherwise the first item.
        this.highlightY = -1;
        this.contentHeight = 0;
        String widestText = null;
        int y = 0;
        if (this.headerText != null) {
            final int headerWidth = BitmapFontScreen.measureText(this.headerFont, this.headerText);
            if (headerWidth > -1) {
                maxWidth = headerWidth;
                itemFont = this.headerFont;
                widestText = this.headerText;
            }
            this.highlightY = 33;
            this.contentHeight += BitmapFontScreen.getLineHeight(this.headerFont);
            y = 33 + BitmapFontScreen.getLineHeight(this.headerFont);
        }
        if (this.footerText != null) {
            final int footerWidth = BitmapFontScreen.measureText(this.footerFont, this.footerText);
            if (footerWidth > maxWidth) {
                maxWidth = footerWidth;
                itemFont = this.footerFont;
                widestText = this.footerText;
            }
            if (this.highlightY == -1) {
                this.highlightY = 64;
            }
            else {
                // The gap from the end of the header row, y, to the footer row at 64.
                this.contentHeight += 64 - y;
            }
            this.contentHeight += BitmapFontScreen.getLineHeight(this.footerFont);
            y = 64 + BitmapFontScreen.getLineHeight(this.footerFont);
        }
        if (this.currentItems != null) {
            int padding;
            // Unlike paintMenu, this also subtracts a selectedFont line and tests below 0, so
            // padding here can differ from the drawn position.
            if ((padding = (128 - y - 1 * (this.currentItems.length - 1) - BitmapFontScreen.getLineHeight(this.itemFont) * this.currentItems.length - 2 - BitmapFontScreen.getLineHeight(this.selectedFont)) / 2) < 0) {
                // contentHeight grows by the padding only when a header or footer has already
                // fixed the top. Otherwise the box starts at the first item and the padding lies
                // above it.
                ++y;
                if (this.highlightY != -1) {
                    this.contentHeight += 1;
                }
            }
            else {
                y += padding;
                if (this.highlightY != -1) {
                    this.contentHeight += padding;
                }
            }
            if (this.highlightY == -1) {
                this.highlightY = y;
            }
            // The widest line across header, footer and items sets the box width.
            for (int i = 0; i < this.currentItems.length; ++i) {
                final int itemWidth = BitmapFontScreen.measureText(this.itemFont, this.labels[this.currentItems[i]]);
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                    itemFont = this.itemFont;
                    widestText = this.labels[this.currentItems[i]];
                }
            }
            // Adds the item rows plus one-pixel gaps between them. Four rows of height 12 add 48 +
            // 3 = 51.
            this.contentHeight += BitmapFontScreen.getLineHeight(this.itemFont) * this.currentItems.length + 1 * (this.currentItems.length - 1);
            // Leaves room for the cursor (6 pixels plus two cursor-column widths) and centres the
            // rest. A widest line of 60 and a cursorImage 80 wide (columns of 10) give
            // (128-60-6-20)/2 = 21.
            this.highlightX = (128 - BitmapFontScreen.measureText(itemFont, widestText) - 6 - 2 * (this.cursorImage.getWidth() / 8)) / 2;
            // Matches the half cursor height that paintMenu adds above highlightY.
            this.contentHeight += this.cursorImage.getHeight() / 2;
        }
    }
}
