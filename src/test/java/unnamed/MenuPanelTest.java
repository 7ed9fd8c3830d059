/*
 * Tests MenuPanel game logic on a freshly started panel for each test. It calls private methods by
 * reflection and sets counters directly. The tests cover obstacle timing, the side the flyers
 * start from, a screen taking commands before it has a panel, and the end of a game once the bar
 * is full.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuPanelTest {

    private MenuPanel panel;

    @BeforeClass
    public static void host() {
        Game.start();
    }

    @Before
    public void startPanel() {
        panel = new MenuPanel();
        panel.start();
    }

    private void call(String name) throws Exception {
        Method method = MenuPanel.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(panel);
    }

    @Test
    public void anObstacleComesOnlyAfterSixCallsAndIsForcedAtTwenty() throws Exception {
        // For the first six calls from 0, resetSpawn only counts: nextObstacle stays 7 and
        // spawnCounter rises by one each call.
        Game.set(panel, "spawnCounter", 0);
        for (int i = 0; i < 6; i++) {
            call("resetSpawn");
            assertEquals(7, Game.getInt(panel, "nextObstacle"));
        }
        assertEquals(6, Game.getInt(panel, "spawnCounter"));

        // At spawnCounter 20, a comboTimer of 17 still holds the obstacle back and keeps the
        // counter. A comboTimer of 16 lets an obstacle from 0 to 5 through and resets the counter
        // to 0.
        Game.set(panel, "spawnCounter", 20);
        Game.set(panel, "comboTimer", 17);
        call("resetSpawn");
        assertEquals("not near a bonus", 7, Game.getInt(panel, "nextObstacle"));
        assertEquals(20, Game.getInt(panel, "spawnCounter"));

        Game.set(panel, "comboTimer", 16);
        call("resetSpawn");
        int obstacle = Game.getInt(panel, "nextObstacle");
        assertTrue(String.valueOf(obstacle), obstacle >= 0 && obstacle < 6);
        assertEquals(0, Game.getInt(panel, "spawnCounter"));
    }

    @Test
    public void theFlyersStartOnTheSideTheyFlyFrom() throws Exception {
        // Forty rounds give both random sides a chance to appear. Every flyX must be negative
        // exactly when fromLeft is set.
        for (int i = 0; i < 40; i++) {
            call("spawnFlyers");
            boolean fromLeft = ((Boolean) Game.get(panel, "fromLeft")).booleanValue();
            for (int x : (int[]) Game.get(panel, "flyX")) {
                assertEquals(fromLeft, x < 0);
            }
        }
    }

    @Test
    public void theGameScreenTakesCommandsBeforeItHasAPanel() {
        Game.waitOn(7, 0);
        MenuScreen screen = new MenuScreen();
        // onEnter is called twice before any onUpdate. Command 3 sets the live HUD to state 9, and
        // onUpdate then has to run on a screen that never started a panel.
        screen.onEnter(0, 2);
        screen.onEnter(3, -1);
        assertEquals(9, Game.hudState());
        screen.onUpdate();
    }

    @Test
    public void theGameIsOverWhenTheBarIsFull() throws Exception {
        Ball ball = (Ball) Game.get(panel, "player");
        Game.set(panel, "score", 7);
        // With score 7, baseY 69 keeps the game in state 0, and 70 ends it in state 5 with the
        // score ranked first.
        ball.baseY = 69;
        panel.update();
        assertEquals(0, panel.state);
        ball.baseY = 70;
        panel.update();
        assertEquals(5, panel.state);
        assertEquals("1 - 0000007", panel.resultText);
    }
}
