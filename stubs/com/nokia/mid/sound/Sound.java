package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone player, a device that no registry serves. It keeps the tune
 * and whether it is playing, and makes no sound.
 */
public class Sound {

	private final byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * loops is ignored; Nokia's Sound repeats the tune that many times.
	 */
	public void play(int loops) {
		playing = data != null;
	}

	public void stop() {
		playing = false;
	}
}
