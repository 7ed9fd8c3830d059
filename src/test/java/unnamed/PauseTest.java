/*
 * Goes through the pause menu of a running game. Item 0 of the pause menu resumes play. Item 2
 * asks the quit question (HUD 3), where item 1 returns to the pause menu with the same panel and
 * item 0 leaves for the main menu with no panel. A system pause must also bring the pause menu up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {

    private static void waitMenu(MenuPanel panel) {
        Game.waitFor("the pause menu", () -> panel.state == 1 && Game.hudState() == 4);
    }

    private static void waitPlay(MenuPanel panel) {
        Game.waitFor("the game", () -> panel.state == 0 && Game.hudState() == 6);
    }

    @Test
    public void pauseMenuContinuesQuitsAndReturnsAfterASystemPause() {
        Game.toMainMenu(false);
        MenuPanel panel = Game.newGame();

        Game.press(Game.RIGHT_SOFT);
        waitMenu(panel);
        Game.choose(0);
        waitPlay(panel);

        Game.press(Game.RIGHT_SOFT);
        waitMenu(panel);
        Game.choose(2);
        Game.waitFor("the quit question", () -> Game.hudState() == 3);
        Game.choose(1);
        waitMenu(panel);
        Game.choose(0);
        waitPlay(panel);
        assertSame("No keeps the game", panel, Game.panel());

        // pauseApp then showNotify are called directly, in the order the platform uses, and the
        // game must come back showing its pause menu.
        Game.start().pauseApp();
        Game.canvas().showNotify();
        waitMenu(panel);

        Game.choose(2);
        Game.waitFor("the quit question", () -> Game.hudState() == 3);
        Game.choose(0);
        Game.waitOn(3, 1);
        assertEquals(null, Game.panel());
    }
}
