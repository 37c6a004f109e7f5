/**
 * Everything that flies or stands on the map during a mission: the player, the escorts, hostile
 * planes and ground targets, pickups and the player's missiles and shells. They live in one static
 * pool of 28 slots; slot 0 is the player. Positions and speeds are fixed point like the canvas:
 * 4096 is one pixel. x is a world position, y is relative to the top of the 112-pixel play view,
 * so what lies on the map rides the scroll down by scrollSpeed each frame.
 */
public final class Actor {

	/** Movement patterns: per path, triples of (frames, target x speed, target y speed). */
	public static short[][] paths;
	/**
	 * Per entry: [0] type, [1] animStart, [2] animEnd, [3] category (0 air, 1 ground), [4] flags,
	 * [5] and [6] x and y offsets in tiles, [7]-[10] bounds in pixels, [11] frame.
	 */
	public static short[][] actorData;
	/**
	 * Looked up by the tests through mapEventKind: entry[0] says what the event does, where 0
	 * places an actor, and for 0, entry[1] indexes actorData.
	 */
	public static short[][] mapObjects;
	/**
	 * clearAll must run before the static loops here, which read actors.length and never meet a
	 * null slot; clear sets the pool back to null.
	 */
	public static Actor[] actors;
	/** Handed back when no slot is free. It lies in no slot, so nothing updates or draws it. */
	private static final Actor spare = new Actor();

	/**
	 * Per type: health, money for destroying it, and frames between its shots at the player (0
	 * never fires). Types: 0 player, 1 escort, 2 none, 3-5 fighters, 7 bomber, 8 tank, 9 launcher,
	 * 10 truck, 11 hangar, 13 oil dump, 14 ship, 32 boss; 6 and 24-29 are pickups, 12 the
	 * missile and 19 the shell, which use only their frame.
	 */
	private static final short[] typeHealth = {127, 1, 1, 16, 24, 24, 1, 64, 30, 30, 20, 60, 1, 40, 60, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 300};
	private static final short[] typeMoney = {0, 0, 0, 900, 1400, 1400, 0, 3000, 1500, 2000, 1000, 5000, 0, 2500, 3000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20000};
	private static final byte[] typeFirePeriod = {0, 0, 0, 60, 50, 50, 0, 40, 70, 50, 0, 0, 0, 0, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12};
	/** The sprite id of pickup type 24; types 25-29 follow it, and type 6 (health) comes just before. */
	private static final short pickupFrame = 195;

	public int x;
	public int y;
	public int velX;
	public int velY;
	/**
	 * approach moves velX and velY toward these by accelX and accelY once per update, stopping
	 * exactly on them.
	 */
	public int targetVelX;
	public int targetVelY;
	public int accelX;
	public int accelY;
	/** Bounds around (x, y), fixed point. */
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	/** 127 is whole, the player's full health; a spawned actor gets its type's. */
	public short health = 127;
	/**
	 * 0x01-0x10 the playerFlags bits set when it is destroyed, 0x20 hostile, 0x80 pickup, 0x100
	 * escort, 0x200 on the ground, 0x400 the player, 0x800 strike target.
	 */
	public short flags;
	/**
	 * The player's: -1 climbs in, 0 level flight, 1 and 2 banking, 3 and 4 the two halves of
	 * the loop, 5 dying.
	 */
	public byte state;
	public int stateTimer;
	public short type;
	/**
	 * The sprite id (flkup index) drawn now. The animation steps it from animStart to animEnd;
	 * the player's loop steps it through 15..28, the second half (22..28) upside down.
	 */
	public short frame;
	/**
	 * The animation cycles frame through animStart..animEnd by animStep every fourth tick; an
	 * animStep of 0 holds the frame.
	 */
	public short animStart;
	public short animEnd;
	public short animStep;
	public byte category;
	/** The pickup type left when destroyed (0 none). */
	public short spawnParam;
	public boolean active;
	public boolean visible;

	/**
	 * An index into paths; pathStep is the offset of the next triple, always a multiple of 3, and
	 * pathTimer counts the frames left on the current one.
	 */
	private short path;
	private short pathStep;
	private short pathTimer;
	/** The ground target a strike shell locked at its release. */
	private Actor target;
	/** Set once a hostile has been counted into airTargets or groundTargets. */
	private boolean counted;

	/**
	 * A fresh pool for a mission; slot 0 is the player, which the canvas sets up. The playerFlags
	 * bits that targets set belong to one mission, so they are cleared with it.
	 */
	public static void clearAll() {
		BattleCanvas.playerFlags = 0;
		actors = new Actor[28];
		for (int i = 0; i < actors.length; i++) {
			actors[i] = new Actor();
		}
	}

