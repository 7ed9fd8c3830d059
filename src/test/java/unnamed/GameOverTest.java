package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void theScoreIsRankedAndEachChoiceLeadsWhereItSays() throws Exception {
        Game.toMainMenu(false);
        MenuPanel first = Game.newGame();

        // No kick: the ball scores one point each time it falls back, four times until the bar is full.
        Game.waitFor("the record celebration", () -> first.state == 4 && Game.hudState() == 9);
        // Against a table of zeros, the first game's score ranks first.
        assertEquals("1 - 0000004", first.resultText);
        assertArrayEquals(new String[] {"1 - 0000004", "2 - 0000000", "3 - 0000000", "4 - 0000000",
                "5 - 0000000"}, GameResources.getScoreStrings());

        // Left soft ends the celebration and shows the play again choice (menu 5). Item 0 starts a
        // new panel.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the play again choice", () -> Game.hudState() == 5);
        Game.choose(0);
        Game.waitFor("a new game", () -> Game.panel() != null && Game.panel() != first
                && Game.panel().state == 0 && Game.hudState() == 6);
        MenuPanel second = Game.panel();
        assertNotSame(first, second);

        // Five better scores: this game makes no record and goes straight to the choice.
        Game.storeRecord(false, 900, 800, 700, 600, 500);
        GameResources.loadScores();
        boolean[] celebrated = new boolean[1];
        Game.waitFor("the choice after a game with no record", () -> {
            // A sticky flag, so a celebration shown even briefly fails the test, which a single
            // check at the end would miss.
            celebrated[0] |= second.state == 4;
            return second.state == 5 && Game.hudState() == 5;
        });
        // No record leaves resultText null, and the stored table is unchanged.
        assertEquals(null, second.resultText);
        assertEquals(false, celebrated[0]);
        assertEquals("5 - 0000500", GameResources.getScoreStrings()[4]);

        // Item 1 goes back to the main menu.
        Game.choose(1);
        Game.waitOn(3, 1);
    }
}
