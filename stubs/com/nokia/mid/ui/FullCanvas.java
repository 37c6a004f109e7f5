package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI class, which no registry serves: a MIDP 2.0 canvas that
 * covers the whole screen, with no soft key area of its own.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Nokia's FullCanvas throws IllegalStateException from addCommand, but here commands are still
	 * accepted.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