	public static void clear() {
		actors = null;
	}

	/**
	 * A free slot gets a new Actor rather than the old one reset, so a reference kept to a
	 * destroyed actor (boss) never sees the slot's next occupant.
	 */
	private static Actor take(short type, int px, int py) {
		// Slot 0 is never handed out, so the player is never replaced.
		for (int i = 1; i < actors.length; i++) {
			if (!actors[i].active) {
				Actor a = actors[i] = new Actor();
				a.type = type;
				a.health = typeHealth[type];
				a.x = px;
				a.y = py;
				a.active = true;
				a.visible = true;
				if (type == 32) {
					BattleCanvas.boss = a;
				}
				return a;
			}
		}
		// Callers test for type 2 to skip their setup, so each failed take resets the spare's type
		// and active flag.
		spare.type = 2;
		spare.active = false;
		return spare;
	}

	/** The player's missile (12) and shell (19), and pickups left by destroyed targets. */
	public static Actor spawnAt(short type, int px, int py) {
		Actor a = take(type, px, py);
		if (a.type == 12) {
			a.frame = 190;
			// The missile leaves at 1 pixel per frame upward and gains 1/8 pixel each frame up to
			// 4 pixels per frame: (16384 - 4096) / 512 = 24 frames to top speed.
			a.velY = -4096;
			a.targetVelY = -16384;
			a.accelY = -512;
			a.setBounds(-3, -6, 3, 6);
		} else if (a.type == 19) {
			a.frame = 191;
			// the '#' strike destroys what the crosshair showed in range at the release
			a.target = findIn(2560, 0, px - 61440, py - 196608 - 61440, px + 61440, py - 196608 + 61440);
		} else if (a.type != 2) {
			// Example: type 6 gets 194, type 24 gets 195 and type 27 gets 198.
			a.frame = (short) (a.type == 6 ? pickupFrame - 1 : pickupFrame + a.type - 24);
			a.flags = 0x80;
			a.setBounds(-6, -6, 6, 6);
		}
		return a;
	}

	/**
	 * Queued spawns: kind is an actorData index, and the canvas starts the path. The queue's slot
	 * is not needed here.
	 */
	public static Actor spawn(short kind, int px, int py, byte slot) {
		short[] desc = actorData[kind];
		// Offsets are whole tiles of 16 pixels (65536 fixed point): a desc[5] of 2 moves the spawn
		// 32 pixels right.
		Actor a = take(desc[0], px + desc[5] * 65536, py + desc[6] * 65536);
		if (a.type != 2) {
			a.animStart = desc[1];
			a.animEnd = desc[2];
			a.animStep = 1;
			a.category = (byte) desc[3];
			a.flags = desc[4];
			a.setBounds(desc[7], desc[8], desc[9], desc[10]);
			a.setFrame(desc[11]);
		}
		return a;
	}

	/** Map objects: the canvas fills in the rest from the actor data. */
	public static Actor spawnMapObject(short type, int px, int py) {
		// No actor data is applied, so bounds and flags stay 0 and inArea cannot match the actor
		// until the canvas fills them in.
		return take(type, px, py);
	}

