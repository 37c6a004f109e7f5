/*
 * Flies level 1 from the hangar, one feature per test, all on the same running game. The shared
 * static player and the event cursor carry state from one test to the next, so NAME_ASCENDING
 * order matters. next() moves the cursor forward, so each test jumps to a fresh map event whose
 * flags match and gets its actor. under() and volley() place the player and count shots. Most
 * checks read game fields by name and wait on them, instead of stepping frames one by one.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 flown from the hangar: flight, guns, a kill, the weapons, a pickup, pause, the rules, success. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

	/** loadSave's layout: sound off, level 0 completed and 1 playable, $60000. */
	static final byte[] SAVE = {1, 1, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0, -1, 2, 1, 0, 0, 0, 0, 0, 0, 0,
		0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, (byte) 0xEA, 0x60};
	/**
	 * Positions are fixed-point at 4096 units to the pixel: dy pixels become dy * PX.
	 */
	static final int PX = 4096;
	static Object player;
	/** The map event the last test flew to: each test takes the next one that suits it. */
	static int event;

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu(false, SAVE);
	}

	static int p(String field) {
		return Game.i(player, field);
	}

	static Object next(int flags) {
		// The search starts after the last event used, so no test reuses an event another test has
		// already spent.
		event = Game.object(event + 1, flags);
		return Game.toEvent(event);
	}

	/** Puts the player dy pixels below actor a, between frames, aimed where a will be 4 frames on. */
	static void under(Object a, int dy) {
		// Waits a frame first, so the game's own update does not overwrite the position set here.
		Game.frame();
		Game.set(player, "x", Game.i(a, "x") + 4 * Game.i(a, "velX"));
		Game.set(player, "y", Game.i(a, "y") + dy * PX);
	}

	static int volley() {
		// Returns how many shots the next volley adds: 1 at weapon level 0 and 2 at level 1, as
		// t02 checks.
		int s = Game.i("shotsFired");
		Game.waitFor(() -> Game.i("shotsFired") != s);
		return Game.i("shotsFired") - s;
	}

	static boolean active(Object a) {
		return (Boolean) Game.get(a, "active");
	}

	static int money(Object a) {
		return ((short[]) Game.get("Actor.typeMoney"))[Game.i(a, "type")];
	}

	@Test
	public void t01_takeOffFromTheHangar() {
		Game.press(Game.FIRE);
		assertEquals("6 8 9", Game.takeOff(1));
		player = Game.get("player");
	}

	/** A sheet's pixels left clear, by alpha or by the magenta key, load as 0, the rest opaque. */
	@Test
	public void t01a_sheetPixelsLeftClearLoadTransparent() {
		Image sheet = Image.createRGBImage(new int[] {0, 0xFFFF00FF, 0xFF2060C0}, 3, 1, true);
		short[][] pixels = new short[1][];
		// on the event thread, between paints, since imageToPixels takes over directGraphics
		Display.getDisplay((MIDlet) Game.get("midlet")).callSerially(
				() -> pixels[0] = (short[]) Game.invoke("BattleCanvas", "imageToPixels", sheet, true));
		Game.waitFor(() -> pixels[0] != null);
		// Alpha 0 and the opaque magenta key both give 0, and 0xFF2060C0 keeps the top nibble of
		// each channel: F, 2, 6, C, which makes 0xF26C.
		assertArrayEquals(new short[] {0, 0, (short) 0xF26C}, pixels[0]);
	}

	@Test
	public void t02_mapScrollsKeysMoveGunsFireByWeaponLevel() {
		int s = Game.i("scrollY");
		// Waits until the map scrolls and the take-off's vertical motion ends, so each key's
		// effect is measured on its own.
		Game.waitFor(() -> Game.i("scrollY") < s && p("velY") == 0);
		Game.frame();
		Game.set(player, "y", 60 * PX);
		int x = p("x"), y = p("y");
		Game.press(Game.RIGHT);
		assertTrue(p("x") > x);
		Game.press(Game.UP);
		assertTrue(p("y") < y);
		assertEquals(1, volley());
		assertEquals(1, volley());
		Game.set("weaponLevel", 1);
		// The first volley after the level change may have been fired before the change, so it is
		// thrown away.
		volley();
		assertEquals(2, volley());
	}

	@Test
	public void t03_hostilePlaneShotDown() {
		int airTargets = Game.i("airTargets"), airKills = Game.i("airKills"), hits = Game.i("hitCount"), score = Game.i("score");
		Object a = next(0x20);
		assertTrue(Game.i("airTargets") > airTargets);
		// the guns need a few volleys: the player keeps below the plane as it flies its path
		for (int k = 0; active(a) && k < 200; k++) {
			under(a, 30);
		}
		boolean explosion = false;
		// Any enemyState slot that is not -1 counts as an explosion under way.
		for (byte st : (byte[]) Game.get("enemyState")) {
			explosion |= st != -1;
		}
		assertEquals(0, Game.i(a, "health"));
		assertFalse(active(a));
		assertTrue(explosion);
		assertTrue(Game.i("hitCount") >= hits + 2);
		assertEquals(airKills + 1, Game.i("airKills"));
		// The score rises by exactly the bounty in Actor.typeMoney for this actor's type.
		assertEquals(score + money(a), Game.i("score"));
	}

	@Test
	public void t04_pickupApplied() {
		Object a = next(0x80);
		int level = Game.i("weaponLevel");
		assertEquals(24, Game.i(a, "type"));
		under(a, 0);
		Game.waitFor(() -> !active(a));
		assertEquals(level + 1, Game.i("weaponLevel"));
	}

	@Test
	public void t05_missileDestroysTheFirstHostileItMeets() {
		// With the guns off, only the missile can destroy the plane.
		Game.set("fireEnabled", false);
		int ammo = Game.i("missiles");
		Object a = next(0x20);
		// Waits for the plane to come on screen, at y above 0.
		Game.waitFor(() -> Game.i(a, "y") > 0);
		under(a, 25);
		Game.press('*');
		// The missile is found by its type, 12.
		Object m = Game.find(12);
		assertNotNull(m);
		Game.waitFor(() -> !active(a), 3000);
		assertEquals(0, Game.i(a, "health"));
		assertFalse(active(m));
		assertEquals(ammo - 1, Game.i("missiles"));
	}

	@Test
	public void t06_strikeAimsAndDestroysTheLockedGroundTarget() {
		int done = Game.i("groundKills"), ammo = Game.i("strikes");
		Object a = next(0x220);
		// Holding '#' shows the aim. Releasing it once the target is in range launches the strike,
		// which is found by its type, 19.
		Game.hold('#');
		Game.waitFor(() -> (Boolean) Game.get("aimVisible"));
		under(a, 48);
		Game.waitFor(() -> (Boolean) Game.get("targetInRange"));
		Game.release('#');
		assertNotNull(Game.find(19));
		Game.waitFor(() -> !active(a), 5000);
		assertEquals(0, Game.i(a, "health"));
		assertEquals(done + 1, Game.i("groundKills"));
		assertEquals(ammo - 1, Game.i("strikes"));
	}

	@Test
	public void t07_bombBlastsAtHalfSpeed() {
		Game.set("bombCount", 1);
		Object a = next(0x220);
		// the shell climbs about 63 px while the target rides 43 px down: they meet at the blast
		under(a, 106);
		Game.press('5');
		// The press starts exactly one explosion and uses up the only bomb.
		assertEquals(1, Game.i("explosionCount"));
		assertEquals(0, Game.i("bombCount"));
		Game.waitFor(() -> Game.i("explosionCount") > 1, 5000);
		int t = Game.i("tickCount");
		long ms = System.currentTimeMillis();
		Game.sleep(620);
		// While the blast runs, ticks may advance at most one per 62 ms, plus 2 of slack: 620 ms
		// allows at most 620 / 62 + 2 = 12 ticks.
		assertTrue(Game.i("tickCount") - t <= (System.currentTimeMillis() - ms) / 62 + 2);
		Game.waitFor(() -> Game.i("explosionCount") == 0, 8000);
		assertEquals(0, Game.i(a, "health"));
		assertFalse(active(a));
	}

	@Test
	public void t08_loopFiresBackwardsInItsSecondHalf() {
		Game.set("fireEnabled", true);
		StringBuilder states = new StringBuilder("0");
		boolean backwards = false;
		Game.press('0');
		// Polls every 2 ms for up to 5 s. A state is recorded only when it differs from the last
		// one, until the history ends in 3, 4, 0.
		for (long end = System.currentTimeMillis() + 5000; !states.toString().endsWith("340")
				&& System.currentTimeMillis() < end; Game.sleep(2)) {
			String st = "" + p("state");
			if (!states.toString().endsWith(st)) {
				states.append(st);
			}
			int[] v = (int[]) Game.get("bulletVelY");
			byte[] timer = (byte[]) Game.get("bulletTimer"), kind = (byte[]) Game.get("bulletKind");
			for (int k = 0; k < v.length; k++) {
				// A live bullet of kind 1 with positive velY is moving down the screen (UP lowered
				// y in t02), which is backwards for the player.
				backwards |= timer[k] != 0 && kind[k] == 1 && v[k] > 0;
			}
		}
		assertEquals("0340", states.toString());
		assertTrue(backwards);
	}

	@Test
	public void t09_pauseVibrationContinueAndLeavingTheScreen() throws Exception {
		Game.press(Game.RSOFT);
		Game.waitMenu(8);
		assertTrue((Boolean) Game.get("menuOverPlay"));
		int s = Game.i("scrollY");
		boolean vibrate = (Boolean) Game.get("vibrateEnabled");
		Game.toMenu(10);
		Game.press(Game.FIRE);
		assertEquals(!vibrate, Game.get("vibrateEnabled"));
		// Record byte 2 holds 1 when vibration is off, so after a toggle it equals the old state.
		assertEquals(vibrate ? 1 : 0, Game.record()[2]);
		Game.toMenu(8);
		// The scroll does not move while the pause menu is open.
		assertEquals(s, Game.i("scrollY"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> !(Boolean) Game.get("menuOverPlay") && Game.i("scrollY") < s);
		// Losing the screen pauses play again, just as the soft key does.
		Game.invoke(Game.get("instance"), "hideNotify");
		assertTrue((Boolean) Game.get("menuOverPlay"));
		Game.waitMenu(8);
		Game.press(Game.FIRE);
		Game.waitFor(() -> !(Boolean) Game.get("menuOverPlay"));
	}

	/**
	 * The ground target shared by t10, t11 and t12.
	 */
	static Object ground;

	@Test
	public void t10_speedEasesToItsTargetAndTheGroundRidesTheScroll() {
		ground = next(0x220);
		Game.frame();
		Game.set(player, "x", 20 * PX);
		Game.set(player, "accelX", 3000);
		Game.set(player, "targetVelX", 10240);
		int y = Game.i(ground, "y"), onMap = y + Game.i("scrollY");
		Game.sleep(400);
		Game.frame();
		assertEquals(10240, p("velX"));
		assertTrue(Game.i(ground, "y") > y + 5 * PX);
		// The target's map position, y + scrollY, stays within 2730 units, which is less than one
		// pixel (4096).
		assertEquals(onMap, Game.i(ground, "y") + Game.i("scrollY"), 2730);
		Game.set(player, "accelX", -3000);
		Game.set(player, "targetVelX", 0);
		Game.waitFor(() -> p("velX") == 0);
	}

	@Test
	public void t11_theFlagsSoughtAndLeftOut() {
		// the player does not ram ground targets
		Game.set("fireEnabled", false);
		int health = Game.i(ground, "health");
		for (int k = 0; k < 6; k++) {
			under(ground, 0);
			// Clearing invulnerability lets every pass count as a fresh contact.
			Game.set("invulnTimer", 0);
		}
		assertEquals(health, Game.i(ground, "health"));
		// but does ram planes, once
		Object a = next(0x20);
		int whole = ((short[]) Game.get("Actor.typeHealth"))[Game.i(a, "type")], own = p("health");
		for (int k = 0; Game.i(a, "health") == whole && k < 60; k++) {
			under(a, 0);
			Game.set("invulnTimer", 0);
			Game.frame();
		}
		// The plane loses exactly ramDamage once, and the player loses at least 10 health.
		assertEquals(whole - Game.i("ramDamage"), Game.i(a, "health"));
		assertTrue(p("health") <= own - 10);
		// the guns hit planes (t03), not ground targets
		Game.set("fireEnabled", true);
		under(ground, 40);
		volley();
		volley();
		Game.sleep(300);
		assertEquals(health, Game.i(ground, "health"));
	}

	@Test
	public void t12_hurtHurtsHealsAndDestroysOnce() {
		int health = Game.i(ground, "health");
		Game.invoke(ground, "hurt", -10);
		Game.invoke(ground, "hurt", 5);
		// Negative values hurt and positive ones heal: -10 then +5 leaves health minus 5.
		assertEquals(health - 5, Game.i(ground, "health"));
		assertTrue(active(ground));
		int score = Game.i("score"), done = Game.i("groundKills");
		// Health is now health - 5, so this brings it to exactly 0.
		Game.invoke(ground, "hurt", 5 - health);
		assertFalse(active(ground));
		assertEquals(0, Game.i(ground, "health"));
		// A second hit on a destroyed actor adds no second bounty and no second kill.
		Game.invoke(ground, "hurt", -10);
		assertEquals(score + money(ground), Game.i("score"));
		assertEquals(done + 1, Game.i("groundKills"));
	}

	@Test
	public void t13_missionEndUnlocksSavesAndReports() throws Exception {
		// Jumps to the next event, after the cursor, whose kind (first field) is 10.
		Game.toEvent(Game.event(event, en -> en[0] == 10));
		assertEquals(10, Game.i("gameState"));
		assertTrue((Boolean) Game.get("missionWon"));
		Game.waitFor(() -> Game.i("gameState") == 7 && Game.i("menuStep") == -1, 15000);
		String[] texts = (String[]) Game.get("texts");
		int score = Game.i("score");
		assertTrue(texts[116].startsWith(texts[103] + "|" + Game.get("airKills") + "/" + Game.get("airTargets") + "||"));
		// The report shows what was earned: the score minus the saved 60000.
		assertTrue(texts[116].contains("|$" + (score - 60000) + "|"));
		byte[] r = Game.record();
		// Level 1 is now marked 2 like the finished level 0, and level 4 is opened.
		assertEquals("[2, 2, 0, 0, 1, 0, 0, 0, 0]", Arrays.toString(Arrays.copyOfRange(r, 13, 22)));
		// The score is stored as a big-endian int in bytes 31 to 34.
		assertEquals(score, ByteBuffer.wrap(r, 31, 4).getInt());
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("gameState") == 6);
	}
}
