package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI class, which no registry serves.
 */
public class DirectUtils {

	/**
	 * Only this method exists here; Nokia's DirectUtils also creates images.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
