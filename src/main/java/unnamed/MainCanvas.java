/*
 * Runs a full-screen 128x128 game canvas that holds two screens, switches between them, tracks key
 * bit masks and shows a HUD. Screen changes are requested by setting pending fields, and the next
 * update performs them. That update saves the outgoing screen's index and parameters in a two-slot
 * ring, which popQueuedScreen reads back for a step back. update then runs the current screen;
 * while a transition is set, it instead steps the screen's loading counter and waits for the
 * screen's thread to end. render paints either the loading view or the screen, plus the HUD. Key
 * presses set bits in keyState and keyDown, and releases are collected and cleared from keyState
 * at the end of each update.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {

	private BitmapFontScreen currentScreen;

	private Graphics g;

	private int keyState;
	private int pendingKeyDown;
	private int keyDown;
	/**
	 * Bits released since the last update, so a key pressed and released within one frame still
	 * counts as held for that frame.
	 */
	private int keyReleased;

	private boolean goingBack;
	private boolean inTransition;
	private boolean clearOnSwitch;
	
	private boolean switchPending;
	private boolean updating;

	private int screenIndex;
	private int nextIndex;
	private int param1;
	private int pendingParam1;
	private int param2;
	private int pendingParam2;

	private BitmapFontScreen[] screens;

	private Hud hud;
	private boolean hudVisible;

	private int[][] commandQueue;
	private int queueIndex;

	public MainCanvas() {
		super(false);

		super.setFullScreenMode(true);

		GameResources.loadScores();

		try {
			GameResources.initLanguage();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed language load ends the MIDlet and leaves hud and screens unset.
			MIDletController.getInstance().quit();

			return;
		}

		hud = new Hud();

		initScreens();

		switchPending = false;
		// -1 means no screen yet; the first switch saves -1 as its back entry, which
		// popQueuedScreen treats as empty.
		screenIndex = -1;

		hideHud();
		g = getGraphics();
	}

	private void initScreens() {
		// Each slot holds index, mode and param, and index -1 marks an empty slot. queueIndex -1
		// makes the first enqueue land in slot 0.
		commandQueue = new int[2][3];
		queueIndex = -1;

		for (int i = 0; i < commandQueue.length; i++) {
			commandQueue[i][0] = -1;
		}

		screens = new BitmapFontScreen[2];
		screens[1] = new MenuScreen();
		screens[0] = new MenuScreen2();
	}

	public final void update() {
		// Keys arriving while update runs go to pendingKeyDown instead of keyDown.
		pendingKeyDown = 0;
		updating = true;

		if (switchPending) {
			hideHud();

			// Re-entering the same screen skips leaving it; onLeave runs only when the switch
			// asked for clearing.
			if (currentScreen != null && screenIndex != nextIndex) {
				if (clearOnSwitch) {
					currentScreen.onLeave();
				}

				GameResources.collectGarbage();
			}

			// A back step does not record the screen it leaves.
			if (!goingBack) {
				enqueue(screenIndex, param1,param2);
			}

			param1 = pendingParam1;
			param2 = pendingParam2;

			screenIndex = nextIndex;
			currentScreen = screens[screenIndex];
			currentScreen.onEnter(param1,param2);

			switchPending = false;
		} else if (!inTransition) {
			currentScreen.onUpdate();

			if (hudVisible) {
				hud.handleKeys();
			}
		}

		if (!switchPending) {
			
			if (inTransition) {
				// Steps the screen's counter through 0..3 on each frame of the transition.
				currentScreen.counter = (++currentScreen.counter) % 4;
			}
			
			 // While the screen's thread is alive, update sleeps one frame on top of the loop's
			 // own wait; once the thread ends, or if there is none, the transition ends.
			 if (currentScreen.thread != null) {
			      if (currentScreen.thread.isAlive()) {
			        try {
			          Thread.sleep(MIDletController.FRAME_TIME);
			        } catch (InterruptedException e) {
			        }
			      } else {
			        currentScreen.thread = null;
			        currentScreen.running = false;
			        inTransition = false;
			      }
			    } else {
			      inTransition = false;
			    }
		}

		updating = false;

		// Keys pressed during this update were put into pendingKeyDown and become the next frame's
		// keyDown.
		keyDown = pendingKeyDown;
		pendingKeyDown = 0;

		clearKeyState();
	}

	public final void render() {
		try {
			// Rendering is clipped to 128x128 on every frame.
			g.setClip(0, 0, 128, 128);

			if (currentScreen != null) {
				if (inTransition) {
					currentScreen.paintLoading(g);
				} else {
					currentScreen.onPaint(g);
				}
			}
			
			if (hudVisible && !inTransition) {
				hud.paint(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void requestScreen(int index, int mode, int param) {
		requestScreenSwitch(index, mode, param, false, false);
	}

	public final void requestScreenSwitch(int index, int mode, int param, boolean clear,
			boolean transition) {

		// Indexes outside 0..1 are ignored and leave all pending state as it was.
		if (index < 0 || index >= 2) {
			return;
		}

		nextIndex = index;
		pendingParam1 = mode;
		pendingParam2 = param;
		switchPending = true;
		goingBack = false;
		inTransition = transition;
		clearOnSwitch = clear;
	}

	public final void popQueuedScreen() {
		int[] arr;
		if ((arr = dequeue())[0] != -1) {
			requestScreen(arr[0], arr[1], arr[2]);
		}

		// Set after requestScreen, which clears it, so the coming switch does not push the screen
		// being left back into the queue.
		goingBack = true;
	}

	public final void keyPressed(int id) {
		int key = 0;
		int pressed;

		if (id >= KEY_NUM0 && id <= KEY_NUM9) {
			// For example, KEY_NUM2 sets bit 17.
			key = 1 << (id - KEY_NUM0 + 15); // цифры: биты 15..24
			keyState |= key;
			pressed = key;

			// Keys 2, 4, 6, 8 and 5 also set the bit of their game action.
			if ((id % 2 == 0 && id > KEY_NUM0) || id == KEY_NUM5) {
				key = 1 << super.getGameAction(id);
				keyState |= key;
				pressed |= key;
			}
		} else if (id == KEY_STAR || id == KEY_POUND) { // * & #
			// KEY_STAR (42) sets bit 10 and KEY_POUND (35) sets bit 3.
			key = 1 << (id - 32);
			keyState |= key;
			pressed = key;
		} else {
			// These raw codes map to bits 13, 14 and 12.
			if (id == -23) {
				key = 1 << 13;
				keyState |= key;
				pressed = key;
			} else if (id == -6) {
				key = 1 << 14;
				keyState |= key;
				pressed = key;
			} else if (id == -7) {
				key = 1 << 12;
				keyState |= key;
				pressed = key;
			} else {
				id = super.getGameAction(id);
				key = 1 << id;
				keyState |= key;
				pressed = key;
				
				// Game actions 1..8 also set bit 26 + action / 2: UP gives 26, LEFT 27, RIGHT 28,
				// DOWN 29 and FIRE 30.
				if (id >= 1 && id <= 8) {
					key = 1 << (26 + (id >> 1));
					keyState |= key;
					pressed |= key;
				}
			}
		}

		// Presses during update wait in pendingKeyDown, so update's own reset of keyDown cannot
		// drop them.
		if (updating) {
			pendingKeyDown |= pressed;
		} else {
			keyDown |= pressed;
		}
	}

	public final void keyReleased(int id) {
		int key = 0;

		if (id >= KEY_NUM0 && id <= KEY_NUM9) {
			key = 1 << (id - KEY_NUM0 + 15);
			keyReleased |= key;

			if ((id % 2 == 0 && id > KEY_NUM0) || id == KEY_NUM5) {
				key = 1 << super.getGameAction(id);
				keyReleased = key | keyReleased;
			} else {
				return;
			}
		} else if (id == KEY_STAR || id == KEY_POUND) {
			key = 1 << (id - 32);
			keyReleased = key | keyReleased;
		} else {
			if (id == -23) {
				key = 1 << 13;
				keyReleased = key | keyReleased;
				return;
			}
			if (id == -6) {
				key = 1 << 14;
				keyReleased = key | keyReleased;
				return;
			}
			if (id == -7) {
				key = 1 << 12;
				keyReleased = key | keyReleased;
				return;
			}

			id = super.getGameAction(id);
			key = 1 << id;
			keyReleased = key | keyReleased;

			if (id >= 1 && id <= 8) {
				key = 1 << (26 + (id >> 1));
				keyReleased = key | keyReleased;
			}
		}
	}

	private void clearKeyState() {

		// Drops released keys from the held set only here, once per update.
		keyState &= ~keyReleased;
		keyReleased = 0;
	}

	public final void silenceSound() {

		MIDletController.getSoundPlayer().stopAll();
		// Discards presses that were not yet handled, so none fire after a pause.
		keyDown = 0;
		clearKeyState();
	}

	public final void resumeScreen() {

		currentScreen.onResume();
		keyDown = 0;
		clearKeyState();
	}

	public final void showNotify() {

		if (MIDletController.getInstance() != null) {
			MIDletController.getInstance().resume();
		}
	}

	public final void hideNotify() {

		if (MIDletController.getInstance() != null) {
			MIDletController.getInstance().pause();
		}
	}

	private void enqueue(int idx, int mode, int param) {

		// The index cycles -1, 0, 1, 0, so a third enqueue overwrites the oldest slot: A in 0, B
		// in 1, then C replaces A.
		queueIndex = nextQueueIndex(queueIndex);
		commandQueue[queueIndex][0] = idx;
		commandQueue[queueIndex][1] = mode;
		commandQueue[queueIndex][2] = param;
	}

	private int[] dequeue() {

		int[] arr = new int[3];
		arr[0] = commandQueue[queueIndex][0];
		arr[1] = commandQueue[queueIndex][1];
		arr[2] = commandQueue[queueIndex][2];
		commandQueue[queueIndex][0] = -1;
		// Steps back, 1 to 0 and 0 to 1, so the next pop reads the entry saved before this one.
		queueIndex = previousQueueIndex(queueIndex);

		return arr;
	}

	private static int previousQueueIndex(int index) {
		return index <= 0 ? 1 : index - 1;
	}

	private static int nextQueueIndex(int value) {
		return value >= 1 ? 0 : value + 1;
	}

	public final int getKeyBits(boolean isState) {
		// true gives the keys held now; false gives the keys newly pressed in the last frame.
		return isState ? keyState : keyDown;
	}

	public final void showHudMessage(int msg) {
		keyDown = 0;

		// Messages 3, 4 and 5 are shown with the highlight flag set.
		if (msg == 4 || msg == 3 || msg == 5) {
			hud.setStateAndHighlight(msg, true);
		} else {
			hud.setState(msg);
		}

		hudVisible = true;
	}

	private void hideHud() {
		hudVisible = false;
	}
}
