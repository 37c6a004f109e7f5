/*
 * Starts from a save with levels 0, 1 and 4 playable and checks Continue, level select, the shop's
 * rules and the New Game confirmation. Each test goes on from the screen the previous one left, so
 * NAME_ASCENDING order matters. The purchase in t3 lowers the score to 50010, which t4 then
 * expects to survive a declined New Game and to be wiped by a confirmed one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A start on saved progress (levels 0, 1 and 4 playable, $60000); each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {

	/**
	 * loadSave's layout: settings; shop items 1 and 7 locked, 2 owned, 3 open but dearer than the
	 * money; levels; completion order; score.
	 */
	static final byte[] SAVE = {1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 0, 0, -1, 1, 1, 0, 0, 1, 0, 0, 0, 0,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, (byte) 0xEA, 0x60};

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu(false, SAVE);
	}

	@Test
	public void t1_continueKeepsSavedProgress() throws Exception {
		// The sound prompt was answered with the right soft key.
		assertFalse((Boolean) Game.get("soundEnabled"));
		// Record byte 1 is 1 when sound is off; StartTest shows 0 when it is on.
		assertEquals(1, Game.record()[1]);
		assertEquals(0, Game.i("menuId"));
		Game.press(Game.FIRE);
		// Waits until the info panel has slid fully in, at infoPanelX 0.
		Game.waitFor(() -> Game.i("gameState") == 6 && Game.i("menuStep") == 1 && Game.i("infoPanelX") == 0);
		assertEquals(60000, Game.i("score"));
		assertEquals(0, Game.i("levelChoice"));
	}

	@Test
	public void t2_levelSelectBrowsesScrollsAndGoesBack() {
		int[] seen = new int[4];
		for (int k = 0; k < 3; k++) {
			Game.press(Game.RIGHT);
			seen[k] = Game.i("levelChoice");
		}
		Game.press(Game.LEFT);
		seen[3] = Game.i("levelChoice");
		// RIGHT steps through the playable levels only (1, 4, 0), skipping the locked 2 and 3, and
		// wraps around; LEFT goes back to 4.
		assertEquals("[1, 4, 0, 4]", Arrays.toString(seen));
		// Back to level 1, whose briefing the scroll checks below use.
		Game.press(Game.LEFT);
		// Level 1's briefing runs past the panel: a page down, then it stays, as fewer than two
		// hidden lines remain.
		Game.press(Game.DOWN);
		assertEquals(4, Game.i("scrollOffset"));
		Game.press(Game.DOWN);
		assertEquals(4, Game.i("scrollOffset"));
		Game.press(Game.UP);
		assertEquals(0, Game.i("scrollOffset"));
		Game.press(Game.RSOFT);
		Game.waitFor(() -> Game.i("gameState") == 5);
		Game.waitMenu(0);
	}

	@Test
	public void t3_shopSellsWhatIsOpenAndAffordable() {
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("gameState") == 6 && Game.i("menuStep") == 1);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("gameState") == 8);
		Game.waitMenu(21);
		// Before any purchase, the shown target equals the saved score.
		assertEquals(60000, Game.i("scoreTarget"));
		Game.press(Game.FIRE);
		Game.waitMenu(13);
		assertNotEquals(-1, Game.i("leftSoftkey"));
		// Item 1 is affordable but locked, item 3 open but too dear: neither shows the buy key.
		Game.toMenu(14);
		assertEquals(-1, Game.i("leftSoftkey"));
		// The locked item's panel shows text 88.
		assertTrue(((String[]) Game.get("texts"))[116].contains(((String[]) Game.get("texts"))[88]));
		Game.toMenu(16);
		assertEquals(-1, Game.i("leftSoftkey"));
		Game.press(Game.FIRE);
		// FIRE on an item too dear to buy opens no other menu.
		assertFalse((Boolean) Game.get("menuChanged"));
		Game.toMenu(13);
		Game.press(Game.FIRE);
		Game.waitMenu(25);
		Game.press(Game.FIRE);
		assertEquals(60000 - 9990, Game.i("score"));
		// The shown amount counts down to the new score instead of jumping there.
		assertTrue(Game.i("scoreTarget") > Game.i("score"));
		Game.waitFor(() -> Game.i("scoreTarget") == Game.i("score"));
		Game.waitMenu(13);
		// Bought: item 0 owned, and item 1 opened for sale.
		assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, -1}, (byte[]) Game.get("itemFlags"));
		// An item already owned offers no buy key.
		assertEquals(-1, Game.i("leftSoftkey"));
	}

	@Test
	public void t4_newGameAsksBeforeErasingProgress() throws Exception {
		Game.press(Game.RSOFT);
		Game.waitMenu(22);
		Game.press(Game.RSOFT);
		Game.waitFor(() -> Game.i("gameState") == 6 && Game.i("menuStep") == 1);
		Game.press(Game.RSOFT);
		Game.waitFor(() -> Game.i("gameState") == 5);
		Game.waitMenu(0);
		Game.toMenu(1);
		Game.press(Game.FIRE);
		Game.waitMenu(23);
		// Declining keeps the progress, and with it the 60000 - 9990 = 50010 left after the
		// purchase.
		Game.press(Game.RSOFT);
		Game.waitMenu(0);
		assertEquals(50010, Game.i("score"));
		Game.toMenu(1);
		Game.press(Game.FIRE);
		Game.waitMenu(23);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("gameState") == 6);
		assertEquals(0, Game.i("score"));
		byte[] r = Game.record();
		assertEquals("[1, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(Arrays.copyOfRange(r, 13, 22)));
		// The last byte of the stored score, which is now 0.
		assertEquals(0, r[34]);
	}
}
