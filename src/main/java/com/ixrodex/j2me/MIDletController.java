/*
 * Runs the MIDlet lifecycle and drives a frame loop at about 13 frames per second. The first
 * startApp call stores a single static instance, builds the MainCanvas, asks it for screen 0,
 * creates the shared SoundPlayer and starts a thread. Each later startApp call only resumes. Each
 * run call updates, renders and flushes the canvas once, sleeps off the rest of the frame, then
 * queues itself again through Display.callSerially while it is not paused and threadRunning is
 * set. pause and resume, reached from pauseApp and from the canvas's hide and show notifications,
 * flip paused and end or restart that chain.
 */
package com.ixrodex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;
import unnamed.SoundPlayer;

public class MIDletController extends MIDlet implements Runnable {

	private static MIDletController instance;

	public static Display display;

	private static final int FPS = 13;
	/**
	 * Integer division gives 76 ms per frame.
	 */
	public static final int FRAME_TIME = 1000 / FPS;

	/**
	 * Guards pause and resume so that each acts only once per change of state.
	 */
	private boolean paused = false;

	public MainCanvas canvas;

	private Thread gameThread;
	private boolean threadRunning;

	public static MIDletController getInstance() {
		return instance;
	}

	public void startApp() throws MIDletStateChangeException {

		if (instance == null) {
			instance = this;
			paused = false;
			display = Display.getDisplay(this);

			instance.canvas = new MainCanvas();
			// This only records a pending switch to screen 0 with mode 7 and param -1; the canvas
			// performs it on its next update.
			instance.canvas.requestScreen(0, 7, -1);

			// Creates the shared SoundPlayer here, which loads its players and starts its thread
			// before the canvas is shown.
			getSoundPlayer();
			display.setCurrent(instance.canvas);

			startThread();
		} else {
			instance.resume();
		}
	}

	public void pauseApp() {
		pause();
	}

	public final synchronized void pause() {
		if (!paused) {
			paused = true;
			instance.canvas.silenceSound();

			stopThread();
		}
	}

	public final synchronized void resume() {
		if (paused) {
			paused = false;
			instance.canvas.resumeScreen();

			startThread();
		}
	}

	public void destroyApp(boolean unconditional) {
		soundPlayer.release();
	}

	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	private static void startThread() {
		instance.gameThread = new Thread(instance);
		instance.threadRunning = true;
		instance.gameThread.start();
	}
	
	/**
	 * The thread is not interrupted: clearing threadRunning only stops run from queuing another
	 * frame, so the frame in progress still completes.
	 */
	private static void stopThread() {
		instance.gameThread = null;
		instance.threadRunning = false;
	}


	public void run() {
		try {
			long startTime = System.currentTimeMillis();

			canvas.update();
			canvas.render();
			canvas.flushGraphics();

			// A paused frame is still drawn but is not rescheduled, which ends the chain until
			// resume starts a new thread.
			if (!paused) {
				long dt;
				// If a frame took 30 ms, it sleeps 76 - 30 = 46 ms; a frame of 76 ms or more only
				// yields.
				if ((dt = System.currentTimeMillis() - startTime) < FRAME_TIME) {
					Thread.sleep(FRAME_TIME - dt);
				} else {
					Thread.yield();
				}

				if (instance.threadRunning) {
					// callSerially runs this object again on the event thread after pending
					// events, so after the first frame, every frame runs there, one at a time.
					display.callSerially(this);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static SoundPlayer soundPlayer;

	public static SoundPlayer getSoundPlayer() {
		if (soundPlayer == null) {
			soundPlayer = new SoundPlayer();
		}
		return soundPlayer;
	}
}
