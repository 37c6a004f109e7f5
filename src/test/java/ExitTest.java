/*
 * One game started on SAVE serves all four tests in name order. t1 and t2 check the load and that
 * the record written back matches byte for byte, t3 exits, and t4 restarts on the file store t3's
 * exit left and loads it again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A save with a distinct value in every field, read, written back, and read again after an exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

	/**
	 * loadSave's layout: save flag, sound off, vibrate off, music 2, sfx 3, 8 shop items, 9 levels, 9
	 * completion order, score 0x01020304.
	 */
	static final byte[] SAVE = {1, 1, 1, 2, 3, 1, 0, 1, 0, 0, 0, 0, -1, 2, 2, 0, 0, 1, 0, 0, 0, 0,
		0, 1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, 4};

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu(false, SAVE);
	}

	static void assertLoaded() {
		assertTrue((Boolean) Game.get("hasSave"));
		assertFalse((Boolean) Game.get("vibrateEnabled"));
		assertEquals(2, Game.i("musicSetting"));
		assertEquals(3, Game.i("sfxSetting"));
		// In SAVE the eight shop bytes start at index 5 and the nine level bytes at index 13.
		assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, -1}, (byte[]) Game.get("itemFlags"));
		assertArrayEquals(new byte[] {2, 2, 0, 0, 1, 0, 0, 0, 0}, (byte[]) Game.get("unlockFlags"));
		assertArrayEquals(new byte[] {0, 1, -1, -1, -1, -1, -1, -1, -1}, (byte[]) Game.get("completionOrder"));
		assertEquals(0x01020304, Game.i("score"));
	}

	@Test
	public void t1_saveIsRead() {
		assertLoaded();
	}

	@Test
	public void t2_saveIsWrittenInTheSameLayout() throws Exception {
		assertArrayEquals(SAVE, Game.record());
	}

	@Test
	public void t3_exitAsksThenTitleSlidesAwayAndMidletEnds() {
		Game.press(Game.LEFT);
		Game.waitMenu(6);
		Game.press(Game.FIRE);
		Game.waitMenu(24);
		// The first exit prompt (menu 24) is declined with RSOFT, which returns to menu 0; the
		// second is accepted.
		Game.press(Game.RSOFT);
		Game.waitMenu(0);
		Game.press(Game.LEFT);
		Game.waitMenu(6);
		Game.press(Game.FIRE);
		Game.waitMenu(24);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("titleTargetX") == -128);
		Thread loop = (Thread) Game.get(Game.get("midlet"), "thread");
		Game.waitFor(() -> !loop.isAlive());
		// Once the game loop's thread has ended, no redraw is left pending.
		assertFalse((Boolean) Game.get("needsRedraw"));
	}

	@Test
	public void t4_nextStartReadsTheSaveBack() {
		Game.restart();
		Game.waitMenu(27);
		assertLoaded();
	}
}
