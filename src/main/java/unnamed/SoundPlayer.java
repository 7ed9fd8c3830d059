/*
 * Holds one MIDI player for each of six tracks and runs a background thread that applies start and
 * stop requests. Callers only set request flags. The thread ticks once per FRAME_TIME, handles
 * stops in one tick and handles starts only in a tick with no stop pending. Track 0 loops without
 * end and the others play once. playTrack stops all players when switching tracks and does nothing
 * when sound is off or the index is outside 0..5.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

	private final int[] loopCounts;
	private final String[] resourceNames;
	
	private int currentTrack;
	private Player[] players;

	private volatile boolean running;
	private boolean stopPending;
	private boolean startPending;
	private boolean[] stopRequests;
	private boolean[] startRequests;

	public SoundPlayer() {

		// The length of this array fixes the number of players; -1 makes track 0 loop
		// indefinitely.
		loopCounts = new int[] { -1, 1, 1, 1, 1, 1 };

		// Each name is loaded as "/" + name + ".mid".
		resourceNames = new String[] { "MSC01", "SND01", "SND03", "JNG02",
				"JNG01", "SND06" };

		stopPending = false;
		startPending = false;
		players = new Player[loopCounts.length];
		stopRequests = new boolean[loopCounts.length];
		startRequests = new boolean[loopCounts.length];
		currentTrack = -1;

		for (int i = 0; i < players.length; i++) {
			loadPlayer(i);
		}

		try {
			for (int i = 0; i < players.length; i++) {
				stopRequests[i] = false;
				startRequests[i] = false;
			}

			running = true;
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stopAll() {
		// currentTrack -1 means nothing has played yet, so no stops are requested; afterwards,
		// every non-null player gets a stop request.
		if (currentTrack >= 0) {
			for (int i = 0; i < players.length; i++) {
				if (null != players[i]) {
					requestStop(i);
				}
			}
		}
	}

	public final void playTrack(int track) {
		if (!GameResources.isSoundEnabled()) {
			return;
		}

		if (track >= players.length || track < 0) {
			return;
		}

		// Requesting the same track again skips the stop and only queues a new start.
		if (currentTrack != track) {
			stopAll();
		}

		currentTrack = track;
		requestStart(track);
	}

	public final void run() {
		long startTime = 0;

		while (running) {
			startTime = System.currentTimeMillis();

			// Stop requests are handled before start requests, so a track switch first silences
			// the old players. The pending flag stays set for one more tick after any request is
			// found, and clears only once a pass finds none. Each request is tried once: one
			// that throws is only printed, so a player that cannot stop holds up no other.
			if (stopPending) {
				stopPending = false;

				for (int i = 0; i < stopRequests.length; i++) {
					if (stopRequests[i]) {
						stopPending = true;
						stopRequests[i] = false;

						try {
							stopPlayer(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (startPending) {
				startPending = false;

				for (int i = 0; i < startRequests.length; i++) {
					if (startRequests[i]) {
						startPending = true;
						startRequests[i] = false;

						try {
							startPlayer(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			long dt;

			try {
				if ((dt = System.currentTimeMillis() - startTime) < MIDletController.FRAME_TIME) {
					Thread.sleep(MIDletController.FRAME_TIME - dt);
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void requestStop(int track) {
		stopRequests[track] = true;
		stopPending = true;
	}

	private void requestStart(int track) {
		startRequests[track] = true;
		startPending = true;
	}

	private void stopPlayer(int track) throws Exception {
		players[track].stop();
		players[track].deallocate();
		// Rewinds after the stop so that the next start plays from the beginning.
		players[track].setMediaTime(0L);
	}

	public final void release() {
		// The loop ends at its next check, while the players are closed here on the caller's
		// thread.
		running = false;

		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			}
		}

		GameResources.collectGarbage();
	}

	private void loadPlayer(int track) {
		String type = "audio/midi";

		InputStream is = null;
		VolumeControl vc = null;

		try {
			is = getClass().getResourceAsStream(
					new StringBuffer().append("/").append(resourceNames[track])
							.append(".mid").toString());

			players[track] = Manager.createPlayer(is, type);
			players[track].realize();
			players[track].setLoopCount(loopCounts[track]);

			vc = (VolumeControl) ((Controllable) players[track])
					.getControl("VolumeControl");
			vc.setLevel(100);
		} catch (Exception e) {
			// A failure is only printed and can leave the slot null; stopAll and release skip null
			// slots.
			e.printStackTrace();
		}
	}

	private void startPlayer(int track) {
		try {
			players[track].start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
