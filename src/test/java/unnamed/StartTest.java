/*
 * Answers yes to sound, checks that the answer was stored, then waits through pages 1 and 2 and
 * presses 5 to reach the main menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundAnswerIsKeptAndTheTitleLeadsToTheMainMenu() throws Exception {
        Game.answerSound(true);
        Game.waitOn(1, 0);
        assertTrue("the answer is read back from the record store", Game.storedSound());

        Game.waitOn(2, 0);
        Game.press(Game.KEY_5);
        Game.waitOn(3, 1);
    }
}
