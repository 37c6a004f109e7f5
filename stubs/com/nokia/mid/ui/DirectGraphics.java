package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI pixel access, which no registry serves. Only format 4444
 * (ARGB, 4 bits each) and manipulation 0 are called, so only those are done. The Graphics'
 * translation and clip apply.
 */
public class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Without transparency every pixel is drawn opaque, whatever its alpha nibble.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		// format is never read, and any array is taken as 4444, where Nokia's DirectGraphics
		// converts by the format given.
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int c = 0;
				// each nibble n becomes the byte n * 17, so 0xF gives 0xFF
				for (int shift = 12; shift >= 0; shift -= 4) {
					c = (c << 8) | (((p >> shift) & 0xF) * 17);
				}
				argb[row * width + col] = transparency ? c : c | 0xFF000000;
			}
		}
		// the emulator's drawRGB writes straight into the screen, past translation and clip and
		// without blending, so the pixels go through an RGB image, which is drawn like any other
		graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Reads the image this Graphics draws on and keeps the top 4 bits of each channel. The
	 * emulator's Graphics give their image through DisplayGraphics.getImage(); it is called by
	 * name because the MIDlet's class loader holds its own copy of that interface.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		Image img;
		try {
			img = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
		// format is ignored here too: pixels always come back packed as 4444.
		int[] argb = new int[width * height];
		img.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000) | ((c >> 12) & 0xF00) | ((c >> 8) & 0xF0) | ((c >> 4) & 0xF));
			}
		}
	}
}
