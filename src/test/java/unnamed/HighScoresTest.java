/*
 * Seeds the record store, opens the high scores page (page 6, HUD 8) from main-menu item 1, checks
 * its five formatted lines and goes back with the left soft key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void showsTheFiveRankedLinesOfTheRecordStore() throws Exception {
        Game.toMainMenu(false);
        Game.storeRecord(false, 900, 500, 300, 100, 7);
        Game.choose(1);
        Game.waitOn(6, 8);
        assertArrayEquals(new String[] {"1 - 0000900", "2 - 0000500", "3 - 0000300", "4 - 0000100",
                "5 - 0000007"}, (String[]) Game.get(Game.screen(), "lines"));
        Game.press(Game.LEFT_SOFT);
        Game.waitOn(3, 1);
    }
}
