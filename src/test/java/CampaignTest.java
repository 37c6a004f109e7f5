/*
 * Plays one campaign in name order against a single game started on SAVE, each test beginning
 * where the last one left the game. The static jump, bit and x set by jumpOfKind, and boss and
 * deadline set by bossIn, are read by later tests, so t2 needs t1's flight and t6 needs t5's boss.
 * Targets fall through the game's own hurt, so money and playerFlags change as they do in play.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels 4, 6 and 8: the scroll jumps on target bits, quitting a mission, the boss and its
 * deadline, and the final victory, which clears the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

	/** loadSave's layout: levels 0 and 1 completed, 4, 6 and 8 playable, $100000. */
	static final byte[] SAVE = {1, 1, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0, -1, 2, 2, 0, 0, 1, 0, 1, 0, 1,
		0, 1, -1, -1, -1, -1, -1, -1, -1, 0, 1, (byte) 0x86, (byte) 0xA0};
	static final int MONEY = 100000;
	static int jump, bit, x, boss, deadline;

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu(false, SAVE);
		Game.press(Game.FIRE);
	}

	/** Takes the map event of jump kind k, its playerFlags bit and its position. */
	static void jumpOfKind(int k) {
		jump = Game.event(0, en -> en[0] == k);
		// entry[1] is the playerFlags bit the jump tests and, as these tests read it, entry[2] is
		// the jump's length in tiles.
		bit = Game.entry(jump)[1];
		x = ((int[]) Game.get("mapEventY"))[jump];
	}

	/** Destroys the target whose end sets the bit, as the game's own destruction does. */
	static void downTarget() {
		// Flies to the first kind 0 event whose actor data's low five flag bits include bit, then
		// hurts that actor by its whole health so that it is destroyed.
		Object a = Game.toEvent(Game.event(0, en -> en[0] == 0 && (Game.data(en)[4] & 0x1F & bit) != 0));
		Game.invoke(a, "hurt", -Game.i(a, "health"));
		assertNotEquals(0, Game.i("playerFlags") & bit);
	}

	/** The scroll lies between tiles and tiles + 1 tile past the jump event. */
	static void assertScrollPast(int tiles) {
		// A tile is 65536 in scrollY, so with tiles 0 the scroll must lie at most one tile past
		// the event.
		int s = Game.i("scrollY") - x;
		assertTrue(s + " past the event", s > tiles * 65536 && s <= (tiles + 1) * 65536);
	}

	/** Quits the mission from the pause menu's last item. */
	static void quit() {
		Game.press(Game.RSOFT);
		Game.waitMenu(8);
		// From the pause menu (8), LEFT reaches the last item (11), and FIRE on it quits back to
		// the level select.
		Game.press(Game.LEFT);
		Game.waitMenu(11);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("gameState") == 6 && Game.i("menuStep") == 1, 15000);
	}

	@Test
	public void t1_level4JumpsBackWhileItsTargetStands() {
		Game.takeOff(4);
		jumpOfKind(6);
		assertEquals(0, Game.i("playerFlags") & bit);
		Game.toEvent(jump);
		// With its target standing, the scroll is sent back: it lies entry[2] tiles past the jump,
		// and eventIndex falls behind the jump.
		assertScrollPast(Game.entry(jump)[2]);
		assertTrue(Game.i("eventIndex") < jump);
	}

	@Test
	public void t2_level4GoesOnOnceItsTargetIsDown() {
		downTarget();
		// The money for the target lifts the score above the save's.
		assertTrue(Game.i("score") > MONEY);
		Game.toEvent(jump);
		assertScrollPast(0);
		assertTrue(Game.i("eventIndex") > jump);
	}

	@Test
	public void t3_quittingTheMissionGivesTheMoneyBack() {
		quit();
		assertEquals(MONEY, Game.i("score"));
	}

	@Test
	public void t4_level6JumpsAheadOnlyOnceItsTargetIsDown() {
		Game.takeOff(6);
		jumpOfKind(5);
		// Before its target falls the jump does nothing; afterwards the scroll skips entry[2]
		// tiles, and only the next event follows.
		Game.toEvent(jump);
		assertScrollPast(0);
		downTarget();
		Game.toEvent(jump);
		assertScrollPast(Game.entry(jump)[2]);
		assertEquals(jump + 1, Game.i("eventIndex"));
		quit();
	}

	/** Takes off for level 8 in a jet that outlasts the boss's fire, and brings the boss in. */
	static Object bossIn() {
		Game.takeOff(8);
		Object player = Game.get("player");
		// Full health is 127, so 30000 keeps the player alive through the boss's fire.
		Game.set(player, "health", 30000);
		Game.set("fireEnabled", false);
		boss = Game.event(0, en -> en[0] == 0 && Game.data(en)[0] == 32);
		// The boss's deadline is the first kind 16 event after it.
		deadline = Game.event(boss, en -> en[0] == 16);
		Game.frame();
		// clear of the boss, which comes in at the top middle
		Game.set(player, "x", 0);
		Game.set(player, "y", 112 * 4096);
		return Game.toEvent(boss);
	}

	@Test
	public void t5_bossIsTheTargetAndKey0DoesNothing() {
		Object b = bossIn();
		assertSame(b, Game.get("boss"));
		assertTrue(Game.i("scrollY") > 21 * 65536);
		Game.press('0');
		Game.sleep(200);
		assertEquals(0, Game.i("loopTimer"));
		assertEquals(0, Game.i(Game.get("player"), "state"));
	}

	@Test
	public void t6_bossAliveAtItsDeadlineFailsTheMission() {
		assertEquals(2, Game.entry(deadline)[1]);
		assertTrue((Boolean) Game.get(Game.get("boss"), "active"));
		// money earned, which the failure takes back
		Object a = Game.toEvent(Game.object(0, 0x220));
		Game.invoke(a, "hurt", -Game.i(a, "health"));
		long t = System.currentTimeMillis();
		Game.toEvent(deadline);
		Game.waitFor(() -> Game.i("menuId") == 12 && Game.i("lastMessage") == 111 && (Boolean) Game.get("menuOverPlay"));
		t = System.currentTimeMillis() - t;
		// The failure message must come between 1.9 and 6 s after the deadline fires, not at once.
		assertTrue(t + " ms", t > 1900 && t < 6000);
		Game.dismiss();
		Game.waitFor(() -> Game.i("gameState") == 10);
		// the scroll goes on meanwhile: the mission end event further on must not make it a success
		Game.waitFor(() -> Game.i("gameState") == 6 || (Boolean) Game.get("missionWon"), 15000);
		assertFalse("failure turned into success", (Boolean) Game.get("missionWon"));
		Game.waitFor(() -> Game.i("gameState") == 6 && Game.i("menuStep") == 1);
		assertEquals(MONEY, Game.i("score"));
	}

	@Test
	public void t7_bossDownFinalVictoryClearsTheSave() throws Exception {
		Object b = bossIn();
		Game.invoke(b, "hurt", -Game.i(b, "health"));
		// typeMoney pays 20000 for type 32, the boss.
		assertEquals(MONEY + 20000, Game.i("score"));
		Game.toEvent(deadline);
		assertEquals(0, Game.i("scriptPhase"));
		Game.toEvent(Game.event(deadline, en -> en[0] == 10));
		assertEquals(10, Game.i("gameState"));
		assertTrue((Boolean) Game.get("missionWon"));
		// it waits for fire
		Game.sleep(1000);
		assertEquals(10, Game.i("gameState"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("gameState") == 7 && Game.i("menuStep") == -1, 15000);
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.get("hasSave"));
		byte[] r = Game.record();
		assertEquals(0, r[0]);
		// In loadSave's layout, bytes 13 to 21 are the nine level bytes, so only the first keeps a
		// value (1).
		assertEquals("[1, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(Arrays.copyOfRange(r, 13, 22)));
		Game.waitFor(() -> Game.i("gameState") == 5);
	}
}
