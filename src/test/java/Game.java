/*
 * Starts the game in a headless MicroEmulator and drives it from the test thread while the game
 * runs in its own thread. launch records the MIDlet's class loader, which field, call and invoke
 * need, so nothing here works before a start. Keys go in through the canvas's keyPressed and
 * keyReleased and are confirmed through keyStates. All waiting polls every 5 ms through waitFor,
 * whose timeout reports state().
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Runs the game in MicroEmulator as the host does and reaches into it. The game's classes live in
 * the emulator's MIDlet class loader, so fields and the canvas are reached by reflection through
 * that loader. Game state is static: one start per JVM, so each test class starts the game once.
 */
public final class Game {

	/**
	 * Passed unchanged to the canvas's key events; hold and release find each code's keyStates
	 * slot through mapKeyCode.
	 */
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSOFT = -6, RSOFT = -7;
	/**
	 * user.home for the emulator's file record store, kept in .microemulator/suite-null/ below it
	 * (named after the suite, which a start by class name leaves unset). Only a file store can hold a
	 * save before the game's first read, or keep one across starts: the memory store is new with
	 * every start.
	 */
	static final File HOME = new File("target/rms-home").getAbsoluteFile();
	/**
	 * Set by every launch to the running MIDlet's loader.
	 */
	static ClassLoader loader;

	/** Starts as the host does, with an empty record store in memory. */
	public static void start() {
		launch("memory");
	}

