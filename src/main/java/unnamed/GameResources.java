/*
 * Loads and caches game images, draws anchored image regions with a clip check, reads localized
 * text from resource files, and keeps the sound setting and a five-entry high-score table in one
 * record store. Images load lazily into a cache indexed by position in the file-name table.
 * initLanguage must run before any section lookup, because it sets the language name that later
 * reads of the help file use. Each section lookup reopens the help file and scans it from the
 * start for lines made only of commas that mark where a section begins and ends. The sound flag
 * and scores share one record, so saving either one rewrites both.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameResources {

    /**
     * Image indices used by getImage and loadImage are positions in this table.
     */
    private static final String[] imageFileNames = {"logo.png", "background1.png", "background2.png", "background3.png", "background4.png", "background5.png", "target.png", "light.png", 
                                                    "presentation.png", "head.png", "body.png", "body_hit_head.png", "kick_thigh.png", "leg_right.png", "leg_left.png", "kick_legs.png",
                                                    "kick_back.png", "kick_magic.png", "kick_seat.png", "kick_head.png", "body_down.png", "kick_knee.png", "ball.png", "hair.png", 
                                                    "helice.png", "scr_logo_ronaldinho.png", "shadow.png", "arrow.png", "pattern.png", "arrow_indication.png", "cloud.png", "body_high_score.png",
                                                    "legs_high_score.png", "hair_high_score.png", "pause_icon.png"
    };
    
    /**
     * Lazy cache parallel to imageFileNames; a null slot means not loaded yet or cleared.
     */
    private static final Image[] imageCache = new Image[imageFileNames.length];

    /**
     * Lines of lang.txt up to the "." line, in file order, so callers pick texts by their
     * position.
     */
    public static String[] strings;
    /**
     * Base name reused by readSection to open the matching help file.
     */
    private static String languageName;
    private static boolean soundEnabled = false;
    /**
     * Descending high-score table, index 0 best, kept in memory between loadScores and saveScores.
     */
    private static int[] scores = new int[5];
    
    /**
     * The leading slash makes the name absolute from the root of the application's resources; a
     * missing file yields null.
     */
    public static InputStream getResourceStream( String filename ) {
        return MIDletController.getInstance().getClass().getResourceAsStream("/" + filename);
    }
   
    public static Image getImage( int idx ) {
        try {
            // indices from 5000 up refer to the same images
           idx = idx >= 5000 ? idx - 5000 : idx;
            
            // A failed load leaves the slot null, so the next call tries again and the caller
            // receives null meanwhile.
            if ( imageCache[ idx ] == null )
                imageCache[ idx ] = Image.createImage( "/" + imageFileNames[ idx ] );
            
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        
        return imageCache[ idx ];
    }

    /**
     * Bypasses the cache and creates a new Image on every call, returning null if loading fails.
     */
    public static Image loadImage( int idx ) {
        Image image = null;
        try {
            image = Image.createImage( "/" + imageFileNames[ idx ] );
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        
        return image;
    }

    /**
     * Dropping the references lets the images be reclaimed; later getImage calls reload them from
     * disk.
     */
    public static void clearImageCache() {
        for ( int i = 0; i < imageCache.length; ++i ) {
            imageCache[ i ] = null;
        }
        
        collectGarbage();
    }
    
    public static void collectGarbage() {
        for ( int i = 0; i < 5; ++i ) {
            System.gc();
        }
    }

    /**
     * Wraps {@link javax.microedition.lcdui.Graphics#drawRegion(javax.microedition.lcdui.Image,int,int,int,int,int,int,int,int)}:
     * resolves the anchor into a top-left position and skips drawing when the
     * region lies outside the current clip.
     */
    public static void drawImageRegion( Graphics g, Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int p_anchor ) {
        
        // Right and bottom anchors shift by size minus one, e.g. RIGHT with width 20 at x 100
        // gives a left edge of 81, while HCENTER gives 90.
        if( (p_anchor & Graphics.RIGHT) != 0 )
            x_dest -= width - 1;
        else if( (p_anchor & Graphics.HCENTER) != 0 )
            x_dest -= width/2;
            
        if( (p_anchor & Graphics.BOTTOM) != 0 )
            y_dest -= height - 1;
        else if( (p_anchor & Graphics.VCENTER) != 0 )
            y_dest -= height / 2;
        
        
        // The anchor is already resolved here, so the draw below always uses LEFT|TOP.
        if( !intersectsClip(x_dest, y_dest, width, height, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() ))
            return;
            
        try {
            g.drawRegion( image, x_src, y_src, width, height, transform, x_dest, y_dest, Graphics.LEFT| Graphics.TOP );
        } catch( Exception ex ){
            System.out.println( "drawRegion: source(" + x_src + ", "+y_src+", "+width+", "+height+"), trans(" + transform 
                    + "), dest(" + x_dest + ", " + y_dest +")" ); 
            ex.printStackTrace();
        }
    }

    /**
     * Edges are inclusive: a span starting at 10 with size 5 counts as overlapping one that starts
     * at 15.
     */
    private static boolean intersects(int p1, int s1, int p2, int s2) {
        if (p1 <= p2 + s2 && p1 + s1 >= p2) {
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean intersectsClip(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (intersects(x1, w1, x2, w2)) return intersects(y1, h1, y2, h2);
        return false;
    }

    /**
     * Index 0 is the main string file, index 1 the help file that holds the comma-delimited
     * sections.
     */
    private static String[] fileSuffixes = {".txt", "_help.txt"};
    
    /**
     * languageName is set only after the strings load successfully.
     */
    private static void loadLanguage(String language) throws IOException {
        Reader reader = openLanguageReader(language, 0);
        setStrings(reader);
        reader.close();
        languageName = language;
    }

    public static void initLanguage() throws IOException {
        loadLanguage("lang");
    }

    private static void setStrings(Reader reader) throws IOException {
        strings = readStringsUntil(".", reader);
    }
    
    public static String[] getScoreStrings() {
        loadScores();
        
        // Each entry has the form "rank - score", with the score left-padded to seven digits, e.g.
        // 42 in first place gives "1 - 0000042"; scores of seven or more digits stay unpadded.
        String[] scoreStrs = new String[scores.length];
        for (int i = 0; i < scores.length; i++) {
            String aux = String.valueOf(scores[i]);
            int len = aux.length();
            
            for (; len < 7; len++) {
                aux = "0" + aux;
            }
            
            scoreStrs[i] = (i+1) + " - " + aux;
        }
                
        return scoreStrs;
    }

    private static Reader openLanguageReader(String language, int fileType)
                                                    throws IOException {
        // For "lang" this opens lang.txt or lang_help.txt.
        String fileName = language + fileSuffixes[fileType];
        InputStream in = getResourceStream(fileName);
        if (in != null) {
            return new InputStreamReader(in);
        }
        throw new IOException("Language file not found.");
    }

    // Reads the next non-empty line; at end of stream returns whatever was read so far.
    private static String readLine(Reader reader) throws IOException {
        // Reads one character at a time, and either CR or LF ends a line, so CRLF endings produce
        // no blank entries.
        char[] ch = new char[1];
        StringBuffer line = new StringBuffer();
        boolean eof = false;
        while (true) {
            if (reader.read(ch, 0, 1) == -1) {
                eof = true;
            } else if (ch[0] != '\n' && ch[0] != '\r') {
                line.append(ch[0]);
                continue;
            }
            // An empty line is skipped unless the stream has ended; this method never returns
            // null, so the null checks in its callers never end their loops, and only the
            // separator line does.
            if (eof || !line.toString().equals("")) {
                return line.toString();
            }
        }
    }

    private static String[] readStringsUntil(String separator, Reader reader)
                                                throws IOException {
        Vector lines = new Vector();
        String line;
        // The separator line itself is consumed and not included in the result.
        while (((line = readLine(reader)) != null) && !line.equals(separator)) {
            lines.addElement(line);
        }
        String[] bunch = new String[lines.size()];
        lines.copyInto(bunch);
        return bunch;
    }
    
    private static String[] readSectionStrings(String begin, String end, Reader reader)
                                                 throws IOException {
        String line;
        // Discards every line up to and including the begin marker.
        while (((line = readLine(reader)) != null) && !line.equals(begin)) { }
        return readStringsUntil(end, reader);
    }
    
    public static boolean isSoundEnabled() {
        return soundEnabled;
    }
    
    /**
     * The flag is stored in the same record as the scores, so the scores are written again here.
     */
    public static void setSoundEnabled( boolean enabled ) {
        GameResources.soundEnabled = enabled;
        saveScores();
    }
    
    public static void loadScores() {
        RecordStore db = null;
        
        try {
            // Passing true creates the store if it is absent; an empty store leaves the defaults
            // in place.
            db = RecordStore.openRecordStore("JUGGLING_DB", true);
            
            if ( db.getNumRecords() > 0 ) {
                // Record layout: one boolean for sound, followed by five ints for the scores, in
                // table order.
                byte[] b = db.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream( b );
                DataInputStream dis = new DataInputStream( bais );
                soundEnabled = dis.readBoolean();
                for (int i = 0; i < 5; ++i ){
                    scores[ i ] = dis.readInt();
                }
                dis.close();
            }
            
        } catch ( Exception e ) {
            e.printStackTrace();
            
        } finally {
            if ( db != null ) {
                try {
                    db.closeRecordStore();
                } catch ( Exception e2 ) {
                    e2.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Writes the same layout loadScores reads, updating record 1 if one exists and adding it
     * otherwise.
     */
    private static boolean saveScores() {
        RecordStore db = null;
        boolean success = false;
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );
            dos.writeBoolean(soundEnabled);
            for ( int i = 0; i < 5; i++ ) {
                dos.writeInt( scores[ i ] );
            }
            
            // DataOutputStream writes straight through to the byte array, so the bytes are
            // complete before the stream is closed.
            byte[] b = baos.toByteArray();
            dos.close();
            
            db = RecordStore.openRecordStore("JUGGLING_DB", true);
            if ( db.getNumRecords() > 0 ) {
                db.setRecord( 1, b, 0, b.length );
            } else {
                db.addRecord(b, 0, b.length);
            }
            
            success = true;
            
        } catch ( Exception e ) {
            e.printStackTrace();
            
        } finally {
            if ( db != null ) {
                try {
                    db.closeRecordStore();
                } catch ( Exception e2 ) {
                    e2.printStackTrace();
                }
            }            
        }
        
        return success;
    }
    
    /**
     * Works on the in-memory table that loadScores fills, and returns the formatted entry for the
     * new rank, or null if the score beats no entry.
     */
    public static String insertScore(int score) {
        int i;
        String index_str = null;
        
        for (i = 0; i < scores.length; i++) {
            // Each replaced value is carried down the table, e.g. inserting 350 into
            // 500,300,100,0,0 gives 500,350,300,100,0, returns "2 - 0000350", and drops the last
            // 0.
            if (score > scores[i]) {
                if (index_str == null) {
                    String aux = String.valueOf(score);
                    int len = aux.length();
                    
                    for (; len < 7; len++) {
                        aux = "0" + aux;
                    }
                    
                    index_str = String.valueOf(i+1) + " - " + aux;
                }
                
                int val = scores[i];
                scores[i] = score;
                score = val;
            }
        }
        
        saveScores();
        return index_str;
    }
    
    /**
     * Any failure, including a missing help file, is printed and turns into a null result.
     */
    private static String[] readSection(String begin, String end) {
        String[] section = null;
        try {
            Reader reader = openLanguageReader(languageName, 1);
            section = readSectionStrings(begin, end, reader);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return section;
    }
    
    public static String[] getHelpTexts() {
        return readSection(",", ",,");
    }
    
    public static String[] getCreditsTexts() {
        return readSection(",,", ",,,");
    }
    
    public static String[] getAboutTexts() {
        // Fixed positions in strings, plus the application's version property and the first line
        // of the section between ",,,,,,,,," and "."; the "\n\n" entries separate the groups.
        String version = strings[32] + " " + MIDletController.getInstance().getAppProperty("MIDlet-Version");
        String[] array = {strings[22], version, 
                "\n\n", strings[35],strings[33], "\n\n", strings[34], strings[36], strings[37], "\n\n", 
                readSection(",,,,,,,,,", ".")[0], "\n\n", strings[38]  };
        return array;
    }

    public static String getLevelText(int  levelIdx) {
        String [] lines = null;
        String begin = null;
        String end = null;
        
        String   levelText = new String();

        // Level n reads the section between the marker of n+3 commas and the marker of n+4 commas,
        // e.g. level 2 reads from ",,,,," to ",,,,,,".
        switch (levelIdx) {
            case 0:
                begin = ",,,";
                end = ",,,,";
                lines = readSection(begin, end);
                break;
            case 1:
                begin = ",,,,";
                end = ",,,,,";
                lines = readSection(begin, end);
                break;
            case 2:
                begin = ",,,,,";
                end = ",,,,,,";
                lines = readSection(begin, end);
                break;
            case 3:
                begin = ",,,,,,";
                end = ",,,,,,,";
                lines = readSection(begin, end);
                break;
            case 4:
                begin = ",,,,,,,";
                end = ",,,,,,,,";
                lines = readSection(begin, end);
                break;
            case 5:
                begin = ",,,,,,,,";
                end = ",,,,,,,,,";
                lines = readSection(begin, end);
                break;
            default:
                break;
        }
        
        // Lines are joined with a space after each one, so the result ends in a space.
        for (int i = 0; i < lines.length; i++) {
            levelText += lines[i]+ " ";
        }

        return levelText;
    }
}