	/**
	 * Compares by identity, so the spare gives -1, and so does an actor whose slot has since been
	 * given a new Actor.
	 */
	public static int indexOf(Actor a) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == a) {
				return i;
			}
		}
		return -1;
	}

	public int index() {
		return indexOf(this);
	}

	/** True when a is active, carries one of the sought flags and none of the left out ones, and its bounds meet the box. */
	public static boolean inArea(int sought, int leftOut, int x0, int y0, int x1, int y1, Actor a) {
		// Touching edges count as meeting. Example: an actor at x 40960 with boundRight 12288
		// reaches 53248, so a box starting at x0 53248 still matches it.
		return a != null && a.active && (a.flags & sought) != 0 && (a.flags & leftOut) == 0
				&& a.x + a.boundRight >= x0 && a.x + a.boundLeft <= x1
				&& a.y + a.boundBottom >= y0 && a.y + a.boundTop <= y1;
	}

	public static Actor findIn(int sought, int leftOut, int x0, int y0, int x1, int y1) {
		for (int i = 0; i < actors.length; i++) {
			if (inArea(sought, leftOut, x0, y0, x1, y1, actors[i])) {
				return actors[i];
			}
		}
		return null;
	}

	/** Another actor that touches this one, with the flags as in inArea. */
	public Actor findTarget(int sought, int leftOut) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != this && inArea(sought, leftOut, x + boundLeft, y + boundTop, x + boundRight, y + boundBottom, actors[i])) {
				return actors[i];
			}
		}
		return null;
	}

	public void setFrame(short f) {
		frame = f;
	}

	/** Bounds in pixels around (x, y). */
	public void setBounds(int left, int top, int right, int bottom) {
		boundLeft = left << 12;
		boundTop = top << 12;
		boundRight = right << 12;
		boundBottom = bottom << 12;
	}

	/**
	 * Makes the actor whole again after a death: speeds, state timer, bounds of size * scale
	 * pixels each way, and full health.
	 */
	public void setShape(short speedX, short speedY, short timer, byte scaleX, byte scaleY, int size) {
		velX = targetVelX = speedX;
		velY = targetVelY = speedY;
		stateTimer = timer;
		setBounds(-size * scaleX, -size * scaleY, size * scaleX, size * scaleY);
		health = 127;
	}

	/** Starts movement pattern p of paths at triple step; an empty pattern stands still. */
	public void setPath(short p, int step) {
		path = p;
		// pathTimer 0 makes the next update load this triple at once, since update decrements the
		// timer before testing it.
		pathStep = (short) (step * 3);
		pathTimer = 0;
	}

	/**
	 * Negative n hurts, positive heals. The player reaching 0 starts dying (state 5), which the
	 * canvas counts down from stateTimer; a hostile reaching 0 is destroyed.
	 */
	public void hurt(short n) {
		boolean whole = health > 0 && active;
		health += n;
		// only the step from whole to 0 counts, so nothing dies twice
		if (!whole || health > 0) {
			return;
		}
		// Health clamps to 0 on death: a hurt of -200 to a 30-health tank leaves 0, not -170.
		health = 0;
		if ((flags & 0x400) != 0) {
			state = 5;
			stateTimer = 64;
		} else if ((flags & 0x20) != 0) {
			destroyed();
		}
	}

	/** Explosion, money, the done counts, camera shake for ground targets, and the pickup left. */
	private void destroyed() {
		// Cleared first because the pickup spawned below looks for an inactive slot and may take
		// this actor's own slot; x and y are still read from this object.
		active = false;
		BattleCanvas.spawnKind(category, x, y);
		BattleCanvas.queueSound(4);
		BattleCanvas.score += typeMoney[type];
		BattleCanvas.scriptArg++;
		// the low five flag bits name the playerFlags bits that this target's end sets
		BattleCanvas.playerFlags |= flags & 0x1F;
		if (category == 0) {
			BattleCanvas.airKills++;
		} else {
			BattleCanvas.groundKills++;
			BattleCanvas.shakeCounter = 13;
		}
		if (spawnParam != 0) {
			spawnAt(spawnParam, x, y);
		}
	}

	public static void updateAll() {
		// Slots run in order, player first, and an actor spawned into a later slot during this
		// loop is updated in the same frame.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].active) {
				actors[i].update();
			}
		}
	}

	private void update() {
		Actor player = BattleCanvas.player;
		if (type == 0) {
			// key 0 set loopTimer: the loop, out of reach of collisions, guns backwards in its
			// second half
			if (state == 0 && BattleCanvas.loopTimer > 0) {
				// The first half climbs: frame 15, accelerating by 1/4 pixel per frame toward 2
				// pixels per frame upward.
				state = 3;
				frame = 15;
				targetVelY = -8192;
				accelY = -1024;
			} else if ((state == 3 || state == 4) && (BattleCanvas.tickCount & 1) == 0 && ++frame > 21) {
				if (state == 3) {
					state = 4;
					targetVelY = 8192;
					accelY = 1024;
				} else if (frame > 28) {
					state = 0;
					setFrame((short) 127);
					targetVelY = 0;
					// One eighth of the remaining speed per frame, so level flight returns in
					// about eight frames.
					accelY = -velY >> 3;
				}
			}
		} else if (type == 1 && player.state == -1) {
			// escorts climb in beside the player, then fly ahead once the canvas sends them apart
			velY = targetVelY = player.velY;
		} else if (type == 1) {
			// After the climb-in, escorts gain 1/8 pixel per frame up to 3 pixels per frame
			// upward.
			targetVelY = -12288;
			accelY = -512;
		} else if (type == 12) {
			// Any hostile the missile touches, air or ground, is destroyed outright, and the
			// missile ends.
			Actor t = findTarget(0x20, 0);
			if (t != null) {
				active = false;
				t.hurt((short) -t.health);
			}
		} else if (type == 19 && velY >= 0) {
			active = false;
			// When explosionCount is 1 the shell only hands its landing point to the canvas and
			// hurts nothing; otherwise it destroys the target it locked, if that target is still
			// active.
			if (BattleCanvas.explosionCount == 1) {
				BattleCanvas.explosionX = x;
				BattleCanvas.explosionY = y;
				BattleCanvas.explosionCount = 2;
			} else if (target != null && target.active) {
				target.hurt((short) -target.health);
			}
		}
		if (paths != null && path < paths.length && paths[path] != null && --pathTimer <= 0) {
			// a pattern that has run out starts again
			if (pathStep >= paths[path].length) {
				pathStep = 0;
			}
			pathTimer = paths[path][pathStep];
			targetVelX = paths[path][pathStep + 1];
			targetVelY = paths[path][pathStep + 2];
			// Example: going from speed 0 toward 8192, the step is 1024, so the target speed is
			// met in eight frames.
			accelX = (targetVelX - velX) >> 3;
			accelY = (targetVelY - velY) >> 3;
			pathStep += 3;
		}
		velX = approach(velX, targetVelX, accelX);
		velY = approach(velY, targetVelY, accelY);
		x += velX;
		y += velY;
		// The player, escorts, missile and shell move in view space; everything else rides the map
		// with the scroll.
		if (type != 0 && type != 1 && type != 12 && type != 19) {
			y -= BattleCanvas.scrollSpeed;
		}
		// A frame outside animStart..animEnd, such as one set by setFrame, wraps to animStart at
		// the next step.
		if (animStep != 0 && (BattleCanvas.tickCount & 3) == 0) {
			frame += animStep;
			if (frame > animEnd || frame < animStart) {
				frame = animStart;
			}
		}
		if ((flags & 0x20) != 0) {
			if (!counted) {
				counted = true;
				if (category == 0) {
					BattleCanvas.airTargets++;
				} else {
					BattleCanvas.groundTargets++;
				}
			}
			// the player's guns hit planes; ground targets take missiles, strikes and bombs
			int b;
			// Each hit costs 8 health, so a fighter of type 3 (16 health) falls to the second hit.
			if ((flags & 0x200) == 0 && (b = BattleCanvas.findBulletFor(this, (byte) 1)) != -1) {
				BattleCanvas.clearBullet(b);
				BattleCanvas.hitCount++;
				hurt((short) -8);
			}
			int period = typeFirePeriod[type];
			// active is tested again because the hit above may have destroyed the actor. Shots
			// come only while it lies inside the 112-pixel view (458752) and the player is neither
			// climbing in nor dying. Adding index() * 7 staggers actors of one type: with period
			// 60, slot 2 fires when (tickCount + 14) % 60 is 0.
			if (active && period != 0 && y > 0 && y < 458752 && player.state >= 0 && player.state != 5
					&& (BattleCanvas.tickCount + index() * 7) % period == 0) {
				BattleCanvas.addBulletAt((byte) 4, x, y, BattleCanvas.angleBetween(x, y, player.x, player.y), 12288, (short) 50);
			}
		}
		// gone for good: below the view, far above it, or off the map's sides
		if (type != 0 && (y > 786432 || y < -262144 || x < -131072 || x > BattleCanvas.mapMaxX + 131072)) {
			active = false;
		}
	}

	/** Moves v toward target by a and stops there. */
	private static int approach(int v, int target, int a) {
		int gap = target - v;
		if (gap == 0) {
			return v;
		}
		v += a;
		// The XOR is negative when the remaining gap has changed sign, which means the step
		// overshot. Example: v 0, target 1000, step 300 runs 300, 600, 900, then 1200 is cut back
		// to 1000.
		if ((target - v ^ gap) < 0) {
			v = target;
		}
		return v;
	}

	/** What lies on the map, under the bullets and the planes. */
	public static void drawAll() {
		draw(0x200);
	}

	/** What flies, over the ground and the bullets. */
	public static void drawOverlay() {
		draw(0);
	}

	private static void draw(int ground) {
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			// ground is the 0x200 flag value to match, so each call draws one layer; the dying
			// player is not drawn.
			if (!a.active || !a.visible || (a.flags & 0x200) != ground || (a.type == 0 && a.state == 5)) {
				continue;
			}
			// Only x is offset by the camera, since y is already relative to the view; >> 12 turns
			// fixed point into pixels.
			int px = (a.x - BattleCanvas.cameraWorldX) >> 12;
			int py = a.y >> 12;
			// the player's banking shows as frames 1 and 2 of its sprite
			BattleCanvas.drawSpriteFrame(a.frame, a.type == 0 && a.state > 0 && a.state < 3 ? a.state : 0, px, py);
			if (a.type == 8) {
				// the tank's gun turns toward the player
				BattleCanvas.drawSpriteFrame(185, BattleCanvas.frameForAngle(185, BattleCanvas.angleBetween(a.x, a.y, BattleCanvas.player.x, BattleCanvas.player.y)), px, py);
			}
		}
	}
}
