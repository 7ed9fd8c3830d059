package unnamed;

import static org.junit.Assert.assertFalse;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    private static boolean anyStarted() {
        for (Player player : Game.players()) {
            if (player.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSettingIsSavedAndDecidesWhetherARequestedTrackStarts() throws Exception {
        Game.answerSound(true);
        Game.waitOn(2, 0);
        // The title page starts track 0.
        Game.waitFor("the title music", () -> Game.players()[0].getState() == Player.STARTED);

        // A player that no stop can reach any more, as MicroEmulator closes one whose track has
        // ended, holds up no other track.
        Game.players()[5].close();
        MIDletController.getSoundPlayer().playTrack(1);
        Game.waitFor("the next track", () -> Game.players()[1].getState() == Player.STARTED);

        Game.press(Game.KEY_5);
        Game.waitOn(3, 1);
        Game.choose(2);
        // Main menu item 2 turns sound off and stops every player.
        Game.waitFor("sound off", () -> !GameResources.isSoundEnabled() && !anyStarted());
        assertFalse("the menu's setting is read back from the record store", Game.storedSound());

        // Each fall of the ball requests a track; with sound off none starts.
        Game.choose(0);
        Game.waitFor("a new game", () -> Game.panel() != null && Game.panel().state == 0);
        Ball playing = Game.ball();
        // A bar below 52 shows a fall happened, so a track was requested.
        Game.waitFor("the ball to fall back", () -> playing.baseY > 52);
        // Polled for 400 ms rather than once, so a track that starts a moment late is still
        // caught.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            assertFalse(anyStarted());
        }
    }
}
