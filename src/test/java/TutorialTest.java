/*
 * Starts a new game with no save and flies the training level. It jumps to chosen events to check
 * that a message freezes play, that a failed checkpoint rewinds the map, that message 34 turns the
 * guns off, and that passing the last checkpoint completes the level. Each test goes on from the
 * previous one's position, in NAME_ASCENDING order.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game flies the training, level 0: its messages, a failed checkpoint, the guns turned off, completion. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu(false, null);
	}

	static boolean frozen() {
		return (Boolean) Game.get("menuOverPlay");
	}

	@Test
	public void t1_takesOffStraightIntoPlay() {
		Game.toMenu(1);
		Game.press(Game.FIRE);
		assertEquals("6 9", Game.takeOff(0));
	}

	@Test
	public void t2_messageFreezesPlayUntilFire() {
		Game.waitFor(() -> frozen() && Game.i("menuId") == 12);
		// The message shown is the one named in the first event's second field.
		assertEquals(Game.entry(0)[1], Game.i("lastMessage"));
		int s = Game.i("scrollY");
		Game.sleep(300);
		// With play frozen, the scroll does not move in 300 ms.
		assertEquals(s, Game.i("scrollY"));
		Game.dismiss();
		Game.waitFor(() -> !frozen() && Game.i("scrollY") < s);
	}

	@Test
	public void t3_failedCheckpointRepeatsTheStretch() {
		int c = Game.event(0, en -> en[0] == 9);
		// back is the checkpoint's third field, scaled to scroll units, by which the map is
		// rewound.
		int x = ((int[]) Game.get("mapEventY"))[c], back = Game.entry(c)[2] * 65536;
		Game.toEvent(c);
		assertEquals(38, Game.i("lastMessage"));
		assertTrue(frozen());
		int s = Game.i("scrollY");
		// The rewind lands within one 65536 step past x + back.
		assertTrue(s > x + back && s <= x + back + 65536);
		// the events passed since the new scroll position are armed again
		int e = Game.i("eventIndex");
		assertTrue(e < c && ((int[]) Game.get("mapEventY"))[e] < s);
		Game.dismiss();
	}

	@Test
	public void t4_message34TurnsTheGunsOff() {
		Game.toEvent(Game.event(0, en -> en[0] == 7 && en[1] == 34));
		assertEquals(34, Game.i("lastMessage"));
		assertFalse((Boolean) Game.get("fireEnabled"));
		int shots = Game.i("shotsFired");
		Game.dismiss();
		Game.waitFor(() -> !frozen());
		Game.sleep(600);
		// No shots are fired in 600 ms of unfrozen play.
		assertEquals(shots, Game.i("shotsFired"));
	}

	@Test
	public void t5_lastCheckpointPassedCompletesTraining() throws Exception {
		int c = Game.event(0, en -> en[0] == 9 && en[1] == 3);
		// it wants a plane down since the last checkpoint
		Object plane = Game.toEvent(Game.object(Game.event(0, en -> en[0] == 7 && en[1] == 34), 0x20));
		Game.invoke(plane, "hurt", -Game.i(plane, "health"));
		Game.toEvent(c);
		assertEquals(37, Game.i("lastMessage"));
		Game.dismiss();
		assertEquals(10, Game.i("gameState"));
		assertTrue((Boolean) Game.get("missionWon"));
		Game.waitFor(() -> Game.i("gameState") == 6, 15000);
		// Level 0 is marked done (2) and level 1 opened (1), both in memory and in the save.
		assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0, 0, 0, 0}, (byte[]) Game.get("unlockFlags"));
		assertEquals("[2, 1, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(Arrays.copyOfRange(Game.record(), 13, 22)));
	}
}
