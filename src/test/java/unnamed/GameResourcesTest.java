/*
 * Checks the text sections GameResources serves and the insert rules of its score table. The score
 * test first seeds the record store with five known scores through Game.storeRecord.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameResourcesTest {

    @BeforeClass
    public static void host() {
        Game.start();
    }

    @Test
    public void eachSectionStopsAtTheNextMarker() {
        // Each getter ends its section at the next marker. The counts and boundary entries show
        // that no section runs into the next one.
        assertEquals(5, GameResources.getHelpTexts().length);
        assertArrayEquals(new String[] {"GAME DESIGN, CODE, ART AND SOUND:", "THE JUGGLING TEAM."},
                GameResources.getCreditsTexts());
        assertEquals("BALL ON THE HEAD. ", GameResources.getLevelText(0));
        assertEquals("ACROSS THE SHOULDERS. ", GameResources.getLevelText(5));
        assertEquals("MADE FOR MIDP 2.0 PHONES.", GameResources.getAboutTexts()[10]);
    }

    @Test
    public void insertScoreRanksCarriesDownAndIgnoresTies() throws Exception {
        Game.storeRecord(false, 900, 500, 300, 100, 50);
        GameResources.loadScores();
        // 400 goes between 500 and 300, the scores below move down one place, and 50 drops off.
        assertEquals("3 - 0000400", GameResources.insertScore(400));
        assertNull("a tie with the last beats nothing", GameResources.insertScore(100));
        // A second 400 ranks below the equal score already there, in fourth place, and 100 drops
        // off.
        assertEquals("a tie ranks below", "4 - 0000400", GameResources.insertScore(400));
        assertArrayEquals(new String[] {"1 - 0000900", "2 - 0000500", "3 - 0000400", "4 - 0000400",
                "5 - 0000300"}, GameResources.getScoreStrings());
    }
}
