/*
 * Flies level 1 from a save holding $30000 and kills the player by emptying the fuel tank. It
 * checks the respawn, that a map event spawns nothing while the actor pool is full, and that
 * losing the last life ends the mission unwon and takes back what was earned. The tests share the
 * static player and the running game, so NAME_ASCENDING order matters: each test goes on from
 * where the previous one left play.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 flown to its end by lives: death, respawn, the full pool, the last life and the money given back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {

	/** loadSave's layout: level 1 playable, $30000. */
	static final byte[] SAVE = {1, 1, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0, -1, 2, 1, 0, 0, 0, 0, 0, 0, 0,
		0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0x75, 0x30};
	static Object player;

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu(false, SAVE);
		Game.press(Game.FIRE);
		Game.takeOff(1);
		player = Game.get("player");
	}

	static int p(String field) {
		return Game.i(player, field);
	}

	/** Empties the tank on the last few points of health: the drain then costs one every 4 frames. */
	static void starve() {
		// Waits a frame first, so that both values are set together between two updates.
		Game.frame();
		Game.set(player, "health", 2);
		Game.set("fuel", 0);
	}

	@Test
	public void t1_deathThenRespawnWithImmunity() {
		starve();
		Game.waitFor(() -> p("state") == 5);
		assertEquals(0, p("health"));
		assertTrue(p("stateTimer") > 0 && p("stateTimer") <= 64);
		Game.waitFor(() -> p("state") == 0);
		assertEquals(2, Game.i("lives"));
		// The respawn gives back full health and fresh invulnerability, and refills the tank, so
		// the emptied fuel does not kill again at once.
		assertEquals(127, p("health"));
		assertTrue(Game.i("invulnTimer") > 40);
		assertTrue(Game.i("fuel") > 1400000);
	}

	@Test
	public void t2_fullPoolSpawnsNothing() {
		Object[] pool = (Object[]) Game.get("Actor.actors");
		// e is the next event flagged 0x20 from the current index, and x is that event's map
		// position.
		int e = Game.object(Game.i("eventIndex"), 0x20), x = ((int[]) Game.get("mapEventY"))[e];
		Game.frame();
		// pickups above the view, where nothing meets them, fill every free slot
		for (int k = 1; k < pool.length; k++) {
			Game.invoke("Actor", "spawnAt", 24, 0, -40 * 4096);
		}
		// The pool is full at this point, so this actor is never one of its slots, as the asserts
		// below confirm.
		Object spare = Game.invoke("Actor", "spawnAt", 12, 0, 0);
		List<Object> full = Arrays.asList(pool.clone());
		Game.set("eventIndex", e);
		// Puts the scroll one 65536 step past the event, so it fires on the coming frames.
		Game.set("scrollY", x + 65536);
		Game.waitFor(() -> Game.i("eventIndex") != e);
		assertEquals(2, Game.i(spare, "type"));
		assertFalse(full.contains(spare));
		assertEquals(full, Arrays.asList(pool));
		// Frees the parked pickups, the only type-24 actors at x 0, so later spawns find slots.
		for (Object a : pool) {
			if (Game.i(a, "type") == 24 && Game.i(a, "x") == 0) {
				Game.set(a, "active", false);
			}
		}
	}

	@Test
	public void t3_lastLifeLostFailsAndGivesTheMoneyBack() {
		Object a = Game.toEvent(Game.object(Game.i("eventIndex"), 0x220));
		// Killing this target earns its bounty, which lifts the score above 30000, so the final
		// check that the score is 30000 again shows the money was given back.
		Game.invoke(a, "hurt", -Game.i(a, "health"));
		assertTrue(Game.i("score") > 30000);
		Game.set("lives", 0);
		starve();
		Game.waitFor(() -> Game.i("gameState") == 10);
		assertFalse((Boolean) Game.get("missionWon"));
		Game.waitFor(() -> Game.i("gameState") == 6, 15000);
		assertEquals(30000, Game.i("score"));
	}
}
