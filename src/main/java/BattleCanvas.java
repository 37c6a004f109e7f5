/*
 * Runs a scrolling shooter on a 128×128 full-screen canvas. runLoop paces frames with tick, turns
 * key events into per-frame key states with updateKeys, steps a state machine in updateState and
 * repaints, while paint hands each frame to drawScreen, which draws according to screenType. All
 * state is static: gameState, menuStep and stepTimer together pick the current step, and menus are
 * panels that slide toward target positions each time they are drawn. During play (states 9 and
 * 10) each frame scrolls the map, fires map events and moves the player, bullets, sprite-sequence
 * slots and spawn queues, then draws them inside a 96×112 view. Data comes from a name index
 * (res-head.bin) into packed "bin" files, so loadIndex must run before any readResource call, and
 * settings and progress live in one 35-byte record-store record. States run 1 (sound prompt), 2
 * (loading), 3 and 4 (splash images), 5 (main menu), 6 (level select), 7 (mission report), 8
 * (shop), then 9 and 10 (play and mission end).
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas implements Runnable {

	/**
	 * String table read from the tx resource by loadStrings: 116 lines plus two spare slots, 116
	 * and 117, which hold text built at run time (the mission report, shop item text and the
	 * current in-play message).
	 */
	public static String[] texts;
	/**
	 * Number of logical key slots. mapKeyCode yields 0 to 22, and each slot is one bit of
	 * pressedBits and releasedBits, so this must stay at 32 or less.
	 */
	public static byte keyCount = 23;
	/**
	 * Key groups are lists of logical slots from mapKeyCode: number keys give 1 to 9, the four
	 * direction codes give 15 to 18 and the select codes give 19. In play, leftKeys and rightKeys
	 * set player.targetVelY, while upKeys and downKeys set targetVelX and a roll state.
	 */
	public static final byte[] leftKeys = {1, 2, 3, 15};
	public static final byte[] rightKeys = {7, 8, 9, 16};
	public static final byte[] upKeys = {1, 4, 7, 17};
	public static final byte[] downKeys = {3, 6, 9, 18};
	/**
	 * Slot 12 is one of the two softkey slots, so that softkey also confirms; slot 13, the other
	 * one, acts as back or no in the menus.
	 */
	public static final byte[] fireKeys = {5, 19, 12};
	public static final byte[] menuUpKeys = {4, 17};
	public static final byte[] menuDownKeys = {6, 18};
	/**
	 * The scroll groups page the scrolling text bodies; number keys 2 and 8 share their slots with
	 * leftKeys and rightKeys.
	 */
	public static final byte[] scrollUpKeys = {2, 15};
	public static final byte[] scrollDownKeys = {8, 16};
	/**
	 * tickTime and lastTickTime are wall-clock stamps of the last two ticks, and their difference
	 * feeds stepTimer and elapsedTimer. nextFrameTime is when the next frame is due.
	 */
	public static long lastTickTime;
	public static long tickTime;
	public static long nextFrameTime;
	/**
	 * frameIndex wraps at 32. tickCount keeps counting, and its low bits gate work done every 2nd,
	 * 4th or 16th frame and set blink rates.
	 */
	public static int frameIndex;
	public static int tickCount;
	public static F16 midlet;
	/**
	 * Bits set by the event thread in keyPressed and keyReleased, one per slot, and emptied by
	 * updateKeys once per frame.
	 */
	public static int pressedBits;
	public static int releasedBits;
	/**
	 * Per-slot key state read by game logic: bit 0x04 means held and bit 0x02 means pressed this
	 * frame. updateKeys writes 6 on a new press, 4 from the next frame on and 0 on release.
	 */
	public static byte[] keyStates;
	/**
	 * Doubles as the run flag of runLoop: clearing it ends the loop and shuts down. paint draws
	 * nothing while it is false.
	 */
	public static boolean needsRedraw;
	/**
	 * Wrapper for the Graphics last given to paint. imageToPixels replaces it with one for an
	 * offscreen image, which is why paint fetches it again on every call.
	 */
	public static DirectGraphics directGraphics;
	public static Graphics graphics;
	/**
	 * Fixed-point table in which 4096 stands for 1, read big-endian from sin.bin. COS indexes it
	 * at angle and SIN at angle + 64, a quarter turn in the 256-step angles of angleBetween and
	 * frameForAngle, so its length must cover every angle used plus 64.
	 */
	public static short[] sinTable;
	/**
	 * Raw flkup.bin. loadFrameTables uses it as frameIndexTable, with two bytes per sprite id: the
	 * first frame record and the sheet index.
	 */
	public static byte[] flkupData;
	/**
	 * Loop flag of run, the repaint thread that is used only while assets load in state 2.
	 */
	public static boolean running = true;
	/**
	 * Font data from loadFont. For each character code below 256, glyphLeft and glyphTop place the
	 * glyph inside fontImage, and glyphWidth is its advance without the one-pixel gap.
	 */
	private static int fontHeight;
	public static int spaceWidth;
	public static byte[] glyphLeft;
	public static byte[] glyphTop;
	public static byte[] glyphWidth;
	public static Image fontImage;
	/**
	 * Clip saved by drawTextLine, so that each glyph can be clipped to its own cell and the
	 * caller's clip put back afterwards.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * Height of the frame being drawn by drawSpriteFrame; it is trimmed there when the frame
	 * crosses the top of the view.
	 */
	private static int frameHeight;
	/**
	 * Scratch character shared by the text routines; it holds nothing between calls.
	 */
	private static char currentChar;
	/**
	 * Pixel strip for the HUD digits in DirectGraphics 4444 format, read by drawNumberRight. Glyph
	 * n starts at column n * digitWidth, digitY serves as the row length, and glyph 10 is the plus
	 * sign.
	 */
	private static short[] digitPixels = {-1, -1, -1, 0, -1, 0, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, 0, -1, 0, -1, -4096, -1, -1, -1, 0, -4096, -4096, -1, -4096, -4096, -1, -1, 0,
			-1, -1, -4096, -4096, -1, -4096, -4096, -4096, -4096, -1, -1, -4096, -1, -1, -4096, -1, -1, -1, -1, -1,
			0, -1, -4096, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -4096, -1, 0, -1, 0, -1, 0, -1, -4096, -4096, 0, -4096, -1, -4096, -4096, -1, -4096,
			-4096, -1, -1, -4096, -1, 0, 0, -1, -1, -4096, -1, -4096, -4096, -1, -1, -1, -1, -1, 0, -1, 0, -1, 0,
			-1, 0, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1, -1, 0, -1, 0, 0, -1, -1, 0, -1, 0, 0, -1, -4096, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, 0,
			0, -4096, -4096, -4096, -4096, -4096, -4096, -4096, 0, 0, -4096, -4096, -4096, -4096, -4096, -4096,
			-4096, -4096, -1, -4096};
	/**
	 * Set by initDigits. digitY is passed to drawPixels as the scan length of digitPixels, not as
	 * a position, and digitHeight also spaces the HUD counter rows.
	 */
	public static int digitWidth;
	public static int digitY;
	public static int digitHeight;
	/**
	 * When set, the next play frame repaints the black border around the 96×112 view. Anything
	 * drawn over the border (menus, fades, banners) sets it so that the border is restored
	 * afterwards.
	 */
	public static boolean hudDirty = false;

	/**
	 * The canvas taken from the midlet when runLoop starts; it is used to repaint and to run the
	 * loading thread.
	 */
	public static BattleCanvas instance;
	/**
	 * drawScreen draws nothing while this is false. changeScreen sets it from its argument and
	 * most states set it in their first step, so a new screen is not drawn before its data is
	 * ready.
	 */
	public static boolean drawPending;

	/**
	 * A menu or message is shown over play. While it is set, elapsedTimer and the HUD meter timers
	 * stop, and drawScreen draws the menu and skips the bottom frame.
	 */
	public static boolean menuOverPlay;
	/**
	 * aimVisible means the strike crosshair is up while '#' is held. targetInRange means something
	 * was found near the crosshair this frame, and the crosshair is then drawn red. fireEnabled
	 * switches autofire; showMessage(34) turns it off.
	 */
	public static boolean aimVisible;
	public static boolean targetInRange;
	public static boolean fireEnabled;
	/**
	 * Bit 0 blocks bombs, missiles and strikes. Map events of kinds 5 and 6 test other bits to
	 * choose a branch of the level.
	 */
	public static short playerFlags;

	/**
	 * gameState picks the logic step and screenType picks the drawing; changeScreen sets both and
	 * resets menuStep and stepTimer. stepTimer counts wall-clock ms since the last step change,
	 * while elapsedTimer counts only unpaused play time and is reset by map event 16.
	 */
	public static int gameState;
	public static int screenType;
	public static int menuStep;
	public static long stepTimer;
	public static long elapsedTimer;

	/**
	 * Boss script phase. Map event 16 sets it, dismissing message 111 or 112 advances it, and
	 * updateScript acts on phases 2 and 4.
	 */
	public static byte scriptPhase;
	/**
	 * score is the money shown in the shop and saved. savedScore is taken at level start and put
	 * back when a mission fails or is quit. scoreTarget is the amount shown in the shop, counted
	 * down toward score.
	 */
	public static int score;
	public static int savedScore;
	public static int scoreTarget;
	/**
	 * Compared and reset by the checks of map event kind 9. scriptFlag is set to 1 when a missile
	 * pickup is collected and cleared by check 1.
	 */
	public static short scriptArg;
	public static short scriptFlag;
	/**
	 * Ammo counts shown by the HUD meters; pickups cap missiles and strikes at 49.
	 */
	public static short missiles;
	public static short strikes;
	public static short bombCount;

	/**
	 * Set to 16 by key 0 under the conditions at the end of updateWorld, counted down by one per
	 * frame, and zeroed while the player is dying.
	 */
	public static short loopTimer;
	public static Image licImage;
	public static Image licImageShown;
	public static Image logoImage;
	public static Image logoImage2;
	/**
	 * Read by resetMenuPositions to place the camera target.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Slide positions of four HUD counters (lives, missiles, strikes, bombs): at -8 a counter is
	 * in view, and at 8 it sits past the map clip. A reset sets value 8, target -8 and timer 64,
	 * and when the timer runs out the target goes back to 8. After a reset the value steps 8, 4,
	 * 1, -2, -4, -5, -6, -7, -8.
	 */
	public static short meterValue1;
	public static short targetMeter1;
	public static short meterTimer1;
	public static short meterValue3;
	public static short targetMeter3;
	public static short meterTimer3;
	public static short meterValue2;
	public static short targetMeter2;
	public static short meterTimer2;
	public static short meterValue4;
	public static short targetMeter4;
	public static short meterTimer4;

	/**
	 * Vertical scroll per frame in 12-bit fixed point (4096 per pixel, 65536 per 16-pixel tile).
	 * The start value is -2730, about two thirds of a pixel per frame, or -8192, two pixels per
	 * frame, on level 8.
	 */
	public static int scrollSpeed;
	public static int scrollSpeedTarget;

	/**
	 * Once scrolling stops with the player level, driftSpeed is added to player.y each frame and
	 * drops by 384 each time, so the plane speeds off upward.
	 */
	public static int driftSpeed;
	/**
	 * missionWon means the mission ended in success. levelChoice is the level shown in level
	 * select, 0 to 8. lastSelected is the last level played and is reused as the preselection.
	 */
	public static boolean missionWon;
	public static byte levelChoice;
	public static byte lastSelected;
	/**
	 * Set to 1, 2 or 3 from owned items 6 and 7; it sets how many missiles or strikes a pickup
	 * gives (5, 7 or 10).
	 */
	public static byte engineLevel;
	/**
	 * Mission statistics for the report. This class zeroes them at level start and reads them only
	 * to build the report text.
	 */
	public static short shotsFired;
	public static short hitCount;
	public static short airKills;
	public static short groundKills;
	public static short airTargets;
	public static short groundTargets;
	/**
	 * Message id last passed to showMessage; the dismiss handler checks it for 37, 111 and 112.
	 */
	public static int lastMessage;

	/**
	 * Bomb blast counter: 0 means no blast and 1 marks a bomb just dropped. Values above 1 advance
	 * each frame in updateWorld, which ends the blast at 64, and they also make tick run frames at
	 * 62 ms instead of 31.
	 */
	public static int explosionCount;
	/**
	 * explosionX and explosionY are the blast centre in world fixed point. shakeCounter is the
	 * number of frames of camera shake left and indexes shakeTable.
	 */
	public static int explosionX;
	public static int explosionY;
	public static int shakeCounter;

	/**
	 * Number of levels with unlock flag 1, counted on entering level select; above 1 the level
	 * title shows the '{ }' marks.
	 */
	public static byte unlockedCount;

	/**
	 * Levels whose flag goes from 0 to 1 when the row's level is completed: finishing level 0
	 * opens 1, 1 opens 4, 4 opens 6 and 6 opens 8. The last level also opens once every other
	 * level has flag 2.
	 */
	public static final byte[][] levelUnlocks = {
		{1},
		{4},
		new byte[0],
		new byte[0],
		{6},
		new byte[0],
		{8},
		new byte[0],
		new byte[0]
	};
	/**
	 * Level being played, set from levelChoice.
	 */
	public static int currentLevel = 1;
	/**
	 * Stripe fade state for drawFade: menuFade moves one step per drawn frame toward fadeTarget (0
	 * to 16) while fadeActive is set.
	 */
	public static short menuFade;

	public static short fadeTarget;
	public static boolean fadeActive;

	/**
	 * Shared temporary used by many methods, makeShort among them; its value never survives a call
	 * into another method.
	 */
	public static int scratch;
	/**
	 * Menu rows: [0] title text (-1 for none), [1] and [2] the menus reached with up and down (-1
	 * for none), [3] body type (0 none, 1 scrolling text, 2 one-line setting), [4] and [5] left
	 * and right softkey texts, and [6] body text for type 1. Rows 0 to 6 form the main-menu ring,
	 * 8 to 11 the pause ring, 12 the in-play message, 13 to 20 the shop items, 21 and 22 the shop,
	 * and 23 to 27 single prompts.
	 */
	public static final byte[][] menuTable = {
		{8, 6, 1, 0, 1, -1},
		{7, 0, 2, 0, 1, -1},
		{9, 1, 3, 1, -1, -1, 16},
		{10, 2, 4, 2, 23, -1},
		{11, 3, 5, 2, 23, -1},
		{12, 4, 6, 1, -1, -1, 6},
		{13, 5, 0, 0, 1, -1},
		new byte[0],
		{8, 11, 9, 0, 1, -1},
		{10, 8, 10, 2, 23, -1},
		{11, 9, 11, 2, 23, -1},
		{13, 10, 8, 0, 1, -1},
		{-1, -1, -1, 1, -1, -1, 117},
		{72, 20, 14, 1, 89, 2, 116},
		{73, 13, 15, 1, 89, 2, 116},
		{74, 14, 16, 1, 89, 2, 116},
		{75, 15, 17, 1, 89, 2, 116},
		{76, 16, 18, 1, 89, 2, 116},
		{77, 17, 19, 1, 89, 2, 116},
		{78, 18, 20, 1, 89, 2, 116},
		{79, 19, 13, 1, 89, 2, 116},
		{93, 22, 22, 1, 1, 2, 96},
		{94, 21, 21, 1, 1, 2, 97},
		{98, -1, -1, 0, 91, 92},
		{99, -1, -1, 0, 91, 92},
		{95, -1, -1, 1, 91, 92, 116},
		{100, -1, -1, 1, 1, -1, 116},
		{109, -1, -1, 0, 91, 92}};

	/**
	 * queuedMenu is applied once the title panel has slid off. prevMenuId is the menu shown before
	 * the last queueMenu. menuChanged is true while a transition runs and blocks input. lineCount
	 * counts the '|' marks in the body text, and visibleLineCount is how many lines fit.
	 */
	public static byte queuedMenu = 0;
	public static byte menuId = 0;
	public static byte prevMenuId = 0;
	public static byte scrollOffset = 0;
	public static byte lineCount = 0;
	public static byte visibleLineCount = 0;
	public static boolean menuChanged = true;
	/**
	 * Price of shop item i (menu 13 + i), taken from score on purchase.
	 */
	public static final int[] priceTable = {
		9990,
		49990,
		19990,
		99990,
		4990,
		7990,
		14990,
		79990
	};
	/**
	 * Title logo x and its slide target; drawTitleImage moves the logo 16 pixels per frame.
	 */
	public static int titleX;
	public static int titleTargetX;
	/**
	 * Set by resetMenuPositions and shifted by 12 * COS and SIN of angle 21 when a menu sequence
	 * ends.
	 */
	public static int cameraX;
	public static int cameraTargetX;
	public static int cameraY;
	public static int cameraTargetY;
	/**
	 * margin and padding are layout spacings; padding is the border that drawPanel adds around
	 * each box.
	 */
	public static int margin = 4;
	public static int padding = 4;
	public static int levelTitleX;
	public static int levelTitleTargetX;
	public static int infoPanelX;
	public static int infoPanelTargetX;
	public static int titlePanelX;
	public static int titlePanelTargetX;
	public static int bodyPanelX;
	public static int bodyPanelTargetX;
	public static int bodyPanelHeight;
	public static int moneyPanelX;
	public static int moneyPanelTargetX;
	/**
	 * Off-screen x positions of the sliding panels: either left of the screen by a 112-pixel panel
	 * plus margin plus 16 (-132), or right of it at 152. bodyPanelY works out to 37 and infoPanelY
	 * to 48.
	 */
	public static final int titlePanelHiddenX = -(112 + margin + 16);
	public static final int moneyPanelHiddenX = -(112 + margin + 16);
	public static final int bodyPanelHiddenX = 128 + margin * 2 + 16;
	public static final int bodyPanelY = 92 - (39 + (margin << 2));
	public static final int levelTitleHiddenX = 128 + margin * 2 + 16;
	public static final int infoPanelHiddenX = -(112 + margin + 16);
	public static final int infoPanelY = 12 + margin * 4 + 12 + 8;
	/**
	 * Softkey boxes: current and target y, and the text index each box shows. leftSoftkey and
	 * rightSoftkey are the wanted texts, with -1 meaning hidden.
	 */
	public static int rightSoftkeyY;
	public static int leftSoftkeyY;
	public static int rightSoftkeyTargetY;
	public static int leftSoftkeyTargetY;
	public static int rightSoftkeyText;
	public static int leftSoftkeyText;
	public static int rightSoftkey;
	public static int leftSoftkey;
	/**
	 * player is actor 0. boss is only cleared here; its health feeds the boss bar on levels 5 and
	 * 7.
	 */
	public static Actor player;
	public static Actor boss;
	/**
	 * ramDamage is the damage a collision deals to a hostile actor (10, 20 or 30, set by items 2
	 * and 3). enemyBulletDamage is 13, or 19 on level 8.
	 */
	public static short ramDamage;
	public static short enemyBulletDamage;
	/**
	 * weaponLevel, 0 to 6, picks the autofire pattern. fireDelay is 13, 10 or 8 frames depending
	 * on items 0 and 1, and reloads fireCooldown after each volley.
	 */
	public static short weaponLevel;
	public static short fireCooldown;
	public static short fireDelay;
	/**
	 * Frames of protection, counted down every second frame, so 16 lasts 32 frames.
	 */
	public static byte invulnTimer;
	public static byte lives;
	/**
	 * Fixed point: starts at 4194304, which is 16 bar segments of 262144, and loses 512 per frame,
	 * so a full tank lasts 8192 frames. A fuel pickup adds 1474560, or 5.625 segments.
	 */
	public static int fuel;
	public static final short[] waveTable = {
		192,
		128,
		64,
		0,
		0,
		-64,
		-128,
		-192,
		-256,
		-192,
		-128,
		-64,
		0,
		64,
		128,
		192,
		256
	};
	/**
	 * 36 bullet slots held in parallel arrays. A bulletTimer of 0 marks a free slot, and positions
	 * and speeds are in 12-bit fixed point.
	 */
	public static int[] bulletX;
	public static int[] bulletY;
	public static int[] bulletVelX;
	public static int[] bulletVelY;

	/**
	 * bulletKind 1 is a player shot and 4 an enemy shot. bulletFlash keeps a new enemy shot from
	 * being drawn on its first frame.
	 */
	public static byte[] bulletKind;
	public static byte[] bulletTimer;
	public static byte[] bulletFlash;
	/**
	 * Sprite chosen for the bullet being drawn.
	 */
	public static int spriteFrame;
	/**
	 * 12 sprite-sequence slots plus a spare at index 12, which addEnemyEx returns when none is
	 * free, so callers writing enemyCounter[i] stay in bounds. enemyState is the step in
	 * spriteTable[enemyType], or -1 for free. enemyTimer is frames per step and enemyCounter the
	 * countdown. enemyOwner is -1 for a world position, or an actor index, in which case x and y
	 * are pixel offsets from that actor.
	 */
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemyVelX;
	public static int[] enemyVelY;
	public static byte[] enemyType;
	public static byte[] enemyState;
	public static byte[] enemyCounter;
	public static byte[] enemyTimer;
	public static byte[] enemyOwner;
	/**
	 * Step sequences per enemyType: frame ids, where -1 ends and frees the slot, -2 loops to step
	 * 0, -3 draws a coloured line along the velocity, and -4 draws nothing for that step.
	 */
	public static final short[][] spriteTable = {
		{44, 45, 46, 47, 48, 49, -1},
		{54, 55, 56, 57, 58, 59, -1},
		{78, 78, 79, 79, -2},
		{63, 64, 65, -2},
		{66, 67, 68, 69, 70, 71, 72, -1},
		{-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -1},
		new short[0],
		{92, 93, 94, 95, 96, -1},
		{97, 98, 99, 100, 101, -1},
		{102, 103, 104, 105, 106, 107, -1},
		new short[0],
		new short[0],
		{139, 140, 141, 142, -1},
		{43, 42, 41, -1},
		{60, 61, -2},
		{-4, 139, 140, 141, 142, -1},
		{-4, -4, 139, 140, 141, 142, -1},
		{122, 123, 124, 125, -2},
		{173, 173, 173, 173, -1},
		{174, 174, 174, 174, -1},
		{175, 175, 175, 175, -1},
		{176, 176, 176, 176, -1},
		{177, 177, 177, 177, -1},
		{178, 178, 178, 178, -1}};
	/**
	 * Five spawn queues, filled by queueSpawn and run by updateEffects. effectSlot is -1 when
	 * free. effectRepeat counts the spawns left, effectCountdown the frames to the next spawn,
	 * effectDelay the gap between spawns, and effectParam the path given to each spawned actor.
	 */
	public static int[] effectX;
	public static int[] effectY;
	public static byte[] effectDelay;
	public static byte[] effectCountdown;
	public static byte[] effectKind;
	public static byte[] effectRepeat;

	public static byte[] effectSlot;
	public static byte[] effectParam;
	public static byte[] effectFlags;
	public static byte lastRepeat;
	/**
	 * cameraWorldX is the left edge of the view in world fixed point. scrollY is the top of the
	 * view in map fixed point, and it falls as the level advances.
	 */
	public static int cameraWorldX;
	public static int scrollY;
	/**
	 * Map stored as row-major tile ids, mapCols wide, plus events. The events must be ordered by
	 * falling mapEventY, because updateLevelScroll stops at the first one not yet reached. mapMaxX
	 * is the map width in fixed point.
	 */
	public static byte[] mapTiles;
	public static int[] mapEventY;
	public static byte[] mapEventRow;
	public static byte[] mapEventKind;
	public static int eventIndex;
	public static int mapCols;
	public static int mapRows;
	public static int mapMaxX;
	/**
	 * Tile sets stored as 4444 pixels, 256 wide: ids below 64 come from tileImage1 and higher ids
	 * from tileImage2. tilesPerRow is 16.
	 */
	public static short[] tileImage1;
	public static short[] tileImage2;
	public static int tilesPerRow;
	/**
	 * One shake cycle of camera offsets, in pixels.
	 */
	public static final byte[] shakeTable = {0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3, 0};
	/**
	 * Scratch for drawMap and setMapOrigin: the tile cursor, the top-left tile and the negative
	 * pixel offset of the first tile.
	 */
	public static int tileCursor;
	public static int tileCol;
	public static int tileRow;
	public static int tileOffX;
	public static int tileOffY;
	private static int cellFrameIndex;
	private static int cellTileX;
	private static int cellTileY;
	/**
	 * Shared temporaries: workX and workY are used by drawSpriteFrame, drawMap, findBulletFor,
	 * refreshItemPrice and the random cell pick.
	 */
	private static int workX;
	private static int workY;
	private static int randomCellX;
	private static int randomCell;

	/**
	 * Settings and progress saved by writeSave. unlockFlags per level: 0 locked, 1 open, 2
	 * completed. completionOrder lists completed levels in order, with -1 marking unused entries.
	 */
	public static byte sfxSetting;
	public static boolean soundEnabled;
	public static boolean vibrateEnabled;
	public static byte musicSetting;
	public static boolean hasSave = false;
	public static byte[] unlockFlags;
	public static byte[] completionOrder;
	public static byte[] itemFlags;
	/**
	 * Resource index from loadIndex: name, size, bin file number and offset for each resource,
	 * plus resourceBinSize, the length of each bin file. resourceStream, resourceBin and
	 * resourceReadPos track the read in progress.
	 */
	private static int resourceBinSize;
	private static int resourceCount;
	private static short[] resourceSizes;
	private static byte[] resourceBinIndex;
	private static short[] resourceOffsets;
	private static String[] resourceNames;
	private static InputStream resourceStream;
	private static int resourceReadPos;
	private static int resourceIndex;
	private static int resourceBin;
	public static Random random = new Random();
	/**
	 * Sprite sheet names; each entry loads name.png and name.fr. The position in this list is the
	 * sheet index used by frameIndexTable and skipRules.
	 */
	public static final String[] sheetNames = {
		"",
		"f16",
		"",
		"",
		"",
		"",
		"mig",
		"migl",
		"migr",
		"misc",
		"",
		"b29",
		"smoke",
		"explosion",
		"bigjet",
		"",
		"sea-obj",
		"hangar",
		"boss1",
		"tankbase",
		"tankgun",
		"pickups",
		"oildump",
		"missile",
		"migparked",
		"launcher",
		"",
		"",
		"",
		"trucks",
		"tankbasel",
		"tankgunl"
	};
	/**
	 * Pairs of a sheet index and a level bitmask: the sheet is loaded only on levels whose bit is
	 * set. For example, 14 with 32 loads sheet 14 only on level 5, and 16 with 68 loads sheet 16
	 * on levels 2 and 6.
	 */
	public static final short[] skipRules = {14, 32, 16, 68, 17, 221, 18, 288, 19, 255, 20, 255, 24, 8, 29, 152, 30, 128, 31, 128};
	public static final int sheetCount = sheetNames.length;
	/**
	 * Loaded sheets: 4444 pixels and width per sheet index, and for each sheet its 8-byte frame
	 * records.
	 */
	public static short[][] sheetPixels;
	public static byte[] sheetWidths;
	public static byte[] frameIndexTable;
	public static byte[][] frameTable;
	/**
	 * Scratch for drawSpriteFrame and frameForAngle; bestIndex and bestDist hold the closest frame
	 * found so far.
	 */
	private static short frameSrcX;
	private static short frameSrcY;
	private static short frameW;
	private static short frameOffX;
	private static short frameOffY;
	private static short frameSheet;
	private static int frameCursor;
	private static int frameBase;
	private static int bestIndex;
	private static int bestDist;
	/**
	 * One Sound per entry of soundFiles, plus its bytes. nextSound plays on the next
	 * playQueuedSound call, after which queuedSound moves into its place.
	 */
	public static Sound[] sounds;
	public static byte[][] soundData;
	public static int nextSound;
	public static int queuedSound;
	/**
	 * Two bytes per sound. The first is the load type read by loadSounds and playQueuedSound: 0
	 * loads and plays, and -1 is never played.
	 */
	public static final byte[] soundFlags = {
		0, 100, -1, 100, -1, 100, 0, 100,
		0, 100, 0, 100, -1, 100, -1, 100
	};
	public static final String[] soundFiles = {
		"title.ott",
		"",
		"",
		"pickup.ott",
		"explosion.ott",
		"warning.ott",
		"",
		""};

	public BattleCanvas(F16 m) {
		// midlet must be stored before loadFont runs, because loadFont loads through the midlet's
		// class.
		midlet = m;
		keyStates = new byte[keyCount];
		needsRedraw = true;
		Display.getDisplay(m).setCurrent(this);
		loadFont("small.fnt");
	}

	/**
	 * Reads a table of short rows: a big-endian count, then for each row a length and that many
	 * shorts. A zero length leaves the row null. For example, 00 02, 00 01, 00 05, 00 00 gives
	 * {{5}, null}.
	 */
	private static short[][] readResourceTable(String fn) {
		byte[] d = readResource(fn);
		int p = 0;
		short n = makeShort(d[p++], d[p++]);
		short[][] arr = new short[n][];
		for (int i = 0; i < n; i++) {
			short len = makeShort(d[p++], d[p++]);
			if (len != 0) {
				arr[i] = new short[len];
				for (int j = 0; j < arr[i].length; j++) {
					arr[i][j] = makeShort(d[p++], d[p++]);
				}
			}
		}
		return arr;
	}

	private static short makeShort(byte b1, byte b2) {
		// Builds a big-endian short. Masking b2 stops sign extension, so 0x12 and 0xFE give 0x12FE
		// rather than a negative number. The work is done in scratch.
		scratch = (b1 << 8) & 0xFF00;
		scratch |= b2 & 0xFF;
		return (short) (scratch & 0xFFFF);
	}

	public final void showNotify() {
		needsRedraw = true;
		hudDirty = true;
		// When the canvas comes back during play, the pause menu opens, and clearing keys drops
		// any key left held across the interruption.
		if (gameState == 9) {
			pauseGame();
			clearKeys();
		}
	}

	public final void hideNotify() {
		hudDirty = true;
		// Sounds are stopped whenever the canvas is hidden.
		stopSounds();
		if (gameState == 9) {
			pauseGame();
			clearKeys();
		}
	}

	/**
	 * Paces frames: sleeps until nextFrameTime and moves it 31 ms on, or 62 ms during a bomb
	 * blast. When running late it restarts the schedule from now instead of catching up. For
	 * example, with a frame due at 1000 and the time 990, it sleeps 10 ms and sets 1031; at 1050
	 * it only yields and sets 1081.
	 */
	private static void tick() {
		lastTickTime = tickTime;
		tickTime = System.currentTimeMillis();
		try {
			if (nextFrameTime > tickTime) {
				Thread.sleep(nextFrameTime - tickTime);
				// frames run at half speed while a bomb is going off
				if (explosionCount > 1) {
					nextFrameTime += 62L;
				} else {
					nextFrameTime += 31L;
				}
			} else {
				if (explosionCount > 1) {
					nextFrameTime = tickTime + 62L;
				} else {
					nextFrameTime = tickTime + 31L;
				}
				Thread.yield();
			}
		} catch (InterruptedException ie) {
		}

		frameIndex++;
		tickCount++;
		if (frameIndex == 32) {
			frameIndex = 0;
		}
	}

	public final void run() {
		// Repaints every 50 ms while running. It runs on its own thread during state 2, so the
		// loading screen keeps animating while the main loop is busy loading.
		while (running) {
			repaintFrame();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps device key codes to slots 0 to 22: number keys to 0 to 9, '*' to 10, '#' to 11, two
	 * softkey groups to 12 and 13, the four direction codes to 15 to 18 and the select codes to
	 * 19. Any other code gives -1 and is ignored.
	 */
	private static int mapKeyCode(int keyCode) {
		switch (keyCode) {
			case -1:
				return 15;
			case -2:
				return 16;
			case -3:
				return 17;
			case -4:
				return 18;
			case -26:
			case -5:
			case 20:
				return 19;
			case KEY_POUND:
				return 11;
			case KEY_STAR:
				return 10;
			case KEY_NUM0:
				return 0;
			case KEY_NUM1:
				return 1;
			case KEY_NUM2:
				return 2;
			case KEY_NUM3:
				return 3;
			case KEY_NUM4:
				return 4;
			case KEY_NUM5:
				return 5;
			case KEY_NUM6:
				return 6;
			case KEY_NUM7:
				return 7;
			case KEY_NUM8:
				return 8;
			case KEY_NUM9:
				return 9;
			case -50:
				return 21;
			case -7:
			case -22:
			case 22:
				return 13;
			case -6:
			case -21:
			case 21:
				return 12;
			case -8:
				return 20;
			case -10:
				return 14;
			case -11:
				return 22;
			default:
				return -1;
		}
	}

	/**
	 * Events only set bits. keyStates changes once per frame in updateKeys, so game logic sees a
	 * stable key state for the whole frame. The bits are set and taken under the class's lock, so
	 * an event that comes while updateKeys runs waits for it instead of being cleared unseen.
	 */
	public final void keyPressed(int keyCode) {
		int i = mapKeyCode(keyCode);
		if (i != -1) {
			synchronized (BattleCanvas.class) {
				pressedBits |= (1 << i);
			}
		}
	}

	public final void keyReleased(int keyCode) {
		int i = mapKeyCode(keyCode);
		if (i != -1) {
			synchronized (BattleCanvas.class) {
				releasedBits |= (1 << i);
			}
		}
	}

	/**
	 * Runs once per frame under the class lock. A release clears the slot even when a press came
	 * in the same frame. A pressed slot (bit 0x02) drops to held (4) on the next frame, and a
	 * press sets 6 only when the slot is not already held, so key-repeat events do not count as
	 * new presses.
	 */
	private static synchronized void updateKeys() {
		int i = 1;
		for (int code = 0; code < keyCount; code++) {
			if ((releasedBits & i) != 0) {
				keyStates[code] = 0;
			} else {
				if ((keyStates[code] & 0x02) != 0) {
					keyStates[code] = 4;
				}
				if ((pressedBits & i) != 0 && (keyStates[code] & 0x04) == 0) {
					keyStates[code] = 6;
				}
			}
			i <<= 1;
		}
		releasedBits = 0;
		pressedBits = 0;
	}

	private static synchronized void clearKeys() {
		// Forgets all key states and pending events.
		for (int code = 0; code < keyCount; code++) {
			keyStates[code] = 0;
		}
		releasedBits = 0;
		pressedBits = 0;
	}

	/**
	 * anyHeld and isHeld test bit 0x04, which is true from the press until the release; anyPressed
	 * and isPressed test 0x02, which is true only on the first frame.
	 */
	private static boolean anyHeld(byte[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if ((keyStates[keys[i]] & 0x04) != 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHeld(byte keyCode) {
		return (keyStates[keyCode] & 0x04) != 0;
	}

	private static boolean anyPressed(byte[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if ((keyStates[keys[i]] & 0x02) != 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPressed(int keyCode) {
		return (keyStates[keyCode] & 0x02) != 0;
	}

	private void repaintFrame() {
		// serviceRepaints blocks until paint has run, so a frame is drawn before the loop changes
		// state again.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// Fetched on every paint, because imageToPixels may have left it bound to an offscreen
		// image.
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (needsRedraw) {
			drawScreen(g);
		}
	}

	private static void setGraphics(Graphics g) {
		graphics = g;
	}

	private static void setClip(int x, int y, int w, int h) {
		// Clips apply in the current translation. In play the map clip is 96×112 and, with the
		// translate(16, 8) in drawScreen, it covers the view from (16, 8) to (112, 120) on screen.
		graphics.setClip(x, y, w, h);
	}

	private static void setFullClip() {
		setClip(0, 0, 128, 128);
	}

	private static void setMapClip() {
		setClip(0, 0, 128 - 32, 128 - 16);
	}

	/**
	 * Reads a font description: the first token names the glyph image (token + "g.png"), then come
	 * the height, the space width and, for each glyph, a character followed by left, top and
	 * width, until END. Characters with codes of 256 and up are read and dropped. Any error leaves
	 * the font as far as it got.
	 */
	private static void loadFont(String fontFile) {
		try {
			InputStream is = midlet.getClass().getResourceAsStream("/" + fontFile);
			String layout = readToken(is);
			fontImage = Image.createImage("/" + layout + "g.png");
			fontHeight = readIntLine(is);
			spaceWidth = readIntLine(is);
			glyphLeft = new byte[256];
			glyphTop = new byte[256];
			glyphWidth = new byte[256];
			String line;
			while ((line = readToken(is)).compareTo("END") != 0) {
				char c;
				int idx;
				// readToken splits on commas, so an empty token stands for the comma glyph; one
				// more byte is skipped to pass its separator.
				if (line.length() == 0) {
					line = ",";
					is.skip(1);
				}
				c = line.charAt(0);
				if ((idx = c) < glyphLeft.length) {
					glyphLeft[idx] = (byte) (readIntLine(is) & 0xFF);
					glyphTop[idx] = (byte) (readIntLine(is) & 0xFF);
					glyphWidth[idx] = (byte) (readIntLine(is) & 0xFF);
				} else {
					readIntLine(is);
					readIntLine(is);
					readIntLine(is);
				}
			}
			// The space glyph is taken from the right edge of the font image and is spaceWidth
			// wide.
			glyphLeft[' '] = (byte) ((fontImage.getWidth() - spaceWidth) & 0xFF);
			glyphTop[' '] = 0;
			glyphWidth[' '] = (byte) (spaceWidth & 0xFF);
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws text whose lines are ended by '|' (as produced by wrapText), from line firstLine to
	 * lastLine inclusive, each one font height lower, and returns the y below the last drawn line.
	 * Text after the final '|' is never drawn, which is why wrapped texts end with one.
	 */
	private static int drawWrappedText(String text, int x, int y, int firstLine, int lastLine, int alignment) {
		int lineNo = 0;
		int charIdx = 0;
		int lineX = x;
		int lineStart = 0;
		int lineEnd = 0;
		int total = text.length();
		while (charIdx < total) {
			currentChar = text.charAt(charIdx);
			if (currentChar == '|') {
				lineStart = lineEnd;
				lineEnd = charIdx;
				currentChar = ' ';
			}
			if (currentChar >= 256) {
				currentChar = ' ';
			}
			// A finished line runs from the previous '|' to this one. charIdx goes back to the
			// '|', so the next pass finds lineStart equal to lineEnd and moves on.
			if (lineStart != lineEnd) {
				if (lineNo >= firstLine && lineNo <= lastLine) {
					String segment = text.substring(lineStart, lineEnd);
					drawAlignedText(segment, lineX, y, alignment);
					y += getFontHeight();
				}
				charIdx = lineEnd;
				lineNo++;
			} else {
				charIdx++;
			}
		}
		return y;
	}

	/**
	 * alignment 1 treats x as the right edge, 2 as the centre, and any other value as the left
	 * edge.
	 */
	private static int drawAlignedText(String text, int x, int y, int alignment) {
		switch (alignment) {
			case 1:
				x -= getTextWidth(text);
				break;
			case 2:
				x -= getTextWidth(text) >> 1;
				break;
			default:
				break;
		}
		return drawTextLine(text, x, y);
	}

	/**
	 * Draws one line glyph by glyph. Each glyph is clipped to its cell, intersected with the
	 * caller's clip, and the whole font image is drawn shifted so the glyph lands at x; the
	 * caller's clip is put back each time. Drawing stops past the clip's right edge. Returns -1
	 * when y is below the clip, otherwise the advanced width.
	 */
	private static int drawTextLine(String text, int x, int y) {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		if (y > clipY + clipHeight) {
			return -1;
		}
		int startX = x;
		int total = text.length();
		for (int i = 0; i < total; i++) {
			if (x > clipX + clipWidth) {
				break;
			}
			char ch = text.charAt(i);
			if (ch >= 256) {
				ch = ' ';
			}
			// A leading space is not drawn: stepping back by its width before the advance leaves
			// only the one-pixel gap.
			if (ch == ' ' && x == startX) {
				x -= glyphWidth[ch];
			} else {
				// When the glyph starts above the top edge, only its part below y = 0 stays inside
				// the clip.
				if (y < 0) {
					graphics.clipRect(x, 0, glyphWidth[ch], fontHeight + y);
					graphics.drawImage(fontImage, x - glyphLeft[ch], y - glyphTop[ch], Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.clipRect(x, y, glyphWidth[ch], fontHeight);
					graphics.drawImage(fontImage, x - glyphLeft[ch], y - glyphTop[ch], Graphics.LEFT | Graphics.TOP);
				}
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			x += glyphWidth[ch] + 1;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		return x - startX;
	}

	private static int getFontHeight() {
		return fontHeight;
	}

	/**
	 * Sums glyph widths plus one pixel per character, the same advance drawTextLine uses; with
	 * widths 3 and 4, "ab" measures 9. Codes of 256 and above count as spaces.
	 */
	private static int getTextWidth(String text) {
		int total = 0;
		for (int i = 0; i < text.length(); i++) {
			currentChar = text.charAt(i);
			if (currentChar >= 256) {
				currentChar = ' ';
			}
			total += glyphWidth[currentChar] + 1;
		}
		return total;
	}

	private static int getTextWidthRange(String text, int start, int count) {
		return getTextWidth(text.substring(start, start + count));
	}

	private static void initDigits() {
		digitWidth = 3;
		digitY = 33;
		digitHeight = 7;
	}

	/**
	 * Moves x right by one digit cell for each digit beyond the first, then draws right-aligned
	 * from there. One- and two-digit values start from the same point: both 5 and 12 pass x + 7 to
	 * drawNumberRight, and 123 passes x + 11.
	 */
	private static void drawNumberLeft(int x, int y, int value, boolean plusSign) {
		int v = value;
		do {
			v /= 10;
			x += digitWidth + 1;
		} while (v > 9);
		drawNumberRight(x + digitWidth, y, value, plusSign);
	}

	/**
	 * Draws digits leftward from x, each cell digitWidth + 1 wide, under the map clip. Negative
	 * values show as 0, zero still draws one digit, and the plus sign sits one extra pixel further
	 * left.
	 */
	private static void drawNumberRight(int x, int y, int value, boolean plusSign) {
		if (value < 0) {
			value = 0;
		}
		while (true) {
			x -= digitWidth + 1;
			int digit = value % 10;
			setMapClip();
			directGraphics.drawPixels(digitPixels, true, digit * digitWidth, digitY, x, y, digitWidth, digitHeight, 0, 4444);
			value /= 10;
			if (value == 0) {
				break;
			}
		}
		if (plusSign) {
			x -= digitWidth + 2;
			directGraphics.drawPixels(digitPixels, true, 10 * digitWidth, digitY, x, y, digitWidth, digitHeight, 0, 4444);
		}
	}

	/**
	 * The game's main loop, run on the caller's thread until needsRedraw is cleared. Each pass
	 * ticks, folds in key events, plays a queued sound (only from state 4 on), steps the state and
	 * repaints. States 9 and 10 repaint only every second frame.
	 */
	public static void runLoop() {
		instance = F16.canvas;
		needsRedraw = true;
		initSession();
		changeScreen(1, 1, true);
		while (needsRedraw) {
			if (needsRedraw) {
				tick();
				updateKeys();
				if (gameState >= 4) {
					playQueuedSound();
				}
				if (needsRedraw) {
					updateState(gameState);
					if ((gameState != 9 && gameState != 10 || (tickCount & 1) == 0) && needsRedraw) {
						instance.repaintFrame();
					}
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
		}
		drawPending = false;
		shutdown();
	}

	private static void updateState(int gs) {
		// stepTimer always grows by the frame's wall-clock time; elapsedTimer grows only while
		// play is not covered by a menu.
		stepTimer += tickTime - lastTickTime;
		if ((gameState == 9 || gameState == 10) && !menuOverPlay) {
			elapsedTimer += tickTime - lastTickTime;
		}
		switch (gs) {
			case 1:
				// Start-up sound prompt: fire turns sound on and key 13 leaves it off. Either one
				// slides the prompt out, and 700 ms later loading begins.
				if (menuStep == 0) {
					initTexts();
					resetMenuSlots();
					queueMenu((byte) 27);
					stepTimer = 0;
					menuStep++;
					drawPending = true;
					return;
				}
				if (menuStep == 1) {
					if (anyPressed(fireKeys)) {
						soundEnabled = true;
						menuStep++;
						stepTimer = 0;
						queueMenu((byte) -1);
					} else if (isPressed(13)) {
						soundEnabled = false;
						menuStep++;
						stepTimer = 0;
						queueMenu((byte) -1);
					}
					handleMenuInput();
					return;
				}
				if (menuStep == 2 && stepTimer > 700) {
					changeScreen(2, 2, false);
					return;
				}
				break;
			case 2: {
				// Loading runs inside this one call. The sound choice is saved, and a repaint
				// thread keeps the loading screen going while loadAssets and the tables are read.
				// Then running is cleared and the call waits for the thread to end, so that only
				// the main loop paints afterwards.
				writeSave();
				drawPending = true;
				Thread th = new Thread(instance);
				th.setPriority(Thread.MAX_PRIORITY);
				th.start();
				loadAssets();
				queueSound(0);
				byte[] sn = readResource("sin.bin");
				// Same big-endian decode as makeShort, two bytes per entry.
				sinTable = new short[sn.length >> 1];
				for (int i = 0; i < sinTable.length; i++) {
					sinTable[i] = (short) ((sn[i << 1] << 8) & 0xFF00);
					sinTable[i] |= (short) (sn[(i << 1) + 1] & 0xff);
				}
				flkupData = readResource("flkup.bin");
				Actor.paths = readResourceTable("paths.bin");
				Actor.actorData = readResourceTable("actor_data.bin");
				Actor.mapObjects = readResourceTable("map_objects.bin");
				changeScreen(3, 3, false);
				running = false;
				while (th.isAlive()) {
				}
				return;
			}
			case 3:
				// Splash image shown for 3 s, then dropped and garbage-collected before the logo
				// loads.
				if (menuStep == 0) {
					byte[] data = readResource("lic.png");
					licImage = Image.createImage(data, 0, data.length);
					licImageShown = licImage;
					menuStep++;
					stepTimer = 0;
					drawPending = true;
				}
				if (stepTimer > 3000) {
					changeScreen(4, 4, false);
					licImage = null;
					licImageShown = null;
					System.gc();
					return;
				}
				break;
			case 4:
				// Logo screen: resetMenuPositions starts the logo sliding in, and after 100 ms the
				// main menu takes over.
				if (menuStep == 0) {
					byte[] data = readResource("logo.png");
					logoImage = Image.createImage(data, 0, data.length);
					resetMenuPositions();
					stepTimer = 0;
					menuStep++;
					drawPending = true;
					return;
				}
				if (menuStep == 1 && stepTimer > 100) {
					changeScreen(5, 5, false);
					return;
				}
				break;
			case 5:
				// Main menu. Menus 0 and 1 start play; menu 1 first asks through prompt 23 when a
				// save exists, then wipes progress. Menu 6 asks through prompt 24, whose fire
				// leads through steps 4 and 5 and finally ends runLoop.
				if (menuStep == 0) {
					fadeActive = false;
					if (logoImage == null || logoImage2 == null) {
						byte[] data = readResource("logo.png");
						logoImage = Image.createImage(data, 0, data.length);
					}
					resetMenuSlots();
					stepTimer = 0;
					menuStep++;
					drawPending = true;
					return;
				}
				if (menuStep == 1) {
					if (menuId == 0 && anyPressed(fireKeys)) {
						menuStep++;
						stepTimer = 0;
						queueMenu((byte) -1);
						return;
					}
					if (menuId == 1 && anyPressed(fireKeys)) {
						if (hasSave) {
							queueMenu((byte) 23);
							return;
						}
						resetProgress();
						hasSave = true;
						writeSave();
						menuStep++;
						stepTimer = 0;
						queueMenu((byte) -1);
						return;
					}
					if (menuId == 6 && anyPressed(fireKeys)) {
						queueMenu((byte) 24);
						return;
					}
					if (menuId == 24 && (anyPressed(fireKeys) || isPressed(13))) {
						if (anyPressed(fireKeys)) {
							menuStep = 4;
							stepTimer = 0;
							queueMenu((byte) -1);
							return;
						}
						if (isPressed(13)) {
							queueMenu((byte) 0);
							return;
						}
						break;
					}
					if (menuId == 23 && (anyPressed(fireKeys) || isPressed(13))) {
						if (anyPressed(fireKeys)) {
							resetProgress();
							hasSave = true;
							writeSave();
							menuStep++;
							stepTimer = 0;
							queueMenu((byte) -1);
							return;
						}
						if (isPressed(13)) {
							queueMenu((byte) 0);
							return;
						}
						break;
					}
					handleMenuInput();
					return;
				}
				// After the panels slide out (700 ms), step 3 moves on to level select.
				if (menuStep == 2) {
					if (stepTimer > 700) {
						menuStep++;
						stepTimer = 0;
						return;
					}
				} else if (menuStep == 3) {
					changeScreen(6, 6, false);
					stopSounds();
					return;
				} else if (menuStep == 4 && stepTimer > 700) {
					// Exit sequence: the logo slides off to the left, and 700 ms later clearing
					// needsRedraw ends runLoop.
					titleTargetX = -128;
					cameraTargetX = cameraX + 12 * COS(21, 65536);
					cameraTargetY = cameraY + 12 * SIN(21, 65536);
					menuStep++;
					stepTimer = 0;
					return;
				} else if (menuStep == 5 && stepTimer > 700) {
					needsRedraw = false;
					return;
				}
				break;
			case 6:
			case 7:
				// Level select (state 6) and the mission report (state 7) share setup and
				// scrolling; step 1 is the level picker and step -1 is the report.
				if (menuStep == 0) {
					fadeActive = false;
					resetMenuSlots();
					if (logoImage == null || logoImage2 == null) {
						byte[] data = readResource("logo.png");
						logoImage = Image.createImage(data, 0, data.length);
					}
					stepTimer = 0;
					menuStep++;
					drawPending = true;
					scrollOffset = 0;
					leftSoftkey = 1;
					unlockedCount = 0;
					int i;
					for (i = 0; i < unlockFlags.length; i++) {
						if (unlockFlags[i] == 1) {
							unlockedCount++;
						}
					}
					if (gameState == 6) {
						rightSoftkey = 2;
						// The remembered level stays chosen only while the current choice is still
						// open (flag 1). Otherwise the first open level is taken, skipping 3 and
						// 7.
						if (lastSelected != 0) {
							if (unlockFlags[levelChoice] == 0
									|| unlockFlags[levelChoice] == 2) {
								lastSelected = 0;
							} else {
								levelChoice = lastSelected;
							}
						}
						if (lastSelected == 0) {
							for (levelChoice = 0; levelChoice < 8; levelChoice++) {
								if (levelChoice == 3 || levelChoice == 7) {
									continue;
								}
								if (unlockFlags[levelChoice] == 1) {
									break;
								}
							}
						}
						// Texts 58 to 66 describe levels 0 to 8.
						lineCount = countLines(texts[58 + levelChoice]);
					} else {
						menuStep = -1;
						rightSoftkey = -1;
						// groundTargets is kept at least 1 so the percentage never divides by zero.
						// For example 3/4 and 1/1 give 80%.
						if (groundTargets == 0) {
							groundTargets++;
						}
						// Report text: air and ground kills out of targets, the hit percentage
						// over both, and the money earned this mission (score - savedScore).
						texts[116] = new StringBuffer().append(texts[103]).append("|")
								.append(airKills).append("/").append(airTargets).append("||")
								.append(texts[104]).append("|").append(groundKills)
								.append("/").append(groundTargets).append("||").append(texts[107])
								.append("|").append((airKills + groundKills) * 100
								/ (airTargets + groundTargets)).append("%||").append(texts[108])
								.append("|$").append(score - savedScore).toString();
						// broken to the panel's width; wrapText closes it with "||"
						texts[116] = wrapText(texts[116], 112);
						lineCount = countLines(texts[116]);
					}
					return;
				}
				if (menuStep == -1 || menuStep == 1) {
					// Paging moves by a screenful (visibleLineCount + 1 lines) and is clamped at 0
					// going up. Going down is allowed only while more lines remain below.
					if (anyPressed(scrollUpKeys)) {
						if (scrollOffset > 0) {
							scrollOffset -= visibleLineCount + 1;
							if (scrollOffset < 0) {
								scrollOffset = 0;
							}
						}
					} else if (anyPressed(scrollDownKeys)) {
						if (scrollOffset + visibleLineCount < lineCount - 2) {
							scrollOffset += visibleLineCount + 1;
						}
					}
				}
				if (menuStep == -1) {
					if (anyPressed(fireKeys)) {
						// After the final level is won, fire wipes the save and returns to the
						// main menu; otherwise it goes back to level select through step -2.
						if (currentLevel == 8 && missionWon) {
							stepTimer = 0;
							menuStep = 3;
							queueMenu((byte) -1);
							levelTitleTargetX = levelTitleHiddenX;
							infoPanelTargetX = infoPanelHiddenX;
							hasSave = false;
							resetProgress();
							writeSave();
							return;
						}
						stepTimer = 0;
						menuStep = -2;
						infoPanelTargetX = infoPanelHiddenX;
						return;
					}
				} else if (menuStep == 1) {
					if (anyPressed(menuUpKeys)) {
						// Up and down step through the levels with wraparound and stop only at
						// open ones. At least one level must have flag 1, or the search never
						// ends.
						do {
							levelChoice--;
							if (levelChoice == -1) {
								levelChoice = 8;
							}
						} while (unlockFlags[levelChoice] != 1);
						scrollOffset = 0;
						lineCount = countLines(texts[58 + levelChoice]);
					}
					if (anyPressed(menuDownKeys)) {
						do {
							levelChoice++;
							if (levelChoice == 9) {
								levelChoice = 0;
							}
						} while (unlockFlags[levelChoice] != 1);
						scrollOffset = 0;
						lineCount = countLines(texts[58 + levelChoice]);
					}
					if (anyPressed(fireKeys)) {
						stepTimer = 0;
						menuStep++;
						queueMenu((byte) -1);
						levelTitleTargetX = levelTitleHiddenX;
						infoPanelTargetX = infoPanelHiddenX;
						return;
					}
					if (isPressed(13)) {
						stepTimer = 0;
						menuStep = 3;
						queueMenu((byte) -1);
						levelTitleTargetX = levelTitleHiddenX;
						infoPanelTargetX = infoPanelHiddenX;
						return;
					}
				} else if (menuStep == 2 && stepTimer > 700) {
					// Level 0 goes straight to play with a fade (steps 4 and 5); the other levels
					// pass through the shop first.
					currentLevel = levelChoice;
					lastSelected = levelChoice;
					if (currentLevel != 0) {
						changeScreen(8, 8, false);
						return;
					}
					queueMenu((byte) -1);
					menuStep = 4;
					stepTimer = 0;
					titleTargetX = -128;
					cameraTargetX = cameraX + 12 * COS(21, 65536);
					cameraTargetY = cameraY + 12 * SIN(21, 65536);
					return;
				} else if (menuStep == 3 && stepTimer > 700) {
					changeScreen(5, 5, false);
					return;
				} else if (menuStep == -2 && stepTimer > 700) {
					// Re-enters level select with drawing on at once.
					changeScreen(6, 6, true);
					return;
				} else if (menuStep == 4 && stepTimer > 700) {
					menuFade = 0;
					fadeTarget = 16;
					fadeActive = true;
					menuStep++;
					stepTimer = 0;
					return;
				} else if (menuStep == 5 && stepTimer > 700) {
					changeScreen(9, 9, false);
					return;
				}
				break;
			case 8:
				if (menuStep == 0) {
					// Shop. Step 1 chooses between menus 21 and 22, step 2 browses items 13 to 20
					// and confirms through prompt 25, steps 3, 4 and 6 lead into play, and step 5
					// returns to level select.
					scoreTarget = score;
					stepTimer = 0;
					menuStep++;
					drawPending = true;
					resetMenuSlots();
					setMenu((byte) 21);
				} else if (menuStep == 1) {
					handleMenuInput();
					if (anyPressed(fireKeys)) {
						if (menuId == 22) {
							menuStep = 3;
							stepTimer = 0;
							queueMenu((byte) -1);
							moneyPanelTargetX = moneyPanelHiddenX;
						} else if (menuId == 21) {
							menuStep++;
							queueMenu((byte) 13);
							texts[116] = texts[80];
						}
					} else if (isPressed(13)) {
						menuStep = 5;
						queueMenu((byte) -1);
						stepTimer = 0;
						moneyPanelTargetX = moneyPanelHiddenX;
					}
				} else if (menuStep == 2) {
					handleMenuInput();
					if (anyPressed(fireKeys)) {
						if (leftSoftkey != -1) {
							if (menuId == 25) {
								// Buys item prevMenuId - 13. Items 0, 2 and 6 also make the next
								// item buyable (from -1 to 0), so buying item 0 for 9990 opens
								// item 1 for 49990. Item 4 and the odd items are only marked
								// owned.
								scratch = prevMenuId - 13;
								score -= priceTable[scratch];
								if (scratch == 0 || scratch == 2 || scratch == 4 || scratch == 6) {
									itemFlags[scratch] = 1;
									if (scratch != 4) {
										itemFlags[scratch + 1] = 0;
									}
								}
								if (scratch == 1 || scratch == 3 || scratch == 7 || scratch == 5) {
									itemFlags[scratch] = 1;
								}
								// Returns to the item page with the body panel kept in place.
								queueMenu(prevMenuId, true);
							} else {
								queueMenu((byte) 25, true);
							}
						}
					}
					if (isPressed(13)) {
						if (menuId != 25) {
							menuStep = 1;
							queueMenu((byte) 22);
						} else {
							queueMenu(prevMenuId, true);
						}
					}
				} else if (menuStep == 3) {
					if (stepTimer > 700) {
						menuStep++;
						stepTimer = 0;
						titleTargetX = -128;
						cameraTargetX = cameraX + 12 * COS(21, 65536);
						cameraTargetY = cameraY + 12 * SIN(21, 65536);
					}
				} else if (menuStep == 4) {
					if (stepTimer > 700) {
						// The logos are dropped and a fade into play starts.
						logoImage2 = null;
						logoImage = null;
						menuStep = 6;
						stepTimer = 0;
						menuFade = 0;
						fadeTarget = 16;
						fadeActive = true;
						missionWon = false;
					}
				} else if (menuStep == 5) {
					if (stepTimer > 700) {
						changeScreen(6, 6, false);
					}
				} else if (menuStep == 6) {
					if (stepTimer > 700) {
						changeScreen(9, 9, false);
					}
				}
				// the shown money counts down towards the real score
				if (score != scoreTarget) {
					// Each frame takes off the largest power of ten not above the gap, so the
					// digits roll down. A drop of 25990 goes down by 10000 twice, then by 1000
					// five times, by 100 nine times and by 10 nine times.
					scratch = scoreTarget - score;
					if (scratch >= 100000) {
						scoreTarget -= 100000;
						return;
					}
					if (scratch >= 10000) {
						scoreTarget -= 10000;
						return;
					}
					if (scratch >= 1000) {
						scoreTarget -= 1000;
						return;
					}
					if (scratch >= 100) {
						scoreTarget -= 100;
						return;
					}
					if (scratch >= 10) {
						scoreTarget -= 10;
						return;
					}
					if (scratch >= 1) {
						scoreTarget--;
						return;
					}
				}
				break;
			case 9:
			case 10:
				// Play setup in one frame: level map and tiles, sprite sheets, actor and slot
				// arrays, then startLevel, with garbage collections between the steps.
				if (menuStep == 0) {
					logoImage = null;
					logoImage2 = null;
					System.gc();
					menuFade = 0;
					fadeTarget = 16;
					fadeActive = true;
					loadLevel(currentLevel);
					System.gc();
					loadSprites();
					Actor.clearAll();
					System.gc();
					allocEnemies();
					System.gc();
					allocBullets();
					System.gc();
					System.gc();
					resetMenuSlots();
					System.gc();
					startLevel();
					menuStep++;
				} else if (menuStep == 1) {
					// scrollSpeed eases toward scrollSpeedTarget by 128 per frame. Negative values
					// move scrollY up the map.
					scrollY += scrollSpeed;
					if (scrollSpeed < scrollSpeedTarget) {
						scrollSpeed += 128;
					} else if (scrollSpeed > scrollSpeedTarget) {
						scrollSpeed -= 128;
					}
					// With the scroll stopped at mission end, the level plane flies off upward.
					if (scrollSpeedTarget == 0 && player.state == 0) {
						player.targetVelY = 0;
						player.accelY = -player.velY >> 3;
						player.y += driftSpeed;
						driftSpeed -= 384;
					}
					// Order per frame: world and player, then map events and camera, actors,
					// bullets, sequence slots, and finally the boss script.
					updateWorld();
					updateLevelScroll();
					Actor.updateAll();
					updateBullets();
					updateEnemies();
					updateScript();
					// About once in 32 frames on levels 0 and 2, randomCell gets the map index of
					// a random point in the 96×112 view.
					if ((currentLevel == 0 || currentLevel == 2) && randomRange(0, 32) == 0) {
						workX = cameraWorldX + randomRange(0, 393216);
						workY = randomRange(0, 458752);
						randomCell = (workY + scrollY) / 65536;
						randomCellX = workX / 65536;
						randomCell *= mapCols;
						randomCell += randomCellX;
					}
					if (isPressed(13)) {
						pauseGame();
					}
				} else if (menuStep == 2) {
					// Pause menu: fire on menu 8 resumes and fire on menu 11 quits; both slide the
					// panel out first.
					if ((menuId == 8 || menuId == 11) && anyPressed(fireKeys)) {
						menuStep++;
						stepTimer = 0;
						queueMenu((byte) -1);
					} else {
						handleMenuInput();
					}
				} else if (menuStep == 3) {
					// Quitting fades out over at least 2.5 s (stepTimer starts at 500), restores
					// the money held at level start and returns to level select.
					if (titlePanelX == titlePanelTargetX) {
						if (menuId == 11) {
							if (!fadeActive) {
								stepTimer = 500;
								fadeActive = true;
								fadeTarget = 0;
								menuFade = 16;
								return;
							}
							if (stepTimer > 3000 && menuFade == fadeTarget) {
								score = savedScore;
								changeScreen(6, 6, false);
								fadeActive = false;
								unloadMission();
								resetMenuPositions();
							}
							return;
						}
						menuStep = 1;
						menuOverPlay = false;
					}
				} else if (menuStep == 4) {
					// While a message is shown, the left softkey appears after 1 s, and fire
					// slides the body panel off.
					if (stepTimer > 1000) {
						leftSoftkey = 1;
					}
					if (anyPressed(fireKeys)) {
						queueMenu((byte) -1);
						menuStep++;
						stepTimer = 0;
						bodyPanelTargetX = bodyPanelHiddenX;
						leftSoftkey = -1;
						if (menuId == 12 && lastMessage == 37) {
							scrollSpeedTarget = 0;
							player.targetVelY = 0;
							player.targetVelX = 0;
							player.accelX = -player.velX >> 3;
							player.accelY = -player.velY >> 3;
							changeScreen(10, 10, true);
							menuStep = 1;
							stepTimer = 0;
							missionWon = true;
						} else if (menuId == 12 && (lastMessage == 111 || lastMessage == 112)) {
							scriptPhase++;
						}
					} else {
						handleMenuInput();
					}
				} else if (menuStep == 5) {
					// Panels moving right stop up to 3 pixels short of their target, because only
					// a quarter of the gap is added; hence the 5-pixel allowance here.
					if (bodyPanelX >= bodyPanelTargetX - 5) {
						menuStep = 1;
						menuOverPlay = false;
					}
				}
				// Meter slide: at or above the target, a quarter of the gap is added, which
				// settles exactly because the shift rounds down. Below the target, the step grows
				// as the gap closes.
				if (meterValue1 >= targetMeter1) {
					meterValue1 += (targetMeter1 - meterValue1) >> 2;
				} else {
					meterValue1 += (16 - (targetMeter1 - meterValue1) >> 2) + 1;
				}
				if (meterValue2 >= targetMeter2) {
					meterValue2 += (targetMeter2 - meterValue2) >> 2;
				} else {
					meterValue2 += (16 - (targetMeter2 - meterValue2) >> 2) + 1;
				}
				if (meterValue3 >= targetMeter3) {
					meterValue3 += (targetMeter3 - meterValue3) >> 2;
				} else {
					meterValue3 += (16 - (targetMeter3 - meterValue3) >> 2) + 1;
				}
				if (meterValue4 >= targetMeter4) {
					meterValue4 += (targetMeter4 - meterValue4) >> 2;
				} else {
					meterValue4 += (16 - (targetMeter4 - meterValue4) >> 2) + 1;
				}
				// Meters retract 64 frames after their last reset, counting only unpaused frames.
				if (!menuOverPlay) {
					if (meterTimer1 > 0 && --meterTimer1 == 0) {
						targetMeter1 = 8;
					}
					if (meterTimer2 > 0 && --meterTimer2 == 0) {
						targetMeter2 = 8;
					}
					if (meterTimer3 > 0 && --meterTimer3 == 0) {
						targetMeter3 = 8;
					}
					if (meterTimer4 > 0 && --meterTimer4 == 0) {
						targetMeter4 = 8;
					}
				}
				// Mission end: waits, fades, then returns to the menus. Success (missionWon) waits
				// 3 or 5 s, failure 1 or 3 s. Level 8 success waits for fire instead.
				if (gameState == 10) {
					if (!fadeActive) {
						if (currentLevel == 8 && missionWon) {
							if (anyPressed(fireKeys)) {
								stepTimer = 0;
								fadeActive = true;
								fadeTarget = 0;
								menuFade = 16;
							} else {
								stepTimer = 0;
							}
						} else if (((missionWon && stepTimer > 3000)
								|| (!missionWon && stepTimer > 1000))
								&& (currentLevel != 8 || !missionWon)) {
							fadeActive = true;
							fadeTarget = 0;
							menuFade = 16;
						}
					}
					if ((!missionWon && stepTimer > 3000 || missionWon && stepTimer > 5000) && menuFade == fadeTarget) {
						explosionCount = 0;
						if (missionWon) {
							// On success, air kills are capped at the number of air targets and
							// level 0 resets money to 0. Every level except 8 is marked completed,
							// appended to completionOrder, and opens its successors.
							if (airKills > airTargets) {
								airKills = airTargets;
							}
							if (currentLevel == 0) {
								score = 0;
							}
							if (currentLevel != 8) {
								unlockFlags[currentLevel] = 2;
								int u = 0;
								// Finds the first -1 in completionOrder; one must still be free.
								while (completionOrder[u++] != -1) {
								}
								completionOrder[--u] = (byte) (currentLevel & 0xFF);
								if (levelUnlocks[currentLevel].length != 0) {
									for (int a = 0; a < levelUnlocks[currentLevel].length; a++) {
										scratch = levelUnlocks[currentLevel][a];
										if (unlockFlags[scratch] == 0) {
											unlockFlags[scratch] = 1;
										}
									}
								}
								scratch = 0;
								// Once levels 0 to 7 are all completed, the last level opens.
								for (int a = 0; a < unlockFlags.length - 1; a++) {
									if (unlockFlags[a] != 2) {
										scratch = 1;
									}
								}
								if (scratch == 0) {
									unlockFlags[unlockFlags.length - 1] = 1;
								}
								writeSave();
							}
							if (currentLevel == 0) {
								changeScreen(6, 6, false);
							} else {
								changeScreen(7, 7, false);
							}
						} else {
							score = savedScore;
							changeScreen(6, 6, false);
						}
						// Frees the mission data and puts the menu logo back at its start
						// position.
						unloadMission();
						resetMenuPositions();
						return;
					}
				}
				drawPending = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Releases per-mission data and reloads the sounds. Sound 0 is skipped, because loadSounds
	 * loads it only in state 2.
	 */
	private static void unloadMission() {
		unloadImages(sheetNames);
		unloadLevelData();
		freeBullets();
		freeEnemies();
		Actor.clear();
		boss = null;
		player = null;
		System.gc();
		releaseSounds();
		System.gc();
		loadSounds();
	}

	/**
	 * Draws the screen chosen by screenType, and nothing at all until drawPending is set.
	 */
	private static void drawScreen(Graphics g) {
		if (!drawPending) {
			return;
		}
		setGraphics(g);
		setFullClip();
		switch (screenType) {
			case 1:
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 128, 128);
				drawMenu();
				drawSoftkeys(leftSoftkey, rightSoftkey);
				break;
			case 2:
				g.setColor(0x0FFFFFFF);
				g.fillRect(0, 0, 128, 128);
				// The main loop is busy while loading, so this screen advances tickCount itself to
				// blink the text every 8 draws.
				tickCount++;
				drawPanel(0, 128 - getFontHeight() >> 1, 128, getFontHeight());
				if ((tickCount & 15) > 7) {
					drawAlignedText(texts[0], 128 >> 1, 128 - getFontHeight() >> 1, 2);
				}
				break;
			case 3:
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 128, 128);
				if (licImageShown != null) {
					g.drawImage(licImageShown, 128 >> 1, 128 >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			case 4:
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 128, 128);
				drawTitleImage();
				break;
			case 5:
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 128, 128);
				drawTitleImage();
				drawMenu();
				drawSoftkeys(leftSoftkey, rightSoftkey);
				break;
			case 6:
			case 7:
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 128, 128);
				drawTitleImage();
				drawMenu();
				drawSoftkeys(leftSoftkey, rightSoftkey);
				drawFade();
				break;
			case 8:
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, 128, 128);
				drawTitleImage();
				drawMenu();
				drawSoftkeys(leftSoftkey, rightSoftkey);
				drawFade();
				break;
			case 9:
			case 10:
				// The black border around the play view is repainted only when something has drawn
				// over it.
				if (hudDirty) {
					hudDirty = false;
					setFullClip();
					g.setColor(0xFF000000);
					g.fillRect(0, 0, 16, 128);
					g.fillRect(112, 0, 16, 128);
					g.fillRect(0, 0, 128, 8);
					g.fillRect(0, 128 - 8, 128, 8);
				}
				// From here on the origin is the view's corner at (16, 8). Player and bullet y
				// values are already view-relative, while x values are world positions minus
				// cameraWorldX.
				g.translate(16, 8);
				setMapOrigin(cameraWorldX >> 12, scrollY >> 12);
				Actor.drawAll();
				if (aimVisible) {
					setMapClip();
					int c = 0xFF000000;
					int col;
					// Crosshair pulse: col rises from 0 to 255 and back over 32 frames. The
					// crosshair is grey when nothing is in range and red when a target is.
					if ((col = (tickCount << 4) & 0x1FF) > 255) {
						col = 511 - col;
					}
					int color;
					if (!targetInRange) {
						color = c | (col | (col << 8) | (col << 16));
					} else {
						color = c | col << 16;
					}
					g.setColor(color);
					int px = (player.x - cameraWorldX) >> 12;
					int py = (player.y) >> 12;
					// 48 pixels above the player, the same point updateWorld searches around.
					py -= 48;
					g.drawRect(px - 8, py - 1, 5, 2);
					g.drawRect(px + 3, py - 1, 5, 2);
					g.drawRect(px - 1, py - 8, 2, 5);
					g.drawRect(px - 1, py + 3, 2, 5);
				}
				drawBullets();
				Actor.drawOverlay();
				drawEnemies(2);
				setMapClip();
				if (currentLevel != 0) {
					drawNumberRight(95, 1, score, true);
				}
				// Counter rows start at twice the digit height and are 16 pixels apart; a meter at
				// 16 is not drawn.
				scratch = digitHeight << 1;
				if (meterValue1 != 16) {
					drawFrame(170, 96 + meterValue1, scratch - 4);
					drawNumberLeft(96 + (meterValue1 << 1), scratch, lives, false);
				}
				scratch += 16;
				if (meterValue2 != 16) {
					drawFrame(166, 96 + meterValue2 + 5, scratch - 4 + 6);
					drawNumberLeft(96 + (meterValue2 << 1), scratch, missiles, false);
				}
				scratch += 16;
				if (meterValue3 != 16) {
					drawFrame(167, 96 + meterValue3 + 5, scratch - 4 + 6);
					drawNumberLeft(96 + (meterValue3 << 1), scratch, strikes, false);
				}
				scratch += 16;
				if (meterValue4 != 16) {
					drawFrame(168, 96 + meterValue4 + 5, scratch - 4 + 6);
					drawNumberLeft(96 + (meterValue4 << 1), scratch, bombCount, false);
				}
				setMapClip();
				int seg;
				// an empty health bar still blinks one segment
				if ((((seg = ((player.health + 1) / 8)) == 0) & ((tickCount & 15) > 7))) {
					seg = 1;
				}
				// (health + 1) / 8 segments of 3 pixels each, so 127 health fills 16 segments.
				int x = 1;
				for (int i = 0; i < seg; i++) {
					g.setColor(0xFFFFFF00);
					g.fillRect(x, 3, 2, 3);
					g.setColor(0xFF000000);
					g.drawLine(x + 2, 3, x + 2, 6);
					x += 3;
				}
				setMapClip();
				x = 2;
				// fuel >> 18 segments, so a full tank of 4194304 shows 16.
				for (int i = 0; i < fuel >> 18; i++) {
					g.setColor(0xFF00FF00);
					g.fillRect(x, 8, 2, 2);
					g.setColor(0xFF000000);
					g.drawLine(x + 2, 8, x + 2, 10);
					x += 3;
				}
				g.drawRect(1, 8, (fuel >> 18) * 3, 2);
				if (currentLevel == 5 || currentLevel == 7) {
					if (boss != null && boss.health > 0) {
						x = 2;
						// One boss-bar segment per 16 health.
						for (int i = 0; i < boss.health >> 4; i++) {
							g.setColor(0xFFFF0000);
							g.fillRect(x, 104, 2, 2);
							g.setColor(0xFF000000);
							g.drawLine(x + 2, 104, x + 2, 105);
							x += 3;
						}
						g.drawRect(1, 103, (boss.health >> 4) * 3, 2);
					}
				}
				g.translate(-16, -8);
				setFullClip();
				drawFade();
				// Banners blink: they are shown in 15 of every 32 two-frame periods. They cover
				// the border, hence hudDirty.
				if (((tickCount >> 1) % 32) > 16) {
					g.setColor(0xFF303030);
					if (screenType == 10) {
						if (currentLevel == 8 && missionWon) {
							g.fillRect(0, 54, 128, (getFontHeight() << 1) + 5);
							drawAlignedText(texts[114], 128 >> 1, 56, 2);
							drawAlignedText(
									texts[115],
									128 >> 1,
									56 + getFontHeight(),
									2);
						} else {
							g.fillRect(0, 54, 128, getFontHeight() + 5);
							drawAlignedText(texts[missionWon ? 105 : 106], 128 >> 1, 56, 2);
						}
						hudDirty = true;
					} else if (fuel < 60000) {
						drawAlignedText(texts[113], 128 >> 1, 56 - (getFontHeight() << 1), 2);
						hudDirty = true;
					}
				}
				// With a menu over play, the bottom frame is not drawn this time.
				if (menuOverPlay && !fadeActive) {
					drawMenu();
					drawSoftkeys(leftSoftkey, rightSoftkey);
					hudDirty = true;
					return;
				}
				if (gameState != 10) {
					// Sprite 162 is drawn with the full clip and no culling, below the view.
					drawFrame(162, 128 - 8, 128);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The fade is drawn as 8 white stripes 16 pixels apart. While fading in (menuFade below
	 * fadeTarget) the stripes narrow from 15 to 0 pixels with the loading banner on top. While
	 * fading out (menuFade above the target, or at 0) they widen from 1 to 16 until the screen is
	 * white.
	 */
	private static void drawFade() {
		if (!fadeActive) {
			return;
		}
		hudDirty = true;
		setFullClip();
		graphics.setColor(0xFFFFFFFF);
		if (menuFade < fadeTarget) {
			menuFade++;
			for (int i = 0; i < 128; i += 16) {
				graphics.fillRect(i, 0, fadeTarget - menuFade, 128);
			}
			// In states 6 and 8 menuFade is stepped back, so the fade never finishes and the
			// banner stays until the state changes.
			if (menuFade == fadeTarget) {
				if (gameState == 6 || gameState == 8) {
					menuFade--;
				} else {
					fadeActive = false;
				}
			}
			graphics.setColor(0xFF303030);
			if (gameState == 9 || gameState == 10) {
				graphics.fillRect(16, 62, 128 - 32, getFontHeight() + 5);
			} else {
				graphics.fillRect(0, 62, 128, getFontHeight() + 5);
			}
			drawAlignedText(texts[0], 128 >> 1, 128 >> 1, 2);
		} else if (menuFade > fadeTarget || menuFade == 0) {
			if (menuFade > 0) {
				menuFade--;
			}
			for (int i = 0; i < 128; i += 16) {
				graphics.fillRect(i, 0, 16 - menuFade, 128);
			}
		}
	}

	/**
	 * Shows texts[m] as message menu 12 and freezes play. 110 ends the mission at once. lastMessage
	 * tells the dismiss handler whether to end the mission (37) or advance the script (111, 112).
	 */
	private static void showMessage(int m) {
		if (m == 110) {
			scrollSpeedTarget = 0;
			player.targetVelY = 0;
			player.targetVelX = 0;
			player.accelX = -player.velX >> 3;
			player.accelY = -player.velY >> 3;
			changeScreen(10, 10, true);
			menuStep = 1;
			stepTimer = 0;
			missionWon = true;
			return;
		}
		// Message 34 also stops autofire.
		if (m == 34) {
			fireEnabled = false;
		}
		// The message text goes into spare slot 117, the body text of menu 12.
		texts[117] = texts[m];
		setMenu((byte) 12);
		menuOverPlay = true;
		menuChanged = true;
		menuStep = 4;
		stepTimer = 0;
		lastMessage = m;
	}

	private static void handleMenuInput() {
		// While a transition runs, the queued menu is applied once the title panel is fully off,
		// and input resumes once the new title has settled at x = 0.
		if (!menuChanged) {
			if (anyPressed(menuUpKeys) && menuTable[menuId][1] != -1) {
				queueMenu(menuTable[menuId][1]);
			} else if (anyPressed(menuDownKeys) && menuTable[menuId][1] != -1) {
				queueMenu(menuTable[menuId][2]);
			}
			// Menus with body type 1 page their text with the scroll keys.
			if (menuTable[menuId][3] == 1) {
				if (anyPressed(scrollUpKeys)) {
					if (scrollOffset > 0) {
						scrollOffset -= visibleLineCount + 1;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
				} else if (anyPressed(scrollDownKeys)) {
					if (scrollOffset + visibleLineCount < lineCount - 2) {
						scrollOffset += visibleLineCount + 1;
					}
				}
			}
			if (anyPressed(fireKeys)) {
				// Menus 3 and 9 toggle sound, and 4 and 10 toggle vibration; each change is saved
				// at once.
				if (menuId == 3 || menuId == 9) {
					soundEnabled = !soundEnabled;
					if (!soundEnabled) {
						stopSounds();
					}
					writeSave();
				}
				if (menuId == 4 || menuId == 10) {
					vibrateEnabled = !vibrateEnabled;
					writeSave();
					return;
				}
			}
		} else {
			if (titlePanelX <= titlePanelHiddenX && titlePanelTargetX == titlePanelHiddenX) {
				setMenu(queuedMenu);
				return;
			}
			if (titlePanelTargetX == titlePanelX && titlePanelX == 0) {
				menuChanged = false;
			}
		}
	}

	/**
	 * For a locked (-1) or owned (1) item, cuts the text from '$' up to and including the next
	 * '|', and puts a '|' followed by the locked text (88) or the owned text (101) in its place.
	 */
	private static void refreshItemPrice() {
		scratch = menuId - 13;
		workX = itemFlags[scratch];
		if (workX == -1 || workX == 1) {
			StringBuffer sb = new StringBuffer(texts[116]);
			int wdx = texts[116].indexOf('$');
			while (sb.charAt(wdx) != '|') {
				sb.deleteCharAt(wdx);
			}
			sb.deleteCharAt(wdx);
			if (workX == -1) {
				sb.insert(wdx, new StringBuffer().append("|").append(texts[88]).toString());
			} else if (workX == 1) {
				sb.insert(wdx, new StringBuffer().append("|").append(texts[101]).append("||").toString());
			}
			texts[116] = sb.toString();
		}
	}

	private static void queueMenu(byte menuIndex) {
		queueMenu(menuIndex, false);
	}

	/**
	 * Starts a menu change: the title (and the body unless keepBody is set) slides off and the
	 * softkeys hide, and handleMenuInput applies queuedMenu once the title is gone. Without a
	 * save, menu 0 is never shown: moving up from 1 lands on 6, and going down from 6 or back from
	 * 24 lands on 1.
	 */
	private static void queueMenu(byte newQueuedMenu, boolean keepBody) {
		if (!hasSave) {
			if (newQueuedMenu == 0) {
				if (menuId == 1) {
					newQueuedMenu = 6;
				} else if (menuId == 6 || menuId == 24) {
					newQueuedMenu = 1;
				}
			}
		}
		prevMenuId = menuId;
		queuedMenu = newQueuedMenu;
		menuChanged = true;
		titlePanelTargetX = titlePanelHiddenX;
		if (!keepBody) {
			bodyPanelTargetX = bodyPanelHiddenX;
		}
		scrollOffset = 0;
		leftSoftkey = -1;
		rightSoftkey = -1;
	}

	private static void setMenu(byte menuIndex) {
		// In play, -1 just leaves the title hidden instead of selecting a menu.
		if (gameState == 9 || gameState == 10) {
			if (menuIndex == -1) {
				return;
			}
		}
		menuId = menuIndex;
		titlePanelTargetX = 0;
		if (menuTable[menuId][3] != 0) {
			bodyPanelTargetX = 32;
		}
		if (menuTable[menuId][3] == 1) {
			bodyPanelHeight = 39;
		} else if (menuTable[menuId][3] == 2) {
			bodyPanelHeight = 12;
		}
		// Lines that fit: with a font 8 pixels high, a 39-pixel body holds 39 / 8 - 1 = 3.
		visibleLineCount = (byte) (bodyPanelHeight / getFontHeight() - 1 & 0xFF);
		leftSoftkey = menuTable[menuIndex][4];
		rightSoftkey = menuTable[menuIndex][5];
		// Texts 80 to 87 describe the shop items. The buy softkey hides when the item is locked,
		// already owned, or costs more than score.
		if (menuId >= 13 && menuId <= 20) {
			texts[116] = texts[80 + (menuId - 13)];
			refreshItemPrice();
			scratch = menuId - 13;
			workX = itemFlags[scratch];
			if (workX == -1 || workX == 1 || score < priceTable[scratch]) {
				leftSoftkey = -1;
			}
		}
		if (menuTable[menuId][3] == 1) {
			lineCount = countLines(texts[menuTable[menuIndex][6]]);
		}
		scrollOffset = 0;
	}

	private static byte countLines(String s) {
		byte total = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '|') {
				total++;
			}
		}
		return total;
	}

	private static void resetMenuPositions() {
		// The logo slides in from x = 128 to x = 4.
		titleX = 128;
		titleTargetX = 4;
		cameraTargetX = 64 + (viewHeight >> 1) << 12;
		cameraTargetY = 64 + (viewWidth >> 1) << 12;
		cameraX = cameraTargetX - 8 * COS(21, 65536);
		cameraY = cameraTargetY - 8 * SIN(21, 65536);
	}

	private static void drawTitleImage() {
		setFullClip();
		if (logoImage != null) {
			graphics.drawImage(logoImage, titleX, 4, Graphics.LEFT | Graphics.TOP);
		}
		// Moves 16 pixels per call and clamps at the target.
		if (titleX > titleTargetX) {
			titleX -= 16;
			if (titleX < titleTargetX) {
				titleX = titleTargetX;
			}
		} else if (titleX < titleTargetX) {
			titleX += 16;
			if (titleX > titleTargetX) {
				titleX = titleTargetX;
			}
		}
	}

	private static void drawPanel(int x, int y, int width, int height) {
		setFullClip();
		// The box grows by padding on every side, and three rectangles give it a bevelled edge.
		x -= padding;
		y -= padding;
		width += padding << 1;
		height += padding << 1;
		graphics.setColor(0xFF181818);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0xFF404040);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
		graphics.setColor(0xFF808080);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
	}

	/**
	 * Puts every panel off-screen with the title heading to 0, and also targets the money panel in
	 * the shop, or the info and level-title panels in level select and the report. The level title
	 * stays put when it is already at 28, so it does not slide in again between those screens.
	 */
	private static void resetMenuSlots() {
		titlePanelX = titlePanelTargetX = titlePanelHiddenX;
		bodyPanelX = bodyPanelTargetX = bodyPanelHiddenX;
		moneyPanelX = moneyPanelTargetX = moneyPanelHiddenX;
		if (levelTitleX != 28) {
			levelTitleX = levelTitleTargetX = levelTitleHiddenX;
		}
		infoPanelX = infoPanelTargetX = infoPanelHiddenX;
		resetSoftkeys();
		titlePanelTargetX = 0;
		if (gameState == 8) {
			moneyPanelTargetX = 0;
		} else if (gameState == 6 || gameState == 7) {
			infoPanelTargetX = 0;
			levelTitleTargetX = 28;
		}
		visibleLineCount = 0;
		lineCount = 0;
		scrollOffset = 0;
		// With a save the first menu is 0; otherwise it is 1.
		if (hasSave) {
			menuId = 0;
			queuedMenu = 0;
		} else {
			menuId = 1;
			queuedMenu = 1;
		}
		menuChanged = true;
	}

	private static void drawMenu() {
		// Title, money and info panels move a quarter of the gap plus one pixel and snap into
		// place when under 4 away; from -132 to 0 the first step reaches -98. The body and level
		// title move by the quarter alone.
		if (titlePanelX < titlePanelTargetX || titlePanelX > titlePanelTargetX) {
			titlePanelX += ((titlePanelTargetX - titlePanelX)) >> 2;
			if (titlePanelX < titlePanelTargetX) {
				titlePanelX++;
			} else if (titlePanelX > titlePanelTargetX) {
				titlePanelX--;
			}
			if (Math.abs(titlePanelX - titlePanelTargetX) < 4) {
				titlePanelX = titlePanelTargetX;
			}
		}
		if (moneyPanelX < moneyPanelTargetX || moneyPanelX > moneyPanelTargetX) {
			moneyPanelX += ((moneyPanelTargetX - moneyPanelX)) >> 2;
			if (moneyPanelX < moneyPanelTargetX) {
				moneyPanelX++;
			} else if (moneyPanelX > moneyPanelTargetX) {
				moneyPanelX--;
			}
			if (Math.abs(moneyPanelX - moneyPanelTargetX) < 4) {
				moneyPanelX = moneyPanelTargetX;
			}
		}
		if (infoPanelX < infoPanelTargetX || infoPanelX > infoPanelTargetX) {
			infoPanelX += ((infoPanelTargetX - infoPanelX)) >> 2;
			if (infoPanelX < infoPanelTargetX) {
				infoPanelX++;
			} else if (infoPanelX > infoPanelTargetX) {
				infoPanelX--;
			}
			if (Math.abs(infoPanelX - infoPanelTargetX) < 4) {
				infoPanelX = infoPanelTargetX;
			}
		}
		if (bodyPanelX < bodyPanelTargetX || bodyPanelX > bodyPanelTargetX) {
			bodyPanelX += ((bodyPanelTargetX - bodyPanelX)) >> 2;
		}
		if (levelTitleX < levelTitleTargetX || levelTitleX > levelTitleTargetX) {
			levelTitleX += ((levelTitleTargetX - levelTitleX)) >> 2;
		}
		if (gameState == 6) {
			drawPanel(levelTitleX, 128 - 116, 128 - 28, 12);
			// The '{ }' marks around the title show that up and down can change the level.
			if (unlockedCount > 1) {
				drawAlignedText(new StringBuffer().append("{ ").append(texts[40 + levelChoice]).append(" }").toString(), levelTitleX + 50, 128 - 116, 2);
			} else {
				drawAlignedText(texts[40 + levelChoice], levelTitleX + 50, 128 - 116, 2);
			}
			drawPanel(infoPanelX, infoPanelY, 128 - 16, 52);
			// Text is drawn only once a panel has settled, so sliding panels show empty.
			if (infoPanelX == infoPanelTargetX) {
				drawAlignedText(texts[40 + levelChoice], infoPanelX + 56, infoPanelY, 2);
				visibleLineCount = (byte) (52 / getFontHeight() - 3 & 0xFF);
				drawWrappedText(texts[58 + levelChoice], infoPanelX + 56, infoPanelY + (getFontHeight() << 1), scrollOffset, scrollOffset + visibleLineCount, 2);
				if (scrollOffset > 0) {
					drawAlignedText("[", infoPanelX + 56, infoPanelY + getFontHeight(), 2);
				}
				if (scrollOffset + visibleLineCount < lineCount - 2) {
					drawAlignedText("]", infoPanelX + 56, infoPanelY + 52 - 5, 2);
				}
			}
		} else if (gameState == 7) {
			drawPanel(infoPanelX, infoPanelY, 128 - 16, 52);
			if (infoPanelX == infoPanelTargetX) {
				drawAlignedText(texts[102], infoPanelX + 56, infoPanelY, 2);
				visibleLineCount = (byte) (52 / getFontHeight() - 3 & 0xFF);
				drawWrappedText(texts[116], infoPanelX + 56, infoPanelY + (getFontHeight() << 1), scrollOffset, scrollOffset + visibleLineCount, 2);
				if (scrollOffset > 0) {
					drawAlignedText("[", infoPanelX + 56, infoPanelY + getFontHeight() + 4, 2);
				}
				if (scrollOffset + visibleLineCount < lineCount - 2) {
					drawAlignedText("]", infoPanelX + 56, infoPanelY + 52 - (getFontHeight() << 1), 2);
				}
			}
		} else {
			// '{ }' marks menus that have up and down neighbours.
			if (menuTable[menuId][0] != -1) {
				drawPanel(titlePanelX, 128 - 36, 128 - 16, 12);
				if (titlePanelX == titlePanelTargetX) {
					drawAlignedText(new StringBuffer().append(menuTable[menuId][1] != -1 ? "{ " : "").append(texts[menuTable[menuId][0]]).append(menuTable[menuId][1] != -1 ? " }" : "").toString(), titlePanelX + 56, 128 - 36, 2);
				}
			}
			if (gameState == 8) {
				drawPanel(moneyPanelX, 9, 128 - 16, 12);
				if (moneyPanelX == moneyPanelTargetX) {
					drawAlignedText(new StringBuffer().append(texts[71]).append(" :             ").toString(), moneyPanelX + 56, 9, 2);
					drawAlignedText(new StringBuffer().append("$ ").append(scoreTarget).toString(), moneyPanelX + (128 - 16) - padding, 9, 1);
				}
			}
			drawPanel(bodyPanelX, bodyPanelY, (128 >> 1) + 32, bodyPanelHeight);
			if (bodyPanelX == bodyPanelTargetX) {
				if (menuTable[menuId][3] == 1) {
					drawWrappedText(texts[menuTable[menuId][6]], bodyPanelX + 48, bodyPanelY, scrollOffset, scrollOffset + visibleLineCount, 2);
					if (scrollOffset > 0) {
						drawAlignedText("[", bodyPanelX + 48, bodyPanelY - getFontHeight() + 4, 2);
					}
					if (scrollOffset + visibleLineCount < lineCount - 2) {
						drawAlignedText("]", bodyPanelX + 48, bodyPanelY + bodyPanelHeight - 5, 2);
					}
				} else if (menuId == 3 || menuId == 9) {
					drawAlignedText(texts[24 + (soundEnabled ? 0 : 1)], bodyPanelX + 48, bodyPanelY, 2);
				} else if (menuId == 4 || menuId == 10) {
					drawAlignedText(texts[26 + (vibrateEnabled ? 0 : 1)], bodyPanelX + 48, bodyPanelY, 2);
				}
			}
		}
	}

	private static void resetSoftkeys() {
		// Softkey boxes start just below the screen.
		rightSoftkeyY = rightSoftkeyTargetY = leftSoftkeyTargetY = leftSoftkeyY = 128 + margin;
		leftSoftkeyText = rightSoftkeyText = -1;
		leftSoftkey = 1;
		rightSoftkey = -1;
	}

	/**
	 * Each box slides a quarter of the gap toward its target, which is on screen when a text is
	 * given and below the screen otherwise, and snaps within 4 pixels. Text -2 on the left shows
	 * "OK".
	 */
	private static void drawSoftkeys(int left, int right) {
		int l = getFontHeight() + 3;
		if (left != -1) {
			leftSoftkeyTargetY = 128 - l;
			leftSoftkeyText = left;
		} else {
			leftSoftkeyTargetY = 128 + (margin << 1);
		}
		if (right != -1) {
			rightSoftkeyTargetY = 128 - l;
			rightSoftkeyText = right;
		} else {
			rightSoftkeyTargetY = 128 + (margin << 1);
		}
		if (leftSoftkeyY < leftSoftkeyTargetY || leftSoftkeyY > leftSoftkeyTargetY) {
			leftSoftkeyY += (leftSoftkeyTargetY - leftSoftkeyY) >> 2;
			if (Math.abs(leftSoftkeyY - leftSoftkeyTargetY) < 4) {
				leftSoftkeyY = leftSoftkeyTargetY;
			}
		}
		if (rightSoftkeyY < rightSoftkeyTargetY || rightSoftkeyY > rightSoftkeyTargetY) {
			rightSoftkeyY += (rightSoftkeyTargetY - rightSoftkeyY) >> 2;
			if (Math.abs(rightSoftkeyY - rightSoftkeyTargetY) < 4) {
				rightSoftkeyY = rightSoftkeyTargetY;
			}
		}
		int k = leftSoftkeyY;
		drawPanel(0, k, 128 - 80, l);
		if (leftSoftkeyText >= 0) {
			drawAlignedText(texts[leftSoftkeyText], 24, k, 2);
		} else if (leftSoftkeyText == -2) {
			drawAlignedText("OK", 24, k, 2);
		}
		k = rightSoftkeyY;
		drawPanel(80, k, 128 - 80, l);
		if (rightSoftkeyText != -1) {
			drawAlignedText(texts[rightSoftkeyText], 80 + (128 - 80) / 2, k, 2);
		}
	}

	/**
	 * Opens pause menu 8 at once, without a slide-out first, and brings all four meters into view.
	 */
	private static void pauseGame() {
		if (!menuOverPlay) {
			menuOverPlay = true;
			setMenu((byte) 8);
			menuId = 8;
			queuedMenu = 8;
			menuChanged = true;
			menuStep = 2;
			resetMeterA();
			resetMeterC();
			resetMeterD();
			resetMeterB();
		}
	}

	/**
	 * Passing -1 for gs or st keeps that value.
	 */
	private static void changeScreen(int gs, int st, boolean pending) {
		if (st != -1) {
			screenType = st;
		}
		if (gs != -1) {
			gameState = gs;
		}
		drawPending = pending;
		menuStep = 0;
		stepTimer = 0;
	}

	private static void startLevel() {
		tickCount = 0;
		driftSpeed = 0;
		explosionCount = 0;
		scriptPhase = 0;
		playerFlags &= ~1;
		player = Actor.actors[0];
		player.flags |= 0x400;
		player.active = true;
		player.visible = true;
		player.frame = 0;
		// The player enters at the view centre (cameraWorldX + 48 pixels) and at y = 144 pixels,
		// below the 112-pixel view, climbing 4 pixels per frame in state -1 until updateWorld
		// levels it.
		player.x = cameraWorldX + 196608;
		player.y = 589824;
		player.type = 0;
		player.setFrame((short) 127);
		player.setBounds(-10, -10, 10, 10);
		player.state = -1;
		player.velY = player.targetVelY = -16384;

		shotsFired = 0;
		hitCount = 0;
		groundKills = 0;
		groundTargets = 0;
		airKills = 0;
		airTargets = 0;
		enemyBulletDamage = 13;
		if (currentLevel == 8) {
			enemyBulletDamage = 19;
		}
		weaponLevel = 0;
		fireCooldown = 0;
		invulnTimer = 0;
		savedScore = score;
		fuel = 4194304;
		lives = 3;
		scriptArg = 0;
		loopTimer = 0;
		// Level 0 starts without missiles, strikes or bombs.
		if (currentLevel != 0) {
			missiles = strikes = 2;
			bombCount = 0;
		} else {
			missiles = strikes = bombCount = 0;
		}
		resetMeterA();
		resetMeterC();
		resetMeterB();
		resetMeterD();
		allocEffects();
		aimVisible = false;
		menuOverPlay = false;
		fireEnabled = true;
		missionWon = false;
		if (currentLevel != 8) {
			scrollSpeedTarget = -2730;
			scrollSpeed = -2730;
		} else {
			scrollSpeedTarget = -8192;
			scrollSpeed = -8192;
		}
		// Owned shop items set the engine level, fire delay and ram damage. Items 4 and 5 are bomb
		// packs, used up by this start.
		if (itemFlags[7] == 1) {
			engineLevel = 3;
		} else if (itemFlags[6] == 1) {
			engineLevel = 2;
		} else {
			engineLevel = 1;
		}
		if (itemFlags[1] == 1) {
			fireDelay = 8;
		} else if (itemFlags[0] == 1) {
			fireDelay = 10;
		} else {
			fireDelay = 13;
		}
		if (itemFlags[3] == 1) {
			ramDamage = 30;
		} else if (itemFlags[2] == 1) {
			ramDamage = 20;
		} else {
			ramDamage = 10;
		}
		if (itemFlags[5] == 1) {
			bombCount += 4;
		}
		if (itemFlags[4] == 1) {
			bombCount += 2;
		}
		itemFlags[4] = itemFlags[5] = 0;
	}

	private static void resetMeterA() {
		meterValue1 = 8;
		targetMeter1 = -8;
		meterTimer1 = 64;
	}

	private static void resetMeterB() {
		meterValue2 = 8;
		targetMeter2 = -8;
		meterTimer2 = 64;
	}

	private static void resetMeterC() {
		meterValue3 = 8;
		targetMeter3 = -8;
		meterTimer3 = 64;
	}

	private static void resetMeterD() {
		meterValue4 = 8;
		targetMeter4 = -8;
		meterTimer4 = 64;
	}

	private static void updateScript() {
		switch (scriptPhase) {
			case 2:
				// Phases 2 and 4 wait for 2 s of unpaused play.
				if (elapsedTimer > 2000) {
					int message = 111;
					if (currentLevel == 7) {
						message = 112;
					}
					showMessage(message);
					scriptPhase++;
				}
				break;
			case 4:
				if (elapsedTimer > 2000) {
					changeScreen(10, 10, true);
					menuStep = 1;
					stepTimer = 0;
					scriptPhase++;
				}
				break;
			default:
				break;
		}
	}

	private static void updateWorld() {
		// Bomb blast: wave = explosionCount / 16 + 1, and the range grows 16 pixels per wave.
		// Every 16 frames, actors 1 to 27 inside the square around the centre get hurt(-100). At
		// count 32 the range is 48 pixels, and the blast stops when the wave would pass 4.
		if (explosionCount > 1) {
			explosionCount++;
			int wave;
			if ((wave = (explosionCount >> 4) + 1) > 4) {
				explosionCount = 0;
			} else {
				int range = wave * 65536;
				if ((explosionCount & 15) == 0) {
					for (int i = 1; i < 28; i++) {
						if (Actor.inArea(32, 0, explosionX - range, explosionY - range, explosionX + range, explosionY + range, Actor.actors[i]) && Actor.actors[i].health > 0) {
							Actor.actors[i].hurt((short) -100);
						}
					}
				}
			}
		}

		if (gameState != 10) {
			fuel -= 512;
		}
		// An empty tank costs 1 health every 4 frames.
		if (fuel < 0) {
			fuel = 0;
			if ((tickCount & 3) == 0 && player.state != 5) {
				player.hurt((short) -1);
			}
		}

		int bullet;
		// Enemy shots hit only outside player states 3 and 4 and only without protection. A hit
		// frees the shot and gives 16 protection ticks.
		if (invulnTimer == 0 && player.state != 4 && player.state != 3 && (bullet = findBulletFor(player, (byte) 4)) != -1) {
			clearBullet(bullet);
			player.hurt((short) (-enemyBulletDamage & 0xFFFF));
			invulnTimer = 16;
		}
		// The entry climb ends above y = 96 pixels: the target vertical speed becomes 0 with a
		// deceleration of a fiftieth of the current speed, and except on level 0, actors 1 to 4
		// get sideways speeds.
		if (player.state == -1 && player.y < 393216) {
			player.targetVelY = 0;
			player.accelY = -player.velY / 50;
			player.state = 0;
			if (currentLevel != 0) {
				Actor.actors[1].targetVelX = 2048;
				Actor.actors[1].accelX = 128;
				Actor.actors[2].targetVelX = -2048;
				Actor.actors[2].accelX = -128;
				Actor.actors[3].targetVelX = 3072;
				Actor.actors[3].accelX = 192;
				Actor.actors[4].targetVelX = -3072;
				Actor.actors[4].accelX = -192;
			}
		}

		Actor hit;
		if (player.state != 3 && player.state != 4 && player.state != -1 && (hit = player.findTarget(160, 768)) != null) {
			// Actors flagged 0x20 are rammed: both sides are hurt and 16 protection ticks start.
			// Other actors are pickups by type: 6 health (capped at 127), 24 weapon level, 25
			// fuel, 26 missiles, 27 strikes (1 on level 0), 28 a bomb and 29 a life. A collected
			// one is removed along with any sequence slots it owns.
			if ((hit.flags & 0x20) != 0) {
				if (invulnTimer == 0) {
					hit.hurt((short) (-ramDamage & 0xFFFF));
					player.hurt((short) -10);
					invulnTimer = 16;
				}
			} else {
				switch (hit.type) {
					case 6:
						player.hurt((short) 32);
						if (player.health > 127) {
							player.health = 127;
						}
						queueSound(3);
						break;
					case 24:
						queueSound(3);
						if (weaponLevel < 6) {
							weaponLevel++;
						}
						break;
					case 25:
						queueSound(3);
						fuel += 1474560;
						break;
					case 26:
						queueSound(3);
						scratch = 5;
						if (engineLevel == 2) {
							scratch = 7;
						} else if (engineLevel == 3) {
							scratch = 10;
						}
						missiles += scratch;
						if (missiles > 49) {
							missiles = 49;
						}
						scriptFlag = 1;
						resetMeterB();
						break;
					case 27:
						queueSound(3);
						resetMeterC();
						scratch = 5;
						if (engineLevel == 2) {
							scratch = 7;
						} else if (engineLevel == 3) {
							scratch = 10;
						}
						if (currentLevel == 0) {
							scratch = 1;
						}
						strikes += scratch;
						if (strikes > 49) {
							strikes = 49;
						}
						break;
					case 28:
						queueSound(3);
						resetMeterD();
						bombCount++;
						break;
					case 29:
						lives++;
						resetMeterA();
						queueSound(3);
						break;
					default:
						break;
				}
				clearEnemyOwner(Actor.indexOf(hit));
				hit.active = false;
			}
		}

		if (invulnTimer != 0 && (tickCount & 1) == 0) {
			invulnTimer--;
		}
		// The player is kept inside the map width and between 16 and 112 pixels down the view, and
		// loses its speed on that axis at an edge.
		if (player.x < 0) {
			player.x = 0;
			player.accelX = 0;
			player.velX = 0;
			player.targetVelX = 0;
		} else if (player.x > mapMaxX) {
			player.x = mapMaxX;
			player.accelX = 0;
			player.velX = 0;
			player.targetVelX = 0;
		}
		if ((gameState != 10 || player.state == 6) && player.state != -1) {
			if (player.y < 65536) {
				player.y = 65536;
				player.accelY = 0;
				player.velY = 0;
				player.targetVelY = 0;
			} else if (player.y > 458752) {
				player.y = 458752;
				player.accelY = 0;
				player.velY = 0;
				player.targetVelY = 0;
			}
		}
		if (loopTimer > 0) {
			loopTimer--;
		}
		switch (player.state) {
			case 0:
				if (gameState == 10) {
					break;
				}
				// Key 5 drops a bomb: actor 19 starts with velY -8192, targetVelY 0 and an accelY
				// of a 64th of that speed, and explosionCount 1 marks it.
				if (isPressed(5) && bombCount > 0 && (playerFlags & 1) == 0) {
					bombCount--;
					resetMeterD();
					explosionCount = 1;
					Actor a;
					a = Actor.spawnAt(
							(short) (19),
							player.x,
							player.y);
					a.velY = -8192;
					a.targetVelY = 0;
					a.accelY = -(a.velY >> 6);
					break;
				}
				// Up or down keys roll the plane sideways, and '*' fires a missile.
				if (anyHeld(upKeys)) {
					player.state = 1;
					player.targetVelX = -10240;
					player.accelX = -2048;
				} else if (anyHeld(downKeys)) {
					player.state = 2;
					player.targetVelX = 10240;
					player.accelX = 2048;
				} else if (isPressed(10) && missiles > 0 && (playerFlags & 1) == 0) {
					missiles--;
					Actor.spawnAt(
							(short) (12),
							player.x,
							player.y);
					resetMeterB();
				}
				// With bit 0 of playerFlags set, the specials are blocked and the crosshair hides.
				if ((playerFlags & 1) != 0) {
					aimVisible = false;
					break;
				}
				// Holding '#' shows the crosshair. Releasing it launches the shot and spends one
				// strike.
				if (!aimVisible) {
					if (strikes > 0 && isHeld((byte) 11)) {
						aimVisible = true;
					}
					break;
				}
				// The strike starts at velY -10922, faster than a bomb's -8192.
				if (!isHeld((byte) 11)) {
					resetMeterC();
					strikes--;
					aimVisible = false;
					Actor a;
					a = Actor.spawnAt(
							(short) (19),
							player.x,
							player.y);
					a.velY = -10922;
					a.targetVelY = 0;
					a.accelY = -(a.velY >> 6);
					break;
				}
				// While aiming, a 30-pixel square 48 pixels above the player is searched to colour
				// the crosshair.
				targetInRange = false;
				int ax = player.x;
				int ay = player.y - 196608;
				if (Actor.findIn(
						2560,
						0,
						ax - 61440,
						ay - 61440,
						ax + 61440,
						ay + 61440) != null) {
					targetInRange = true;
				}
				break;
			case 1:
				// A roll lasts while its key is held, and in state 10 it ends at once. Leaving a
				// roll damps the sideways speed and zeroes any speed in the wrong direction.
				if (anyHeld(upKeys)) {
					if (gameState != 10) {
						break;
					}
				}
				player.state = 0;
				player.targetVelX = 0;
				player.accelX = 2560;
				if (player.velX > 0) {
					player.velX = 0;
				}
				break;
			case 2:
				if (anyHeld(downKeys)) {
					if (gameState != 10) {
						break;
					}
				}
				player.state = 0;
				player.targetVelX = 0;
				player.accelX = -2560;
				if (player.velX < 0) {
					player.velX = 0;
				}
				break;
			case 5:
				loopTimer = 0;
				// While dying, smoke appears every 16 frames, and when the timer ends a life is
				// used. With lives below zero the mission ends as failed; otherwise the plane
				// comes back with 64 protection ticks and its fuel refilled if empty.
				if (--player.stateTimer == 0) {
					lives--;
					if (lives < 0) {
						changeScreen(10, 10, true);
						menuStep = 1;
						stepTimer = 0;
					} else {
						resetMeterA();
						player.state = 0;
						invulnTimer = 64;
						player.setFrame((short) 127);
						player.setShape(
								(short) (0),
								(short) (0),
								(short) (0),
								(byte) 1,
								(byte) 1,
								12);
						aimVisible = false;
						if (fuel <= 0) {
							fuel = 1474560;
						}
					}
				} else if ((player.stateTimer & 15) == 0) {
					spawnKind(
							6,
							player.x + randomRange(-16, 16),
							player.y + randomRange(-16, 16));
				}
				break;
			default:
				break;
		}
		// Steering and autofire run during play, and in state 10 only for player state 6.
		if (gameState != 10 || player.state == 6) {
			switch (player.state) {
				case 0:
				case 1:
				case 2:
					// Left keys aim the vertical speed at -8192 and right keys at 8192; on release
					// it eases back to 0.
					if (anyHeld(leftKeys)) {
						player.targetVelY = -8192;
						if (player.targetVelY < player.velY) {
							player.accelY = -2048;
						} else {
							player.accelY = 2048;
						}
					} else {
						if (player.targetVelY < 0) {
							player.targetVelY = 0;
							player.accelY = 2560;
						}
					}
					if (anyHeld(rightKeys)) {
						player.targetVelY = 8192;
						player.accelY = 2048;
					} else {
						if (player.targetVelY > 0) {
							player.targetVelY = 0;
							player.accelY = -2560;
						}
					}
					break;
				default:
					break;
			}
			if (fireEnabled && player.state != 5) {
				// Autofire: each volley of shots at speed 28672 reloads fireCooldown from
				// fireDelay. Higher levels add guns at -3/+1 and -8/+6 pixels, and directions 235
				// and 20 angle the outer shots to each side.
				if (fireCooldown == 0) {
					switch (weaponLevel) {
						case 0:
							fireCooldown = fireDelay;
							addBulletAt((byte) (1), player.x - 4096, player.y - 32768, 0, 28672, (short) (64));
							shotsFired++;
							break;
						case 1:
							fireCooldown = fireDelay;
							addBulletAt((byte) (1), player.x - 12288, player.y - 4096, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 4096, player.y - 4096, 0, 28672, (short) (64));
							shotsFired += 2;
							break;
						case 2:
							fireCooldown = fireDelay;
							addBulletAt((byte) (1), player.x - 32768, player.y - 4096, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 24576, player.y - 4096, 0, 28672, (short) (64));
							shotsFired += 2;
							break;
						case 3:
							fireCooldown = fireDelay;
							addBulletAt((byte) (1), player.x - 4096, player.y - 32768, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x - 32768, player.y - 4096, 235, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 24576, player.y - 4096, 20, 28672, (short) (64));
							shotsFired += 3;
							break;
						case 4:
							fireCooldown = fireDelay;
							addBulletAt((byte) (1), player.x - 4096, player.y - 32768, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x - 32768, player.y - 4096, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 24576, player.y - 4096, 0, 28672, (short) (64));
							shotsFired += 3;
							break;
						case 5:
							fireCooldown = fireDelay;
							addBulletAt((byte) (1), player.x - 12288, player.y - 4096, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 4096, player.y - 4096, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x - 32768, player.y - 4096, 235, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 24576, player.y - 4096, 20, 28672, (short) (64));
							shotsFired++;
							break;
						case 6:
							fireCooldown = fireDelay;
							addBulletAt((byte) (1), player.x - 4096, player.y - 32768, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x - 32768, player.y - 4096, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 24576, player.y - 4096, 0, 28672, (short) (64));
							addBulletAt((byte) (1), player.x - 32768, player.y - 4096, 235, 28672, (short) (64));
							addBulletAt((byte) (1), player.x + 24576, player.y - 4096, 20, 28672, (short) (64));
							shotsFired += 2;
							break;
						default:
							break;
					}
				} else {
					fireCooldown--;
				}
			}
		}
		// Key 0 arms loopTimer when fuel is above 60000, no blast is running, the boss is not type
		// 32, and scrollY is beyond 336 pixels (1376256).
		if (isPressed(0) && fuel > 60000 && explosionCount == 0
				&& (boss == null || boss.type != 32) && scrollY > 1376256) {
			loopTimer = 16;
		}
	}

	public static void spawnKind(int kind, int p, int v) {
		spawnKind(kind, p, v, 0);
	}

	/**
	 * Maps a spawn kind to a sequence slot. Kinds 2, 3 and 12 take p as an actor index, 6 and 7
	 * act as 0, and 8 does nothing. Kinds 4 and 15 add a random delay to enemyCounter, which keeps
	 * the slot still and hidden until the counter comes down to its timer.
	 */
	public static void spawnKind(int kind, int p, int v, int dir) {
		switch (kind) {
			case 0:
				addEnemy((byte) (0), p, v, 0, 0, (byte) randomRange(1, 3));
				return;
			case 1:
				addEnemy((byte) (1), p, v, 0, 0, (byte) randomRange(1, 3));
				return;
			case 2:
				addEnemy((byte) (0), Actor.actors[p].x, Actor.actors[p].y, 0, 0, (byte) randomRange(1, 3));
				return;
			case 3:
				addEnemy((byte) (1), Actor.actors[p].x, Actor.actors[p].y, 0, 0, (byte) randomRange(1, 3));
				return;
			case 4: {
				int i = addEnemy((byte) (4), p, v, COS(dir, 12288), SIN(dir, 12288), (byte) randomRange(1, 3));
				enemyCounter[i] += randomRange(5, 15);
				return;
			}
			case 5:
				addEnemy((byte) (5), p, v, COS(dir, 8192), SIN(dir, 8192), (byte) (0));
				return;
			case 6:
				spawnKind(0, p, v);
				return;
			case 7:
				spawnKind(0, p, v);
				return;
			case 8:
				return;
			case 9:
				addEnemy((byte) (7), p, v, COS(dir, 12288), SIN(dir, 12288), (byte) randomRange(1, 3));
				return;
			case 10:
				addEnemy((byte) (8), p, v, COS(dir, 12288), SIN(dir, 12288), (byte) randomRange(1, 3));
				return;
			case 11:
				addEnemy((byte) (9), p, v, 0, 0, (byte) randomRange(1, 3));
				return;
			case 12:
				addEnemy((byte) (9), Actor.actors[p].x, Actor.actors[p].y, 0, 0, (byte) randomRange(1, 3));
				return;
			case 14:
				addEnemy((byte) (7), p, v, COS(dir, 4096), SIN(dir, 4096), (byte) randomRange(1, 3));
				break;
			case 15: {
				int i = addEnemy((byte) (4), p, v, COS(dir, 2048), SIN(dir, 2048), (byte) randomRange(0, 2));
				enemyCounter[i] += randomRange(2, 6);
				return;
			}
			case 16:
				addEnemy((byte) (5), p, v, COS(dir, 2048), SIN(dir, 2048), (byte) (0));
				return;
			default:
				break;
		}
	}

	/**
	 * 36 slots per mission, dropped again by freeBullets.
	 */
	private static void allocBullets() {
		bulletX = new int[36];
		bulletY = new int[36];
		bulletVelX = new int[36];
		bulletVelY = new int[36];
		bulletKind = new byte[36];
		bulletTimer = new byte[36];
		bulletFlash = new byte[36];
	}

	private static void freeBullets() {
		bulletX = bulletY = bulletVelX = bulletVelY = null;
		bulletKind = null;
		bulletTimer = null;
		bulletFlash = null;
	}

	private static void updateBullets() {
		// Each slot lives for its timer and ends early when it leaves 0..589824 by 0..524288.
		for (int i = 0; i < 36; i++) {
			if (bulletTimer[i] != 0) {
				bulletTimer[i]--;
				bulletX[i] += bulletVelX[i];
				bulletY[i] += bulletVelY[i];
				if (bulletX[i] < 0 || bulletX[i] > 589824
						|| bulletY[i] < 0 || bulletY[i] > 524288) {
					bulletTimer[i] = 0;
				}
			}
		}
	}

	/**
	 * Looks for a bullet inside the actor's bounds.
	 */
	public static int findBulletFor(Actor a, byte flags) {
		workX = a.x;
		workY = a.y;
		return findBullet(
				workX + a.boundLeft,
				workY + a.boundTop,
				workX + a.boundRight,
				workY + a.boundBottom,
				flags);
	}

	/**
	 * Returns the first matching slot or -1; flags of -1 match any kind.
	 */
	public static int findBullet(int minX, int minY, int maxX, int maxY, byte flags) {
		// only every second slot is checked per frame, alternating
		int i = tickCount & 1;
		while (i < 36) {
			if (bulletTimer[i] != 0) {
				if (bulletX[i] >= minX) {
					if (bulletX[i] <= maxX) {
						if (bulletY[i] >= minY) {
							if (bulletY[i] <= maxY) {
								if (flags == -1 || (bulletKind[i] & flags) != 0) {
									return i;
								}
							}
						}
					}
				}
			}

			i += 2;
		}
		return -1;
	}

	/**
	 * Velocity comes from the angle and scale via COS and SIN.
	 */
	public static void addBulletAt(byte kind, int p, int v, int dir, int spd, short timer) {
		placeBullet(kind, p, v, COS(dir, spd), SIN(dir, spd), timer);
	}

	/**
	 * Stores 2 * timer frames of life as a byte: 64 becomes -128, which the first decrement wraps
	 * to 127, still giving 128 frames. Velocities are scaled to two thirds. The shot is dropped
	 * when all 36 slots are busy.
	 */
	private static void placeBullet(byte kind, int p, int v, int dx, int dy, short timer) {
		// Player shots go the other vertical way while the player is in state 4 with a frame from
		// 22 to 28.
		if (kind == 1) {
			if (player.state == 4) {
				if (player.frame > 21) {
					if (player.frame < 29) {
						dy = -dy;
					}
				}
			}
		}
		int i = 0;
		while (i < 36) {
			if (bulletTimer[i] == 0) {
				bulletTimer[i] = (byte) ((timer << 1) & 0xFF);
				bulletKind[i] = kind;
				bulletX[i] = p;
				bulletY[i] = v;
				bulletVelX[i] = (dx << 1) / 3;
				bulletVelY[i] = (dy << 1) / 3;
				if (kind == 4) {
					bulletFlash[i] = 1;
				}
				return;
			}
			i++;
		}
	}

	public static void clearBullet(int index) {
		bulletTimer[index] = 0;
	}

	private static void drawBullets() {
		for (int i = 0; i < 36; i++) {
			if (bulletTimer[i] == 0) {
				continue;
			}
			spriteFrame = 0;
			switch (bulletKind[i]) {
				case 1:
				case 2:
					// Player shots use frame 76 when flying straight, 75 when moving left and 77
					// when moving right, with 75 and 77 swapped when moving down; enemy shots
					// alternate between 37 and 38.
					if (bulletVelX[i] == 0) {
						spriteFrame = 76;
					} else if (bulletVelX[i] < 0) {
						spriteFrame = 75;
					} else {
						spriteFrame = 77;
					}
					if (bulletVelY[i] > 0) {
						if (spriteFrame == 75) {
							spriteFrame = 77;
						} else if (spriteFrame == 77) {
							spriteFrame = 75;
						}
					}
					break;
				case 4:
					spriteFrame = 37 + (bulletTimer[i] & 1);
					break;
				default:
					break;
			}
			if (bulletFlash[i] > 0) {
				bulletFlash[i]--;
			} else {
				drawSpriteFrame(spriteFrame, 0, (bulletX[i] - cameraWorldX) >> 12, (bulletY[i]) >> 12);
			}
		}
	}

	/**
	 * The loops cover slots 0 to 11 only, so slot 12 is never updated or drawn.
	 */
	private static void allocEnemies() {
		enemyX = new int[12 + 1];
		enemyY = new int[12 + 1];
		enemyVelX = new int[12 + 1];
		enemyVelY = new int[12 + 1];
		enemyType = new byte[12 + 1];
		enemyState = new byte[12 + 1];
		enemyTimer = new byte[12 + 1];
		enemyCounter = new byte[12 + 1];
		enemyOwner = new byte[12 + 1];
		for (int i = 0; i < 12; i++) {
			enemyState[i] = -1;
		}
	}

	private static void freeEnemies() {
		enemyX = enemyY = enemyVelX = enemyVelY = null;
		enemyState = enemyType = null;
		enemyCounter = enemyTimer = null;
		enemyOwner = null;
	}

	/**
	 * World slots (owner -1) ride along with the scroll. A slot moves only while enemyCounter is
	 * at or below enemyTimer, and each time the counter reaches 0 it reloads and takes the next
	 * step, where -1 frees the slot and -2 loops.
	 */
	private static void updateEnemies() {
		for (int i = 0; i < 12; i++) {
			if (enemyState[i] != -1) {
				if (enemyOwner[i] == -1) {
					enemyY[i] -= scrollSpeed;
				}
				if (enemyCounter[i] <= enemyTimer[i]) {
					enemyX[i] += enemyVelX[i];
					enemyY[i] += enemyVelY[i];
				}
				if (enemyCounter[i] == 0) {
					enemyCounter[i] = enemyTimer[i];
					enemyState[i]++;
					if (spriteTable[enemyType[i]][enemyState[i]] == -1) {
						enemyState[i] = -1;
					} else if (spriteTable[enemyType[i]][enemyState[i]] == -2) {
						enemyState[i] = 0;
					} else if (spriteTable[enemyType[i]][enemyState[i]] != -3
							&& spriteTable[enemyType[i]][enemyState[i]] != -4
							&& (spriteTable[enemyType[i]][enemyState[i]] & ~0x7FFF) != 0) {
						enemyState[i]++;
					}
				} else {
					enemyCounter[i]--;
				}
			}
		}
	}

	/**
	 * Frees every slot owned by actor o.
	 */
	public static void clearEnemyOwner(int o) {
		for (int i = 0; i < 12; i++) {
			if (enemyOwner[i] == o) {
				enemyState[i] = -1;
			}
		}
	}

	public static int addEnemy(byte kind, int p, int v, int dx, int dy, byte timer) {
		return addEnemyEx(kind, p, v, dx, dy, timer, -1);
	}

	public static int addEnemyAt(byte kind, Actor a, int dx, int dy, byte timer) {
		return addEnemyEx(kind, a.x, a.y, dx, dy, timer, -1);
	}

	/**
	 * Returns the slot used, or 12 when kind is 2 or no slot is free. Owned slots store their
	 * position >> 12 as pixel offsets, and speeds are scaled to two thirds.
	 */
	public static int addEnemyEx(byte kind, int p, int v, int dx, int dy, byte timer, int owner) {
		if (kind == 2) {
			return 12;
		}
		int i = 0;
		while (i < 12) {
			if (enemyState[i] == -1) {
				enemyOwner[i] = (byte) (owner & 0xFF);
				if (owner != -1) {
					enemyX[i] = p >> 12;
					enemyY[i] = v >> 12;
				} else {
					enemyX[i] = p;
					enemyY[i] = v;
				}
				enemyVelX[i] = (dx << 1) / 3;
				enemyVelY[i] = (dy << 1) / 3;
				enemyState[i] = 0;
				enemyType[i] = kind;
				enemyCounter[i] = enemyTimer[i] = timer;
				return i;
			}
			i++;
		}
		return 12;
	}

	/**
	 * Draws the slots whose type belongs to the layer (types 13, 14, 16 and 18 to 23 on layer 1,
	 * all others on layer 2) and that are not waiting out a delay.
	 */
	private static void drawEnemies(int layer) {
		for (int i = 0; i < 12; i++) {
			if (enemyState[i] == -1) {
				continue;
			}
			if (enemyCounter[i] <= enemyTimer[i]) {
				switch (enemyType[i]) {
					case 13:
					case 14:
					case 16:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
						if (layer != 1) {
							continue;
						}
						break;
					default:
						if (layer != 2) {
							continue;
						}
						break;
				}
			} else {
				continue;
			}
			if (spriteTable[enemyType[i]][enemyState[i]] == -3) {
				setMapClip();
				// The line colour changes with the slot index, by 4112 (0x1010) per slot.
				graphics.setColor(0xFFFF0000 + (i & 15) * 4112);
				int wx = (enemyX[i] - cameraWorldX) >> 12;
				int wy = (enemyY[i]) >> 12;
				graphics.drawLine(wx, wy, wx + (enemyVelX[i] >> 10), wy + (enemyVelY[i] >> 10));
			} else if (spriteTable[enemyType[i]][enemyState[i]] != -4) {
				if (enemyOwner[i] == -1) {
					drawFrame(spriteTable[enemyType[i]][enemyState[i]], (enemyX[i] - cameraWorldX) >> 12, (enemyY[i]) >> 12);
				} else {
					drawFrame(spriteTable[enemyType[i]][enemyState[i]], ((Actor.actors[enemyOwner[i]].x - cameraWorldX) >> 12) + enemyX[i], ((Actor.actors[enemyOwner[i]].y) >> 12) + enemyY[i]);
				}
			}
		}
	}

	/**
	 * Five queues per level, all starting free (-1).
	 */
	private static void allocEffects() {
		effectX = new int[5];
		effectY = new int[5];
		effectDelay = new byte[5];
		effectCountdown = new byte[5];
		effectKind = new byte[5];
		effectRepeat = new byte[5];
		effectSlot = new byte[5];
		effectParam = new byte[5];
		effectFlags = new byte[5];
		for (int i = 0; i < 5; i++) {
			effectSlot[i] = -1;
		}
	}

	/**
	 * Each queue waits effectCountdown frames, then spawns an actor on path effectParam. A spawn
	 * that comes back with type 2 is turned off and ends the queue.
	 */
	private static void updateEffects() {
		for (int i = 0; i < 5; i++) {
			if (effectRepeat[i] > 0) {
				if (effectCountdown[i] == 0) {
					effectCountdown[i] = effectDelay[i];
					effectRepeat[i]--;
					Actor lb = Actor.spawn(effectKind[i], effectX[i], effectY[i], (byte) (i & 0xFF));
					lb.setPath(effectParam[i], 0);
					if (lb.type == 2) {
						lb.active = false;
						effectRepeat[i] = -1;
					}
					// a finished queue frees its slot for the next wave
					if (effectRepeat[i] <= 0) {
						effectSlot[i] = -1;
					}
				} else {
					effectCountdown[i]--;
				}
			}
		}
	}

	/**
	 * Repeat byte 6 becomes 4 repeats and 4 becomes 2. firstDelay comes before the first spawn,
	 * delay between spawns. lastRepeat keeps the repeat count for script check 1.
	 */
	private static void queueSpawn(byte kind, int x, int y, byte repeats, byte delay, byte firstDelay, byte path, short arg1) {
		if (repeats == 0x06) {
			repeats = 0x04;
		} else if (repeats == 0x04) {
			repeats = 0x02;
		}
		// When all five queues are busy, the request is dropped.
		for (int i = 0; i < 5; i++) {
			if (effectSlot[i] == -1) {
				effectCountdown[i] = firstDelay;
				effectDelay[i] = delay;
				effectRepeat[i] = repeats;
				lastRepeat = repeats;
				effectSlot[i] = repeats;
				effectX[i] = x;
				effectY[i] = y;
				effectKind[i] = kind;
				effectParam[i] = path;
				effectFlags[i] = (byte) (arg1 & 0xFF);
				return;
			}
		}
	}

	/**
	 * Tile set by level: sea for levels 0, 2 and 6 (one image), mountain for 4 and 8, and city
	 * otherwise, each of the last two with a second image. The level file holds the column and row
	 * counts as 16-bit little-endian values, the tiles, an event count, then 4 bytes per event
	 * (column, 16-bit row, kind).
	 */
	private static void loadLevel(int id) {
		tileImage1 = null;
		System.gc();
		String name = "city";
		if (id == 2 || id == 0 || id == 6) {
			name = "sea";
		} else if (id == 4 || id == 8) {
			name = "mountain";
		}
		byte[] img1 = readResource(name + "1.png");
		tileImage1 = imageToPixels(Image.createImage(img1, 0, img1.length), false);
		if (id != 2 && id != 0 && id != 6) {
			byte[] img2 = readResource(name + "2.png");
			tileImage2 = imageToPixels(Image.createImage(img2, 0, img2.length), false);
		}
		System.gc();
		tilesPerRow = 16;
		byte[] data = readResource("l" + id);
		int p = 0;
		mapCols = (data[p++] & 0xFF) | data[p++] << 8;
		mapRows = (data[p++] & 0xFF) | data[p++] << 8;
		mapTiles = new byte[mapCols * mapRows];
		mapMaxX = (mapCols * 16) << 12;
		for (int i = 0; i < mapTiles.length; i++) {
			mapTiles[i] = data[p++];
		}
		// Play starts at the bottom of the map, 4 rows up with one 112-pixel view above that; with
		// 100 rows, scrollY is 1424 pixels. The camera starts centred.
		scrollY = ((mapRows - 4) * 16 - 112) << 12;
		cameraWorldX = ((mapCols * 16 - 96) >> 1) << 12;
		int lo = data[p++] & 0xFF;
		int eventCount = lo | data[p++] << 8 & 0xFF00;
		mapEventY = new int[eventCount];
		mapEventRow = new byte[eventCount];
		mapEventKind = new byte[eventCount];
		eventIndex = 0;
		for (int i = 0; i < eventCount; i++) {
			mapEventRow[i] = data[p++];
			mapEventY[i] = data[p++] & 0xFF;
			mapEventY[i] |= data[p++] << 8 & 0xFF00;
			// An event at row y fires once scrollY drops below y + 2 rows, because
			// updateLevelScroll compares it against scrollY - 65536.
			mapEventY[i]++;
			// compared with scrollY, so it is converted from tiles to fixed point
			mapEventY[i] *= 65536;
			mapEventKind[i] = data[p++];
		}
		setCamera(scrollY >> 12);
	}

	private static void unloadLevelData() {
		mapEventY = null;
		tileImage1 = null;
		tileImage2 = null;
		mapEventRow = null;
		mapTiles = null;
		mapEventKind = null;
		System.gc();
	}

	private static void updateLevelScroll() {
		// The camera follows the player in proportion: player.x over the map's pixel width scales
		// the largest camera x, so a player in the middle of the map puts the camera halfway.
		cameraWorldX = (mapMaxX - 393216 >> 12) * (player.x / (mapCols * 16));
		if (shakeCounter-- > 0) {
			cameraWorldX += shakeTable[shakeCounter % shakeTable.length] << 12;
			if (cameraWorldX < 0) {
				cameraWorldX = 0;
			} else if (cameraWorldX > mapMaxX - 393216) {
				cameraWorldX = mapMaxX - 393216;
			}
		}
		// Fires every event already reached, in order.
		while (eventIndex < mapEventY.length && mapEventY[eventIndex] > scrollY - 65536) {
			scratch = (mapEventKind[eventIndex]) & 0xFF;
			Actor lb;
			short[] entry;
			switch ((entry = Actor.mapObjects[scratch])[0]) {
				// Kind 0 places an actor described by actorData; type 2 from spawnMapObject means
				// none was placed. Animation 172 is replaced by frame 74.
				case 0: {
					short[] desc = Actor.actorData[entry[1]];
					lb = Actor.spawnMapObject((short) (desc[0] & 0xFFFF), (mapEventRow[eventIndex] + entry[2]) * 65536, entry[3] * 65536 - 65536);
					if (lb.type == 2) {
						lb.active = false;
						break;
					}
					lb.setPath(
							(short) (entry[4] & 0xFFFF),
							0);
					lb.animStart = (short) (desc[1] & 0xFFFF);
					lb.animEnd = (short) (desc[2] & 0xFFFF);
					if (lb.animStart == 172) {
						lb.animStart = 74;
						lb.animEnd = 74;
					}
					lb.animStep = 1;
					lb.frame = lb.animStart;
					lb.category = (byte) (desc[3] & 0xFF);
					lb.flags = desc[4];
					lb.x += desc[5] * 65536;
					lb.y += desc[6] * 65536;
					lb.setBounds(desc[7], desc[8], desc[9], desc[10]);
					lb.setFrame((short) (desc[11] & 0xFFFF));
					if (lb.type == 10) {
						Actor.actors[lb.index()].spawnParam = entry[5];
						break;
					}
					lb.spawnParam = entry[5];
					break;
				}
				// Kind 1 queues repeated spawns.
				case 1:
					queueSpawn((byte) (entry[1] & 0xFF), (mapEventRow[eventIndex] + entry[2]) * 16 << 12, entry[3] * 65536 - 65536, (byte) (entry[4] & 0xFF), (byte) (entry[5] & 0xFF), (byte) (entry[6] & 0xFF), (byte) (entry[7] & 0xFF), entry[8]);
					break;
				// Kinds 5 and 6 branch on playerFlags bits: scrollY moves by entry[2] tiles and
				// eventIndex is walked back to match the new position. Both return before
				// updateEffects runs.
				case 5:
					if ((playerFlags & entry[1]) != 0) {
						scrollY += entry[2] * 65536;
						while (eventIndex >= 0 && mapEventY[eventIndex] < scrollY) {
							eventIndex--;
						}
						eventIndex++;
						return;
					}
					eventIndex++;
					return;
				case 6:
					if ((playerFlags & entry[1]) == 0) {
						scrollY += entry[2] * 65536;
						while (eventIndex >= 0 && mapEventY[eventIndex] < scrollY) {
							eventIndex--;
						}
						eventIndex++;
						return;
					}
					eventIndex++;
					return;
				// Kind 7 shows a message. Kind 9 runs a check and, on failure, shows message 38
				// and moves scrollY by entry[2] tiles.
				case 7:
					showMessage(entry[1]);
					break;
				case 9: {
					short skip = 0;
					switch (entry[1]) {
						// Check 0 needs scriptArg at 3, and check 1 needs the last queue's repeat
						// count. Check 2 needs 2 plus a collected missile, and gives a strike if
						// none are left. Check 3 needs at least one, hands out one missile
						// otherwise, and shows message 37 when it passes.
						case 0:
							if (scriptArg != 3) {
								skip = entry[2];
								showMessage(38);
							}
							scriptArg = 0;
							break;
						case 1:
							if (scriptArg != lastRepeat) {
								skip = entry[2];
								showMessage(38);
							}
							scriptArg = 0;
							scriptFlag = 0;
							break;
						case 2:
							if (scriptArg != 2 || scriptFlag != 1) {
								skip = entry[2];
								showMessage(38);
								if (strikes == 0) {
									strikes++;
								}
							}
							scriptArg = 0;
							break;
						case 3:
							if (scriptArg < 1) {
								skip = entry[2];
								showMessage(38);
								missiles = 1;
								scriptArg = 0;
								break;
							}
							showMessage(37);
							break;
						default:
							break;
					}
					if (skip == 0) {
						break;
					}
					scrollY += skip * 65536;
					while (eventIndex >= 0 && mapEventY[eventIndex] < scrollY) {
						eventIndex--;
					}
					eventIndex++;
					return;
				}
				case 10: {
					// a mission already over (failed, the scroll still running) stays as it ended
					if (gameState == 10) {
						break;
					}
					// Reaching the level end wins: the scroll stops (level 8 keeps scrolling and
					// the plane climbs away) and the mission-end state starts.
					queueSound(1);
					if (currentLevel != 8) {
						scrollSpeedTarget = 0;
					}
					player.targetVelY = 0;
					player.targetVelX = 0;
					player.accelX = -player.velX >> 3;
					player.accelY = -player.velY >> 3;
					changeScreen(10, 10, true);
					if (currentLevel == 8) {
						player.velY = -8192;
						player.targetVelY = -12288;
						player.accelY = -1024;
					}
					menuStep = 1;
					stepTimer = 0;
					missionWon = true;
					break;
				}
				case 16:
					// Kind 16 sets the boss phase while the boss lives, except phase 5 during
					// mission end.
					if (entry[1] != 5 || gameState != 10) {
						if (boss.health > 0) {
							scriptPhase = (byte) (entry[1] & 0xFF);
							elapsedTimer = 0;
						}
					}
					break;
				default:
					break;
			}
			eventIndex++;
		}
		// Spawn queues advance after the events.
		updateEffects();
	}

	/**
	 * Only the tile row is set here; setMapOrigin recomputes it for drawing.
	 */
	private static void setCamera(int y) {
		tileCol = 0;
		tileRow = y / 16;
	}

	/**
	 * Splits a pixel position into a tile and a negative offset; x = 37 gives column 2 and offset
	 * -5.
	 */
	private static void setMapOrigin(int x, int y) {
		tileCol = x / 16;
		tileRow = y / 16;
		tileOffX = -(x % 16);
		tileOffY = -(y % 16);
		drawMap(graphics, tileOffX, tileOffY);
	}

	/**
	 * Draws 9 by 8 tiles, one more than the 96×112 view in each direction, to cover the partial
	 * tile at the offset. Tile id n sits at column n % 16 and row n / 16; id 70 is in row 4, so it
	 * is drawn from row 0, column 6 of tileImage2.
	 */
	private static void drawMap(Graphics g, int x, int y) {
		if (tileImage1 == null) {
			return;
		}
		int startX = x;
		g.setColor(0xFF000000);
		tileCursor = tileCol + tileRow * mapCols;
		workX = 9;
		workY = 8;
		for (int gr = 0; gr < workY; gr++) {
			setMapClip();
			int savedCursor = tileCursor;
			if (tileCursor > mapTiles.length) {
				return;
			}
			for (int gc = 0; gc < workX; gc++) {
				cellFrameIndex = mapTiles[tileCursor] & 0xFF;
				cellTileY = cellFrameIndex / tilesPerRow * 16;
				cellTileX = cellFrameIndex % tilesPerRow * 16;
				if (cellFrameIndex < 64) {
					directGraphics.drawPixels(
							tileImage1, false,
							cellTileY * 256 + cellTileX, 256, x, y,
							16, 16, 0, 4444);
				} else {
					cellTileY -= 64;
					directGraphics.drawPixels(
							tileImage2, false,
							cellTileY * 256 + cellTileX, 256, x, y,
							16, 16, 0, 4444);
				}
				tileCursor++;
				x += 16;
			}
			x = startX;
			tileCursor = savedCursor;
			tileCursor += mapCols;
			y += 16;
		}
	}

	/**
	 * Wraps the texts, reads the resource index, loads sounds and sets the digit sizes; the index
	 * must come before any resource read.
	 */
	private static void loadAssets() {
		wrapTexts();
		System.gc();
		loadIndex("/res-head.bin");
		System.gc();
		System.gc();
		loadSounds();
		System.gc();
		initDigits();
		System.gc();
	}

	/**
	 * Sets defaults, lays the saved record over them, then writes it back so that a record exists.
	 */
	private static void initSession() {
		resetSave();
		loadSave();
		writeSave();
	}

	private static void initTexts() {
		prepareTexts();
	}

	/**
	 * Wraps the menu and message texts to 94 pixels.
	 */
	private static void wrapTexts() {
		texts[16] = wrapText(texts[16], 94);
		texts[6] = wrapText(texts[6], 94);
		for (int i = 29; i <= 38; i++) {
			texts[i] = wrapText(texts[i], 94);
		}
		for (int i = 58; i <= 70; i++) {
			texts[i] = wrapText(texts[i], 94);
		}
		for (int i = 80; i <= 88; i++) {
			texts[i] = wrapText(texts[i], 94);
		}
		texts[96] = wrapText(texts[96], 94);
		texts[97] = wrapText(texts[97], 94);
		for (int i = 110; i <= 112; i++) {
			texts[i] = wrapText(texts[i], 94);
		}
	}

	private static void shutdown() {
		unloadAll();
		clearResourceIndex();
		releaseSounds();
	}

	private static void prepareTexts() {
		// The MIDlet-Version property is appended to text 6.
		loadStrings("tx");
		texts[6] = new StringBuffer().append(texts[6]).append("|V")
				.append(midlet.getAppProperty("MIDlet-Version")).append("|")
				.toString();
	}

	/**
	 * Reads 116 lines, each ended by CR LF, into texts, leaving slots 116 and 117 free.
	 */
	private static boolean loadStrings(String res) {
		texts = new String[116 + 2];
		InputStream in = null;
		try {
			in = res.getClass().getResourceAsStream("/" + res);
			if (in == null) {
				return false;
			}
			for (int i = 0; i < 116; i++) {
				texts[i] = readLine(in);
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception g) {
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Reads up to a carriage return and skips the byte after it, the line feed.
	 */
	private static String readLine(InputStream in) throws Exception {
		int c;
		String str = "";
		do {
			if ((c = in.read()) != '\r') {
				str = new StringBuffer().append(str).append((char) c).toString();
			}
		} while (c != '\r');
		in.skip(1);
		return str;
	}

	/**
	 * Reads up to a carriage return or a comma; after a return, the next byte is skipped. The
	 * result is trimmed.
	 */
	private static String readToken(InputStream in) throws Exception {
		int c;
		String str = "";
		do {
			if ((c = in.read()) != '\r' && c != ',') {
				str = new StringBuffer().append(str).append((char) c).toString();
			}
		} while (c != '\r' && c != ',');
		if (c != ',') {
			in.skip(1);
		}
		return str.trim();
	}

	private static int readIntLine(InputStream in) throws Exception {
		return Integer.parseInt(readToken(in));
	}

	/**
	 * Greedy word wrap with '|' as the line break: marker holds the last space that keeps the line
	 * under rightMargin, and when the next word would reach the margin that space becomes '|'. An
	 * existing '|' ends a line early. One '|' is appended first to end the last line, and another
	 * at the end.
	 */
	private static String wrapText(String text, int rightMargin) {
		StringBuffer sb = new StringBuffer(text);
		sb.append('|');
		int marker = 0;
		int pos = 0;
		for (int start = 0; start < sb.length(); start = marker) {
			while (true) {
				if (pos < sb.length() && sb.charAt(pos) != ' ') {
					if (sb.charAt(pos) == '|' && getTextWidthRange(sb.toString(), start, pos - start) < rightMargin) {
						marker = pos;
						break;
					}
				} else {
					if (getTextWidthRange(sb.toString(), start, pos - start) >= rightMargin || pos >= sb.length()) {
						sb.setCharAt(marker, '|');
						break;
					}
					marker = pos;
				}
				pos++;
			}
			marker++;
			pos = marker;
		}
		sb.append('|');
		return sb.toString();
	}

	/**
	 * Index format: decimal lines ended by CR LF, giving the bin size, the resource count, then
	 * for each resource its name, size, bin number and offset. Sizes and offsets are kept as
	 * shorts, so they have to stay below 32768.
	 */
	private static void loadIndex(String res) {
		try {
			InputStream in;
			if ((in = midlet.getClass().getResourceAsStream(res)) != null) {
				resourceBinSize = readInt(in);
				resourceCount = readInt(in);
				resourceNames = new String[resourceCount];
				resourceSizes = new short[resourceCount];
				resourceBinIndex = new byte[resourceCount];
				resourceOffsets = new short[resourceCount];
				for (int i = 0; i < resourceCount; i++) {
					resourceNames[i] = readLine(in);
					resourceSizes[i] = (short) (readInt(in) & 0xFFFF);
					resourceBinIndex[i] = (byte) (readInt(in) & 0xFF);
					resourceOffsets[i] = (short) (readInt(in) & 0xFFFF);
				}
				in.close();
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	private static void clearResourceIndex() {
		resourceNames = null;
		resourceSizes = null;
		resourceBinIndex = null;
		resourceOffsets = null;
	}

	/**
	 * Parses decimal digits up to a carriage return, then skips one more byte.
	 */
	private static int readInt(InputStream in) throws Exception {
		int n;
		int x = 0;
		do {
			if ((n = in.read()) != '\r') {
				x = x * 10 + n - '0';
			}
		} while (n != '\r');
		in.read();
		return x;
	}

	private static int indexOfResource(String res) {
		for (int i = 0; i < resourceCount; i++) {
			if (resourceNames[i] != null && res.equals(resourceNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a whole resource, which may run past the end of its bin file into the next one. For
	 * example, with 30000-byte bins, 2500 bytes at offset 29000 come 1000 from bin k and 1500 from
	 * bin k + 1. Reads may return short, so it loops. A name missing from the index makes
	 * openResource throw, and null comes back.
	 */
	private static byte[] readResource(String res) {
		byte[] data = null;
		try {
			int len = (data = new byte[openResource(res)]).length;
			int maxLen = len <= resourceBinSize - resourceReadPos ? len
					: resourceBinSize - resourceReadPos;
			int offset = 0;
			while (true) {
				int n = resourceStream.read(data, offset, maxLen);
				offset += n;
				maxLen -= n;
				len -= n;
				if (maxLen <= 0) {
					closeResource();
					// a resource may continue in the next bin file
					if (len > 0) {
						resourceBin++;
						resourceStream = midlet.getClass().getResourceAsStream("/bin" + resourceBin);
						resourceReadPos = 0;
						maxLen = len < resourceBinSize ? len : resourceBinSize;
						continue;
					}
					return data;
				}
			}
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Opens the bin holding the resource and skips to its offset, looping because skip may move
	 * less than asked. Returns the size.
	 */
	private static int openResource(String res) throws Exception {
		resourceIndex = indexOfResource(res);
		resourceStream = midlet.getClass().getResourceAsStream("/bin" + resourceBinIndex[resourceIndex]);
		resourceBin = resourceBinIndex[resourceIndex];
		if (resourceStream != null) {
			long toSkip = resourceOffsets[resourceIndex];
			while (toSkip > 0) {
				long skipped;
				if ((skipped = resourceStream.skip(toSkip)) > 0) {
					toSkip -= skipped;
				}
			}
			resourceReadPos = resourceOffsets[resourceIndex];
		}
		return resourceSizes[resourceIndex];
	}

	private static void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		System.gc();
	}

	private static void resetSave() {
		vibrateEnabled = true;
		sfxSetting = 0;
		hasSave = false;
		resetProgress();
	}

	private static void resetProgress() {
		musicSetting = 0;
		// itemFlags: -1 locked, 0 buyable, 1 owned. Items 1, 3 and 7 start locked.
		itemFlags = new byte[8];
		itemFlags[1] = itemFlags[3] = itemFlags[7] = -1;
		// Only level 0 starts open, and completionOrder starts empty (all -1).
		unlockFlags = new byte[9];
		unlockFlags[0] = 1;
		completionOrder = new byte[9];
		for (int i = 0; i < completionOrder.length; i++) {
			completionOrder[i] = -1;
		}
		score = 0;
	}

	private static boolean loadSave() {
		hasSave = false;
		RecordStore storage = null;
		// Record layout, 35 bytes: [0] save flag, [1] sound off, [2] vibrate off, [3] music, [4]
		// sfx, then 8 item, 9 unlock and 9 completion-order bytes, then score as 4 big-endian
		// bytes. hasSave is derived from level 1 being unlocked.
		byte[] buffer = new byte[35];
		int i = 0;
		try {
			storage = RecordStore.openRecordStore("D", true);
			i = storage.getNumRecords();
		} catch (Exception e) {
			return false;
		}
		if (i != 0) {
			try {
				storage.getRecord(1, buffer, 0);
			} catch (Exception e) {
				return false;
			}
			// p starts at 2, so the saved sound byte is not read back, and sound comes from the
			// start-up prompt on each launch.
			int p = 2;
			vibrateEnabled = buffer[p++] == 0;
			musicSetting = buffer[p++];
			sfxSetting = buffer[p++];
			for (i = 0; i < itemFlags.length; i++) {
				itemFlags[i] = buffer[p++];
			}
			for (i = 0; i < unlockFlags.length; i++) {
				unlockFlags[i] = buffer[p++];
			}
			for (i = 0; i < completionOrder.length; i++) {
				completionOrder[i] = buffer[p++];
			}
			// Score is read as 4 big-endian bytes; only the top byte keeps its sign.
			score = (buffer[p++] << 24) | ((buffer[p++] & 0xFF) << 16)
					| ((buffer[p++] & 0xFF) << 8) | (buffer[p] & 0xFF);
		}
		try {
			if (storage != null) {
				storage.closeRecordStore();
			}
		} catch (Exception e) {
			return false;
		}
		if (unlockFlags[1] > 0) {
			hasSave = true;
		}
		return true;
	}

	/**
	 * Writes the same layout loadSave reads. Record 1 is overwritten when it is the only record;
	 * otherwise a new record is added.
	 */
	private static boolean writeSave() {
		RecordStore storage = null;
		byte[] buffer = new byte[35];
		int p = 0;
		buffer[p++] = hasSave ? (byte) 1 : (byte) 0;
		buffer[p++] = soundEnabled ? (byte) 0 : (byte) 1;
		buffer[p++] = vibrateEnabled ? (byte) 0 : (byte) 1;
		buffer[p++] = (byte) (musicSetting & 0xFF);
		buffer[p++] = (byte) (sfxSetting & 0xFF);
		for (int i = 0; i < itemFlags.length; i++) {
			buffer[p++] = itemFlags[i];
		}
		for (int i = 0; i < unlockFlags.length; i++) {
			buffer[p++] = unlockFlags[i];
		}
		for (int i = 0; i < completionOrder.length; i++) {
			buffer[p++] = completionOrder[i];
		}
		buffer[p++] = (byte) (score >> 24 & 0xFF);
		buffer[p++] = (byte) (score >> 16 & 0xFF);
		buffer[p++] = (byte) (score >> 8 & 0xFF);
		buffer[p] = (byte) (score & 0xFF);
		try {
			storage = RecordStore.openRecordStore("D", true);
			int i = storage.getNumRecords();
			if (i == 1) {
				storage.setRecord(1, buffer, 0, buffer.length);
			} else {
				storage.addRecord(buffer, 0, buffer.length);
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (storage != null) {
				try {
					storage.closeRecordStore();
				} catch (Exception g) {
				}
			}
		}
		return true;
	}

	/**
	 * Result lies in [min, max), and equal bounds return min; randomRange(-16, 16) gives -16 to
	 * 15.
	 */
	public static int randomRange(int minIncl, int maxExcl) {
		if ((maxExcl - minIncl) == 0) {
			return minIncl;
		}
		return Math.abs(random.nextInt() % (maxExcl - minIncl)) + minIncl;
	}

	/**
	 * Scaled table lookups: scale times the entry, shifted back by 12 bits. SIN reads a quarter
	 * turn on and negates.
	 */
	public static int COS(int angle, int scale) {
		return (scale * sinTable[angle]) >> 12;
	}

	public static int SIN(int angle, int scale) {
		return (-(scale * sinTable[64 + angle])) >> 12;
	}

	/**
	 * Coarse 256-step angle from (x, y) to (x_, y_): a quadrant base of 0, 64, 128 or 192, plus up
	 * to 64 from the ratio of the smaller offset to the larger in 32nds. dx 10 and dy 5 give 80,
	 * dx 5 and dy 10 give 112, and dx 0 and dy 10 give 128.
	 */
	public static int angleBetween(int x, int y, int x_, int y_) {
		int dx = x_ - x, dy = y_ - y;
		int ang = 0;
		if (dx > 0) {
			if (dy >= 0) {
				ang = 64;
			}
		} else if (dy <= 0) {
			ang = 192;
		} else {
			ang = 128;
		}
		int small, big;
		if (ang == 0 || ang == 128) {
			small = Math.abs(dx);
			big = Math.abs(dy);
		} else {
			small = Math.abs(dy);
			big = Math.abs(dx);
		}
		if (small > big) {
			if (big == 0 || small == 0) {
				return ang;
			}
			return 64 - ((big * 32) / small) + ang;
		}
		if (big == 0 || small == 0) {
			return ang;
		}
		return ((small * 32) / big) + ang;
	}

	/**
	 * Frame tables are read first, then the sheets that skipRules allow.
	 */
	private static void loadSprites() {
		sheetPixels = new short[sheetCount][];
		sheetWidths = new byte[sheetCount];
		loadFrameTables();
		loadImages(sheetNames);
	}

	/**
	 * Returns the sheet index when the sheet is newly loaded, and -1 when the name is unknown, the
	 * sheet is already loaded or loading failed.
	 */
	private static int loadImage(String res) {
		int i;
		for (i = 0; i < sheetNames.length; i++) {
			if (sheetNames[i].compareTo(res) == 0) {
				break;
			}
		}
		if (i == sheetNames.length) {
			return -1;
		}
		if (sheetPixels[i] == null) {
			try {
				byte[] b;
				if ((b = readResource(res + ".png")) == null) {
					return -1;
				}
				Image img = Image.createImage(b, 0, b.length);
				sheetPixels[i] = imageToPixels(img, true);
				sheetWidths[i] = (byte) (img.getWidth() & 0xFF);
				return i;
			} catch (Exception e) {
				sheetPixels[i] = null;
				return -1;
			}
		}
		return -1;
	}

	private static void loadImages(String res[]) {
		int i = 0;
		while (i < res.length) {
			boolean skipCheck = false;
			// some sprite sheets are loaded only on the levels whose bit is set
			for (int r2 = 0; r2 < skipRules.length; r2 += 2) {
				// Rules are in ascending sheet order, so after one rule advances i, a later rule
				// can match the new i in the same pass; skipCheck stops the plain load from also
				// running for that pass.
				if (i == skipRules[r2]) {
					skipCheck = true;
					if ((1 << currentLevel & skipRules[r2 + 1]) != 0) {
						loadImage(res[i++]);
					} else {
						i++;
					}
				}
			}
			if (!skipCheck) {
				loadImage(res[i++]);
			}
		}
	}

	private static void unloadImageByName(String img) {
		for (int i = 0; i < sheetCount; i++) {
			if (sheetNames[i].compareTo(img) == 0) {
				unloadImage(i);
				return;
			}
		}
	}

	private static void unloadImage(int index) {
		sheetPixels[index] = null;
		System.gc();
	}

	private static void unloadImages(String res[]) {
		int i;
		for (i = 0; i < res.length; i++) {
			unloadImageByName(res[i]);
		}
	}

	private static void unloadAll() {
		sheetPixels = null;
		sheetWidths = null;
		frameTable = null;
		frameIndexTable = null;
	}

	/**
	 * Copies each sheet's .fr file; a missing file leaves a null row. Frame records are 8 bytes:
	 * group, source x, source y, width, height, x and y offsets, and the angle used by
	 * frameForAngle.
	 */
	private static void loadFrameTables() {
		frameTable = new byte[sheetNames.length][];
		for (int i = 0; i < sheetNames.length; i++) {
			byte[] temp;
			if ((temp = readResource(sheetNames[i] + ".fr")) != null) {
				frameTable[i] = new byte[temp.length];
				for (int a = 0; a < temp.length; a++) {
					frameTable[i][a] = temp[a];
				}
			}
		}
		frameIndexTable = flkupData;
	}

	public static boolean drawFrame(int i, int p, int v) {
		return drawSpriteFrame(i, 0, p, v);
	}

	/**
	 * Looks up the record for sprite + frame, subtracts its offsets, and culls against the 96×112
	 * view, with sprite 162 exempt. The left and top edges are trimmed by moving the source, while
	 * right and bottom are left to the clip. A frame starting at x = -5 with width 12 is drawn 7
	 * wide from source x + 5 at x = 0.
	 */
	public static boolean drawSpriteFrame(int sprite, int frame, int x, int y) {
		if (gameState == 9) {
			if (sprite != 162) {
				setMapClip();
			} else {
				setFullClip();
			}
		} else {
			setFullClip();
		}
		frameSheet = frameIndexTable[(sprite << 1) + 1];
		frameBase = frameIndexTable[sprite << 1];
		frameCursor = (frameBase + frame) * 8;
		frameCursor++;
		frameSrcX = (short) (frameTable[frameSheet][frameCursor++] & 0xFF);
		frameSrcY = (short) (frameTable[frameSheet][frameCursor++] & 0xFF);
		frameW = frameTable[frameSheet][frameCursor++];
		frameHeight = frameTable[frameSheet][frameCursor++];
		frameOffX = frameTable[frameSheet][frameCursor++];
		frameOffY = frameTable[frameSheet][frameCursor];
		workX = x - frameOffX;
		workY = y - frameOffY;
		if ((workX + frameW >= 0 && workY + frameHeight >= 0
				&& workX <= 96 && workY <= 112
				|| sprite == 162)) {
			if (workX < 0) {
				frameW += workX;
				frameSrcX -= workX;
				if (frameW <= 0) {
					return false;
				}
				workX = 0;
			}
			if (workY < 0) {
				frameHeight += workY;
				frameSrcY -= workY;
				if (frameHeight <= 0) {
					return false;
				}
				workY = 0;
			}
			frameCursor = sheetWidths[frameSheet] & 0xFF;
			directGraphics.drawPixels(
					sheetPixels[frameSheet], true,
					frameSrcX + frameSrcY * frameCursor,
					frameCursor, workX, workY, frameW, frameHeight,
					0, 4444);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies an image into 4444 shorts one row at a time, through a 1-pixel-tall scratch image
	 * pre-filled with magenta. Rows go from last to first, and each is read into the start of d
	 * before being copied to its place, so the scratch area is overwritten only by the final row,
	 * which belongs there.
	 */
	private static short[] imageToPixels(Image img, boolean transparent) {
		int w = img.getWidth();
		int h = img.getHeight();
		short[] d;
		System.gc();
		Image slice = Image.createImage(w, 1);
		Graphics g = slice.getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(g);
		d = new short[w * h];
		int dt = d.length - 1;
		for (int row = h - 1; row >= 0; row--) {
			g.setColor(0xFF00FF);
			g.fillRect(0, 0, w, 1);
			g.drawImage(img, 0, -row, Graphics.LEFT | Graphics.TOP);
			directGraphics.getPixels(d, 0, w, 0, 0, w, 1, 4444);
			for (int col = w - 1; col >= 0; col--) {
				d[dt--] = d[col];
			}
		}
		if (transparent) {
			// the magenta fill, 0xF0F in 4444 form, marks transparent pixels
			for (int i = 0; i < d.length; i++) {
				if ((d[i] & 0xFFF) == 0xF0F) {
					d[i] = 0;
				} else {
					// All other pixels get full alpha.
					d[i] |= 0xF000;
				}
			}
		}
		System.gc();
		return d;
	}

	/**
	 * Within the sprite's sheet, skips records with a smaller group byte, then picks the record in
	 * the group whose angle byte is nearest to angle256, with wraparound, and returns its position
	 * within the group; 250 and 10 count as 16 apart. Records must be sorted by group.
	 */
	public static int frameForAngle(int sprite, int angle256) {
		frameSheet = frameIndexTable[(sprite << 1) + 1];
		byte group = frameIndexTable[sprite << 1];
		frameCursor = 0;
		int k = 0;
		bestIndex = 0;
		bestDist = 999;
		while (frameCursor < frameTable[frameSheet].length && frameTable[frameSheet][frameCursor] < group) {
			frameCursor += 8;
		}
		while (frameCursor < frameTable[frameSheet].length && frameTable[frameSheet][frameCursor] == group) {
			scratch = Math.abs(
					angle256 - (frameTable[frameSheet][frameCursor + 7] & 0xFF));
			if (scratch < bestDist || 256 - scratch < bestDist) {
				bestDist = Math.min(scratch, 256 - scratch);
				bestIndex = k;
			}
			k++;
			frameCursor += 8;
		}
		return bestIndex;
	}

	/**
	 * Loads the sounds of type 0; sound 0 is loaded only during state 2.
	 */
	private static void loadSounds() {
		int i;
		byte type;
		queuedSound = -1;
		nextSound = -1;
		sounds = new Sound[soundFiles.length];
		soundData = new byte[soundFiles.length][];
		for (i = 0; i < soundFiles.length; i++) {
			if (i != 0 || gameState == 2) {
				if ((type = soundFlags[i << 1]) == 1) {
					try {
						soundFiles.getClass().
								getResourceAsStream("/" + soundFiles[i]);
					} catch (Exception e) {
					}
				} else if (type == 0) {
					soundData[i] = readResource(soundFiles[i]);
					sounds[i] = new Sound(soundData[i], 1);
				}
			}
		}
	}

	/**
	 * Plays nextSound and moves queuedSound into its place. runLoop calls this before updateState,
	 * so a sound queued during a frame plays at the start of the next one.
	 */
	private static void playQueuedSound() {
		try {
			if (nextSound != -1 && sounds != null) {
				if (soundFlags[nextSound << 1] != -1 && sounds[nextSound] != null) {
					try {
						sounds[nextSound].play(1);
					} catch (Exception e) {
					}
				}
				nextSound = queuedSound;
				queuedSound = -1;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces any pending sound, or clears it when sound is off.
	 */
	public static void queueSound(int i) {
		if (soundEnabled) {
			nextSound = i;
			return;
		}
		nextSound = -1;
	}

	/**
	 * Stops every sound and drops the pending ones.
	 */
	private static void stopSounds() {
		int i;
		if (sounds != null) {
			for (i = 0; i < sounds.length; i++) {
				try {
					if (sounds[i] != null) {
						sounds[i].stop();
					}
				} catch (Exception e) {
				}
			}
		}
		nextSound = -1;
		queuedSound = -1;
	}

	/**
	 * Stops and drops all Sound objects; nothing plays until loadSounds runs again.
	 */
	private static void releaseSounds() {
		int i;
		stopSounds();
		if (sounds != null) {
			for (i = 0; i < sounds.length; i++) {
				try {
					if (sounds[i] != null) {
						sounds[i] = null;
					}
				} catch (Exception e) {
				}
			}
		}
		sounds = null;
	}
}
