/*
 * Plays a real game. A FIRE press while the ball falls between yPos 83 and 95 scores 5 and leaves
 * the bar at 52. After that the ball is left alone, and each fall raises baseY by 5 until it stops
 * at 70 and the game ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aKickAtTheRightHeightScoresAndALeftBallFillsTheBar() {
        Game.toMainMenu(false);
        MenuPanel panel = Game.newGame();
        Ball ball = Game.ball();

        Game.waitFor("the ball coming down at the right height",
                () -> !ball.rising && ball.yPos >= 83 && ball.yPos < 95);
        Game.press(Game.FIRE);
        assertEquals(5, Game.getInt(panel, "score"));
        assertEquals("the bar stays", 52, ball.baseY);

        List<Integer> bar = new ArrayList<Integer>();
        bar.add(ball.baseY);
        Game.waitFor("the game to be over", () -> {
            // Records each new baseY value seen while polling, so the whole climb of the bar can
            // be compared at once.
            if (ball.baseY != bar.get(bar.size() - 1)) {
                bar.add(ball.baseY);
            }
            return panel.state == 5;
        });
        assertEquals("each fall raises the bar until it is full", "[52, 57, 62, 67, 70]", bar.toString());
        assertEquals(70, Game.getInt(panel, "barLevel"));
    }
}
