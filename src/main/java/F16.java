/*
 * Starts the battle canvas's loop on its own thread the first time the MIDlet starts, and ends the
 * MIDlet once that loop returns.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class F16 extends MIDlet implements Runnable {
	
	private Thread thread;	
	public static BattleCanvas canvas;	
	public static F16 m_midlet;
	private static boolean started = false;
	
	public F16() {
		m_midlet = this;		
	}

	public final void startApp() {
		// Later calls, such as resuming after a pause, only show the existing canvas again.
		if (!started){
			canvas = new BattleCanvas(this);
			started = true;
			thread = new Thread(this);
			thread.start();
		} else Display.getDisplay(this).setCurrent(canvas);
	}
	
	private void exit() {
		notifyDestroyed();
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}
	
	public final void run() {
		BattleCanvas.runLoop();
		exit();
	}
}
