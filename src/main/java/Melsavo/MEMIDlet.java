/*
 * Builds a ReaderCanvas, whose own thread drives the screens, and keeps a static instance so other
 * classes can reach the Display and quit.
 */
package Melsavo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ReaderCanvas;

public class MEMIDlet extends MIDlet {

	private ReaderCanvas reader;

	private static MEMIDlet instance;

	public MEMIDlet() throws Exception {
		reader = new ReaderCanvas(Display.getDisplay(this));
		instance = this;
	}

	public static MEMIDlet getInstance() {
		return instance;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(reader);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		reader = null;
	}

	/**
	 * Clears instance after notifying, so getInstance returns null from then on.
	 */
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
