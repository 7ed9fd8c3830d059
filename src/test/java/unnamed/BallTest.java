/*
 * Checks Ball's kick logic on fresh Ball objects in the started host. It covers which height band
 * pickTargetY returns for a falling ball, how onHit moves baseY and keeps it in range, and where
 * paint puts the sprite after a hit. The target helper forces the falling state at a chosen yPos
 * before each query, so each assertion reads one band boundary.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

public class BallTest {

    @BeforeClass
    public static void host() {
        Game.start();
    }

    /**
     * Clears rising first, because pickTargetY returns -1 for a rising ball, as the first
     * assertion shows.
     */
    private static int target(Ball ball, int y) {
        ball.rising = false;
        ball.yPos = y;
        return ball.pickTargetY();
    }

    @Test
    public void pickTargetYGivesTheHeightBandOfAComingDownBall() {
        Ball ball = new Ball();
        ball.reset();
        assertEquals("going up", -1, ball.pickTargetY());
        // Band edges, traced: yPos 66 gives -1 and 67 gives 76, and each band's returned height is
        // where the next band starts, so 76 gives 83 and 83 gives 95.
        assertEquals("too high", -1, target(ball, 66));
        assertEquals(76, target(ball, 67));
        assertEquals(83, target(ball, 76));
        assertEquals(95, target(ball, 83));
        assertEquals(100, target(ball, 95));
        assertEquals(103, target(ball, 100));
        // The state moves the bands: the same yPos 70 reads 95 under state 3 and -1 under state 9.
        ball.setState(3);
        assertEquals(95, target(ball, 70));
        ball.setState(9);
        assertEquals(-1, target(ball, 70));
    }

    @Test
    public void onHitMovesTheBarByTheHeightHitAndClampsIt() {
        Ball ball = new Ball();
        ball.reset();
        // Starting from the reset bar, a 76 hit puts baseY at 57 and an 83 hit at 60.
        ball.onHit(76);
        assertEquals(57, ball.baseY);
        assertTrue(ball.rising);
        ball.onHit(83);
        assertEquals(60, ball.baseY);
        ball.onHit(95);
        ball.onHit(95);
        assertEquals(60, ball.baseY);
        // The first two 95 hits leave baseY at 60, and the third one in a row lowers it to 57.
        ball.onHit(95);
        assertEquals("the third 95 in a row", 57, ball.baseY);
        // Three 103 hits from 57 stop at 70.
        ball.onHit(103);
        ball.onHit(103);
        ball.onHit(103);
        assertEquals(70, ball.baseY);
        // Three 95 hits from baseY 35 end at 34, and yPos 40 is left as it was.
        ball.yPos = 40;
        ball.baseY = 35;
        ball.onHit(95);
        ball.onHit(95);
        ball.onHit(95);
        assertEquals(34, ball.baseY);
        assertEquals("the ball is kept no higher than the bar", 40, ball.yPos);
    }

    @Test
    public void afterAHitTheBallIsDrawnWhereItsRingIs() {
        Ball ball = new Ball();
        ball.reset();
        ball.update();
        ball.onHit(76);
        ball.paint(Image.createImage(128, 128).getGraphics());
        // Private fields are read through Game's reflection helpers.
        Sprite sprite = (Sprite) Game.get(ball, "sprite");
        assertEquals(Game.getInt(ball, "ringY"), sprite.getY());
    }
}
