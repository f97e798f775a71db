/*
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry
 * serves; the work is done through MIDP's own Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen, with Nokia's key codes. */
public abstract class FullCanvas extends Canvas {
	/** Left soft key. */
	public static final int KEY_SOFTKEY1 = -6;
	/** Right soft key. */
	public static final int KEY_SOFTKEY2 = -7;
	/** Middle soft key (select). */
	public static final int KEY_SOFTKEY3 = -5;
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_LEFT_ARROW = -3;
	public static final int KEY_RIGHT_ARROW = -4;

	/** Switches the canvas to full screen mode. */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
