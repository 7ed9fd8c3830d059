/*
 * Serves as one of the canvas's two screens and drives a MenuPanel. onEnter loads font 1, unloads
 * font 0 and acts on its command, building the panel, changing its state or showing a HUD message.
 * A new panel is built and start is called; run then starts the panel and clears active. While
 * active is set, onUpdate and onPaint do nothing.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BitmapFontScreen {

	private MenuPanel panel;

	/**
	 * command is kept and chooses the action; for command 0, param 1 rebuilds the panel and
	 * param 2 steps back.
	 */
	public final void onEnter(int command, int param) {
		active = true;
		this.command = command;

		BitmapFontScreen.loadFont(1);
		BitmapFontScreen.unloadFont(0);

		switch (command) {
		case 0:
			if (param == 1) {
				// Param 1 releases any old panel and builds a fresh one.
				reopenPanel();
			} else if (param == 2 && panel != null) {
				panel.revertState();
			}
			MIDletController.getInstance().canvas.showHudMessage(6);
			break;
		case 1:
			MIDletController.getInstance().canvas.showHudMessage(3);
			break;
		case 2:
			if (panel != null) {
				panel.showMenu();
			}
			break;
		case 5:
			MIDletController.getInstance().canvas.showHudMessage(5);
			break;
		case 3:
			// Command 3 plays track 3, shows HUD message 9 and puts the panel in state 4.
			MIDletController.getSoundPlayer().playTrack(3);
			MIDletController.getInstance().canvas.showHudMessage(9);
			if (panel != null) {
				panel.setState(4);
			}
			break;
		}

		// If running is not set, active clears at once, so updates and painting proceed without
		// waiting for run.
		if (!running) {
			active = false;
		}
	}

	public final void run() {
		panel.start();
		active = false;
	}

	public final void onLeave() {
		// Releases and drops the panel, so a later command 0 with param 1 must rebuild it.
		if (panel != null) {
			panel.release();
			panel = null;
		}

		BitmapFontScreen.unloadFont(1);
		BitmapFontScreen.unloadFont(0);
	}

	public final void onUpdate() {
		if (active)
			return;

		if (panel != null) {
			panel.update();
		}
	}

	public final void onPaint(Graphics g) {
		if (active)
			return;

		if (panel != null) {
			panel.paint(g);
		}
	}

	private void openPanel() {
		panel = new MenuPanel();
		start();
	}

	private void reopenPanel() {
		if (panel != null) {
			panel.release();
			panel = null;
		}

		openPanel();
	}

	public final void onResume() {

		// On resume, a selection is activated only on the command 0 view.
		if (panel != null && command == 0 && panel.state != -1) {
			panel.pause();
		}
	}
}