	/** Starts on a fresh file record store, holding save as record 1 of "D" unless it is null. */
	public static void start(byte[] save) throws Exception {
		File dir = new File(HOME, ".microemulator/suite-null");
		dir.mkdirs();
		// Earlier files are deleted so that no store from a previous start leaks into this one.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		if (save != null) {
			// The record is built in a memory store and written out in the store's own file format
			// as D.rs, which the file store then reads.
			RecordStoreImpl rs = new RecordStoreImpl(new MemoryRecordStoreManager(), "D");
			rs.setOpen(true);
			rs.addRecord(save, 0, save.length);
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "D.rs")))) {
				rs.write(out);
			}
		}
		launch("file");
	}

	/** Starts again on the file record store left by the last start, after that MIDlet ended. */
	public static void restart() {
		launch("file");
	}

	private static void launch(String rms) {
		// Set before every launch so that the file store resolves under HOME.
		System.setProperty("user.home", HOME.getPath());
		// Headless.main returns once startApp has run; the game goes on in its own thread.
		Headless.main(new String[] {"--rms", rms, "--propertiesjad", "F16.jad", "--appclasspath", "target/classes", "F16"});
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// Waits for the canvas instance, which get("instance") and key rely on.
		waitFor(() -> get("instance") != null);
	}

	/**
	 * Starts (on a file store holding save, or as the host does when it is null), answers the sound
	 * prompt and waits for the settled main menu. The licence's 3 s are cut short: StartTest times
	 * them.
	 */
	public static void toMainMenu(boolean sound, byte[] save) throws Exception {
		if (save == null) {
			start();
		} else {
			start(save);
		}
		waitMenu(27);
		// FIRE answers the sound prompt yes, RSOFT no.
		press(sound ? FIRE : RSOFT);
		waitFor(() -> {
			// The write is repeated on each poll while the licence step shows, so it lands as soon
			// as that step begins.
			if (i("gameState") == 3 && i("menuStep") == 1) {
				set("stepTimer", 3001);
			}
			return i("gameState") == 5;
		});
		waitMenu(-1);
	}

	/** Cycles the current menu to the right until menu id shows and takes input. */
	public static void toMenu(int id) {
		// Ten presses without reaching id fail the test with the game's state.
		for (int k = 0; i("menuId") != id; k++) {
			if (k == 10) {
				throw new AssertionError("menu " + id + " not reached; " + state());
			}
			press(RIGHT);
			waitMenu(-1);
		}
	}

	private static Field field(String name) throws Exception {
		int dot = name.lastIndexOf('.');
		// Without a dot the class is BattleCanvas; "Actor.paths" gives class Actor and field
		// paths.
		Class<?> c = Class.forName(dot < 0 ? "BattleCanvas" : name.substring(0, dot), true, loader);
		Field f = c.getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		return f;
	}

	/** A static field of BattleCanvas, or of another class as "Actor.paths". */
	public static Object get(String name) {
		try {
			return field(name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A field of an object of the game, such as the MIDlet or an Actor. */
	public static Object get(Object o, String name) {
		try {
			// getDeclaredField sees only the object's own class, not its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int i(String name) {
		return ((Number) get(name)).intValue();
	}

	public static int i(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	/** Numbers fit to type t: the game's fields and parameters are often bytes and shorts. */
	private static Object fit(Class<?> t, Object value) {
		// Non-numbers, and values already of the target's boxed class, pass as they are; others
		// are narrowed. Example: 300 fit to byte gives 44, and any other target type takes
		// intValue.
		if (!(value instanceof Number) || t == value.getClass()) {
			return value;
		}
		Number n = (Number) value;
		return t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
				: t == long.class ? (Object) n.longValue() : (Object) n.intValue();
	}

	/** Sets a static field; numbers are narrowed to the field's type. */
	public static void set(String name, Object value) {
		try {
			Field f = field(name);
			f.set(null, fit(f.getType(), value));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a field of an object of the game, such as an Actor. */
	public static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, fit(f.getType(), value));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls a static method of BattleCanvas with int or no arguments. Method handles, because
	 * Method.invoke turns into generated accessors that the MIDlet class loader cannot load.
	 */
	public static Object call(String name, int... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			Object[] values = new Object[args.length];
			for (int k = 0; k < args.length; k++) {
				types[k] = int.class;
				values[k] = args[k];
			}
			// Only a method whose parameters are all exactly int matches.
			Method m = Class.forName("BattleCanvas", true, loader).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return MethodHandles.lookup().unreflect(m).invokeWithArguments(values);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method of a game object, or a static one of a class named as "Actor", as call does. */
	public static Object invoke(Object target, String name, Object... args) {
		try {
			Class<?> c = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
			for (Method m : c.getDeclaredMethods()) {
				// The first declared method with that name and argument count is taken; with two
				// such overloads, whichever getDeclaredMethods lists first is called.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					Object[] values = new Object[args.length];
					for (int k = 0; k < args.length; k++) {
						values[k] = fit(m.getParameterTypes()[k], args[k]);
					}
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					// A static method runs from the unbound handle; an instance method's handle is
					// bound to target first.
					return (target instanceof String ? h : h.bindTo(target)).invokeWithArguments(values);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns just after a frame began: its step runs at once, then it sleeps out its 31 ms, so
	 * writes made now fall between steps and are not lost to one.
	 */
	public static void frame() {
		int t = i("tickCount");
		waitFor(() -> i("tickCount") != t);
		sleep(4);
	}

	/**
	 * Takes off from the level select, for levels other than 0 through the hangar (menu 22).
	 * Returns the game states seen once the climb-in is over.
	 */
	public static String takeOff(int level) {
		waitFor(() -> i("gameState") == 6 && i("menuStep") == 1);
		set("levelChoice", level);
		// seen starts with the level select's 6 and gets a state only when it differs from the
		// last one added, so it lists changes rather than every poll.
		StringBuilder seen = new StringBuilder(" 6");
		press(FIRE);
		// Level 0 goes straight in; other levels pass menu 21, then RIGHT to the hangar, menu 22.
		if (level != 0) {
			waitMenu(21);
			press(RIGHT);
			waitMenu(22);
			press(FIRE);
		}
		waitFor(() -> {
			String gs = " " + i("gameState");
			if (!seen.toString().endsWith(gs)) {
				seen.append(gs);
			}
			// Done when play runs (state 9), the player exists and it has left the climb-in for
			// level flight (state 0).
			return i("gameState") == 9 && get("player") != null && i(get("player"), "state") == 0;
		}, 20000);
		return seen.substring(1);
	}

	/** The first map event from index from whose map object entry passes test. */
	public static int event(int from, Predicate<short[]> test) {
		for (int e = from; e < ((byte[]) get("mapEventKind")).length; e++) {
			if (test.test(entry(e))) {
				return e;
			}
		}
		throw new AssertionError("no such event after " + from);
	}

	/** The first event from from placing an object of flags (of 0x2A0): 0x20 plane, 0x220 ground, 0x80 pickup. */
	public static int object(int from, int flags) {
		return event(from, en -> en[0] == 0 && (data(en)[4] & 0x2A0) == flags);
	}

	/** The map object entry of event e. */
	public static short[] entry(int e) {
		// & 0xFF reads the kind byte unsigned, so a stored -56 selects entry 200.
		return ((short[][]) get("Actor.mapObjects"))[((byte[]) get("mapEventKind"))[e] & 0xFF];
	}

	/** The actor data that a map object entry of kind 0 places. */
	public static short[] data(short[] entry) {
		return ((short[][]) get("Actor.actorData"))[entry[1]];
	}

	/**
	 * Flies to map event e: made the next event with the scroll just short of it, the next frame
	 * fires it. A message of an earlier event is dismissed first. Returns the actor it placed.
	 */
	public static Object toEvent(int e) {
		int x = ((int[]) get("mapEventY"))[e];
		// A copy of the slots, since take puts a new Actor in a slot; the placed actor is the one
		// of the right type that is not in this copy.
		List<Object> before = Arrays.asList(((Object[]) get("Actor.actors")).clone());
		// eventIndex still equal to e means the event has not fired; k == 0 forces the first pass,
		// and four passes fail the test.
		for (int k = 0; i("eventIndex") == e || k == 0; k++) {
			if (k == 4) {
				throw new AssertionError("event " + e + " not fired; " + state());
			}
			if ((Boolean) get("menuOverPlay") && i("menuId") == 12) {
				dismiss();
				waitFor(() -> !(Boolean) get("menuOverPlay"));
			}
			frame();
			set("eventIndex", e);
			set("scrollY", x + 65536);
			// Waits up to about a second (500 sleeps of 2 ms) for the event to fire.
			for (int w = 0; i("eventIndex") == e && w < 500; w++) {
				sleep(2);
			}
		}
		short[] en = entry(e);
		for (Object a : (Object[]) get("Actor.actors")) {
			// Only kind 0 events place an actor; any other kind gives null.
			if (!before.contains(a) && en[0] == 0 && i(a, "type") == data(en)[0]) {
				return a;
			}
		}
		return null;
	}

	/** Dismisses the message shown (menu 12) with fire once it takes it (leftSoftkey 1, after 1 s). */
	public static void dismiss() {
		waitFor(() -> i("menuId") == 12 && i("leftSoftkey") == 1);
		press(FIRE);
		waitFor(() -> i("menuStep") != 4);
	}

	/** The first actor of type in the pool, active or not (a slot keeps its last). */
	public static Object find(int type) {
		for (Object a : (Object[]) get("Actor.actors")) {
			if (i(a, "type") == type) {
				return a;
			}
		}
		return null;
	}

	private static void key(String event, int code) {
		try {
			Object canvas = get("instance");
			// publicLookup finds only public members, so keyPressed and keyReleased are reached as
			// the canvas's public key events.
			MethodHandles.publicLookup().findVirtual(canvas.getClass(), event, MethodType.methodType(void.class, int.class))
					.invoke(canvas, code);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses and releases a key. The release waits until the game has taken the press (the key
	 * shows held), since updateKeys drops a press released within the same frame.
	 */
	public static void press(int code) {
		hold(code);
		release(code);
	}

	/** Presses a key until the game shows it held, sending it again if a second passes unseen. */
	public static void hold(int code) {
		int k = (Integer) call("mapKeyCode", code);
		byte[] states = (byte[]) get("keyStates");
		// Up to five sends, each watched for a second before the next; states is the game's live
		// array, so changes show without another lookup.
		for (int tries = 0; states[k] == 0; tries++) {
			if (tries == 5) {
				throw new AssertionError("key " + code + " not taken; " + state());
			}
			key("keyPressed", code);
			long end = System.currentTimeMillis() + 1000;
			while (states[k] == 0 && System.currentTimeMillis() < end) {
				sleep(2);
			}
		}
	}

	public static void release(int code) {
		int k = (Integer) call("mapKeyCode", code);
		byte[] states = (byte[]) get("keyStates");
		key("keyReleased", code);
		// Waits up to 2 s for the game to show the key released.
		waitFor(() -> states[k] == 0, 2000);
	}

	/** Waits until the menu (any when -1) has slid in and takes input. */
	public static void waitMenu(int id) {
		// menuChanged false means the menu has settled and takes input.
		waitFor(() -> (id == -1 || i("menuId") == id) && !(Boolean) get("menuChanged"));
	}

	/** Waits up to 10 s: generous, since a loaded machine slows the emulator's painting. */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10000);
	}

	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; " + state());
			}
			sleep(5);
		}
	}

	public static String state() {
		return "gameState " + get("gameState") + " menuStep " + get("menuStep") + " menuId " + get("menuId")
				+ " menuChanged " + get("menuChanged");
	}

	/** Record 1 of the game's store "D", as the running emulator holds it. */
	public static byte[] record() throws Exception {
		// With createIfNecessary false, opening fails unless the store already exists.
		RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("D", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt becomes an unchecked exception, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
