/*
 * Loads a vector animation from a binary resource and plays it frame by frame. The constructor
 * reads the whole resource into bytes, checks the version byte, and parses each layer into integer
 * shape records plus a per-layer image array, so drawing never touches the raw bytes again. A
 * sequence lists which layer is shown at each step; it starts as every layer in order and can be
 * replaced with setSequence. advanceFrame moves frameIndex through that sequence once every speed
 * calls, and draw renders the layer at the current position, shifted by the offset from setOffset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BvgAnimation {

    /**
     * Added to every drawn coordinate; draw reads it but never changes it.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Number of advanceFrame calls per frame step; with speed 2 the frame changes on every second
     * call.
     */
    public int speed;
    /**
     * Counts down once per advanceFrame call; the frame only moves when it reaches zero, after
     * which it is set back to speed.
     */
    private int tickCounter;
    /**
     * Number of layers in the file, read as an unsigned byte, so 0 to 255; every sequence entry
     * must be below it.
     */
    private int layerCount;
    /**
     * Position inside sequence, not a layer number; draw maps it to a layer through
     * sequence[frameIndex].
     */
    public int frameIndex;
    private int[] sequence;
    private boolean reverse;
    /**
     * Cached as sequence.length - 1 by setSequence so advanceFrame can detect the last step
     * without reading the array length.
     */
    private int lastIndex;

    // layers[frame number][item number][{data 0, ..., data n}]
    private int[][][] layers;

    // images[frame number][image number]
    private Image[][] images;

    /**
     * Loads the named animation with a speed of one, so each advanceFrame call moves one frame
     * until speed is changed.
     */
    public BvgAnimation(String name) throws IllegalArgumentException {
        this(name, 1);
    }

    private BvgAnimation(String name, int speed) throws IllegalArgumentException {
        try {
            this.speed = speed;
            this.tickCounter = speed;
            this.reverse = false;
            this.frameIndex = 0;

            InputStream input = null;
            byte[] data;
            Vector images;
            Image[] imageList;

            // The stream is copied byte by byte until read returns -1, so the whole file sits in
            // memory before parsing starts.
            input = GameResources.getResourceStream(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int b;
            while ((b = input.read()) != -1) {
                output.write(b);
            }
            data = output.toByteArray();
            if (input != null) input.close();
            output.close();

            byte version = data[3];
            // The version byte holds the major number in its high nibble and the minor in its low
            // nibble, which is how the message prints it.
            if (version != 0x14) throw new IllegalArgumentException("Incorrect file version on " + name + "Version 1.4 expected, but file is version " + (version >> 4) + "." + (version & 0x0F));

            int value = 0;
            short shapeCount = 0;
            short count = 0;
            int i = 0;
            int j = 0;
            int k = 0;
            int shapeSize = 0;
            int point = 0;

            layerCount = toUnsigned(data[4]);
            // Installs the default sequence that shows every layer in file order, so draw and
            // advanceFrame work before any caller sets a sequence.
            setSequence((int[])null);
            layers = new int[layerCount][][];
            this.images = new Image[layerCount][];
            // for each frame
            for (i = 0; i < layerCount; i++) {                
                // Each layer block is a 2-byte size, a 1-byte shape count and then size bytes of
                // shapes, so the start of layer i is found by skipping the i earlier blocks from
                // offset 5. For example, if layer 0 has size 40, layer 1's header starts at 5 + 40
                // + 3 = 48 and its first shape at 51.
                j = 5;
                shapeSize = readShort(data[5], data[6]);
                for (k = 0; k < i; k++) {
                    j += shapeSize + 3;
                    shapeSize = readShort(data[j], data[j + 1]);
                }
                // After this step j points at the first shape and data[j - 1] is the shape count.
                j += 3;
                images = new Vector();
                shapeCount = (short) (0xFF & data[j - 1]);
                layers[i] = new int[toUnsigned(data[j - 1])][];

                // Each case stores the type byte in slot 0 and sets shapeSize to the record's byte
                // length, so j lands on the next record after the switch.
                for (count = 0; count < shapeCount; count++) {
                    // get data from each shape
                    switch (data[j]) {
                    case 65:
                    case 66:
                        // Arc records are 15 bytes: type, four shorts for x, y, width and height,
                        // a 3-byte color, then 3 bytes split into the two angles passed to drawArc
                        // and fillArc.
                        int[] array = readPair(data[j + 12], data[j + 13], data[j + 14]);
                        layers[i][count] = new int[8];
                        layers[i][count][0] = data[j];
                        layers[i][count][1] = readShort(data[j + 1], data[j + 2]);
                        layers[i][count][2] = readShort(data[j + 3], data[j + 4]);
                        layers[i][count][3] = readShort(data[j + 5], data[j + 6]);
                        layers[i][count][4] = readShort(data[j + 7], data[j + 8]);
                        layers[i][count][5] = readColor(data[j + 9], data[j + 10], data[j + 11]);
                        layers[i][count][6] = array[0];
                        layers[i][count][7] = array[1];
                        shapeSize = 15;                    
                        break;
                    case 74:
                        layers[i][count] = new int[9];
                        layers[i][count][0] = data[j];
                        layers[i][count][1] = readShort(data[j + 1], data[j + 2]);
                        layers[i][count][2] = readShort(data[j + 3], data[j + 4]);
                        layers[i][count][3] = toUnsigned(data[j + 5]);
                        // The image index is the Vector size before the add below, so it equals
                        // the image's position in this layer's image array.
                        layers[i][count][4] = images.size();

                        // The short read here is handed to GameResources.getImage rather than
                        // stored, while the four unsigned bytes after it give the source region x,
                        // y, width and height.
                        value = readShort(data[j + 6], data[j + 7]);
                        layers[i][count][5] = toUnsigned(data[j + 8]);
                        layers[i][count][6] = toUnsigned(data[j + 9]);
                        layers[i][count][7] = toUnsigned(data[j + 10]);
                        layers[i][count][8] = toUnsigned(data[j + 11]);

                        images.addElement(GameResources.getImage(value));
                        shapeSize = 12;
                        break;
                    case 73:
                        layers[i][count] = new int[5];
                        layers[i][count][0] = data[j];
                        layers[i][count][1] = readShort(data[j + 1], data[j + 2]);
                        layers[i][count][2] = readShort(data[j + 3], data[j + 4]);
                        layers[i][count][3] = toUnsigned(data[j + 5]);
                        layers[i][count][4] = images.size();

                        // Whole-image records are 8 bytes: type, x and y shorts, an anchor byte,
                        // and the image id short.
                        value = readShort(data[j + 6], data[j + 7]);

                        images.addElement(GameResources.getImage(value));
                        shapeSize = 8;
                        break;
                    // Polyline records hold a point count n, then n (x, y) short pairs, then a
                    // 3-byte color, so the size is 5 + 4n bytes. For n = 3 that is 17 bytes.
                    case 76:
                        // For n = 3 the int record has 3 + 2 * 3 = 9 slots: type, count, six
                        // coordinates, and the color in the last slot.
                        shapeSize = 5 + (4 * toUnsigned(data[j + 1]));
                        layers[i][count] = new int[3 + (2 * toUnsigned(data[j + 1]))];
                        layers[i][count][0] = data[j];
                        layers[i][count][1] = toUnsigned(data[j + 1]);

                        for (point = 0; point < layers[i][count][1]; point++) {
                            layers[i][count][point * 2 + 2] = readShort(data[j + point * 4 + 2], data[j + point * 4 + 3]);
                            layers[i][count][point * 2 + 3] = readShort(data[j + point * 4 + 4], data[j + point * 4 + 5]);
                        }
                        layers[i][count][layers[i][count].length - 1] = readColor(data[j + shapeSize - 3], data[j + shapeSize - 2], data[j + shapeSize - 1]);
                        break;
                    case 82:
                    case 83:
                        // Rectangle records are 12 bytes: type, x, y, width and height shorts, and
                        // a 3-byte color.
                        layers[i][count] = new int[6];
                        layers[i][count][0] = data[j];
                        layers[i][count][1] = readShort(data[j + 1], data[j + 2]);
                        layers[i][count][2] = readShort(data[j + 3], data[j + 4]);
                        layers[i][count][3] = readShort(data[j + 5], data[j + 6]);
                        layers[i][count][4] = readShort(data[j + 7], data[j + 8]);
                        layers[i][count][5] = readColor(data[j + 9], data[j + 10], data[j + 11]);
                        shapeSize = 12;
                        break;
                    default:
                        // An unknown type byte is kept as a -1 record that draw ignores, and the
                        // parser advances by a single byte.
                        layers[i][count] = new int[1];
                        layers[i][count][0] = -1;
                        shapeSize = 1;
                        break;
                    }
                    j += shapeSize;
                }
                imageList = new Image[images.size()];
                for (int image = 0; image < imageList.length; image++) {
                    imageList[image] = (Image) images.elementAt(image);
                }
                this.images[i] = imageList;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Any read past the end of the data, including a short file or a bad layer size, is
            // reported as an IllegalArgumentException.
            throw new IllegalArgumentException("Layer does not exist in the bvg file");
        } catch (IOException ex) {
            throw new IllegalArgumentException("I/O problems with the BVG file");
        }
    }

    private static int toUnsigned(byte b) {
        // Masks off sign extension so a byte of 0xFF gives 255 instead of -1.
        return 0xFF & b;
    }

    // ****COMBINING 3 BYTES INTO 2 INTs ****
    private static int[] readPair(byte a1, byte a2, byte a3) {
        // Splits 24 bits into two 12-bit values: bytes 0x12, 0x34, 0x56 give 0x123 (291) and 0x456
        // (1110).
        int[] ret = new int[2];
        int i1 = (0xFFF & (a1 << 4)) + (0xF & (a2 >> 4));
        int i2 = (0xF & a2) << 8;
        i2 = i2 + (0xFF & a3);
        ret[0] = i1;
        ret[1] = i2;
        return (ret);
    }

    private static int readShort(byte b1, byte b2) {
        // Big-endian and signed: bytes 0x01, 0x02 give 258, while 0xFF, 0xFE give -2 because of
        // the cast to short.
        short ret = (short) (((0xFF & b1) << 8) + (0xFF & b2));
        return (ret);
    }

    /**
     * Packs three bytes into a 0xRRGGBB value for Graphics.setColor; bytes 0x10, 0x80, 0xFF give
     * 0x1080FF.
     */
    private static int readColor(byte a1, byte a2, byte a3) {
        int val = 0;
        int r, g, b;
        r = a1;
        g = a2;
        b = a3;
        // Green and blue are brought back into 0 to 255 here, since Java bytes are signed.
        if (g < 0) {
            g +=256;
        }
        if (b < 0){
            b +=256;
        }
        val = (r << 16) + (g << 8) + b;
        return val;
    }

    /**
     * Sets the new display offset for this animation
     * @param offsetX The x coordinate.
     * @param offsetY The y coordinate.
     */  
    public final void setOffset (int offsetX, int offsetY) {
    	this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    /**
     * Sets the frame that will be the current frame. 
     * The frame are the groups of shapes that have to be
     * set on the screen at the same time. 
     * @param index The index of the frame to be the current frame.
     */  
    public final void setFrame(int index) {
        // ****SELECTS A NEW FRAME ****
        if ((index < 0) || (index >= sequence.length)){
            // Valid indexes run from 0 to sequence.length - 1.
            throw new IndexOutOfBoundsException();
        }
        frameIndex = index;
    }

    /**
     * Gets the number of frames on this sequence.
     */    
    public final int getFrameCount() {
    	// ****RETURNS THE NUMBER OF FRAMES ****
        return (sequence.length);
    }
    
    /** 
     * Sets a new sequence for this animation.
     * @param sequence the order in which the frames must appear. 
     */ 
    public final void setSequence(int[] sequence) {
        // ****SELECTS THE ORDER OF THE FRAMES ****
        if (sequence == null){
            // A null sequence rebuilds the identity order 0, 1, ..., layerCount - 1.
            frameIndex = 0;
            this.sequence = new int[layerCount];
            for (int i = 0; i < layerCount; i++) {
                this.sequence[i] = i;
            }              
        } else {
            // Every entry is checked against layerCount before anything is changed, so a rejected
            // sequence leaves the old one in place.
            if (sequence.length < 1) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < sequence.length; i++) {
                if ((sequence[i] < 0) || (sequence[i] >= layerCount)) {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }

            frameIndex = 0;
            // The caller's array is copied, so later changes to it do not affect playback;
            // tickCounter is not reset, so the first step may come sooner than speed calls.
            this.sequence = new int[sequence.length];
            System.arraycopy(sequence, 0, this.sequence, 0, sequence.length);
        }   
        lastIndex = this.sequence.length - 1;   	
    }

    /** 
     * Makes the current frame to advance to the next one.
     * @return True if the animation has finished to all the frames, 
     * or false if it has not.
     * This method must be called on achieving the new time. 
     */ 
    public final boolean advanceFrame() {
    	// ****MOVES TO THE NEXT FRAME ****
        boolean finished = false;

        // checks the tickCounter to define if keep the actual frame or if advance
        if (tickCounter == 0) {
            // finished is true on the call that wraps past the end of the sequence; forward with
            // three steps, frameIndex goes 0, 1, 2, and the move from 2 back to 0 returns true.
            if (reverse){
                if (frameIndex == 0){
                    finished = true;
                }
                frameIndex = (frameIndex > 0)? frameIndex - 1 : lastIndex;
            } else {
                if (frameIndex == lastIndex){
                    finished = true;
                }
                frameIndex = (frameIndex < lastIndex)? frameIndex + 1 : 0;
            }
            // Reset then decremented below, so with speed 2 the next step happens two calls later.
            tickCounter = speed;
        }
        tickCounter--;

        return finished;
    }

    /** 
     * Draws the animation in its current frame. The graphics passed for parameter
     * could be offscreen (for double buffering drawing) or to directly
     * paint on the screen.
     * @param g The graphics where the animation will be drawn. 
     */ 
    public final void draw(Graphics g) {
        int n = 0;
        // The layer shown is looked up through the sequence, so the same layer can appear at
        // several positions.
        int layer = sequence[frameIndex];

        // Shapes are drawn in file order, so later records paint over earlier ones.
        for (int shape = 0; shape < layers[layer].length; shape++) {
            switch (layers[layer][shape][0]) {
            case 82:
            case 83:
                int x = layers[layer][shape][1];
                int y = layers[layer][shape][2];
                int w = layers[layer][shape][3];
                int h = layers[layer][shape][4];
                
                g.setColor(layers[layer][shape][5]);
                if (layers[layer][shape][0] == 82) {
                    g.drawRect(x + offsetX, y + offsetY, w, h);
                } else {
                    g.fillRect(x + offsetX, y + offsetY, w, h);
                }
                break;
            case 65:
            case 66:
                x = layers[layer][shape][1];
                y = layers[layer][shape][2];
                w = layers[layer][shape][3];
                h = layers[layer][shape][4];
                int color = layers[layer][shape][5];
                int deg1 = layers[layer][shape][6];
                int deg2 = layers[layer][shape][7];
                                
                g.setColor(color);
                if (layers[layer][shape][0] == 65) {
                    g.drawArc(x + offsetX, y + offsetY, w, h, deg1, deg2);
                } else {
                    g.fillArc(x + offsetX, y + offsetY, w, h, deg1, deg2);
                }
                break;
            case 73:
                x = layers[layer][shape][1] + offsetX;
                y = layers[layer][shape][2] + offsetY;
                int image = layers[layer][shape][4];

                // Draws the whole image by passing its full width and height as the region, using
                // the anchor stored in slot 3.
                GameResources.drawImageRegion(g, images[layer][image], 0, 0, images[layer][image].getWidth(), images[layer][image].getHeight(), layers[layer][shape][3], x, y, 0); 
                break;
            case 74:
                x = layers[layer][shape][1] + offsetX;
                y = layers[layer][shape][2] + offsetY;
                int anchor = layers[layer][shape][3];
                image = layers[layer][shape][4];
                int mx = layers[layer][shape][5];
                int my = layers[layer][shape][6];
                w = layers[layer][shape][7];
                h = layers[layer][shape][8];
                
                GameResources.drawImageRegion(g, images[layer][image], mx, my, w, h, anchor,x, y, 0); 
                break;
            case 76:
                n = layers[layer][shape][1];
                color = layers[layer][shape][layers[layer][shape].length - 1];
                g.setColor(color);
                // Draws n - 1 segments between consecutive points without closing the shape, so
                // three points give two lines and a single point draws nothing.
                for (int v = 0; v < n - 1; v++) {
                    int x1 = layers[layer][shape][2 + v * 2];
                    int y1 = layers[layer][shape][3 + v * 2];
                    int x2 = layers[layer][shape][4 + v * 2];
                    int y2 = layers[layer][shape][5 + v * 2];
                    g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
                }
                break;
            default:
                break;
            }
        }
    }
}
