/*
 * Boots with no save and walks the title screens to the main menu and its options. A test checks
 * each step on the running game, so NAME_ASCENDING order matters: t2 must see the states that
 * follow t1's answer to the sound prompt, and t3 checks a flag that t2 set. Timing checks poll
 * fields every 2 ms against the wall clock.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first start with no save, through the title screens and main menu; each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	/**
	 * Set by t2 while the licence shows and checked in t3, because the queued sound lasts only
	 * during that state.
	 */
	static boolean tuneQueued;

	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void t1_showsCanvasLoadsFontAndSaveAndAsksForSound() throws Exception {
		MIDlet m = (MIDlet) Game.get("midlet");
		Game.waitFor(() -> Display.getDisplay(m).getCurrent() == Game.get("instance"));
		assertNotNull(Game.get("fontImage"));
		assertTrue(((byte[]) Game.get("glyphWidth"))['A'] > 0);
		Game.waitMenu(27);
		// A save record of 35 bytes exists even on a first start.
		assertEquals(35, Game.record().length);
		assertEquals(1, Game.i("gameState"));
		// FIRE answers the sound prompt yes; SavedGameTest answers with the right soft key and
		// gets sound off.
		Game.press(Game.FIRE);
		assertTrue((Boolean) Game.get("soundEnabled"));
	}

	@Test
	public void t2_loadingThenLicenceFor3sThenLogoThenMenu() {
		List<Integer> states = new ArrayList<>();
		long licence = 0, logo = 0, end = System.currentTimeMillis() + 10000;
		while (Game.i("gameState") != 5 && System.currentTimeMillis() < end) {
			int gs = Game.i("gameState");
			// Records each new gameState once and checks that the screen drawn matches it.
			if (states.isEmpty() || states.get(states.size() - 1) != gs) {
				states.add(gs);
				assertEquals(gs, Game.i("screenType"));
			}
			// Times the licence from the moment its image first appears and the logo from its
			// image, so the difference is how long the licence stayed on screen.
			if (gs == 3 && licence == 0 && Game.get("licImageShown") != null) {
				licence = System.currentTimeMillis();
			}
			if (gs == 4 && logo == 0 && Game.get("logoImage") != null) {
				logo = System.currentTimeMillis();
			}
			tuneQueued |= gs == 3 && Game.i("nextSound") == 0;
			Game.sleep(2);
		}
		Game.waitMenu(1);
		assertEquals(Arrays.asList(1, 2, 3, 4), states);
		long shown = logo - licence;
		assertTrue("licence shown " + shown + " ms", licence > 0 && shown >= 2950 && shown < 4500);
		// Once the menu is reached, the licence image is no longer held.
		assertNull(Game.get("licImageShown"));
	}

	@Test
	public void t3_titleTuneLoadedQueuedAndPlayed() throws Exception {
		assertTrue(tuneQueued);
		// Sound slot 0 holds the title tune file, byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/bins/title.ott")), ((byte[][]) Game.get("soundData"))[0]);
		assertEquals(true, Game.get(((Object[]) Game.get("sounds"))[0], "playing"));
	}

	@Test
	public void t4_menuCyclesHelpScrollsAboutShowsVersion() throws Exception {
		List<Integer> ids = new ArrayList<>();
		do {
			Game.press(Game.RIGHT);
			Game.waitMenu(-1);
			ids.add(Game.i("menuId"));
		} while (ids.size() < 8 && ids.get(ids.size() - 1) != 1);
		// No save: Continue (0) is skipped.
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 1), ids);
		Game.press(Game.LEFT);
		Game.waitMenu(6);

		Game.toMenu(2);
		// Presses DOWN until the offset stops moving; page is the step one press makes.
		int page = Game.i("visibleLineCount") + 1, last = -1;
		while (Game.i("scrollOffset") != last) {
			last = Game.i("scrollOffset");
			Game.press(Game.DOWN);
		}
		// The last page reaches to within 2 lines of the end.
		assertTrue(last > 0 && last + page >= Game.i("lineCount") - 2);
		Game.press(Game.UP);
		assertEquals(last - page, Game.i("scrollOffset"));

		Game.toMenu(5);
		// Takes the MIDlet-Version value from the JAD, which the About text must show between |
		// marks.
		String version = new String(Files.readAllBytes(Paths.get("F16.jad"))).replaceAll("(?s).*MIDlet-Version: *([^\r\n]*).*", "$1");
		assertTrue(((String[]) Game.get("texts"))[6].contains("|V" + version + "|"));
	}

	@Test
	public void t5_soundAndVibrationToggledAndSaved() throws Exception {
		Game.toMenu(3);
		for (boolean on : new boolean[] {false, true}) {
			Game.press(Game.FIRE);
			assertEquals(on, Game.get("soundEnabled"));
			// Record byte 1 is 0 while sound is on and 1 while it is off.
			assertEquals(on ? 0 : 1, Game.record()[1]);
		}
		// The title tune stopped when sound was turned off and does not restart when it is turned
		// back on.
		assertEquals(false, Game.get(((Object[]) Game.get("sounds"))[0], "playing"));
		Game.toMenu(4);
		Game.press(Game.FIRE);
		assertEquals(false, Game.get("vibrateEnabled"));
		assertEquals(1, Game.record()[2]);
	}

	@Test
	public void t6_newGameWithoutSaveNeedsNoConfirmation() throws Exception {
		Game.toMenu(1);
		Game.press(Game.FIRE);
		// With no save, nothing is queued to confirm, and play starts at once.
		assertEquals(-1, Game.i("queuedMenu"));
		Game.waitFor(() -> Game.i("gameState") == 6);
		assertTrue((Boolean) Game.get("hasSave"));
		assertEquals(1, Game.record()[0]);
	}
}
