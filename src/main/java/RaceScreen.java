/*
 * Runs one race from loading to the results screen. loadRace reads the level, track, object and
 * script resources into mostly static state, tick advances one frame of at least 70 ms, and
 * paintRace draws what tick left behind. Each tick runs queued scripts, then has updateTrack
 * project the road ahead into per-row arrays (rowX, rowY, rowFlags, rowObjectMask). It then
 * applies input to speed and steering, updates rivals, moves trackPos, tests objects ahead through
 * handleObjects and resolves car collisions; paintRace reads the same row arrays. An open message
 * box freezes the race inside tick, and while pitstopActive is set both tick and paintRace hand
 * over to the pitstop code, which steps pitstopState through slide-in and slide-out phases.
 * loadRace must finish before tick or paintRace run, since it creates the arrays, cars and scripts
 * they use.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen
{
	/**
	 * Set to 1 when the player hits object kind 2 or 3. paintRace shows "Crashed!" while it is
	 * nonzero and counts it up, clearing it once it passes 3, so the text stays for three painted
	 * frames.
	 */
	public byte crashTimer = 0;

	/**
	 * Counts painted frames with player sparks, up to 12. From 12 to 18 paintRace shows
	 * "Aggressive nudge!" and then resets it to 0; during those frames, listed tracks start a
	 * chase when bustedTimer is 0.
	 */
	public byte nudgeTimer = 0;

	/**
	 * Displayed speed given by the player car's speed stat, computed on the first HUD frame while
	 * it is 0. While a chase runs, a shown speed more than 10 below it raises bustedTimer by 3 per
	 * frame, and one at least 10 above it lowers bustedTimer by 1.
	 */
	public int referenceSpeed = 0;

	/**
	 * Police chase progress. 0 means no chase and 1 to 99 shows the siren. From 100 it shows
	 * "Busted!" and counts up until a value above 200 ends the race; switchToResults picks screen
	 * 21 instead of 45 when it is 200 or more. tick also targets speed 0 once it passes 100.
	 */
	public short bustedTimer = 0;

	/**
	 * Alternates between 0 and 1 on each painted siren frame to choose the left or right half of
	 * sirenImage.
	 */
	public byte sirenPhase = 0;

	/**
	 * All cars, with rivals first and the player last after loadRace. sortRivals reorders it
	 * leader first, and paintRace labels each car with its index plus one.
	 */
	public static Enemy[] cars;

	private MainCanvas canvas;

	/**
	 * Set while the screen is hidden or the race is loading. pressKey and releaseKey ignore keys
	 * and paintRace draws nothing while it is set.
	 */
	public boolean inputBlocked;

	/**
	 * Set by loadRace and script op 0, and cleared by ops 1, 6 and 10 and by the race reveal in
	 * tick. While it is set, keys are ignored unless a message box is open.
	 */
	public boolean keysLocked;

	/**
	 * Low 31 bits of the current time in milliseconds, refreshed every tick and used for pause
	 * bookkeeping.
	 */
	public static int nowMillis;

	/**
	 * Ticks since loadRace. The HUD blinks items with frameCount % 10 < 5, which is five frames on
	 * and five off, and fuel drops on ticks that are multiples of fuelInterval.
	 */
	public static int frameCount;

	/**
	 * Last frame on which hintLines stay visible; loadRace sets it to -1.
	 */
	public static int hintUntil;

	public static int panelX;

	/**
	 * setViewport subtracts this height from the screen height. The message box moves the graphics
	 * translation to panelX, panelY before drawing.
	 */
	public static int panelY;

	public static int viewWidth, viewHeight;

	/**
	 * Accumulates milliseconds spent paused, adding each interval that pauseStart opened. It is
	 * also reset to the current time when the race is revealed and while the intro dash is still
	 * on animation 0.
	 */
	public long pauseTotal;

	/**
	 * nowMillis at the moment the screen was hidden, or 0 when no pause is pending.
	 */
	public long pauseStart;

	/**
	 * skyColor, roadColor and groundColor are chosen by track group in loadRace.
	 */
	public int skyColor;
	public int roadColor;
	public int groundColor;

	/**
	 * Width of backdrop image 12; drawBackground repeats the backdrop at this step.
	 */
	public int bgTileWidth;

	/**
	 * Screen y where the top row of the road image lands: viewHeight - roadPixelRows + 1.
	 */
	private static int horizonY;

	/**
	 * Horizontal shift added to world x so the player car sits at mid screen.
	 */
	private static int viewOffsetX;

	private static int viewOffsetY;

	/**
	 * Full road width in pixels. It is twice the width of road image 11 because each row is drawn
	 * as two halves.
	 */
	public int roadWidth;

	/**
	 * Divisor used in scaleByDepth; loadRace sets it to 256.
	 */
	public int perspectiveScale;

	/**
	 * Half the road width available to cars, derived from roadWidth in loadRace. A car counts as
	 * off road when its x is more than this from cameraBase.
	 */
	public static int visionRange;

	/**
	 * Number of projected road rows, half of roadPixelRows.
	 */
	public static int rowCount;

	/**
	 * Set to 45 by resetRace. drawObject divides the row times the record count by it to choose a
	 * size record.
	 */
	public static int stepDivisor;

	public Image[] objectImages;

	/**
	 * One entry per object image. It is either a 4-byte record with [3] = -1 and a sprite-frame
	 * index at [1], or a run of 4-byte size records (source x, source y, width, height), one per
	 * depth step. The entry is null for negative object types.
	 */
	public byte[][] objectSprites;

	/**
	 * Kind code per object image as read by loadObjects. paintRace skips kinds -16 to -10, and
	 * handleObjects switches on the kind.
	 */
	public byte[] objectTypes;

	/**
	 * Lap length in track positions. trackPos, object positions and rival tiles all wrap at this
	 * value.
	 */
	public static int segmentCount;

	/**
	 * curveData and slopeData hold per-position values. updateTrack sums them to bend and tilt the
	 * rows, and tick adds curveData into cameraBase.
	 */
	public static byte[] curveData;

	public static byte[] slopeData;

	/**
	 * Image index of each placed object, or -1 once it is collected or removed; negative entries
	 * are skipped by every scan.
	 */
	public byte[] objectKinds;

	/**
	 * Lateral position of each placed object, doubled once after loading.
	 */
	public short[] objectOffsets;

	/**
	 * Track position of each placed object, rebuilt from a high byte times 256 plus an unsigned
	 * low byte. updateTrack and handleObjects scan it forward, so it is expected in ascending
	 * order.
	 */
	public short[] objectPositions;

	/**
	 * Shape code per track segment. drawPath turns it into map steps and turns, and steerCar
	 * handles code 0 on its own path.
	 */
	public static byte[] segmentIds;

	/**
	 * Lateral road centre at the player's position, built up from curveData as the car advances.
	 * The off-road and drift tests compare the player's x against it plus or minus visionRange.
	 */
	public static int cameraBase;

	/**
	 * Curve accumulated since it was last cleared. tick subtracts it from the player's targetPos
	 * and zeroes it when the car drives straight near the centre.
	 */
	public static int cameraDrift;

	public static int objectCount;

	/**
	 * The player's car. It is also in cars but not in rivals.
	 */
	public static Enemy playerCar;

	/**
	 * Player bounding offsets to the right and left, used by canHit for image objects and by the
	 * straight-driving test in tick.
	 */
	public static int carLeftEdge, carRightEdge;

	/**
	 * Copies of the player edges taken at load, used by canHit for sprite-frame objects.
	 */
	public static int prevLeftEdge, prevRightEdge;

	/**
	 * Computer cars, rivalCount - 1 of them; the level record that matches the selected car is not
	 * kept here.
	 */
	public static Enemy rivals[];

	/**
	 * Per-stat multiplier that scaledStat applies to the stat adjustment.
	 */
	public static byte[] savedFlags;

	public static byte lapCount;

	/**
	 * Map heading, 0 to 7, that drawPath starts from, taken from the per-track table.
	 */
	public static byte startDirection;

	public static boolean allCars[] = new boolean[6];

	/**
	 * Flags 0 to 5 that enable special behaviour in tick and handleObjects. For example, flag 4
	 * fills boostGauge and lets a full gauge absorb one obstacle hit.
	 */
	public static boolean activeAbilities[];

	/**
	 * [0] counts kind-0 pickups, [1] is the stock of boosts fired with the up key, and [2] is
	 * money; saveState and load persist all three.
	 */
	public static int[] pickupCounts = new int[3];

	/**
	 * Ranges from 0 to 100 and rises by one per tick while ability 4 is on; the HUD draws it as a
	 * bar up to 32 pixels tall.
	 */
	public static int boostGauge;

	/**
	 * Alternate driving mode, toggled through nitroTimer by ability 0. It adds 16 to the chosen
	 * animation and turns the up key into a 5-tick nitroTimer.
	 */
	public static boolean shifted;

	/**
	 * Ticks left in which the up key fires the special of ability 1 or 2, or -1 when none is
	 * pending.
	 */
	public static int specialTimer = -1;

	/**
	 * Floating message state: [0] and [1] are the screen position, [2] the age in ticks, [3] the
	 * lifetime, [4] the persistence and [5] the kind passed to showMessage.
	 */
	public static int[] messageParams = new int[6];

	/**
	 * Text of the floating HUD message, or null when none is shown.
	 */
	public static String message = null;

	/**
	 * Multiplied by rowCount into the road texture phase in paintRace.
	 */
	public int laneWidth;

	/**
	 * Current whole track position of the player, from 0 to segmentCount - 1.
	 */
	public int trackPos;

	/**
	 * trackPos with 4 fractional bits. tick adds playerCar.speed to it, so speed is measured in
	 * sixteenths of a position per tick.
	 */
	public int trackPosFine;

	/**
	 * trackPos before the latest advance, used by the mirror and by the lap-wrap advance.
	 */
	public int lastTrackPos;

	/**
	 * Height in pixels of road image 11. It sizes the per-row object arrays and sets horizonY.
	 */
	public static int roadPixelRows;

	/**
	 * Normally -1. It is 2 or 4 while the car is off road to the right or left, which selects the
	 * warning tile and quadruples steering back toward the road.
	 */
	public static int skidMode = -1;

	/**
	 * Created once and kept across races. At a lap end with no fuel or a dead wheel it is shown;
	 * fire then hides it and queues script 1.
	 */
	public static Sprite markerSprite;

	/**
	 * The most recently constructed instance.
	 */
	public static RaceScreen track;

	/**
	 * Index of the first message line shown. It moves in steps of 4, the number of lines the box
	 * shows at once.
	 */
	private int messageScroll;

	/**
	 * Wrapped lines of the open message box, or null when no box is open. An open box freezes the
	 * race in tick unless messageBlocking is set.
	 */
	public String[] messageLines;

	/**
	 * Box height in pixels, -1 until the next paint sets it to six line heights.
	 */
	private int messageHeight = -1;

	/**
	 * Frame before which fire and down do not page the message box.
	 */
	public static int scrollReadyFrame;

	/**
	 * First object index at or past trackPos. It is kept between frames so updateTrack resumes its
	 * scan there.
	 */
	private int drawScanIndex;

	/**
	 * Next object that handleObjects waits for. endRace sets it to -100 so tick stops testing
	 * objects.
	 */
	public int objectScanIndex;

	public static final int placePoints[] = {
			10, 8, 6, 4,
			2, 0
	};

	/**
	 * Car index named by the level options, or -1 when that car is already unlocked.
	 */
	public static byte newCarIndex;

	/**
	 * Ticks of automatic sideways drift left. The drift per tick is steerTimer times steerDir, so
	 * it fades by one each tick.
	 */
	private int steerTimer;

	/**
	 * Drift direction, -1 or +1, or 0 while a steering key is held.
	 */
	public int steerDir;

	/**
	 * Speed the car aims for without a boost; it starts at the car's scaled speed stat.
	 */
	public static int topSpeed;

	/**
	 * topSpeed plus 15 percent, the target during a boost.
	 */
	public static int boostSpeed;

	/**
	 * boostSpeed as set at race start. When boostSpeed differs from it, the one-third speed cut
	 * for empty fuel or a dead wheel has already been applied.
	 */
	public static int defaultTopSpeed;

	public static int carScores[] = new int[6];

	/**
	 * Health of the four wheels, from 0 to 100. Bit i of the mask passed to applyDamage selects
	 * carDamage[i]; the HUD draws i & 1 as the right column and i > 1 as the lower row.
	 */
	public static int carDamage[] = new int[4];

	/**
	 * Ticks during which applyDamage ignores further damage; it is set to 10 after each hit.
	 */
	public static int damageCooldown;

	/**
	 * Added to speedFine each tick while the car is below targetSpeed. A boost multiplies it by 4,
	 * and it returns to baseAccel when the boost ends.
	 */
	public static int accel;

	public static int baseAccel;

	/**
	 * Speed the player car converges to each tick, chosen in tick from the keys, the boost and the
	 * car's animation state.
	 */
	public static int targetSpeed;

	/**
	 * Ticks of boost left. startBoost sets 42, and script op 6 and finishPitstop shorten it to 21.
	 */
	public int boostFrames;

	public boolean boosting;

	/**
	 * Ticks of forced sideways animation after a side push from object kind 4 or 6, and -1 when
	 * idle. The tick in which it counts down to 0 triggers the mode switch of ability 0.
	 */
	public int nitroTimer;

	/**
	 * Animation to return to once a turn requested against the car's facing can be applied, or -1;
	 * queuedSteer holds the pending sideways move.
	 */
	public static int queuedHeading = -1;

	public static int queuedSteer;

	/**
	 * Counts down from 5 after a pickup. While it is 0 or more, paintRace redraws the picked
	 * object, moving it by pickupDx and pickupDy per step from pickupX, pickupY.
	 */
	private int pickupFlash;

	private int pickupKind;

	private int pickupX, pickupY, pickupDx, pickupDy;

	/**
	 * Set by object kinds -10 and -14 and cleared by -11 and -15. Together with hazardStart and
	 * hazardEnd it marks a raised stretch of road whose rows updateTrack flags in rowFlags.
	 */
	private boolean hazardActive;

	private boolean hazardFlip;

	/**
	 * Distance ahead where the raised stretch begins. It is set to 110 and reduced by each
	 * advance, so it turns negative once the car is inside the stretch.
	 */
	private int hazardStart;

	/**
	 * Distance ahead where the raised stretch ends, or -1 while it is open-ended.
	 */
	private int hazardEnd;

	/**
	 * Parity that decides whether the nearest raised row starts with skidColorA or skidColorB.
	 */
	private int hazardPhase;

	/**
	 * Colours of the raised rows, alternated row by row; level options 5 and 6 set them.
	 */
	private int skidColorA, skidColorB;

	/**
	 * Highest screen y a raised row may reach: viewHeight - 160.
	 */
	private static int skyLimit;

	/**
	 * Pixels raised per row, 0 for flat rows; updateTrack rebuilds it each tick.
	 */
	private byte[] rowFlags;

	/**
	 * Ticks of spin after running off a raised stretch. While it is non-negative, steering toward
	 * spinDir is blocked.
	 */
	private int spinTimer;

	private int spinDir;

	/**
	 * Top y of the last raised row drawn, or -1 when none was drawn; raised rows past index 10 set
	 * it to 0.
	 */
	public int skyLine;

	/**
	 * Distances ahead of five ground bands, each 15 positions long and 30 apart. When a band
	 * passes behind the car it is moved 120 further ahead.
	 */
	public static int[] stripeStart = new int[5];

	public static int[] stripeEnd = new int[5];

	/**
	 * Read from the level. 0 draws the ground bands as flat rectangles; any other value draws them
	 * as triangles tilted by this many pixels toward the screen edges.
	 */
	public static int curveOffset = 0;

	/**
	 * Crew skin index for each selected car.
	 */
	private static final byte[] pitstopPartIndex = new byte[] {
			0, 2, 0, 1, 2, 0
	};

	/**
	 * Tint read from level option 7 and split into the MainCanvas tint channels.
	 */
	private int tintColor;

	/**
	 * Screen y of each projected road row; row 0 is nearest the bottom.
	 */
	public int[] rowY;

	/**
	 * World x of the road centre in each row, moved halfway toward its new value each tick.
	 */
	public int[] rowX;

	/**
	 * Up to two 1-based object indices per row, the first in the low 15 bits and the second from
	 * bit 16; 0 means empty.
	 */
	public int[] rowObjectMask;

	/**
	 * Matching signed 16-bit horizontal offsets for the row's objects, stored in the same halves
	 * as rowObjectMask.
	 */
	private int[] rowObjectOffset;

	/**
	 * Intro animation drawn while the race is not drivable. clearDash sets its animIndex to -1,
	 * which lets script op 5 continue.
	 */
	public static Sprite dashSprite;

	public static boolean pitstopActive = false;

	public static Sprite[] pitstopCars = new Sprite[5];

	/**
	 * Wanted animation for each pitstop car: car 0 gets 0 or 1 and the others 2 or 3, chosen at
	 * random.
	 */
	public static int[] pitstopTargets;

	/**
	 * -1 when no pitstop runs. State 0 sets the pitstop up and moves to state 6; states 1 to 6
	 * each slide the panel in, do their work and slide it out.
	 */
	public static byte pitstopState = -1;

	public static byte pitstopCount = 0;

	/**
	 * True while the panel is sliding in; slidePitstop flips it.
	 */
	public static boolean pitstopEntering = true;

	/**
	 * Set when the current state's work is over, which starts the slide out.
	 */
	public static boolean pitstopDone = false;

	/**
	 * [0] is the panel edge in pixels, moved by 9 per tick in slidePitstop.
	 */
	public static int[] pitstopY = new int[2];

	public static int pitstopX;

	/**
	 * Pitstop countdown in ticks, 14 to a second. pitstopTotal keeps its start value for the
	 * elapsed-time display.
	 */
	public static int pitstopTimer;

	public static int pitstopTotal;

	/**
	 * Length-prefixed blocks from the level. trackDataA[0] times 14 is the tick budget of pitstop
	 * state 2.
	 */
	public static byte[] trackDataA;

	public static byte[] trackDataB;

	/**
	 * The player's car as drawn in the pitstop. It enters from the right edge moving left by 5
	 * pixels per tick.
	 */
	public static Sprite pitstopLeadCar;

	public static Sprite[] pitstopCrew;

	/**
	 * Map dot colours indexed by car type.
	 */
	public static int rivalColors[] = {
		15883304, 14751775, 16765441, 3170446, 13836126, 10526623
	};

	/**
	 * Pixels per map step in drawPath; loadRace sets it to 2.
	 */
	public static int stepLength;

	/**
	 * Map extents used to place the minimap: [0] and [1] shift the origin, and [2] is its width
	 * before the lap counter.
	 */
	public static int bounds[];

	/**
	 * Number of pitstop tutorial runs so far; the tutorial messages are shown only while it is
	 * below 1.
	 */
	public static byte pitstopRuns;

	public static Sprite sparkSprite;

	private boolean hudVisible;

	/**
	 * False during the intro dash. tick skips all driving while it is false, and paintRace draws
	 * dashSprite instead.
	 */
	public boolean drivable;

	public boolean raceStarted;

	public int messageFont;

	/**
	 * Hint lines drawn from y 94 until hintUntil passes or a message box opens.
	 */
	public String[] hintLines;

	/**
	 * Extra pixels below viewHeight that the HUD clip includes.
	 */
	public static int clipExtra;

	/**
	 * Held keys as bits from keyToBit: 1 up, 2 down, 4 right, 8 left, 16 fire. Script op 10 also
	 * writes steering bits here.
	 */
	public int inputFlags;

	/**
	 * Script starts not yet finished; tick runs scripts only while it is above 0.
	 */
	private static int activeScripts = 0;

	/**
	 * Value returned by tick; it is set once switchToResults changes the screen.
	 */
	private boolean screenSwitched = false;

	public boolean raceShown;

	public Sprite bonusSprite;

	/**
	 * True while a message box or a pitstop step holds the race. It hides the HUD on resume and
	 * makes the left soft key act as fire.
	 */
	public boolean pausedFlag;

	/**
	 * Set when the race is revealed or the intro box closes; it enables drawing the cars in
	 * paintRace.
	 */
	public boolean carsShown;

	private static int scriptLength;

	private static byte scriptBytes[];

	private static byte scriptBytes2[];

	private byte[] extraDataA;

	private byte[] extraDataB;

	/**
	 * Message index set by script op 2 and by the pitstop tutorial, or -1 when none.
	 */
	private static int messageIndex;

	/**
	 * Largest entry of segmentBounds, 147: the number of distances ahead that segmentOf covers.
	 */
	public static int viewDistance;

	/**
	 * Maps a distance ahead, from 0 to viewDistance - 1, to the projected row that shows it;
	 * resetRace builds it once.
	 */
	public static byte[] segmentOf = null;

	public boolean demoActive = false;

	public static Image sirenImage = null;

	public static Image dollarImage = null;

	public static Image policeImage = null;

	public boolean flashing = false;

	/**
	 * Counts down 20 ticks while flashing is set, then clears flashing and resets to 20.
	 */
	public int flashTimer = 20;

	/**
	 * Per script: [0] is the instruction pointer (0 when stopped), [1] the wait counter, [2] the
	 * loops done and [3] the loop limit; instruction words start at index 4.
	 */
	public static short[][] scriptTable;

	/**
	 * Owner passed to queueScript for each script.
	 */
	public static Object[] scriptOwners;

	/**
	 * When set, an open message box does not freeze the race and scripts keep running; the
	 * script's next step closes the box.
	 */
	private boolean messageBlocking = false;

	/**
	 * Script queued when the race is revealed and again when the intro box closes, taken from
	 * level option 13; -1 means none.
	 */
	public int pendingCue = -1;

	/**
	 * cueWaitA and cueWaitB name scripts whose completion ends the race; both reset to -1 when
	 * either one finishes.
	 */
	public int cueWaitA = -1;

	public int cueWaitB = -1;

	/**
	 * Set by script op 10 to stop runScript for the rest of the tick.
	 */
	public boolean scriptHold;

	/**
	 * 150 random points packed as y << 12 | x by randomizeOffsets.
	 */
	public static int[] randomOffsets = new int[150];

	/**
	 * Distance ahead, in track positions, shown by each projected row. The gaps grow with depth,
	 * so far rows cover more track.
	 */
	public static final short segmentBounds[] = {
			1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 9, 9, 10, 11, 12, 13, 14, 15,
			16, 17, 19, 20, 21, 23, 24, 26, 28, 30, 33, 35, 38, 42, 46, 50,
			56, 63, 71, 82, 96, 116, 147
	};

	/**
	 * Per-row divisor on a scale where 128 means 1; farther rows get larger divisors, which damp
	 * their curve and slope sums.
	 */
	public static final short segmentWeights[] = {
			128, 128, 128, 128, 129, 129, 129, 130, 130, 130, 130, 131, 131, 131,
			132, 132, 133, 133, 133, 134, 134, 135, 135, 136, 136, 137, 138, 139,
			139, 140, 141, 143, 144, 146, 147, 150, 152, 156, 160, 166, 174, 186
	};

	// Steering step per speed band of 10.
	private static final byte[] speedStepTable = {
			2, 4, 4, 6, 6, 8, 8, 10, 11, 12, 13, 14, 15
	};

	/**
	 * Drift ticks started when steering stops while the car still moves sideways. Level option 0
	 * sets it, a value of -1 falls back to 8, and script op 10 sets it to 0.
	 */
	private static int turnCooldown = 8;

	/**
	 * Banner cycle run by updateBanner: bannerPhase runs from 0 to 3, bannerCounter holds the
	 * ticks left in the phase, and bannerOffset rises in phase 1 and falls in phase 3.
	 */
	private byte bannerPhase = 0;

	private byte bannerMode;

	private int bannerPeriod;

	private int bannerCounter = -1;

	private int bannerOffset;

	private int bannerStep;

	static
	{
		int[] tmpa = {22, 17, 6};
		int[] tmpb = {22, 44, 50};
	}

	/**
	 * Needs dashSprite to exist. Example: a height of 320 with panelY 20 gives viewHeight 300,
	 * puts dashSprite at y 220 and sets skyLimit to 140.
	 */
	public static void setViewport(int x, int y)
	{
		RaceScreen.viewWidth = x;
		RaceScreen.viewHeight = y - RaceScreen.panelY;

		dashSprite.x = viewWidth >> 1;
		dashSprite.y = viewHeight - 80;
		skyLimit = viewHeight - 160;
	}

	/**
	 * Stores the new instance in the static track field so that static code can reach the current
	 * screen.
	 */
	public RaceScreen(MainCanvas canvas)
	{
		this.canvas = canvas;
		track = this;
	}

	/**
	 * Called at the end of loadRace, after rivals and scriptTable exist. It stops every script and
	 * resets speeds, boost, damage, ground bands and message state for a fresh start.
	 */
	private void resetRace()
	{
		// A pointer of 0 makes runScript skip the script, so zeroing the three slots stops it.
		for (int i = 0; i < scriptTable.length; ++i)
		{
			short[] script = scriptTable[i];
			script[0] = 0;
			script[1] = 0;
			script[2] = 0;
		}

		inputBlocked = true;

		int si = 0;

		// segmentOf is static and built only once. The row index rises by at most one per
		// distance: distances 0, 1 and 2 map to rows 0, 1 and 2, because 1 >= segmentBounds[0] = 1
		// and 2 >= segmentBounds[1] = 1.
		if (RaceScreen.segmentOf == null)
		{
			viewDistance = segmentBounds[segmentBounds.length - 1];

			segmentOf = new byte[viewDistance];

			for (int i = 0; i < viewDistance; i++)
			{
				if (i >= segmentBounds[si])
				{
					si++;
				}

				segmentOf[i] = (byte) si;
			}
		}

		stepDivisor = 45;
		boosting = false;
		boostFrames = 0;
		nitroTimer = -1;
		drawScanIndex = 0;
		objectScanIndex = 0;
		scrollReadyFrame = 0;
		// Example: a speed stat of 100 gives topSpeed 100 and boostSpeed 100 + 1500 / 100 = 115,
		// which also becomes defaultTopSpeed.
		topSpeed = scaledStat(0, 0, false);
		boostSpeed = topSpeed + ((topSpeed * 15) / 100);
		defaultTopSpeed = boostSpeed;
		// accel is in sixteenths of a speed unit per tick, so an acceleration stat of 50 gives 16
		// * 50 / 100 = 8, half a unit per tick.
		accel = baseAccel = ((0x10 * scaledStat(1, 0, false)) / 100);

		for (int i = 0; i < 4; i++)
		{
			carDamage[i] = 100;
		}

		damageCooldown = 0;

		targetSpeed = topSpeed;

		// Rivals get the same scaling from their own type's stats.
		for (int i = 0; i < rivals.length; i++)
		{
			rivals[i].accel = (0x10 * RaceScreen.scaledStat(1, rivals[i].typeIndex, false)) / 100;

			rivals[i].baseSpeed = RaceScreen.scaledStat(0, rivals[i].typeIndex, false);
		}

		boostGauge = 0;
		specialTimer = -1;
		message = null;

		// Bands start at 0, 30, 60, 90 and 120 positions ahead, each 15 positions long.
		for (int i = 0; i < 5; i++)
		{
			stripeStart[i] = i * 2 * 15;

			stripeEnd[i] = stripeStart[i] + 15;
		}

		messageIndex = -1;
		shifted = false;
		resetPitstop();
	}

	// Only the first car gets adjusted stats.
	public static int scaledStat(int stat, int car, boolean upgrade)
	{
		// carStats holds two entries per car; stat 0 feeds top speed and stat 1 acceleration.
		int value = MainCanvas.carStats[stat + car * 2];

		// The change depends on the selected car being 0, not on the car argument. The upgrade
		// form moves the value by a fifth of its distance to 100 (negated for stat 1); the plain
		// form adds 3 or -5. Either amount is multiplied by savedFlags[stat]. Example: value 80
		// with flag 2 on plain stat 0 gives 80 + 3 * 2 = 86.
		if (MainCanvas.selectedCar == 0)
		{
			int distance, adjust;

			if (upgrade)
			{
				distance = (100 - value) / 5;
				if (stat == 1)
				{
					distance = -distance;
				}
			}
			else
			{
				adjust = stat == 0 ? 3 : -5;
				distance = adjust;
			}

			distance *= RaceScreen.savedFlags[stat];
			value += distance;
		}

		return value;
	}

	public final void endRace(boolean hasGone)
	{
		// A negative scan index stops tick from calling handleObjects for the rest of the race.
		objectScanIndex = -100;
		hudVisible = false;
		switchToResults();
	}

	private final void switchToResults()
	{
		screenSwitched = true;

		// A finished chase (bustedTimer 200 or more) goes to screen 21 and clears the timer; any
		// other end goes to screen 45. Once screenSwitched is set, tick reports the switch.
		if(bustedTimer >= 200)
		{
			canvas.setScreen(canvas.createScreen(21,(MenuScreen) null));
			bustedTimer = 0;
		}
		else
		{
			canvas.setScreen(canvas.createScreen(45,(MenuScreen) null));
		}
	}

	public final void resume()
	{
		inputFlags = 0;
		inputBlocked = false;

		// The paused interval is added only when no message box remains open. With a box open, the
		// pause keeps running until tick closes the box and adds it there.
		if (pauseStart > 0L && messageLines == null)
		{
			pauseTotal += nowMillis - pauseStart;
			pauseStart = 0L;
		}

		// The HUD stays hidden while paused or during the demo, and is shown otherwise.
		if (pausedFlag)
		{
			hudVisible = false;
		}
		else if (demoActive)
		{
			hudVisible = false;
		}
		else
		{
			hudVisible = true;
		}

		SysUtil.currentTimeMillis();
	}

	public final void onHide()
	{
		inputFlags = 0;
		inputBlocked = true;

		// Only the first hide of a pause records its start, so a second hide does not restart the
		// interval.
		if (pauseStart == 0L)
		{
			pauseStart = nowMillis;
		}
	}

	public final void pressKey(int keycode)
	{
		// Keys are ignored while input is blocked. They are also ignored while keys are locked,
		// unless a message box is open, so the box can still be paged.
		if (inputBlocked || (keysLocked && messageLines == null))
		{
			return;
		}

		// While paused, the left soft key acts as the 5 key, which keyToBit maps to the fire bit.
		if (pausedFlag && keycode == GMIDlet.KEY_LEFT_SOFT)
		{
			keycode = Canvas.KEY_NUM5;
		}

		inputFlags |= keyToBit(keycode);
	}

	/**
	 * Clears the key's bit, using the same ignore rules as pressKey.
	 */
	public final void releaseKey(int keycode)
	{
		if (inputBlocked || (keysLocked && messageLines == null))
		{
			return;
		}

		inputFlags &= (~keyToBit(keycode));
	}

	/**
	 * Draws one frame from the state tick left: either the pitstop view, or the road, scenery,
	 * cars and HUD, followed by the message box and the pause label. It also advances several
	 * display counters (crashTimer, nudgeTimer, bustedTimer, sirenPhase, pickupFlash) and can end
	 * the race through bustedTimer.
	 */
	public final void paintRace()
	{
		if (inputBlocked)
		{
			 return;
		}

		int midScreen = viewWidth >> 1;

		viewOffsetX = midScreen - playerCar.x;
		viewOffsetY = 0;

		if (pitstopActive)
		{
			// Pitstop states 1, 5 and 6 draw the pit backdrop from images 24 to 26 above a ground
			// strip; other states start from a black screen.
			if (pitstopState > 0 && (pitstopState < 2 || pitstopState > 4))
			{
				drawBackground();

				int w2 = GMIDlet.getImageWidth(25) / 2;

				GMIDlet.drawImage(25, midScreen, horizonY + 18, 33);
				GMIDlet.drawImage(24, midScreen - w2, horizonY + 18, 40);
				GMIDlet.drawImage(26, midScreen + w2, horizonY + 18, 36);

				GMIDlet.g.setColor(10640708);
				GMIDlet.g.fillRect(0, horizonY + 18 + 10, viewWidth, 35);
			}
			else
			{
				GMIDlet.g.setColor(0);
				GMIDlet.g.fillRect(0, 0, viewWidth, viewHeight);
			}

			paintPitstop();
		}
		else
		{
			drawBackground();

			// lf is the screen y of the farthest row; band edges are measured down from it by row
			// index.
			int lf = rowY[rowCount - 1];

			if (curveOffset == 0)
			{
				for (int i = 0; i < 5; ++i)
				{
					int y1, y2;

					// A band distance becomes a y through segmentOf: lf - row + rowCount. A band
					// edge already behind the car (negative) clamps to lf or to the view bottom.
					y1 = stripeEnd[i] < 0 ? lf : lf - segmentOf[stripeEnd[i]] + rowCount;
					y2 = stripeStart[i] < 0 ? viewHeight : lf - segmentOf[stripeStart[i]] + rowCount;
					GMIDlet.g.setColor(groundColor);
					GMIDlet.g.fillRect(0, y1, viewWidth, y2 - y1);
				}
			}
			else
			{
				// With curveOffset set, the road colour and each band are drawn as triangles that
				// meet at the far road centre x and rise by curveOffset toward both screen edges.
				int y, x, py, cy;

				y = lf - segmentOf[segmentOf.length - 1] + rowCount;
				x = rowX[rowCount - 1] + viewOffsetX;

				GMIDlet.g.setClip(0, 0, viewWidth, viewHeight);

				GMIDlet.g.setColor(roadColor);

				GMIDlet.g.fillTriangle(0, y - curveOffset, x, y, 0, y);
				GMIDlet.g.fillTriangle(viewWidth, y - curveOffset, x, y, viewWidth, y);
				GMIDlet.g.fillRect(0, y, viewWidth, viewHeight - y);

				for (int i = 4; i >= 0; --i)
				{
					int y1, y2;

					y1 = stripeEnd[i] < 0 ? lf : lf - segmentOf[stripeEnd[i]] + rowCount;
					y2 = stripeStart[i] < 0 ? viewHeight : lf - segmentOf[stripeStart[i]] + rowCount;

					py = y1 - curveOffset;
					cy = py + (y2 - y1);

					GMIDlet.g.setColor(groundColor);

					GMIDlet.g.fillTriangle(0, py, x, y1, 0, cy);
					GMIDlet.g.fillTriangle(0, cy, x, y1, x, y2);

					GMIDlet.g.fillTriangle(viewWidth, py, x, y1, viewWidth, cy);
					GMIDlet.g.fillTriangle(viewWidth, cy, x, y1, x, y2);
				}
			}

			int skew;

			// Raised rows alternate colours starting from the parity that updateTrack computed.
			skew = hazardPhase;
			skyLine = -1;

			int swidth = roadWidth >> 1;

			GMIDlet.g.setClip(0, 0, viewWidth, viewHeight);

			// Rows are drawn from far to near, so nearer rows overdraw farther ones.
			for (int i = rowCount - 1 ; i >= 0; --i)
			{
				int y, x;
				int dh;
				int phase, h;

				x = rowX[i] + viewOffsetX;
				y = rowY[i];

				// phase counts rows from the far end, shifted by laneWidth * rowCount, and picks
				// the source slice at y = phase * 2. Example: with rowCount 40 and laneWidth 0,
				// row 39 uses slice 0.
				phase = rowCount - i - 1;

				phase += laneWidth * rowCount;

				h = 2;

				// A row's height is the gap up to the next nearer row's y; row 0 uses 2, and rows
				// with no gap draw nothing.
				if (i > 0)
				{
					h = rowY[i - 1] - y;
				}

				if (h > 0)
				{
					int py2;

					py2 = phase * 2;

					// Any exception from either half's draw is discarded and the row is left as
					// drawn so far.
					try
					{
						GMIDlet.drawImagePart(11, x - swidth, y + viewOffsetY, 0, py2, swidth, h, 0);
						GMIDlet.drawImagePart(11, x, y + viewOffsetY, 0, py2, swidth, h, 2);
					}
					catch (Exception e)
					{}
				}

				// Rows flagged by updateTrack get a raised band: side blocks of width h at both
				// road edges, a top strip and four slanted triangles, all reaching up by dh
				// pixels.
				if ((dh = rowFlags[i]) != 0)
				{
					int l, r, span;

					y = y + viewOffsetY - dh;
					h = (dh << 1) + 4;

					span = scaleByDepth(swidth, i);
					l = x - span;
					r = x + span;

					skyLine = y - dh;

					// The band top is held at skyLimit, and dh shrinks by the amount cut off; when
					// dh goes negative, the area above and to the right is filled in the band
					// colour.
					if (skyLine < skyLimit)
					{
						dh -= skyLimit - skyLine;
						skyLine = skyLimit;
					}

					GMIDlet.g.setColor(skew == 0 ? skidColorA : skidColorB);

					if (dh < 0)
					{
						GMIDlet.g.fillRect(0, 0, viewWidth, MainCanvas.screenHeight - 160 + 1);
						GMIDlet.g.fillRect(r, 0, viewWidth - r, MainCanvas.screenHeight);
					}

					GMIDlet.g.fillRect(l - h, skyLine + dh, h, h - dh);
					GMIDlet.g.fillRect(r, skyLine + dh, h, h - dh);

					if (dh < 0)
					{
						GMIDlet.g.fillRect(l - h, skyLine, (r - l) + 2 * h, dh / 2);
					}
					else
					{
						GMIDlet.g.fillRect(l, skyLine, r - l, dh / 2);
					}

					GMIDlet.g.fillTriangle(l - h, skyLine + dh, l, skyLine, l, skyLine + dh);

					GMIDlet.g.fillTriangle(r, skyLine + dh, r + h, skyLine + dh, r, skyLine);

					GMIDlet.g.fillTriangle(l, skyLine + dh, l + h, skyLine, l, skyLine);

					GMIDlet.g.fillTriangle(r, skyLine + dh, r - h, skyLine, r, skyLine);

					// Each raised row flips the colour for the next one. Rows past index 10 reset
					// skyLine to 0.
					skew = 1 - skew;
					if (i > 10)
					{
						skyLine = 0;
					}
				}
			}

			int cullOffsetX, cullOffsetY;

			cullOffsetX = rowX[rowCount - 1] + viewOffsetX;
			cullOffsetY = rowY[rowCount - 1] + viewOffsetY - 6;

			// For each row from far to near, up to two objects are decoded from the mask halves.
			if (rowObjectMask != null)
			{
				for (int i = rowCount - 1; i >= 0; --i)
				{
					int mask, ty, tx, oi;

					mask = rowObjectMask[i];

					// Each row mask holds up to two object indices, 16 bits apart.
					for (int l = 0; l < 17; l += 16)
					{
						byte kind;

						// Mask values are 1-based, so 0 means no object. Objects with a negative
						// image index have been removed.
						if ((oi = ((mask >> l) & 0x7fff) - 1) > -1 && (kind = objectKinds[oi]) > -1)
						{
							// Kinds -16 to -10 mark hazard boundaries and are not drawn. Kind 5
							// spreads its lateral offset by 1.5: an offset that scales to 20 at
							// its row lands 30 pixels from the row's position.
							switch (objectTypes[kind])
							{
								case -16 :
								case -15 :
								case -14 :
								case -13 :
								case -12 :
								case -11 :
								case -10 :
									break;

								case 5 :
									ty = rowY[i] + 0;
									// The row's interpolated offset is cast to short so that
									// negative offsets keep their sign.
									tx = rowX[i] + viewOffsetX + ((short) ((rowObjectOffset[i] >> l) & 0xffff));

									drawObject(GMIDlet.g, kind, i, tx + scaleByDepth(objectOffsets[oi], i) * 3 / 2, ty + viewOffsetY, cullOffsetX, cullOffsetY);

									break;

								default :
									ty = rowY[i] + 0;
									tx = rowX[i] + viewOffsetX + ((short) ((rowObjectOffset[i] >> l) & 0xffff));
									drawObject(GMIDlet.g, kind, i, tx + scaleByDepth(objectOffsets[oi], i), ty + viewOffsetY, cullOffsetX, cullOffsetY);
									break;
							}
						}
					}
				}
			}

			MainCanvas.resetPendingLines();

			if (this.crashTimer != 0)
			{
				TextRenderer.drawString(0, "Crashed!", MainCanvas.designWidth, MainCanvas.centerY + (MainCanvas.messageDrift >> 4), 24);
				this.crashTimer++;
				if (this.crashTimer > 3)
					this.crashTimer = 0;
			}

			if(nudgeTimer >= 12 && nudgeTimer <= 18)
			{
				if(bustedTimer == 0)
				{
					// Only these tracks start a chase from a nudge.
					switch(MainCanvas.currentTrack)
					{
						case 1:
						case 2:
						case 4:
						case 5:
						case 7:
						case 8:
						case 10:
						case 11:
							bustedTimer = 1;
							break;

						default:
							break;
					}
				}
				TextRenderer.drawString(0, "Aggressive nudge!", MainCanvas.designWidth, MainCanvas.centerY + (MainCanvas.messageDrift >> 4), 24);
				if(nudgeTimer == 18)
				{
					nudgeTimer = 0;
				}
				else
				{
					nudgeTimer++;
				}
			}

			if(bustedTimer >= 100)
			{
				TextRenderer.drawString(0, "Busted!", MainCanvas.designWidth, MainCanvas.centerY + (MainCanvas.messageDrift >> 4), 24);
				bustedTimer++;
				if(bustedTimer > 200)
				{
					endRace(true);
				}
			}
			// While a chase is running but not yet caught, the two halves of sirenImage alternate
			// each frame.
			if(bustedTimer > 0 && bustedTimer < 100)
			{
				sirenPhase++;
				if(sirenPhase > 1)
				{
					sirenPhase = 0;
				}
				try
				{
					GMIDlet.g.drawRegion(sirenImage,(sirenImage.getWidth()>>1)*sirenPhase,0,sirenImage.getWidth()>>1,
										sirenImage.getHeight(),0,MainCanvas.designWidth - (sirenImage.getWidth()>>1),
										MainCanvas.centerX + 34 + sirenImage.getHeight(),0);
				}
				catch(Exception ex)
				{
					SysUtil.log.println("Exception:::::>>for drawing siren image at Game->paint()");
				}
			}

			if (carsShown)
			{
				// tr and tw place the position number: twice the digit image's height above the
				// car, and half of one of its 12 glyph cells to the right.
				int tr = GMIDlet.getImageHeight(32) * 2;
				int tw = (GMIDlet.getImageWidth(32) / 12) / 2;

				for (int i = 0; i < Enemy.visibleCount; i++)
				{
					Enemy car = Enemy.visibleSprites[i];

					if (car.cooldown == 0)
					{
						int carIdx;

						// Linear search for the car's position in the sorted cars array.
						for (carIdx = 0; carIdx < cars.length && car != cars[carIdx]; carIdx++)
						{
						}

						// The player's number sits at a fixed 50 pixels above it, while rivals use
						// their own bound top.
						if (car == playerCar)
						{
							GMIDlet.drawNums(32, carIdx + 1, 1, car.x + viewOffsetX + tw, viewOffsetY + car.y - 50, 0, true, false);
						}
						else
						{
							GMIDlet.drawNums(32, carIdx + 1, 1, car.x + viewOffsetX + tw, viewOffsetY + car.y + car.getBoundTop() - tr,
								0, true, false);
						}

						car.paint(viewOffsetX, viewOffsetY);
					}

					if (car == playerCar)
					{
						// sparkOffset is set by collisions and off-road spins during the tick; the
						// spark is drawn once, facing by its sign, and then cleared.
						if (Enemy.sparkOffset != 0)
						{
							if (nudgeTimer < 12)
							{
								nudgeTimer++;
							}

							if (sparkSprite.animIndex != 0)
							{
								sparkSprite.setAnimation(0, false);
							}

							sparkSprite.visible = true;
							sparkSprite.animate();
							sparkSprite.forcedDirection = Enemy.sparkOffset < 0 ? 1 : 3;
							sparkSprite.paint(playerCar.x + viewOffsetX - Enemy.sparkOffset,
								playerCar.y + viewOffsetY - 12);

							Enemy.sparkOffset = 0;
							sparkSprite.visible = false;
						}

						Enemy.sparkTimer--;
					}
				}
			}

			// pickupFlash runs 4, 3, 2, 1, 0 after being set to 5, so estep runs 1 to 5. Example:
			// pickupDy -20 at estep 3 draws 60 pixels above pickupY, and the row argument estep *
			// 3 shrinks the sprite as if it moves away.
			pickupFlash--;

			if (pickupFlash > -1)
			{
				int estep = 5 - pickupFlash;

				int flashX = pickupX + estep * pickupDx;
				int flashY = pickupY + estep * pickupDy;

				drawObject(GMIDlet.g, pickupKind, estep * 3, flashX, flashY, 0, 0);
			}

			// The intro dash animation stays on screen until the race becomes drivable.
			if (!drivable)
			{
				dashSprite.paint(0, 0);
			}

			// The HUD is a black top bar with a rounded mirror frame in the middle.
			if (hudVisible)
			{
				GMIDlet.g.setClip(0, 0, viewWidth, viewHeight + clipExtra);
				GMIDlet.g.setColor(0);
				GMIDlet.g.fillRect(0, 0, viewWidth, 32);
				GMIDlet.g.setColor(16777215);
				GMIDlet.g.drawRoundRect(MainCanvas.centerX - 50, 0, 100, 30, 10, 10);

				// Rival cars close behind are shown in the mirror.
				for (int i = 0; i < rivals.length; i++)
				{
					int dist;

					// A rival 17 to 99 positions behind the last track position and within
					// visionRange sideways is drawn inside the mirror frame's clip.
					if ((dist = tileDistance(rivals[i].tile, lastTrackPos, viewDistance >> 1)) < -16 && dist > -100
							&& rivals[i].lateralPos < visionRange + rivals[i].getBoundLeft()
							&& rivals[i].lateralPos > -visionRange + rivals[i].getBoundRight())
					{
						GMIDlet.g.setClip(MainCanvas.centerX - 50 + 3, 3, 97, 27);
						rivals[i].paint(0, 0);
					}
				}

				if (bustedTimer > 0)
				{
					try
					{
						GMIDlet.g.drawImage(policeImage, MainCanvas.centerX + 3, 27, 33);
					}
					catch (Exception e)
					{
						SysUtil.log.println("Exception ::::::::::::::::::::>> for Drawing policeCarImage at Game->paint()");
					}
				}

				GMIDlet.g.setClip(0, 0, viewWidth, viewHeight + clipExtra);
				// Image 7 is a 4-frame strip: frame 0 shows the boost stock and, in career mode,
				// frame 1 shows the kind-0 pickup count at the right.
				GMIDlet.drawTileImage(7, 10, 2, 4, 1, 0, 0);
				GMIDlet.drawNums(32, pickupCounts[1], 2, 28, 2 + GMIDlet.getImageHeight(7), 0, true, false);

				if (MainCanvas.careerMode)
				{
					GMIDlet.drawTileImage(7, viewWidth - 10 - GMIDlet.getImageWidth(7) / 4, 2, 4, 1, 1, 0);
					GMIDlet.drawNums(32, pickupCounts[0], 2, viewWidth - 10, 2 + GMIDlet.getImageHeight(7), 0, true, false);
				}

				// Minimap followed by a lap counter as current / total. The shown lap is one-based
				// and capped at lapCount; glyph 11 of the digit image is the separator.
				int mapX = 5 - bounds[0];

				drawPath(mapX, 37 - bounds[1], 16580348, true);

				GMIDlet.drawNums(32, playerCar.lap > lapCount ? lapCount : playerCar.lap + 1, 2,
						5 + mapX + bounds[2] + 2 * GMIDlet.getImageWidth(32) / 12, 34, 0, false, false);
				GMIDlet.drawNums(32, 11, 2, 5 + mapX + bounds[2] + 3 * GMIDlet.getImageWidth(32) / 12, 34, 0, false, true);
				GMIDlet.drawNums(32, lapCount, 2, 5 + mapX + bounds[2] + (lapCount < 10 ? 4 : 5) * GMIDlet.getImageWidth(32) / 12, 34,
						0, false, false);

				int unitImage = 17;
				// Displayed speed is the internal speed times the car's speed factor over 10.
				int speed = playerCar.speed * Enemy.speedFactors[MainCanvas.selectedCar] / 10;

				// First HUD frame: the reference speed comes from the selected car's own stat
				// rather than from the current speed.
				if (this.referenceSpeed == 0)
				{
					int stat = scaledStat(0, MainCanvas.selectedCar, false);

					speed = stat * Enemy.speedFactors[MainCanvas.selectedCar] / 10;
					this.referenceSpeed = speed;
				}

				// Outside career mode, for cars other than 0, the gap between car 0's speed stat
				// and the selected car's stat is subtracted before display. At exactly
				// defaultTopSpeed the display shows the car's stat plus 15 percent instead.
				if (!MainCanvas.careerMode && MainCanvas.selectedCar != 0 && playerCar.speed > 0)
				{
					int diff = MainCanvas.carStats[0] - MainCanvas.carStats[0 + 2 * MainCanvas.selectedCar];

					if (playerCar.speed - diff > 0)
					{
						speed = (playerCar.speed - diff) * Enemy.speedFactors[MainCanvas.selectedCar] / 10;
					}

					if (playerCar.speed == defaultTopSpeed)
					{
						int stat = scaledStat(0, MainCanvas.selectedCar, false);
						int boosted = stat + stat * 15 / 100;

						speed = boosted * Enemy.speedFactors[MainCanvas.selectedCar] / 10;
					}
				}

				// Miles per hour.
				if (GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER) != 0)
				{
					// Image 18 replaces image 17 as the unit, and the value is divided by 1.609:
					// 160 becomes 160000 / 1609 = 99.
					unitImage = 18;
					speed = speed * 1000 / 1609;
				}

				// A shown speed well below the reference brings the bust closer by 3 per frame,
				// and driving clearly faster eases it by 1.
				if (bustedTimer > 0 && speed < this.referenceSpeed - 10)
				{
					bustedTimer += 3;
				}
				else if (bustedTimer > 0 && speed >= this.referenceSpeed + 10)
				{
					bustedTimer--;
				}

				GMIDlet.g.setClip(0, 0, viewWidth, viewHeight + clipExtra);
				GMIDlet.drawNums(32, speed, 3, viewWidth - 2 - GMIDlet.getImageWidth(unitImage) - 2, 34, 0, true, false);
				GMIDlet.drawImage(unitImage, viewWidth - 2 - GMIDlet.getImageWidth(unitImage), 36, 20);

				// Tracks above 2 get the wheel-damage and fuel gauges, matching applyDamage and
				// fuel use, which also skip tracks 0 to 2.
				if (MainCanvas.currentTrack > 2)
				{
					GMIDlet.g.setColor(0);
					GMIDlet.g.fillRect(9, viewHeight - 40, 9, 2);
					GMIDlet.g.fillRect(9, viewHeight - 25, 9, 2);
					GMIDlet.g.fillRect(12, viewHeight - 41, 2, 19);
					GMIDlet.g.fillRect(9, viewHeight - 34, 8, 5);

					boolean warned = false;

					// Each wheel is coloured by health band: below 20 it shows a warning, and a
					// blinking warning text is drawn once per frame for the first such wheel;
					// below 50 it uses a second colour, and otherwise a third.
					for (int i = 0; i < 4; i++)
					{
						if (carDamage[i] < 20)
						{
							GMIDlet.g.setColor(15998508);

							// The warning text switches to a different message once the wheel is
							// at 0.
							if (!warned && frameCount % 10 < 5)
							{
								warned = true;

								if (carDamage[i] <= 0)
								{
									TextRenderer.drawString(0, MainCanvas.menuStrings[60], 2, viewHeight - 42, 36);
								}
								else
								{
									TextRenderer.drawString(0, MainCanvas.menuStrings[13], 2, viewHeight - 42, 36);
								}
							}
						}
						else if (carDamage[i] < 50)
						{
							GMIDlet.g.setColor(16032032);
						}
						else
						{
							GMIDlet.g.setColor(65280);
						}

						// Wheels 0 and 1 form the top row and 2 and 3 the lower row; odd indices
						// sit 13 pixels to the right.
						int wheelX = (i & 1) * 13;
						int wheelY = i > 1 ? 15 : 0;

						GMIDlet.g.fillRect(5 + wheelX, viewHeight + wheelY - 42, 3, 6);
						GMIDlet.g.setColor(0);
						GMIDlet.g.drawRect(5 + wheelX - 1, viewHeight + wheelY - 42 - 1, 4, 7);
					}

					// fuelGap is 29 minus the fuel scaled to 28 pixels in 16.16 fixed point.
					// Example: fuel 50 gives (50 << 16) / 100 = 32768, times 28 then >> 16 = 14,
					// so the gap is 15 and the bar is 13 pixels wide.
					int fuelGap = 29 - ((playerCar.fuel << 16) / 100 * 28 >> 16);

					GMIDlet.g.setColor(0);
					GMIDlet.g.fillRect(14, viewHeight - 14, 29, 4);

					// A gap of 20 or less means fuel of 33 or more: fuel 33 gives 9 pixels and a
					// gap of 20, while fuel 32 gives a gap of 21 and starts the blinking warning.
					if (fuelGap <= 20 && playerCar.fuel > 0)
					{
						if (fuelGap > 15)
						{
							GMIDlet.g.setColor(16032032);
						}
						else
						{
							GMIDlet.g.setColor(65280);
						}
					}
					else if (frameCount % 10 < 5)
					{
						// The warning text switches once the fuel reaches 0.
						GMIDlet.g.setColor(15998508);

						if (playerCar.fuel <= 0)
						{
							TextRenderer.drawString(0, MainCanvas.menuStrings[59], 2, viewHeight - 42 - 15, 36);
						}
						else
						{
							TextRenderer.drawString(0, MainCanvas.menuStrings[12], 2, viewHeight - 42 - 15, 36);
						}
					}
					else
					{
						GMIDlet.g.setColor(0);
					}

					GMIDlet.g.fillRect(15, viewHeight - 14 + 1, 28 - fuelGap, 2);
					GMIDlet.g.fillRect(5, viewHeight - 16, 7, 7);
					GMIDlet.drawImage(20, 4, viewHeight - 17, 20);
				}

				// In career mode, money is drawn with nine digits next to the dollar icon at the
				// bottom right.
				if (MainCanvas.careerMode)
				{
					GMIDlet.drawNums(32, pickupCounts[2], 9, viewWidth - 2 - dollarImage.getWidth(), viewHeight - 9 - GMIDlet.getImageHeight(32), 2,
							false, false);
					GMIDlet.g.drawImage(dollarImage, viewWidth - dollarImage.getWidth() - 2, viewHeight - 9 - GMIDlet.getImageHeight(32) - 1, 20);
				}

				if (activeAbilities[4])
				{
					// The gauge height is boostGauge scaled to 32 pixels: 50 gives 16.
					int gauge = ((boostGauge << 16) / 100 * 32) >> 16;

					GMIDlet.g.setColor(0);
					GMIDlet.g.fillRect(playerCar.x + viewOffsetX + playerCar.getBoundRight() - playerCar.getBoundLeft() - 1 + 0, viewHeight - 42 - 1, 4, 34);
					GMIDlet.g.setColor(65280);
					GMIDlet.g.fillRect(playerCar.x + viewOffsetX + playerCar.getBoundRight() - playerCar.getBoundLeft() + 0, viewHeight - 42 + 32 - gauge, 2, gauge);
				}

				// The off-road warning blinks, using skidMode as the frame of the 8-frame strip in
				// image 42.
				if (skidMode >= 0 && frameCount % 10 < 5)
				{
					int imageHeight = GMIDlet.getImageHeight(42);
					GMIDlet.drawTileImage(42, (viewWidth - imageHeight) / 2, playerCar.y + viewOffsetY - 34 - imageHeight - 2, 8, 1, skidMode, 0);
				}

				if (markerSprite != null && markerSprite.animIndex != -1)
				{
					markerSprite.paint(viewWidth / 2, playerCar.y + viewOffsetY - 34 + markerSprite.getBoundTop() - 4);
					markerSprite.animate();
				}

				if (message != null)
				{
					// The message kind from showMessage chooses the layout. Kinds 0 and 1 blink at
					// the centre, 5 and 6 draw the dollar icon about 4 pixels per character after
					// the text, 11 wraps text wider than the screen, and the rest float upward by
					// their age in ticks.
					switch (messageParams[5])
					{
						case 0:
						case 1:
							if (frameCount % 10 < 5)
							{
								TextRenderer.drawString(0, message, viewWidth >> 1, viewHeight >> 1, 17);
							}
							break;

						case 5:
						case 6:
							TextRenderer.drawString(0, message, messageParams[0], messageParams[1] - messageParams[2], 3);
							GMIDlet.g.drawImage(dollarImage, messageParams[0] + message.length() * 4, messageParams[1] + 2 - messageParams[2], 6);
							break;

						case 11:
							if (TextRenderer.getWidth(0, message) > MainCanvas.screenWidth)
							{
								String[] lines = MenuScreen.wrapText(message, MainCanvas.screenWidth, 0);

								for (int i = 0; i < lines.length; i++)
								{
									TextRenderer.drawString(0, lines[i], viewWidth >> 1, (viewHeight >> 1) + i * TextRenderer.getLineHeight(0), 17);
								}
								break;
							}

							TextRenderer.drawString(0, message, viewWidth >> 1, viewHeight >> 1, 17);
							break;

						default:
							TextRenderer.drawString(0, message, messageParams[0], messageParams[1] - messageParams[2], 17);
							break;
					}
				}
			}

			if (hintLines != null)
			{
				int hy = 94;

				boolean showHint = false;

				// The do-while(false) acts as a breakable block: the hint is kept only while no
				// message box is open and hintUntil has not passed, otherwise hintLines is dropped
				// for good.
				do
				{
					if (messageLines == null && frameCount <= hintUntil)
					{
						showHint = true;
						break;
					}

					hintLines = null;
				}
				while (false);

				if (showHint)
				{
					int delta = 0;

					delta = TextRenderer.getLineHeight(messageFont) + 2;

					for (int i = 0; i < hintLines.length; i++)
					{
						TextRenderer.drawString(messageFont, hintLines[i], viewWidth >> 1, hy, 0x21);
						hy += delta;
					}
				}
			}
		}

		if (messageLines != null)
		{
			// The box is drawn in panel coordinates, moving the translation from wherever it
			// currently is.
			GMIDlet.g.translate(panelX - GMIDlet.g.getTranslateX(), panelY - GMIDlet.g.getTranslateY());

			int totalLines;

			// At most 4 lines show, fewer on the last page.
			totalLines = Math.min(messageLines.length - messageScroll, 4);

			// The height is computed on first use, and any hint is dropped as the box opens.
			if (messageHeight < 0)
			{
				messageHeight = (TextRenderer.getLineHeight(2) + 2) * 6;

				if (hintLines != null)
				{
					hintLines = null;
				}
			}

			// The box is anchored to the bottom of the view, with a road-line strip drawn along
			// its top edge.
			int messageY = viewHeight - messageHeight;
			int textY = messageY + 2;

			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, messageY, viewWidth, messageHeight);

			drawRoadLine(messageY);
			GMIDlet.g.setClip(0, messageY, viewWidth, messageHeight);

			for (int line = messageScroll; line < messageScroll + totalLines; line++)
			{
				TextRenderer.drawString(2, messageLines[line], 5, textY, 0x14);

				textY += TextRenderer.getLineHeight(2) + 2;
			}

			int arrowHalf = GMIDlet.getImageWidth(31) / 2;
			int arrowX = viewWidth / 2 - arrowHalf;

			// Up and down arrows appear when earlier or later pages exist.
			if(messageScroll > 0)
				GMIDlet.drawTileImage(31, arrowX - 1, messageY + messageHeight - arrowHalf - 1, 1, 2, 0, 0);
			if(messageScroll < messageLines.length - 4)
				GMIDlet.drawTileImage(31, arrowX + arrowHalf + 1, messageY + messageHeight - arrowHalf - 1, 1, 2, 0, 1);
		}

		// The Pause label sits in the bottom-right corner whenever the race is not paused.
		if(!pausedFlag)
			TextRenderer.drawString(2, "Pause", MainCanvas.screenWidth - 2, MainCanvas.screenHeight + 2, 0x28);

		GMIDlet.g.setColor(0);
		GMIDlet.g.fillRect(0, viewHeight, 0, 1);
	}

	private final void drawBackground()
	{
		// During the special animations 21 and up, the horizon drops by a quarter of the car's
		// bound bottom.
		int cameraOffset = 0;

		if (playerCar.animIndex >= 21)
		{
			cameraOffset = 0 + playerCar.getBoundBottom() / 4;
		}

		GMIDlet.g.setColor(skyColor);
		GMIDlet.g.fillRect(0, 0, viewWidth, horizonY + cameraOffset);
		GMIDlet.g.setColor(roadColor);
		GMIDlet.g.fillRect(0, horizonY + cameraOffset, viewWidth, viewHeight - horizonY + cameraOffset);

		int v2;
		int idx3;

		// The backdrop scrolls at a quarter of the player's x and wraps by whole tiles. Example:
		// tile width 100 and x 600 give v2 = -150; subtracting -150 / 100 * 100 = -100 leaves -50,
		// so tiles are drawn at -50, 50 and 150.
		v2 = -playerCar.x / 4;

		idx3 = v2;

		if (v2 <= 0)
		{
			if (v2 < -bgTileWidth)
			{
				idx3 -= v2 / bgTileWidth * bgTileWidth;
			}

			GMIDlet.drawImage(12, idx3, horizonY + cameraOffset, 36);

			if (idx3 + bgTileWidth < viewWidth)
			{
				GMIDlet.drawImage(12, idx3 + bgTileWidth, horizonY + cameraOffset, 36);
				GMIDlet.drawImage(12, idx3 + (bgTileWidth << 1), horizonY + cameraOffset, 36);
				return;
			}
		}
		else if (v2 > 0)
		{
			// For positive scroll the same wrap applies, and tiles are drawn one tile to the left
			// of idx3, at idx3 and to its right.
			if (v2 > bgTileWidth)
			{
				idx3 -= v2 / bgTileWidth * bgTileWidth;
			}

			GMIDlet.drawImage(12, idx3 - bgTileWidth, horizonY + cameraOffset, 36);

			if (idx3 < viewWidth)
			{
				GMIDlet.drawImage(12, idx3, horizonY + cameraOffset, 36);
				GMIDlet.drawImage(12, idx3 + bgTileWidth, horizonY + cameraOffset, 36);
			}
		}
	}

	/**
	 * Projects the track ahead onto rowCount screen rows. It fills rowX, rowY, rowFlags and the
	 * row object arrays that paintRace and handleObjects read, and it must run after trackPos and
	 * cameraBase are current.
	 */
	private void updateTrack()
	{
		// ta walks the far position of each row, tb accumulates the curve-bent centre starting at
		// cameraBase, and td moves up the screen from the bottom.
		int ta = trackPos;
		int tb = cameraBase;
		int td = viewHeight;

		// The player's distance from the road centre, limited to 60, is spread over the rows: row
		// 0 gets none, and row 20 of 40 with a distance of 60 gets 30.
		int cameraTurnDelta = playerCar.x - cameraBase;

		if (cameraTurnDelta < -60)
		{
			cameraTurnDelta = -60;
		}
		else if (cameraTurnDelta > 60)
		{
			cameraTurnDelta = 60;
		}

		for (int i = 0; i < rowCount; i++)
		{
			int tk = tb;
			int tl = (i * cameraTurnDelta) / rowCount;
			int tc;

			tc = ta;
			// Each row sums the curve and slope between the previous row's distance and its own
			// segmentBounds distance.
			ta = trackPos + segmentBounds[i];

			int rt = tc;

			int curveSum = 0;
			int slopeSum = 0;

			// When the row range crosses the lap end and started in the second half of the lap,
			// the range is summed to the end, then from 0 up to the wrapped end.
			if (ta >= segmentCount)
			{
				if (tc > segmentCount / 2)
				{
					for (int k = tc; k < segmentCount; k++)
					{
						curveSum += curveData[k];
						slopeSum += slopeData[k];
					}

					rt = 0;
				}

				ta -= segmentCount;
			}

			for (int j = rt; j < ta; j++)
			{
				curveSum += curveData[j];
				slopeSum += slopeData[j];
			}

			short w = segmentWeights[i];

			// Curve and slope are damped by depth: a curve sum of 3 adds 384 / 128 = 3 at the
			// nearest row, but 384 / 186 = 2 at the farthest.
			tb += (curveSum << 7) / w;
			int slope = (slopeSum << 7) / (w - 16);

			// The new centre is averaged with last tick's value, so a row moving from 100 to 120
			// shows 110 this tick.
			rowX[i] += tk + tl;
			rowX[i] >>= 1;

			// Each row sits 2 pixels above the previous one. A slope from -2 to 2 adds directly,
			// any larger slope adds only 1 in its direction, and row 0 never tilts.
			td -= 2;

			if (slope < -2)
			{
				slope = -1;
			}
			else if (slope > 2)
			{
				slope = 1;
			}

			if (i == 0)
			{
				slope = 0;
			}

			td += slope;
			rowY[i] = td;

			// Flags and object slots are cleared here so the passes below can refill them.
			rowFlags[i] = 0;
			rowObjectMask[i] = 0;
			rowObjectOffset[i] = 0;
		}

		// A raised stretch flags every row it covers from start up to end in 5-position steps; an
		// open-ended stretch reaches 110 ahead.
		if (hazardActive || hazardEnd > -1)
		{
			int end, start;

			end = hazardEnd;
			start = hazardStart;

			if (hazardEnd < 0)
			{
				end = 110;
			}

			// For a start behind the car, the first sample is moved to the first point of its
			// 5-step grid at or past the car. Example: hazardStart -7 gives 5 - 7 = -2, which
			// becomes 3, and hazardPhase (3 + 7) / 5 = 2.
			if (hazardStart < 0)
			{
				// Snap to the 5-step grid.
				start = (-hazardStart / 5) * 5;
				start += hazardStart;

				if (start < 0)
				{
					start += 5;
				}
			}

			hazardPhase = (start - hazardStart) / 5;

			// The raise shrinks with depth: with roadPixelRows 40, skew is 80, and row 5 gets 80 -
			// 20 = 60 pixels.
			int skew = roadPixelRows << 1;
			byte index = -1;
			int count = 0;

			for (int i = start; i < end; i += 5)
			{
				byte newindex;

				// Counting the distinct rows hit, added to the grid phase, fixes the colour parity
				// of the nearest raised row.
				if ((newindex = segmentOf[i]) != index)
				{
					count++;
				}

				index = newindex;
				rowFlags[newindex] = (byte) (skew - (newindex << 2));
			}

			hazardPhase = (hazardPhase + count) & 1;
		}

		if (objectPositions != null)
		{
			int tm;

			// Resumes at the last object known not to be behind the car.
			for (tm = drawScanIndex; tm < objectCount; tm++)
			{
				if (objectPositions[tm] >= trackPos)
				{
					drawScanIndex = tm;
					break;
				}
			}

			// Objects up to 90 positions ahead are placed. If none remain this lap, the scan
			// restarts at object 0 with the window shifted back by a lap.
			int tmax = trackPos + 90;

			if (tm == objectCount)
			{
				tm = 0;
				tmax -= segmentCount;
				drawScanIndex = 0;
			}

			while (tm < objectCount)
			{
				if (objectPositions[tm] >= tmax)
				{
					return;
				}

				byte typecode;

				if ((typecode = objectKinds[tm]) < 0)
				{
					tm++;
					continue;
				}

				byte kind = objectTypes[typecode];
				int base = objectPositions[tm] - trackPos;

				// An object past the lap end is measured across the wrap. Example: segmentCount
				// 1000, trackPos 950 and an object at 20 give base 1000 - 950 + 20 = 70.
				if (base < 0)
				{
					base = segmentCount - trackPos + objectPositions[tm];
				}

				byte row = segmentOf[base];

				// Only drawable kinds (0 and up) get a row slot; a third object in one row
				// replaces the second.
				if (kind >= 0)
				{
					int mask, shift;

					mask = rowObjectMask[row];
					shift = 0;

					// Each row holds up to two objects, the second in the upper 16 bits.
					if (mask == 0)
					{
						// Stored 1-based so that 0 can mean an empty slot.
						rowObjectMask[row] = (short) (tm + 1);
					}
					else
					{
						shift = 16;
						rowObjectMask[row] = mask & 0x7fff | tm + 1 << 16;
					}

					// Rows past 12 span several positions, so the object's offset is interpolated.
					// Example: dx 10, span 5 and an object 2 past the previous row's distance give
					// 10 - 2 * 10 / 5 = 6.
					if (row > 12)
					{
						int span, offset, dx;

						// Interpolate between neighboring scanlines.
						dx = rowX[row - 1] - rowX[row];
						span = segmentBounds[row] - segmentBounds[row - 1];
						offset = dx - (base - segmentBounds[row - 1]) * dx / span;
						rowObjectOffset[row] |= ((short) offset & 0xffff) << shift;
					}
				}

				tm++;

				// When the window reaches past the lap end, the scan continues from object 0 with
				// the window shifted back by a lap.
				if (tm >= objectCount && tmax > segmentCount)
				{
					tm = 0;
					tmax -= segmentCount;
				}
			}
		}
	}

	/**
	 * Shrinks a size linearly with row depth, reaching 0 at row 48 when perspectiveScale is 256.
	 * Example: 100 at row 12 gives 100 - 19200 / 3 / 256 = 75; rows 0 and below return the size
	 * unchanged.
	 */
	public final int scaleByDepth(int i, int j)
	{
		if (j > 0)
		{
			return i - 16 * j * i / 3 / perspectiveScale;
		}

		return i;
	}

	private final void drawObject(Graphics g, int objectIndex, int row, int x, int y, int cullx, int cully)
	{
		int scale;
		byte[] spriteData;

		// objectIndex is an image index into objectSprites, objectImages and objectTypes.
		spriteData = objectSprites[objectIndex];

		// Sprite-frame objects are scaled by their row's distance: row 0 gives 80 + (7 + 12) * 1 =
		// 99, and row 10 gives 80 + 7 * 8 = 136.
		if (spriteData[3] < 0)
		{
			scale = (80 + (row < 6 ? 7 + (12 / (row + 1)) : 7) * segmentBounds[row]);

			MainCanvas.drawSpriteFrame(GMIDlet.g, spriteData[1], x, y, scale, cullx, cully);

			return;
		}

		int index, next;
		int t2, h;
		int ty, ny, mx, sx, sy;
		byte sy2;

		// For image objects, h picks the size record for this row and t2 the tenths toward the
		// next record. Example: 5 records at row 9 give h = 44 / 45 = 0 and t2 = 449 / 45 = 9, so
		// the size is 90 percent of the way to record 1.
		h = (row * (spriteData.length >> 2) - 1) / stepDivisor;
		t2 = (10 * row * (spriteData.length >> 2) - 1) / stepDivisor - h * 10;
		next = (h + 1) << 2;
		index = h << 2;

		sx = spriteData[index++] & 0xFF;
		sy = spriteData[index++] & 0xFF;
		mx = spriteData[index++] & 0xFF;
		sy2 = spriteData[index];

		if (next > 0)
		{
			// For the last record, the target size is half the current one; otherwise it is the
			// width and height bytes of the next record.
			if (next > spriteData.length - 5)
			{
				ny = mx >> 1;
				ty = sy2 >> 1;
			}
			else
			{
				next += 2;
				ny = spriteData[next++];
				ty = spriteData[next];
			}

			// Width and height are rounded to the nearest step between the two records, and the
			// image is anchored so its bottom sits at y.
			int dw = mx + ((ny - mx) * t2 + 5) / 10;
			int dh = sy2 + ((ty - sy2) * t2 + 5) / 10;

			// Outside career mode, images 0 and 2 are never drawn, and canHit ignores them too.
			if (!MainCanvas.careerMode && (objectIndex == 0 || objectIndex == 2))
			{
				return;
			}

			Sprite.drawScaled(g, objectImages[objectIndex], sx, sy, mx, sy2, dw, dh, x, y - dh);
			return;
		}

		if (!MainCanvas.careerMode && (objectIndex == 0 || objectIndex == 2))
			return;

		g.drawRegion(objectImages[objectIndex], sx, sy, mx, sy2, 0, x, y, 33);
	}

	/**
	 * Positions a resource stream at blob count of a pack laid out as a short blob count N, then N
	 * int sizes, then the blobs in order.
	 */
	public static void skipSegments(DataInputStream is, int count) throws IOException
	{
		int readPos;
		int pos;

		// pos is the target offset: the 2 + 4N header plus the sizes of the blobs before it.
		// readPos counts the header bytes already read. Example: N = 3, count 1 and size 100 give
		// pos 114 and readPos 6, so 108 bytes are skipped.
		pos = 2 + (is.readShort() * 4);
		readPos = 2;

		for (int i = 0; i < count; ++i)
		{
			readPos += 4;
			pos += is.readInt();
		}

		pos -= readPos;

		// skipBytes may skip fewer bytes than asked, so the loop repeats until the gap is closed.
		while (pos > 0)
		{
			pos -= is.skipBytes(pos);
		}
	}

	/**
	 * Loads everything a race needs, reporting progress as it goes, then calls resetRace and
	 * resume and locks the keys until tick reveals the race. Any exception inside the main try
	 * ends loading early, but the reset still runs on whatever has been loaded.
	 */
	public final void loadRace()
	{
		MainCanvas.resetLoadProgress();

		// The small icons are loaded once and kept in static fields for later races.
		if(dollarImage == null)
		{
			try
			{
				dollarImage = Image.createImage("/smallDollar.png");
			}
			catch(Exception ex)
			{SysUtil.log.println("EXCEPTION :: in loading smallDollar.png image file at Game->load()" + ex);}
		}

		if(policeImage == null)
		{
			try
			{
				policeImage = Image.createImage("/policecar.png");
			}
			catch(Exception ex)
			{SysUtil.log.println("EXCEPTION :: in loading policecar.png image file at Game->load()" + ex);}
		}

		try
		{
			GMIDlet.stopSound();

			flashTimer = 20;

			flashing = false;

			GMIDlet.imageCache[23] = null;

			GMIDlet.imageCache[10] = null;

			byte bgIndex = MainCanvas.trackBackground[MainCanvas.currentTrack];

			try
			{
				if(sirenImage == null)
				{
					sirenImage = Image.createImage("/siren.png");
				}
			}
			catch(Exception e)
			{
			}

			try
			{
				// The backdrop for this track group is loaded only when its cache slot is empty;
				// dispose clears the slot.
				if (GMIDlet.imageCache[12] == null)
				{
					GMIDlet.imageCache[12] = Image.createImage("/bg" + bgIndex + ".png");
				}
			}
			catch(Exception e)
			{
				SysUtil.log.println("Exception in loading bg" + bgIndex + ".png  Image at Game->load()" + e);
			}

			Thread.yield();

			canvas.advanceLoading(6);

			canvas.advanceLoading(6);

			DataInputStream is;

			is = MainCanvas.openLevelStream(MainCanvas.currentTrack);

			// Each track group fixes its sky and road colours; the three ints in the stream are
			// read and discarded.
			switch (MainCanvas.currentTrack)
			{
				case 0:
				case 1:
				case 5:
				case 7:
				case 0xB:
					skyColor = 13944241;
					is.readInt();
					is.readInt();
					roadColor = 13073476;
					is.readInt();
					break;

				case 2:
				case 3:
				case 6:
				case 8:
					skyColor = 7059430;
					is.readInt();
					is.readInt();
					roadColor = 8421439;
					is.readInt();
					break;

				case 4:
				case 9:
				case 10:
					skyColor = 593699;
					is.readInt();
					is.readInt();
					roadColor = 6654111;
					is.readInt();
					break;

				default:
					break;
			}

			canvas.advanceLoading(6);

			// Header: one skipped byte, then the player skin, the track index into /trx, the
			// object set index into /obj and the lap count.
			is.readByte();

			byte playerSkin = is.readByte();

			byte trackId = is.readByte();

			byte obj = is.readByte();

			lapCount = is.readByte();

			startDirection = MainCanvas.trackStartDirections[MainCanvas.currentTrack];

			short length;

			// Two length-prefixed data blocks follow.
			trackDataA = new byte[length = is.readShort()];

			is.readFully(trackDataA, 0, length);

			trackDataB = new byte[length = is.readShort()];

			is.readFully(trackDataB, 0, length);

			pitstopActive = false;

			// The ground colour also comes from the track group, and its stored int is discarded.
			switch (MainCanvas.currentTrack)
			{
				case 0:
				case 1:
				case 5:
				case 7:
				case 0xb:
					groundColor = 11430454;
					is.readInt();
					break;

				case 2:
				case 3:
				case 6:
				case 8:
					groundColor = 7038257;
					is.readInt();
					break;

				case 4:
				case 9:
				case 10:
					groundColor = 5665927;
					is.readInt();
					break;

				default:
					break;
			}

			curveOffset = is.readInt();

			canvas.advanceLoading(6);

			// Two length-prefixed script byte blocks follow.
			scriptLength = is.readShort();
			scriptBytes = new byte[scriptLength];
			is.readFully(scriptBytes);

			scriptBytes2 = new byte[is.readShort()];
			is.readFully(scriptBytes2);

			// -1 marks the cooldown as unset, so it falls back to 8 after the options are read.
			turnCooldown = -1;
			skidMode = -1;
			newCarIndex = -1;
			bannerMode = -1;

			bannerPhase = 3;
			bannerPeriod = 800;
			bannerCounter = -1;

			tintColor = 1052688;

			byte bonusType = -1;

			extraDataA = null;

			extraDataB = null;

			// Options are tagged records: a tag byte followed by its payload. Tags not listed read
			// no payload.
			int optionCount = is.readShort();

			while (--optionCount >= 0)
			{
				switch (is.readByte())
				{
					case 0:
						turnCooldown = is.readByte();
						break;

					case 1:
						newCarIndex = is.readByte();
						// A car index is kept only when it is beyond unlockedCars.
						if (newCarIndex <= MainCanvas.unlockedCars)
							newCarIndex = -1;
						break;

					case 2:
						bannerPhase = is.readByte();
						if (bannerPhase < 0)
						{
							bannerPhase = 3;
						}
						break;

					case 3:
						// The period is given in hundreds of ticks and forced positive.
						bannerPeriod = is.readByte() * 100;
						bannerPeriod = Math.abs(bannerPeriod);
						break;

					case 4:
						bannerMode = is.readByte();
						break;

					case 5:
						skidColorA = is.readInt();
						break;

					case 6:
						skidColorB = is.readInt();
						break;

					case 7:
						tintColor = is.readInt();
						break;

					case 12:
						bonusType = is.readByte();
						break;

					case 13:
						pendingCue = is.readByte();
						break;

					// Tag 14 carries a count of ints that are all skipped.
					case 14:
						short skipCount = is.readShort();

						for (int i = 0; i < skipCount; ++i)
						{
							is.readInt();
						}
						break;

					case 15:
						extraDataA = new byte[is.readShort()];
						is.readFully(extraDataA);
						break;

					case 16:
						extraDataB = new byte[is.readShort()];
						is.readFully(extraDataB);
						break;

					case 17:
						is.readByte();
						break;

					case 18:
						is.readByte();
						break;

					default:
						break;
				}
			}

			if (turnCooldown < 0)
			{
				turnCooldown = 8;
			}

			// The tint is split into its 8-bit red, green and blue channels.
			MainCanvas.tintR = (tintColor & 0xFF0000) >> 16;
			MainCanvas.tintG = (tintColor & 0xFF00) >> 8;
			MainCanvas.tintB = (tintColor & 0xFF);

			if (bannerMode > -1)
			{
				updateBanner();
			}

			canvas.advanceLoading(6);
			// The player car copies sprite type selectedCar + 6, uses skin 1 when playerSkin is
			// positive, and sets field [5] of every animation to 8, as is done for rivals.
			playerCar = new Enemy();
			playerCar.copyFrom(Sprite.spriteTypes[MainCanvas.selectedCar + 6]);

			playerCar.mode = (playerSkin > 0 ? 1 : 0);

			playerCar.instanceCount = 1;

			playerCar.setSkin(playerCar.mode);
			playerCar.homeX = (short) playerCar.x;
			playerCar.homeY = (short) playerCar.y;
			playerCar.visible = true;
			playerCar.activate();

			for(int i=0;i<playerCar.animations.length;i++)
				playerCar.animations[i][5]=8;

			playerCar.frameIndex = 0;
			playerCar.reset();
			// Left edge offsets are stored as positive distances, and the previous-edge copies
			// start equal to them.
			carRightEdge = playerCar.getBoundRight();
			carLeftEdge = -playerCar.getBoundLeft();
			prevLeftEdge = carLeftEdge;
			prevRightEdge = carRightEdge;

			canvas.advanceLoading(6);

			short rivalCount;

			// The level lists every car, including one record whose type matches the selected car;
			// that record gives up its starting spot but is not kept.
			rivalCount = is.readShort();
			rivals = new Enemy[rivalCount - 1];
			cars = new Enemy[rivalCount];

			int slot = -1;

			for (int w = 0; w < rivalCount; w++)
			{
				Enemy rival;

				rival = new Enemy();
				rival.load(is);

				if (rival.typeIndex == MainCanvas.selectedCar)
				{
					playerCar.typeIndex = rival.typeIndex;

					// The swap reads rivals[0], so the matching record must come after at least
					// one other car.
					if (playerCar.typeIndex > 0)
					{
						// The player takes the first rival's starting slot.
						playerCar.tile = rivals[0].tile;
						playerCar.subTilePos = rivals[0].subTilePos;
						playerCar.lateralPos = rivals[0].lateralPos;

						rivals[0].tile = rival.tile;
						rivals[0].subTilePos = rival.subTilePos;
						rivals[0].lateralPos = rival.lateralPos;
					}
				}
				else
				{
					++slot;
					rival.instanceCount = 1;
					rival.setSkin(rival.mode);
					rival.activate();
					rival.visible = true;
					// Each rival's y is fixed so that its bottom rests on the view bottom.
					rival.y = rival.homeY = (short) (viewHeight - rival.getBoundBottom());
					for(int j=0;j<rival.animations.length;j++)
						rival.animations[j][5]=8;
					rivals[slot] = rival;
					cars[slot] = rivals[slot];
				}
			}

			canvas.advanceLoading(6);

			// The player fills the last slot before the first sort.
			cars[rivals.length] = playerCar;
			sortRivals();

			// A trailing short is read and discarded.
			is.readShort();

			is.close();

			canvas.advanceLoading(6);

			// A bonus sprite is built only when level option 12 gave a positive type.
			if (bonusType > 0)
			{
				bonusSprite = new Sprite(Sprite.spriteTypes[bonusType]);
				bonusSprite.setSkin(-1);
				bonusSprite.activate();
				bonusSprite.visible = false;
				bonusSprite.setAnimation(0, false);
			}

			if (markerSprite == null)
			{
				markerSprite = new Sprite(Sprite.spriteTypes[18]);
				markerSprite.setSkin(-1);
				markerSprite.activate();
				markerSprite.visible = false;
			}
			// The marker starts each race hidden with no animation.
			markerSprite.animIndex = -1;

			canvas.advanceLoading(6);

			is = new DataInputStream(getClass().getResourceAsStream("/trx"));
			// The /trx pack holds one blob per track; trackId selects it, and stepLength sets the
			// minimap scale.
			skipSegments(is, trackId);
			stepLength = 2;
			MainCanvas.loadTrack(trackId, is);
			is.close();

			canvas.advanceLoading(6);

			// The /obj pack stores its arrays column by column: all high position bytes, all low
			// bytes, all image indices, then all offsets.
			skipSegments(is = new DataInputStream(getClass().getResourceAsStream("/obj")), obj);
			objectCount = is.readShort();
			if (objectCount > 0)
			{
				objectPositions = new short[objectCount * 1];
				objectKinds = new byte[objectCount * 1];
				objectOffsets = new short[objectCount * 1];

				for (int i = 0; i < objectCount; ++i)
				{
					objectPositions[i] = (short) (256 * is.readByte());
				}

				for (int i = 0; i < objectCount; ++i)
				{
					objectPositions[i] += is.readByte() & 0xFF;
				}

				for (int i = 0; i < objectCount; ++i)
				{
					objectKinds[i] = is.readByte();
				}

				for (int i = 0; i < objectCount; ++i)
				{
					objectOffsets[i] = is.readByte();
				}

				Thread.yield();
			}

			// Marks which image indices 0 to 6 the track uses, so loadObjects loads only those;
			// higher indices are never marked.
			long mask = 0L;

			for (int i = 0; i < objectKinds.length; ++i)
			{
				if ((mask & (1 << objectKinds[i])) == 0L && objectKinds[i] < 7)
				{
					mask |= 1 << objectKinds[i];
				}
			}

			is.close();

			canvas.advanceLoading(6);

			// Object images are loaded once per instance and kept for later races.
			if (objectImages == null) {
				is = new DataInputStream(getClass().getResourceAsStream("/ob"));
				loadObjects(is, mask);
				is.close();
			}

			// Offsets are doubled to screen scale.
			for (int i = 0; i < objectCount; ++i)
			{
				short offs = objectOffsets[i];

				objectOffsets[i] = (short) (offs * 2);
			}

			canvas.advanceLoading(6);
			canvas.advanceLoading(6);

			try
			{
				// The road texture is chosen by the same track groups as the colours.
				switch (MainCanvas.currentTrack)
				{
					case 0:
					case 1:
					case 5:
					case 7:
					case 0xB:
						GMIDlet.imageCache[11] = Image.createImage("/ro_0.png");
						break;

					case 2:
					case 3:
					case 6:
					case 8:
						GMIDlet.imageCache[11] = Image.createImage("/ro_1.png");
						break;

					case 4:
					case 9:
					case 10:
						GMIDlet.imageCache[11] = Image.createImage("/ro_2.png");
						break;

					default:
						break;
				}
			}
			catch(Exception e)
			{
				SysUtil.log.println("Exception in Loading Road Image at Game->load() for trackIndex "+ MainCanvas.currentTrack+"::"+e);
			}

			Thread.yield();

			canvas.advanceLoading(6);

			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
			}

			bgTileWidth = GMIDlet.getImageWidth(12);
			GMIDlet.getImageHeight(12);

			canvas.advanceLoading(6);

			// The road image's height sets the row arrays and the horizon. Example: roadWidth 200
			// gives visionRange = scaleByDepth(88, 1) = 88 - 1408 / 3 / 256 = 87.
			roadPixelRows = GMIDlet.getImageHeight(11) / 1;

			rowObjectMask = new int[roadPixelRows];
			rowObjectOffset = new int[roadPixelRows];

			horizonY = viewHeight - roadPixelRows + 1;
			perspectiveScale = 256;
			roadWidth = GMIDlet.getImageWidth(11) << 1;

			rowCount = roadPixelRows / 2;
			rowX = new int[rowCount];
			rowY = new int[rowCount];

			// rowFlags has one slot more than rowCount.
			rowFlags = new byte[rowCount + 1];

			visionRange = scaleByDepth((roadWidth >> 1) - 12, 1);

			// Scripts from /s are loaded once: each has a byte length that is halved into shorts,
			// plus 3 leading state slots.
			if(scriptTable == null)
			{
				is = new DataInputStream(getClass().getResourceAsStream("/s"));

				scriptTable = new short[is.readShort()][];
				scriptOwners = new Object[scriptTable.length];
				for(int i = 0; i < scriptTable.length; i++)
				{
					// [0] instruction pointer, [1] wait counter, [2] loop count.
					short[] script = new short[is.readShort() / 2 + 3];
					for(int j = 3; j < script.length; j++)
					{
						script[j] = is.readShort();
					}
					scriptTable[i] = script;
				}

				is.close();
			}

			canvas.advanceLoading(16);

			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
			}
		}
		catch (Exception e)
		{
		}

		// resetRace comes after loading because it reads rivals and scriptTable.
		resetRace();
		resume();
		canvas.repaint();

		frameCount = 0;
		hintUntil = -1;
		// Keys stay locked and the race hidden until tick's reveal on frame 2.
		keysLocked = true;
		cameraBase = 0;
		raceShown = false;
	}

	/**
	 * Paces frames to 70 ms from startTick. A tick that took 30 ms waits 40 more, and an overrun
	 * only yields.
	 */
	private void waitFrame(long startTick)
	{
		long delay;

		delay = startTick + 70L - SysUtil.currentTimeMillis();

		if (delay > 0L)
		{
			synchronized (this)
			{
				try
				{
					wait(delay);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		else
		{
			Thread.yield();
		}
	}

	/**
	 * Advances the race by one frame and returns whether the results screen has been set. Scripts
	 * run before updateTrack, and updateTrack before driving, so rows match trackPos. The repaint
	 * request comes before the track advance, so each drawn frame shows positions from before this
	 * tick's move.
	 */
	public final boolean tick()
	{
		// The flash lasts 20 ticks.
		if (flashing)
		{
			flashTimer--;
			if (flashTimer == 0)
			{
				flashTimer = 20;
				flashing = false;
			}
		}

		// On frame 2 the race is revealed: the loading screen is removed, rivals are placed, the
		// cue script is queued, keys are unlocked and pauseTotal restarts.
		if (!raceShown && frameCount > 1)
		{
			raceShown = true;
			carsShown = true;
			canvas.setScreen(null);
			hudVisible = false;
			Enemy.updateAll(rivals, true);
			if (pendingCue >= 0)
			{
				queueScript(pendingCue, null);
			}

			keysLocked = false;

			pauseTotal = SysUtil.currentTimeMillis();
		}

		long now;

		now = SysUtil.currentTimeMillis();
		nowMillis = (int) (now & 0x7FFFFFFF);

		++frameCount;

		// An open box that does not block scripts freezes the race: only paging is handled, then
		// the tick waits 70 ms and returns early.
		if (!inputBlocked && messageLines != null && !messageBlocking)
		{
			boolean exit;

			exit = false;

			pausedFlag = true;

			if (inputFlags != 0)
			{
				// Up goes back a page. Fire goes forward, or closes the box on the last page. Down
				// goes forward without closing. Fire and down wait for scrollReadyFrame.
				if ((inputFlags & 1) != 0)
				{
					if ((messageScroll -= 4) < 0)
					{
						messageScroll = 0;
					}
				}
				else if ((inputFlags & 0x10) != 0 && frameCount >= scrollReadyFrame)
				{
					if (messageScroll + 4 < messageLines.length)
						messageScroll += 4;
					else
						exit = true;
				}
				else if ((inputFlags & 2) != 0 && frameCount >= scrollReadyFrame && messageScroll + 4 < messageLines.length)
				{
					messageScroll += 4;
				}

				inputFlags = 0;
			}

			if (exit)
			{
				// Closing the intro box in career mode makes the race drivable and queues the cue
				// script.
				if (!drivable && MainCanvas.careerMode)
				{
					carsShown = true;
					drivable = true;
					if (pendingCue >= 0)
					{
						queueScript(pendingCue, null);
					}
				}

				messageLines = null;
				messageHeight = -1;
				messageIndex = -1;
				pausedFlag = false;
				messageScroll = 0;

				if (pauseStart > 0L)
				{
					pauseTotal += nowMillis - pauseStart;
					pauseStart = 0L;
				}
			}

			canvas.repaintNow();

			synchronized (this)
			{
				try
				{
					wait(70L);
				}
				catch (Exception e)
				{
				}
			}

			return screenSwitched;
		}

		if (pitstopActive)
		{
			// Pitstop input is taken only between the slides: fire ends state 2, any key ends
			// state 3, and fire ends state 4. All bits are then dropped.
			if (inputFlags != 0 && !pitstopDone && !pitstopEntering)
			{
				if (pitstopState == 2)
				{
					if ((inputFlags & 0x10) != 0)
					{
						pitstopDone = true;
					}
				}
				else if (pitstopState == 3)
				{
					pitstopDone = true;
				}
				else if (pitstopState == 4 && !pitstopEntering && (inputFlags & 0x10) != 0)
				{
					pausedFlag = false;
					pitstopDone = true;
				}

				inputFlags = 0;
			}

			updatePitstop();
			canvas.repaintNow();
		}
		else
		{
			// Scripts run when no box is open, or when the box is non-blocking.
			if ((messageLines == null || messageBlocking) && activeScripts > 0)
			{
				for (int i = 0; i < scriptTable.length; ++i)
				{
					runScript(i);
				}
			}

			updateTrack();

			if(!drivable)
			{
				dashSprite.animate();

				// Until the dash leaves animation 0, pauseTotal keeps restarting.
				if (dashSprite.animIndex == 0)
				{
					pauseTotal = SysUtil.currentTimeMillis();
				}
			}
			else
			{
				int anim;

				anim = 0;

				// nitroTimer and specialTimer stop at -1, while steerTimer and spinTimer keep
				// falling below 0.
				nitroTimer--;
				if (nitroTimer < 0)
				{
					nitroTimer = -1;
				}

				specialTimer--;
				if (specialTimer < 0)
				{
					specialTimer = -1;
				}

				steerTimer--;
				spinTimer--;

				if (damageCooldown > 0)
				{
					damageCooldown--;
				}

				if (boosting)
				{
					boostFrames--;

					// At the end of a boost, acceleration returns to base and targetSpeed is
					// capped at topSpeed.
					if (boostFrames <= 0)
					{
						boosting = false;
						accel = baseAccel;

						if (targetSpeed > topSpeed)
						{
							targetSpeed = topSpeed;
						}

						boostFrames = 0;
					}
					else
					{
						targetSpeed = boostSpeed;
					}
				}

				// Fire while the marker shows dismisses it and queues script 1; the tick returns
				// at once, skipping the rest of the frame and its wait.
				if (markerSprite != null && markerSprite.animIndex != -1 && (inputFlags & 0x10) != 0)
				{
					inputFlags = 0;
					markerSprite.animIndex = -1;
					markerSprite.visible = false;
					queueScript(1, null);

					return screenSwitched;
				}

				// With ability 1, up during specialTimer shows message 7 and starts a boost.
				if (activeAbilities[1] && specialTimer >= 0 && (inputFlags & 1) != 0)
				{
					specialTimer = -1;
					inputFlags = 0;

					message = showMessage(7, 3, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);
					startBoost();
				}

				// Ability 2 does the same with an inline boost. The else-if chain means only one
				// of abilities 2, 5, 3 and 4 acts per tick.
				if (activeAbilities[2] && (inputFlags & 1) != 0 && specialTimer >= 0)
				{
					specialTimer = -1;
					inputFlags = 0;

					message = showMessage(7, 3, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);

					targetSpeed = boostSpeed;
					boosting = true;
					boostFrames = 42;
					accel <<= 2;
				}
				else if (activeAbilities[5] && nitroTimer > 0)
				{
					int carDirection;

					// With ability 5 during nitro, steering in the heading that computeDirection
					// reports ends the nitro at once.
					if ((carDirection = playerCar.computeDirection()) == 1 && (inputFlags & 0x08) != 0)
					{
						message = showMessage(7, 3, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);
						nitroTimer = 0;
					}
					else if (carDirection == 3 && (inputFlags & 0x04) != 0)
					{
						message = showMessage(7, 3, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);
						nitroTimer = 0;
					}
				}
				else if (activeAbilities[3] && playerCar.speed > 32 && playerCar.animIndex % 4 == 0 && (inputFlags & 0x10) != 0)
				{
					// With ability 3, fire at speeds above 32 on an unturned frame starts
					// animation 21, or 22 while shifted, and damages all four wheels.
					playerCar.setAnimation(shifted ? 22 : 21, false);
					applyDamage(MainCanvas.damageAmounts[3], 15);
					inputFlags = 0;
				}
				else if (activeAbilities[4])
				{
					++boostGauge;

					if (boostGauge > 100)
					{
						boostGauge = 100;
					}
				}

				if (message != null)
				{
					messageParams[2]++;

					// A message dies once its age passes its lifetime, and messageParams is
					// replaced by a fresh zeroed array.
					if (messageParams[2] > messageParams[3])
					{
						messageParams = new int[6];
						message = null;
					}
				}

				// Releasing the steering keys while still moving sideways starts a drift in the
				// same direction for turnCooldown ticks.
				if (playerCar.speed != 0 && (inputFlags & (4 | 8)) == 0
						&& playerCar.dx != 0 && steerDir == 0)
				{
					if (playerCar.dx < 0)
					{
						steerTimer = turnCooldown;
						steerDir = -1;
					}
					else
					{
						steerTimer = turnCooldown;
						steerDir = +1;
					}
				}

				// Driving straight near the road center drops the accumulated drift.
				if (playerCar.speed > ((40 * topSpeed) / 100) && ((inputFlags & (4 | 8)) == 0)
						&& (playerCar.dx == 0)
						&& (playerCar.x + carRightEdge < cameraBase + visionRange)
						&& (playerCar.x - carLeftEdge > cameraBase - visionRange))
				{
					// This applies only above 40 percent of topSpeed, with no steering key held,
					// no sideways movement, and both edges within visionRange of the centre.
					playerCar.targetPos -= cameraDrift;
					cameraDrift = 0;
				}

				if ((inputFlags & 1) != 0)
				{
					// Up fires a stocked boost only when no boost runs and no special from ability
					// 1 or 2 is pending; while shifted it starts a 5-tick nitro instead.
					if (!boosting
							&& (!activeAbilities[1] && !activeAbilities[2] || specialTimer < 0))
					{
						if (shifted)
						{
							nitroTimer = 5;
						}
						else if (pickupCounts[1] > 0)
						{
							startBoost();

							pickupCounts[1]--;

							message = showMessage(1, 2, MainCanvas.centerX, MainCanvas.centerY);
						}
					}

					// Only the up bit is cleared, so each press fires once while other held keys
					// stay.
					inputFlags &= ~1;
				}

				if (playerCar.speed != 0 && (inputFlags & (4 | 8)) != 0 && nitroTimer < 0)
				{
					int speedIdx;
					int step;

					// The steering step comes from the speed band: speed 57 gives index 5 and step
					// 8. Speeds past the table, or negative ones, use the last entry.
					if ((speedIdx = playerCar.speed / 10) < 0 || speedIdx >= speedStepTable.length)
					{
						speedIdx = speedStepTable.length - 1;
					}

					step = speedStepTable[speedIdx];

					// During animations 21 and up the step is quartered; on turned frame 3 it
					// grows by 2.
					if (playerCar.animIndex >= 21)
					{
						step >>= 2;
					}
					else if (playerCar.animIndex % 4 == 3)
					{
						step += 2;
					}

					steerDir = 0;

					// Bit 8 is left. While off road to the right (skidMode 2) the step is
					// quadrupled to steer back, and while a spin runs with spinDir 0 or 1 the car
					// is moved by 0 instead.
					if ((inputFlags & (1 << 3)) != 0)
					{
						if (skidMode == 2)
						{
							step <<= 2;
						}

						if (spinTimer >= 0 && (spinTimer <= -1 || spinDir >= 0))
						{
							playerCar.moveBy(0, 0);
						}
						else
						{
							anim = steerCar(0, step, true);
						}
					}
					else if ((inputFlags & (1 << 2)) != 0)
					{
						// Bit 4 is right, handled the same way for skidMode 4 and a spin with
						// spinDir 0 or -1.
						if (skidMode == 4)
						{
							step <<= 2;
						}

						if ((spinTimer >= 0) && (spinTimer <= -1 || spinDir <= 0))
						{
							playerCar.moveBy(0, 0);
						}
						else
						{
							anim = steerCar(0, step, false);
						}
					}
				}
				else if (steerTimer > 0)
				{
					// With no keys held, the drift moves the car by the remaining ticks times the
					// direction: 8, 7, 6 and so on.
					playerCar.moveBy(steerTimer * steerDir, 0);
				}
				else
				{
					playerCar.moveBy(0, 0);
				}

				// An active nitro forces animation 3. When it reaches 0 with ability 0 on car 0,
				// shifted toggles, and entering the mode flips the forced heading and plays
				// animation 20.
				if (nitroTimer > 0)
				{
					anim = 3;
				}
				else if (nitroTimer == 0 && activeAbilities[0] && MainCanvas.selectedCar == 0 && !activeAbilities[5])
				{
					if (!shifted)
					{
						playerCar.forcedDirection = playerCar.computeDirection() == 1 ? 3 : 1;

						anim = 20;
					}

					shifted = !shifted;
				}

				int v;
				boolean fast = playerCar.animIndex % 4 == 3;

				// Without down held and before a bust, turned frame 3 aims at 75 percent of
				// topSpeed, and a running nitro aims at 75 percent (car 0) or 67 percent of the
				// current speed. Otherwise the car aims at topSpeed, and accel is cut back by 4 if
				// it is still raised. Holding down, or a bust above 100, aims at 0 and cancels any
				// boost.
				if ((inputFlags & 2) == 0 && bustedTimer <= 100)
				{
					if (fast)
					{
						targetSpeed = topSpeed - topSpeed / 4;
						if (nitroTimer > 0)
						{
							if (MainCanvas.selectedCar == 0)
								targetSpeed = playerCar.speed - playerCar.speed / 4;
							else
								targetSpeed = playerCar.speed - playerCar.speed / 3;
						}
					}
					else if (!boosting && accel != baseAccel)
					{
						accel >>= 2;
						targetSpeed = topSpeed;
					}
					else if (!boosting)
					{
						targetSpeed = topSpeed;
					}
				}
				else
				{
					targetSpeed = 0;
					boosting = false;
					boostFrames = 0;
				}

				// speedFine holds speed in sixteenths. Above the target it adds accel and clamps
				// to the target. Below it removes 2 units per tick above speed 40 and 1 unit
				// otherwise: speed 50 is 800, then 768, which is 48.
				v = targetSpeed - playerCar.speed;

				if (v > 0)
				{
					playerCar.speedFine += accel;
					playerCar.speed = playerCar.speedFine >> 4;

					if (playerCar.speed > targetSpeed)
					{
						playerCar.speed = targetSpeed;
						playerCar.speedFine = targetSpeed << 4;
					}
				}
				else if (v < 0)
				{
					if (playerCar.speed > 1)
					{
						playerCar.speedFine -= playerCar.speed > 40 ? 32 : 16;
						playerCar.speed = playerCar.speedFine >> 4;
					}
					else
					{
						playerCar.speedFine = 0;

						playerCar.speed = 0;
						playerCar.moveBy(0, 0);
					}
				}

				// A stopped car drops its script and shows its idle frame, 16 while shifted.
				if (playerCar.speed == 0)
				{
					playerCar.currentScript = null;
					playerCar.selectFrame(shifted ? 16 : 0, 0);
					targetSpeed = topSpeed;
				}
				else
				{
					// A turn queued by steerCar is applied once the car is back on its straight
					// frame.
					if (queuedHeading != -1)
					{
						anim = shifted ? 16 : 0;

						if (playerCar.animIndex == anim)
						{
							playerCar.moveBy(queuedSteer, 0);
							anim = queuedHeading;
							queuedHeading = -1;
						}
					}

					// Animation offsets stack on the steering base of 0 to 3: +16 while shifted,
					// +4 when braking, +12 when boosting, +8 when accelerating. Animation 20 is
					// held while shifted.
					if (shifted)
					{
						if (playerCar.animIndex == 20)
						{
							anim = 20;
						}
						else if (anim < 16)
						{
							if (playerCar.forcedDirection >= 0)
							{
								playerCar.forcedDirection = -1;
							}

							anim += 16;
						}
					}
					else if (v < 0 && (inputFlags & 2) != 0)
					{
						anim += 4;
					}
					else if (boosting)
					{
						anim += 12;
					}
					else if (v > 0)
					{
						anim += 8;
					}

					if (playerCar.animIndex != anim)
					{
						int current = playerCar.animIndex;

						// Changes within 3 frames step one frame at a time, and animations 20 and
						// up are left to finish.
						if (Math.abs(current - anim) <= 3)
						{
							if (current > anim)
							{
								anim = current - 1;
							}
							else
							{
								anim = current + 1;
							}
						}

						if (current < 20)
						{
							playerCar.setAnimation(anim, false);
						}
					}
					else if (queuedHeading != -1)
					{
						queuedHeading = -1;
					}
				}

				Enemy.updateAll(rivals, true);

				// skidMode is cleared every tick and set again below only while the car is off
				// road.
				skidMode = -1;

				// Leaving the road: spin out on hazards, otherwise damage the car.
				if (playerCar.speed > 0 && !pitstopActive
						&& ((playerCar.x > cameraBase + visionRange) || (playerCar.x < cameraBase - visionRange)))
				{
					byte damage = MainCanvas.damageAmounts[0];

					// Off road during a raised stretch spins the car back toward the centre for 8
					// ticks, with sparks on the road side, and removes an extra 3 speed units.
					if ((hazardActive && hazardStart < 0) || hazardEnd > 0)
					{
						steerTimer = 8;
						spinTimer = 8;
						spinDir = 1;
						steerDir = 1;

						if (Enemy.sparkTimer < 0)
						{
							Enemy.sparkTimer = 24;
						}

						Enemy.sparkOffset = 19;

						if (playerCar.lateralPos > 0)
						{
							steerDir = -1;
							Enemy.sparkOffset = -16;
							spinDir = -1;
						}

						playerCar.speedFine -= 48;
						playerCar.speed = playerCar.speedFine >> 4;

						if (playerCar.speed <= 0)
						{
							playerCar.speedFine = 0;
							playerCar.speed = 0;
							playerCar.x = cameraBase;
						}
					}
					else if (playerCar.x > cameraBase + visionRange)
					{
						// Off road elsewhere sets the warning for the side and damages all four
						// wheels.
						skidMode = 2;

						if (playerCar.x > cameraBase + visionRange)
						{
							applyDamage(damage, 15);
						}
						else
						{
							applyDamage(damage, 10);
						}
					}
					else
					{
						skidMode = 4;

						if (playerCar.x < cameraBase - visionRange)
						{
							applyDamage(damage, 15);
						}
						else
						{
							applyDamage(damage, 5);
						}
					}

					// Every off-road tick also removes 2 speed units; a car that stops is put back
					// on the road centre.
					playerCar.speedFine -= 32;
					playerCar.speed = playerCar.speedFine >> 4;

					if (playerCar.speed <= 0)
					{
						playerCar.speedFine = 0;
						playerCar.speed = 0;
						playerCar.x = cameraBase;
					}
				}
			}

			canvas.repaintNow();

			if (drivable && !pitstopActive)
			{
				// A one-time tutorial message on track 0 in career mode, on path segment 3 of the
				// first lap.
				if (MainCanvas.careerMode && MainCanvas.currentTrack == 0 && playerCar.pathIndex == 3 && playerCar.lap == 0)
				{
					message = showMessage(11, 1, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);
				}

				if (playerCar.speed > 0)
				{
					lastTrackPos = trackPos;
					// Example: trackPos 100 (fine 1600) at speed 40 gives 1640, which is position
					// 102, so the car advances 2.
					trackPosFine += playerCar.speed;

					int newPos;

					// Lap completed.
					if ((newPos = trackPosFine >> 4) >= segmentCount)
					{
						// The final-lap message shows on reaching lap lapCount - 1, and reaching
						// lapCount ends the race.
						playerCar.lap++;

						if(playerCar.lap == lapCount - 1)
						{
							message = showMessage(0, 1, MainCanvas.centerX, MainCanvas.centerY);
						}

						if (playerCar.lap >= lapCount)
						{
							endRace(true);
						}

						// At each lap end with no fuel or a dead wheel, the marker prompts for a
						// pitstop.
						if ((playerCar.fuel <= 0 || carDamage[0] <= 0 || carDamage[1] <= 0 || carDamage[2] <= 0 || carDamage[3] <= 0)
								&& markerSprite != null)
						{
							markerSprite.setAnimation(0, false);
							markerSprite.visible = true;
							markerSprite.animate();
						}

						// The position wraps into the new lap, and both object scans restart at 0.
						newPos -= segmentCount;

						objectScanIndex = 0;
						drawScanIndex = 0;
					}

					// Across a wrap only the positions up to the lap end are stepped. Example:
					// segmentCount 1000, trackPos 998 and new position 3 give 3 - 998 = -995,
					// which becomes 1000 - 998 = 2.
					int advance = newPos - trackPos;

					// On tracks above 2, fuel drops by one every fuelInterval ticks while moving.
					if (frameCount % MainCanvas.fuelInterval == 0 && MainCanvas.currentTrack > 2)
					{
						playerCar.fuel--;
					}

					if (playerCar.fuel <= 0)
					{
						playerCar.fuel = 0;

						// Running dry cuts top and boost speed by a third once, detected by
						// boostSpeed still equal to its default: 115 becomes 77 and 100 becomes
						// 67.
						if (boostSpeed == defaultTopSpeed)
						{
							boostSpeed -= boostSpeed / 3;
							topSpeed -= topSpeed / 3;
							targetSpeed = boostSpeed;

							if (playerCar.speed > boostSpeed)
							{
								playerCar.speed = boostSpeed;
							}
						}
					}

					if (advance < 0)
					{
						advance = segmentCount - lastTrackPos;
					}

					// For each position passed, the curve moves the road centre unless a spin
					// runs, and the object 9 positions ahead is tested.
					for (int i = 0; i < advance; ++i)
					{
						if (spinTimer < 0)
						{
							cameraDrift += curveData[(trackPos + i) % segmentCount];

							if (trackPos + i >= segmentCount)
							{
								cameraBase += curveData[trackPos + i - segmentCount];
							}
							else
							{
								cameraBase += curveData[trackPos + i];
							}
						}

						if (objectScanIndex >= 0 && objectScanIndex < objectPositions.length)
						{
							handleObjects(i + 1 + 8);
						}
					}

					// Hazard distances and ground bands slide toward the car by the same advance;
					// a band passing behind is recycled 120 ahead.
					hazardStart -= advance;
					hazardEnd -= advance;

					for(int i = 0; i < 5; i++)
					{
						stripeStart[i] -= advance;
						stripeEnd[i] -= advance;

						if(stripeEnd[i] < 0)
						{
							stripeStart[i] = stripeEnd[i] + 120;
							stripeEnd[i] = stripeStart[i] + 15;
						}
					}

					// The fractional part is dropped here: 1640 becomes position 102 and then
					// 1632.
					trackPos = newPos;
					trackPosFine = trackPos << 4;
				}

				sortRivals();

				// Collisions are skipped during animations 21 and up.
				if (playerCar.animIndex < 21)
				{
					Enemy otherCar;

					for (int i = 0; i < Enemy.visibleCount; ++i)
					{
						if ((otherCar = Enemy.visibleSprites[i]) != playerCar && playerCar.collidesWith(otherCar))
						{
							// Driving straight into a car that is changing lane pulls it into the
							// player's lane.
							if (playerCar.animIndex % 4 == 0 && otherCar.targetPos != otherCar.lateralPos)
							{
								otherCar.shiftPosition(playerCar.lateralPos - otherCar.lateralPos);
							}
							else if (playerCar.speed > otherCar.speed)
							{
								// A faster player shoves the other car into its lane and damages
								// wheels 2 and 3 when ahead on track, wheel 0 or 1 when behind,
								// then bounces away for 4 ticks with sparks on the contact side.
								otherCar.shiftPosition(playerCar.lateralPos - otherCar.lateralPos);

								if (tileDistance(playerCar.tile, otherCar.tile, viewDistance >> 1) > 0)
								{
									if (otherCar.x < playerCar.x)
									{
										applyDamage(MainCanvas.damageAmounts[2], 4);
									}
									else
									{
										applyDamage(MainCanvas.damageAmounts[2], 8);
									}
								}
								else if (otherCar.x < playerCar.x)
								{
									applyDamage(MainCanvas.damageAmounts[2], 1);
								}
								else
								{
									applyDamage(MainCanvas.damageAmounts[2], 2);
								}

								steerTimer = 4;
								steerDir = 1;

								if (Enemy.sparkTimer < 0)
								{
									Enemy.sparkTimer = 24;
								}

								Enemy.sparkOffset = 19;

								if (playerCar.lateralPos < otherCar.lateralPos)
								{
									steerDir = -1;
									Enemy.sparkOffset = -16;
								}
							}
							else if (playerCar.lateralPos > 0)
							{
								// A slower player pushes the other car 40 units away from its own
								// side of the road.
								otherCar.lateralPos -= 40;
								otherCar.targetPos -= 40;
							}
							else
							{
								otherCar.lateralPos += 40;
								otherCar.targetPos += 40;
							}
						}
					}
				}
			}

			if (bannerMode > -1)
			{
				updateBanner();
			}
		}

		waitFrame(now);

		return screenSwitched;
	}

	public final void dispose()
	{
		GMIDlet.imageCache[12] = null;

		GMIDlet.imageCache[13] = null;

		GMIDlet.imageCache[11] = null;

		if(rivals != null)
			for(int i = 0; i < rivals.length; i++)
			{
				rivals[i].release();
			}

		if(playerCar != null)
		{
			playerCar.release();
		}
		curveData = null;
		slopeData = null;
		objectKinds = null;
		objectOffsets = null;
		objectPositions = null;
		if (bonusSprite != null)
		{
			bonusSprite.release();
		}
		playerCar = null;
		rivals = null;
		Thread.yield();

		track = null;
	}

	/**
	 * Tests the next pending object, which must sit exactly wx positions ahead, applies its effect
	 * and moves the scan on. wx is both the distance ahead and the row used to start a pickup
	 * flash. Any other object position leaves the scan where it is.
	 */
	private void handleObjects(int wx)
	{
		byte type, kind;
		short opos;
		boolean picked;

		opos = objectPositions[objectScanIndex];

		if (trackPos + wx != opos)
		{
			return;
		}

		type = objectKinds[objectScanIndex];

		if (type >= 0)
		{
			kind = objectTypes[type];
		}
		else
		{
			kind = -1;
		}

		picked = false;

		// Kinds below 0 change the raised-stretch state, kinds 0 and up are hit-tested against the
		// player, and images already removed come through as kind -1 and do nothing.
		switch (kind)
		{
			// These kinds close the stretch 110 positions ahead.
			case -15:
			case -11:
				hazardActive = false;
				hazardEnd = 110;
				break;

			// -14 falls through to -10 with hazardFlip set; both open a stretch starting 110 ahead
			// with no end yet.
			case -14:
				hazardFlip = true;

			case -10:

				if (kind == -10)
				{
					hazardFlip = false;
				}

				hazardActive = true;
				hazardStart = 110;
				hazardEnd = -1;
				break;

			// A kind-0 pickup counts, is removed, and flies upward from its row.
			case 0:
				if (canHit(objectScanIndex, type, playerCar) && playerCar.animIndex < 21)
				{
					++pickupCounts[0];

					objectKinds[objectScanIndex] = -1;

					message = showMessage(4, 3, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);

					pickupDx = 0;
					pickupDy = -20;
					picked = true;
				}
				break;

			// Money pickup: +100, removed, and flies up.
			case 1:
				if (playerCar.animIndex < 21
						&& canHit(objectScanIndex, type, playerCar))
				{
					pickupCounts[2] += 100;

					objectKinds[objectScanIndex] = -1;

					message = showMessage(5, 3,
						playerCar.x + viewOffsetX,
						playerCar.y + viewOffsetY);

					pickupDx = 0;
					pickupDy = -20;
					picked = true;
				}
				break;

			// Obstacles: a full ability-4 gauge absorbs the hit and empties. Otherwise kind 3 cuts
			// speed by 60 percent and kind 2 is knocked away upward at double pace; both add 50 to
			// pickupCounts[2] and damage wheels 0 and 1.
			case 2:
			case 3:
				if (canHit(objectScanIndex, type, playerCar))
				{
					this.crashTimer = 1;

					if (activeAbilities[4] && boostGauge == 100)
					{
						boostGauge = 0;
						break;
					}

					if (playerCar.animIndex < 21)
					{
						if (kind == 3)
						{
							playerCar.speed -= (60 * playerCar.speed) / 100;
							playerCar.speedFine = playerCar.speed << 4;
						}

						pickupCounts[2] += 50;

						if (pickupCounts[2] < 0)
						{
							pickupCounts[2] = 0;
						}

						message = showMessage(6, 4, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);

						playerCar.moveBy(0, 0);

						if (kind == 2)
						{
							applyDamage(MainCanvas.damageAmounts[6], 3);
						}
						else
						{
							applyDamage(MainCanvas.damageAmounts[5], 3);
						}

						if(kind == 2)
						{
							objectKinds[objectScanIndex] = -1;
							pickupDx = 0;
							pickupDy = -40;
							picked = true;
						}
					}
				}

				break;

			// Side push: nitro runs 20 ticks unless the car is on its straight frame, ability 0
			// halves it at speed above 32, ability 4 cancels it, and a running push costs 10
			// percent of speed. Ability 1 also opens its special window.
			case 4:
				if (playerCar.animIndex < 21
						&& canHit(objectScanIndex, type, playerCar))
				{
					if(playerCar.animIndex % 4 != 0)
						nitroTimer = 20;
					else
						nitroTimer = -1;

					if (activeAbilities[1] && !shifted)
					{
						specialTimer = 20;
					}

					if (activeAbilities[0] && playerCar.speed > 32 && nitroTimer > 0)
					{
						nitroTimer /= 2;
					}
					else if (activeAbilities[4])
						nitroTimer = -1;

					if (playerCar.speed > 32 && nitroTimer > 0)
					{
						playerCar.speed -= (10 * playerCar.speed) / 100;
						playerCar.speedFine = playerCar.speed << 4;
					}
				}
				break;

			// Same as kind 4, without the ability-1 window and with a 20 percent speed cost.
			case 6:
				if (playerCar.animIndex < 21
						&& canHit(objectScanIndex, type, playerCar))
				{
					if(playerCar.animIndex % 4 != 0)
						nitroTimer = 20;
					else
						nitroTimer = -1;

					if (activeAbilities[0] && playerCar.speed > 32 && nitroTimer > 0)
					{
						nitroTimer /= 2;
					}
					else if (activeAbilities[4])
					{
						nitroTimer = -1;
					}

					if (playerCar.speed > 32 && nitroTimer > 0)
					{
						playerCar.speed -= (20 * playerCar.speed) / 100;
						playerCar.speedFine = playerCar.speed << 4;
					}
				}
				break;

			case 7:
				// Pitstop entry, once per lap.
				if (playerCar.pitLap != playerCar.lap && canHit(objectScanIndex, type, playerCar))
				{
					// Entering the pitstop stops the car and hands tick over to updatePitstop.
					enterPitstop();
				}
				break;

			// Adds 30 money and a boost; the object stays on the track.
			case 8:
				if (playerCar.animIndex < 21
						&& canHit(objectScanIndex, type, playerCar))
				{
					pickupCounts[2] += 30;

					message = showMessage(2, 3, playerCar.x
						+ viewOffsetX, playerCar.y + viewOffsetY);

					startBoost();
				}

				break;

			// Slows the car by half above speed 32, unless ability 2 turns the hit into a special
			// window or ability 4 ignores it.
			case 9:
				if (playerCar.animIndex < 21
						&& canHit(objectScanIndex, type, playerCar))
				{
					if (activeAbilities[2])
					{
						specialTimer = 20;
						break;
					}

					if (activeAbilities[4] || playerCar.speed <= 32)
					{
						break;
					}

					playerCar.speed -= (50 * playerCar.speed) / 100;
					playerCar.speedFine = playerCar.speed << 4;
				}
				break;

			// Adds one boost to the stock; the object is removed and flies up.
			case 10:
				if (playerCar.animIndex < 21
						&& canHit(objectScanIndex, type, playerCar))
				{
					++pickupCounts[1];

					objectKinds[objectScanIndex] = -1;

					message = showMessage(3, 3, playerCar.x
						+ viewOffsetX, playerCar.y + viewOffsetY);

					pickupDx = 0;
					pickupDy = -20;
					picked = true;
				}
				break;

			// Stops the car dead and damages wheels 0 and 1; it ignores the special animations.
			case 11:
				if (canHit(objectScanIndex, type, playerCar))
				{
					playerCar.speed = 0;

					playerCar.moveBy(0, 0);

					applyDamage(MainCanvas.damageAmounts[4], 3);
				}
				break;

			// Starts the jump animation with a boost and damages all four wheels.
			case 12:
				if (playerCar.animIndex < 21 && canHit(objectScanIndex, type, playerCar))
				{
					playerCar.setAnimation(shifted ? 22 : 21, false);

					startBoost();
					message = showMessage(9, 2, playerCar.x + viewOffsetX, playerCar.y + viewOffsetY);
					applyDamage(MainCanvas.damageAmounts[3], 15);
				}
				break;

			default:
				break;
		}

		// The flash starts at row wx and at the object's lateral place in that row.
		if (picked)
		{
			short offs = objectOffsets[objectScanIndex];

			pickupY = rowY[wx];
			pickupX = rowX[wx] + viewOffsetX + (short) rowObjectOffset[wx] + scaleByDepth(offs, wx);
			pickupFlash = 5;
			pickupKind = type;
		}

		++objectScanIndex;
	}

	/**
	 * Tests lateral overlap between the car and object oi drawn with image ot.
	 */
	public final boolean canHit(int oi, int ot, Enemy car)
	{
		short ox;
		byte[] spriteData;

		ox = objectOffsets[oi];

		// Sprite-frame objects test their frames in order: the first frame without [0] = 8, or
		// with a nonzero [7], means no hit, and the first frame whose [3] / 128 to [5] / 128 span
		// overlaps the car means a hit.
		if ((spriteData = objectSprites[ot])[3] == -1)
		{
			short[][] frames;
			int count;

			frames = MainCanvas.spriteFrames[spriteData[1]];
			count = frames.length;
			for (int e = 0; e < count; ++e)
			{
				short[] frame;
				int nl, nr;

				if ((frame = frames[e])[0] != 8)
				{
					return false;
				}

				nl = frame[3] / 128;
				nr = frame[5] / 128;

				if (frame.length > 7 && frame[7] != 0)
				{
					return false;
				}

				if ((car.lateralPos + prevRightEdge) > (ox + nl)
						&& (car.lateralPos - prevLeftEdge) < (ox + nr))
				{
					return true;
				}
			}

			return false;
		}

		int l;

		// Image objects are hit over their first record's width plus a third: 30 becomes 40,
		// covering ox to ox + l.
		l = objectSprites[ot][2] + objectSprites[ot][2] / 3;

		if (car.lateralPos + carRightEdge > ox
				&& car.lateralPos - carLeftEdge < ox + l)
		{
			if (!MainCanvas.careerMode && (ot == 0 || ot == 2))
				return false;

			return true;
		}

		return false;
	}

	/**
	 * Reads the /ob pack: a count, then a header per image, then image blobs. Only blobs for
	 * images marked in mask load a PNG (from /ob_i.png); the others are skipped by their length.
	 */
	private void loadObjects(DataInputStream dis, long mask) throws IOException
	{
		objectImages = new Image[dis.readShort()];
		objectTypes = new byte[objectImages.length];
		objectSprites = new byte[objectImages.length][];

		for (int i = 0; i < objectImages.length; ++i)
		{
			objectTypes[i] = dis.readByte();

			// 127 escapes to a sprite-frame object: the real kind and a frame index follow.
			if (objectTypes[i] == 127)
			{
				objectTypes[i] = dis.readByte();

				objectSprites[i] = new byte[4];
				objectSprites[i][3] = -1;
				objectSprites[i][1] = dis.readByte();
			}
			else if (objectTypes[i] >= 0)
			{
				// Image objects carry a record count, one ignored byte, then 4 bytes per record.
				objectSprites[i] = new byte[dis.readShort() * 4];
				dis.readByte();
				dis.readFully(objectSprites[i]);
			}
		}

		for (int i = 0; i < objectImages.length; ++i)
		{
			// The blob bytes are read and discarded, and the picture itself comes from a separate
			// PNG resource.
			if (objectTypes[i] >= 0 && objectSprites[i][3] > -1 && (mask & 1 << i) != 0L)
			{
				short length;

				if ((length = dis.readShort()) > 0)
				{
					dis.readFully(new byte[length]);

					try
					{
						objectImages[i] = Image.createImage("/ob_" + i + ".png");
					}
					catch (Exception e)
					{
						SysUtil.log.println("Exception in Loading ob_" + i + ".png at Game->readObjects()" + e);
					}

					try
					{
						Thread.sleep(50L);
					}
					catch (InterruptedException e)
					{
					}

					Thread.yield();
				}
			}
			else if (objectTypes[i] >= 0 && objectSprites[i][3] > -1)
			{
				dis.skipBytes(dis.readShort());
			}
		}
	}

	/**
	 * Maps a key to its inputFlags bit, either the navigation key or its numpad digit; any other
	 * key gives 0.
	 */
	private static int keyToBit(int key)
	{
		switch (key)
		{
			case GMIDlet.KEY_CENTER_SOFT:
			case ('5'):
				return (1 << 4);

			case GMIDlet.KEY_RIGHT_ARROW:
			case ('6'):
				return (1 << 2);

			case GMIDlet.KEY_LEFT_ARROW:
			case ('4'):
				return (1 << 3);

			case GMIDlet.KEY_DOWN_ARROW:
			case ('8'):
				return (1 << 1);

			case GMIDlet.KEY_UP_ARROW:
			case ('2'):
				return (1 << 0);

			default:
				return 0;
		}
	}

	public static final void load(DataInputStream is) throws IOException
	{
		// Without a stream, money, boosts and scores start empty. Otherwise fields are read in the
		// order saveState writes them.
		if (is == null)
		{
			MainCanvas.lastFrameTime = SysUtil.currentTimeMillis();
			carScores = new int[6];
			pickupCounts = new int[3];
			return;
		}
		MainCanvas.currentTrack = is.readByte();
		MainCanvas.lastFrameTime = is.readLong();
		MainCanvas.selectedCar = is.readByte();

		pickupCounts = new int[3];
		for (int i = 0; i < pickupCounts.length; i++)
		{
			pickupCounts[i] = is.readInt();
		}

		carScores = new int[6];
		for (int i = 0; i < 6; i++)
		{
			carScores[i] = is.readInt();
		}
	}

	public static final void saveState(DataOutputStream os) throws IOException
	{
		os.writeByte(MainCanvas.currentTrack);
		os.writeLong(MainCanvas.lastFrameTime);
		os.writeByte(MainCanvas.selectedCar);
		// The boost stock is set to 3 in memory and saved with that value.
		pickupCounts[1] = 3;
		for (int i = 0; i < pickupCounts.length; i++)
		{
			os.writeInt(pickupCounts[i]);
		}

		for (int i = 0; i < 6; i++)
		{
			os.writeInt(carScores[i]);
		}
	}

	/**
	 * Marks the dash animation as finished, which releases script op 5.
	 */
	public static void clearDash(Sprite sprite)
	{
		if (sprite == dashSprite)
		{
			dashSprite.animIndex = -1;
		}
	}

	private static void queueScript(int script, Object owner)
	{
		if (script < 0)
		{
			return;
		}
		// A script already running is not restarted, but activeScripts rises on every call.
		if (!isScriptRunning(scriptTable[script]))
		{
			scriptOwners[script] = owner;
			scriptTable[script][0] = 4;
			scriptTable[script][2] = 0;
			scriptTable[script][1] = 0;
		}

		++activeScripts;
	}

	private static boolean isScriptRunning(short[] stack)
	{
		if (stack != null && stack[0] > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs one script's instructions for this tick. Each instruction is an opcode, a wait count
	 * and its arguments. The loop stops when the wait counter has not yet counted down to -1, so a
	 * wait of 0 runs the next instruction in the same tick and a wait of 2 idles two ticks. op 10
	 * can also hold the loop.
	 */
	private void runScript(int script)
	{
		short[] scriptData;

		if ((scriptData = scriptTable[script]) == null)
		{
			return;
		}

		if (scriptData[0] <= 0)
		{
			return;
		}

		scriptHold = false;

		while (--scriptData[1] == -1 && !scriptHold)
		{
			// Continuing a script closes its non-blocking message and ends that pause.
			if (messageBlocking)
			{
				messageLines = null;
				messageBlocking = false;

				if (pauseStart > 0L)
				{
					pauseTotal += nowMillis - pauseStart;
					pauseStart = 0L;
				}
			}

			if (scriptData[0] == scriptData.length)
			{
				// At the end of a script the loop count rises. A positive limit stops the script
				// after that many runs, and a limit of 0 or less repeats it forever. A script
				// named by cueWaitA or cueWaitB ends the race when it finishes.
				if (++scriptData[2] >= scriptData[3] && scriptData[3] > 0)
				{
					--activeScripts;

					scriptData[0] = 0;

					if (script == cueWaitA || script == cueWaitB)
					{
						boolean sameA;
						sameA = script == cueWaitA;
						cueWaitA = -1;
						cueWaitB = -1;
						endRace(sameA);
					}

					return;
				}

				scriptData[0] = 4;
				scriptData[1] = 0;
			}

			short op, vc, vd, ve;

			// Each instruction reads its opcode, then stores its wait count into the counter slot.
			op = scriptData[scriptData[0]++];
			scriptData[1] = scriptData[scriptData[0]++];

			switch (op)
			{
				case 0:
					keysLocked = true;
					break;

				case 1:
					keysLocked = false;
					break;

				// op 2 opens a message: a text index, a table (1 track names, 2 mirror names, else
				// menu strings), a message index, and a blocking flag (1 keeps the race running).
				case 2:
					vc = scriptData[scriptData[0]++];
					vd = scriptData[scriptData[0]++];
					ve = scriptData[scriptData[0]++];

					String text;

					switch (scriptData[scriptData[0]++])
					{
						case 0:
							messageBlocking = false;
							break;

						case 1:
							messageBlocking = true;
							break;

						default:
							break;
					}

					switch (vd)
					{
						case 1:
							text = MainCanvas.trackNames[vc];
							break;

						case 2:
							text = MainCanvas.mirrorNames[vc];
							break;

						default:
							text = MainCanvas.menuStrings[vc];
							break;
					}

					if (ve >= 0)
					{
						scriptLength = 0;
						messageIndex = ve;
					}

					messageLines = MenuScreen.wrapText(text, viewWidth - 16, 2);
					break;

				case 3:
					playerCar.setAnimation(21, false);
					break;

				// op 4 starts the intro dash and makes the race undrivable.
				case 4:
					drivable = false;
					raceStarted = false;
					hudVisible = true;
					dashSprite.activate();
					dashSprite.visible = true;
					dashSprite.setAnimation(0, false);
					break;

				case 5:
					// Wait until the dash animation is over.
					if (dashSprite.animIndex >= 0)
					{
						// Rewinding over the opcode and wait count repeats op 5 after its wait
						// until the dash is finished.
						scriptData[0] -= 2;
					}
					break;

				// op 6 starts the race: a 21-tick boost for the player, and every rival at speed
				// 15 with boostSpeed as its base.
				case 6:
					hudVisible = true;
					startBoost();
					boostFrames = 21;
					for (int ri = 0; ri < rivals.length; ri++)
					{
						rivals[ri].speed = 15;
						rivals[ri].speedFine = rivals[ri].speed << 4;
						rivals[ri].baseSpeed = boostSpeed;
					}
					keysLocked = false;
					drivable = true;
					raceStarted = true;
					break;

				case 10:
					vc = scriptData[scriptData[0]++];
					vd = scriptData[scriptData[0]++];

					// op 10 reads a track position and a target lane.
					int d = vd - playerCar.lateralPos;

					// Steer towards the target lane until the track position is reached.
					if (!pitstopActive && vc > trackPos)
					{
						// Up to that position, keys are replaced with right or left steering
						// toward the lane, with a 15-unit dead zone. The instruction is rewound to
						// repeat and the script is held for this tick.
						turnCooldown = 0;

						if (d > 15)
						{
							inputFlags = (1 << 2);
						}
						else if (d < -15)
						{
							inputFlags = (1 << 3);
						}
						else
						{
							inputFlags = 0;
						}

						scriptData[0] -= 2 + 2;
						scriptHold = true;
						break;
					}

					// Once the position is passed the keys unlock and the pitstop starts, unless
					// one is already running.
					scriptHold = false;
					keysLocked = false;

					if (!pitstopActive)
					{
						enterPitstop();
					}
					break;

				default:
					break;
			}
		}
	}

	private static void applyDamage(int amount, int wheels)
	{
		// Damage is ignored for 10 ticks after each hit and on tracks 0 to 2.
		if (damageCooldown > 0 || MainCanvas.currentTrack < 3)
		{
			return;
		}

		damageCooldown = 10;

		for (int i = 0; i < 4; ++i)
		{
			// Bit i of wheels selects carDamage[i]; a wheel already at 0 takes no more damage.
			if (((wheels >> i) & 1) != 1 || carDamage[i] <= 0)
			{
				continue;
			}

			carDamage[i] -= amount;

			// A negative amount heals, capped at 100.
			if (carDamage[i] > 100)
			{
				carDamage[i] = 100;
			}
			else if (carDamage[i] <= 0)
			{
				carDamage[i] = 0;

				// A wheel reaching 0 applies the same one-time one-third speed cut as running out
				// of fuel.
				if (defaultTopSpeed == boostSpeed)
				{
					boostSpeed -= boostSpeed / 3;
					topSpeed -= topSpeed / 3;
					targetSpeed = boostSpeed;

					if (playerCar.speed > boostSpeed)
					{
						playerCar.speed = boostSpeed;
					}
				}
			}
		}
	}

	/**
	 * w and h must be nonzero, and x must fit in 12 bits for the packing to hold.
	 */
	public static final void randomizeOffsets(int w, int h)
	{
		int x, y;
		for (int i = 0; i < 150; i++)
		{
			x = Math.abs(MainCanvas.random.nextInt() % w);

			y = Math.abs(MainCanvas.random.nextInt() % h);

			randomOffsets[i] = (y << 12) | x;
		}
	}

	/**
	 * Steps the banner cycle each tick. When the counter runs out, the phase advances (wrapping
	 * from 3 to 0) and a new random length from bannerPeriod to 2 * bannerPeriod - 1 starts;
	 * bannerPeriod must be positive. Example: period 800 gives 800 to 1599 ticks, quartered to 200
	 * to 399 in phases 1 and 3.
	 */
	private void updateBanner() {

		bannerCounter--;

		if (bannerCounter < 0)
		{
			bannerPhase++;

			if (bannerPhase > 3)
			{
				bannerPhase = 0;
			}

			bannerCounter = bannerPeriod + (MainCanvas.random.nextInt()&0xffffff) % (bannerPeriod);

			switch(bannerPhase)
			{
				// Phase 1 starts the offset at -1 and counts it up; phase 3 starts it at the
				// counter value and counts it down.
				case 1:
					bannerCounter >>= 2;
					bannerOffset = -1;
					bannerStep = bannerCounter;
					break;

				case 2:
					bannerOffset = 1;
					bannerStep = 1;
					break;

				case 3:
					bannerCounter >>= 2;
					bannerOffset = bannerCounter;
					bannerStep = bannerCounter;
					break;

				default:
					break;
			}
		}

		switch(bannerPhase){
			case 1:
				bannerOffset++;
				return;

			case 3:
				bannerOffset--;
				break;

			default:
				break;
		}
	}

	/**
	 * Draws the minimap as a walk over segmentIds from (x, y) on an 8-direction grid, with a start
	 * mark across the heading. With runIcon it also drops a dot for each car on the first segment
	 * whose summed length passes the car's tile, and records that segment as the car's pathIndex.
	 */
	public static final void drawPath(int x, int y, int color, boolean runIcon)
	{
		int pos_x, pos_y, pos_n, pos_l;
		int stepAmount = 0;
		int pathLength = 0;
		int[] pos = new int[2];
		boolean first = true;
		boolean[] pending = {true, true, true, true, true};
		byte dir;

		pos_x = x;
		pos_y = y;
		pos_n = pos_l = 0;

		// pos_n and pos_l hold a step at right angles to the start heading, used for the start
		// mark and the parallel lines.
		switch (dir = startDirection)
		{
			case 0:
				pos_l = stepLength;
				break;

			case 2:
				pos_n = -stepLength;
				break;

			case 4:
				pos_l = -stepLength;
				break;

			case 6:
				pos_n = stepLength;
				break;

			default:
				break;
		}

		pos[0] = pos_x;
		pos[1] = pos_y;

		if (runIcon)
		{
			GMIDlet.g.setColor(0);
			GMIDlet.g.drawLine(pos_x - (pos_n * 2),
				pos_y - (pos_l * 2),
				pos_x + (pos_n * 2),
				pos_y + (pos_l * 2));
		}

		byte nextDir = dir;

		// Codes 0, 4 and 8 step once; 1 and 5 step four times, 2 and 6 three times, 3 and 7 twice;
		// 9 and 10 turn one way and 11 and 12 the other after a single step.
		for (int i = 0; i < RaceScreen.segmentIds.length; ++i)
		{
			switch (RaceScreen.segmentIds[i])
			{
				case 0:
				case 4:
				case 8:
					stepAmount = stepLength;
					break;

				case 1:
					stepAmount = (4 * stepLength);
					break;

				case 2:
					stepAmount = (3 * stepLength);
					break;

				case 3:
					stepAmount = (2 * stepLength);
					break;

				case 5:
					stepAmount = (4 * stepLength);
					break;

				case 6:
					stepAmount = (3 * stepLength);
					break;

				case 7:
					stepAmount = (2 * stepLength);
					break;

				case 9:
				case 10:
					stepAmount = stepLength;
					nextDir--;
					break;

				case 11:
				case 12:
					stepAmount = stepLength;
					nextDir++;
					break;

				default:
					break;
			}

			movePoint(dir, pos, stepAmount);

			GMIDlet.g.setColor(color);
			GMIDlet.g.drawLine(pos_x, pos_y, pos[0], pos[1]);

			// Segments 4 and 5 also draw a line offset to the side.
			if (i > 3 && i < 6)
			{
				if (i == 4)
				{
					GMIDlet.g.drawLine(pos_x,
						pos_y,
						pos[0] + pos_n,
						pos[1] + pos_l);
				}
				else if (i == 5)
				{
					GMIDlet.g.drawLine(pos_x + pos_n,
						pos_y + pos_l,
						pos[0],
						pos[1]);
				}
				else
				{
					GMIDlet.g.drawLine(pos_x + pos_n,
						pos_y + pos_l,
						pos[0] + pos_n,
						pos[1] + pos_l);
				}
			}

			// Headings wrap within 0 to 7.
			if (nextDir < 0)
			{
				nextDir = 7;
			}
			else if (nextDir > 7)
			{
				nextDir = 0;
			}

			dir = nextDir;

			pathLength += MainCanvas.segmentCurves[RaceScreen.segmentIds[i]].length;

			if (runIcon && RaceScreen.rivals != null)
			{
				// Rival dots appear on tracks above 0, or after the player's first lap. Rivals
				// with a cooldown are drawn offset to the side, and pending has room for 5 rivals.
				if (MainCanvas.currentTrack > 0 || (RaceScreen.playerCar != null && RaceScreen.playerCar.lap >= 1))
				{
					for (int r = 0; r < RaceScreen.rivals.length; r++)
					{
						if (pending[r] && RaceScreen.rivals[r].tile < pathLength)
						{
							RaceScreen.rivals[r].pathIndex = i;

							GMIDlet.g.setColor(RaceScreen.rivalColors[RaceScreen.rivals[r].typeIndex]);

							if (RaceScreen.rivals[r].cooldown == 0)
							{
								GMIDlet.g.fillRect(pos_x - 1, pos_y - 1, 3, 3);
							}
							else
							{
								GMIDlet.g.fillRect(pos_x - 1 + pos_n, pos_y - 1 + pos_l, 3, 3);
							}

							pending[r] = false;
						}
					}
				}

				// The player's dot is a white 5 by 5 square under its colour.
				if (first && RaceScreen.playerCar.tile < pathLength)
				{
					RaceScreen.playerCar.pathIndex = i;

					GMIDlet.g.setColor(16777215);
					GMIDlet.g.fillRect(pos_x - 2, pos_y - 2, 5, 5);

					GMIDlet.g.setColor(RaceScreen.rivalColors[RaceScreen.playerCar.typeIndex]);
					GMIDlet.g.fillRect(pos_x - 1, pos_y - 1, 3, 3);
					first = false;
				}
			}

			pos_x = pos[0];
			pos_y = pos[1];
		}
	}

	/**
	 * Moves buf one step of size step in heading dir: 0 is +x, 2 is +y, 4 is -x and 6 is -y, with
	 * the odd headings diagonal between them.
	 */
	public static void movePoint(int dir, int[] buf, int step)
	{
		switch (dir)
		{
			case 0x00:
				buf[0] += step;
				return;

			case 0x01:
				buf[0] += step;
				buf[1] += step;
				return;

			case 0x02:
				buf[1] += step;
				return;

			case 0x03:
				buf[0] -= step;
				buf[1] += step;
				return;

			case 0x04:
				buf[0] -= step;
				return;

			case 0x05:
				buf[0] -= step;
				buf[1] -= step;
				return;

			case 0x06:
				buf[1] -= step;
				return;

			case 0x07:
				buf[0] += step;
				buf[1] -= step;
				break;

			default:
				break;
		}
	}

	/**
	 * Stops the car and marks this lap as pitted so the entry object fires only once per lap.
	 */
	private static void enterPitstop()
	{
		playerCar.speed = 0;
		playerCar.speedFine = 0;
		playerCar.pitLap = playerCar.lap;

		pitstopActive = true;
		pitstopState = 0;
		pitstopCount = 0;
		playerCar.driving = false;
	}

	/**
	 * Advances the pitstop one tick. Most states slide the panel in, wait for their work to finish
	 * (pitstopDone), slide it out and then set the next state.
	 */
	private final void updatePitstop()
	{
		switch (pitstopState)
		{
			// State 0 sets everything up behind loading screen 22, then goes straight to state 6.
			case 0:
			{
				String resTilemap;

				canvas.setScreen(canvas.createScreen(22,(MenuScreen) null));

				playerCar.release();

				pausedFlag = true;
				MainCanvas.resetLoadProgress();
				MainCanvas.loading = true;

				pitstopTargets = new int[5];

				canvas.advanceLoading(20);

				resTilemap = "pitstop_part";
				byte tilemapindex = pitstopPartIndex[MainCanvas.selectedCar];

				// Car 0 uses its own set of pit images, loaded into cache slots 24 to 26.
				if (MainCanvas.selectedCar == 0)
				{
					resTilemap = "pitstop_queen_part";
				}

				try
				{
					for (int i = 0; i < 3; i++)
					{
						try
						{
							GMIDlet.imageCache[24 + i] = Image.createImage("/" + resTilemap + (i + 1) + ".png");
						}
						catch(Exception e)
						{
							SysUtil.log.println("Exception in Loading Pits Stop Image: "+ resTilemap + (i + 1) + ".png at Game->onRunMinigame()"+e);
						}
					}
				}
				catch (Exception e)
				{
					SysUtil.log.println("Exception in Loading Pits Stop Image :" + e);
				}

				canvas.advanceLoading(20);

				// Five cars are placed 36 pixels apart, centred in 180 pixels: a width of 240
				// gives x = 48, 84, 120, 156 and 192.
				int startX = 180 < MainCanvas.screenWidth ? (MainCanvas.screenWidth - 180) / 2 : 0;

				for (int i = 0; i < 5; i++)
				{
					pitstopTargets[i] = i == 0 ? (int) (byte) Math.abs(MainCanvas.random.nextInt() % 2)
						: (int) (byte) (Math.abs(MainCanvas.random.nextInt() % 2) + 2);

					pitstopCars[i].setSkin(-1);
					pitstopCars[i].x = i == 0 ? (startX + 18) : (pitstopCars[i - 1].x + 36);
					pitstopCars[i].y = MainCanvas.centerY;
					pitstopCars[i].activate();
					pitstopCars[i].visible = true;
					pitstopCars[i].setAnimation(pitstopTargets[i], false);
				}

				canvas.advanceLoading(20);

				pitstopEntering = true;
				pitstopDone = false;

				pitstopY[0] = MainCanvas.centerY;
				pitstopY[1] = pitstopY[0];

				pitstopLeadCar = new Sprite(MainCanvas.selectedCar);
				pitstopLeadCar.mode = 0;
				pitstopLeadCar.instanceCount = 1;
				pitstopLeadCar.setSkin(-1);
				pitstopLeadCar.visible = true;
				pitstopLeadCar.activate();

				pitstopX = MainCanvas.screenWidth;
				pitstopLeadCar.x = pitstopX;
				pitstopLeadCar.y = horizonY + 38;
				pitstopLeadCar.dx = -5;
				pitstopLeadCar.setAnimation(0, false);

				canvas.advanceLoading(20);

				// Crew 0 to 2 stand right of the car facing heading 1, and 3 and 4 stand left
				// facing heading 3. For car 0 their home is 25 pixels further out, for other cars
				// they start out there; odd members stand 10 pixels higher.
				int crewType = (MainCanvas.selectedCar == 0 ? MainCanvas.selectedCar : 1) + 12;

				pitstopCrew = new Sprite[5];
				for (int i = 0; i < 5; i++)
				{
					pitstopCrew[i] = new Sprite(crewType);
					pitstopCrew[i].mode = tilemapindex;
					pitstopCrew[i].setAnimation(i % 2 != 0 ? 5 : 3, false);

					if (i <= 2)
					{
						pitstopCrew[i].forcedDirection = 1;

						if(MainCanvas.selectedCar == 0)
						{
							pitstopCrew[i].x = MainCanvas.centerX + pitstopLeadCar.getBoundRight()
									- pitstopCrew[i].getBoundLeft();
							pitstopCrew[i].homeX = (short) (pitstopCrew[i].x + 25);
						}
						else
						{
							pitstopCrew[i].x = MainCanvas.centerX + pitstopLeadCar.getBoundRight()
									- pitstopCrew[i].getBoundLeft() + 25;
							pitstopCrew[i].homeX = (short) pitstopCrew[i].x;
						}
					}
					else
					{
						pitstopCrew[i].forcedDirection = 3;

						if(MainCanvas.selectedCar == 0)
						{
							pitstopCrew[i].x = MainCanvas.centerX + pitstopLeadCar.getBoundLeft()
									- pitstopCrew[i].getBoundRight();
							pitstopCrew[i].homeX = (short) (pitstopCrew[i].x - 25);
						}
						else
						{
							pitstopCrew[i].x = MainCanvas.centerX + pitstopLeadCar.getBoundLeft()
									- pitstopCrew[i].getBoundRight() - 25;
							pitstopCrew[i].homeX = (short) pitstopCrew[i].x;
						}
					}

					if(i % 2 != 0)
					{
						pitstopCrew[i].y = horizonY + 58 - 10;
					}
					else
					{
						pitstopCrew[i].y = horizonY + 58 - 0;
					}

					// Crew 0 gets animation 6 and stands 20 higher; crew 4 stands at the car's
					// height.
					if (i == 0)
					{
						pitstopCrew[i].setSkin(tilemapindex);
						pitstopCrew[i].setAnimation(6, false);

						pitstopCrew[i].y = horizonY + 58 - 20;
					}
					else if (i == 4)
					{
						pitstopCrew[i].visible = true;
						pitstopCrew[i].y = pitstopLeadCar.y;
					}

					pitstopCrew[i].activate();
				}

				canvas.advanceLoading(20);

				MainCanvas.loading = false;

				pausedFlag = false;
				canvas.setScreen(null);

				pitstopCount = 4;
				pitstopState = 6;
				return;
			}

			// State 1 drives the car to mid screen, plays animation 1 until it ends, then parks
			// the car and shows a tutorial message on the first run.
			case 1:
			{
				if (pitstopEntering)
				{
					slidePitstop(true);
					return;
				}

				if (!pitstopDone)
				{
					if (pitstopLeadCar.x <= MainCanvas.centerX)
					{
						if (pitstopLeadCar.animIndex == -1)
						{
							pitstopDone = true;
						}
						else if (pitstopLeadCar.animIndex != 1)
						{
							pitstopLeadCar.dx = 0;
							pitstopLeadCar.setAnimation(1, false);
						}
					}

					pitstopLeadCar.animate();
					return;
				}

				if (slidePitstop(false))
				{
					pitstopLeadCar.y = horizonY + 58;
					pitstopLeadCar.setAnimation(2, false);
					pitstopCrew[4].visible = true;
					pitstopCrew[4].y = pitstopLeadCar.y - 0;
					pitstopCrew[4].setAnimation(3, false);

					if (pitstopRuns < 1)
					{
						messageIndex = 7;
						messageLines = MenuScreen.wrapText(MainCanvas.menuStrings[28], viewWidth - 20, 2);
					}

					pausedFlag = true;

					pitstopState++;
					return;
				}

				break;
			}

			// State 2 gives trackDataA[0] seconds (at 14 ticks each) before it ends on its own,
			// and fire can end it earlier. Afterwards it resets the cars, shows the crew (for car
			// 0 only the first) and jumps to state 5.
			case 2:
			{
				if (pitstopEntering)
				{
					if (slidePitstop(true))
					{
						pitstopX = MainCanvas.centerX;
						pitstopTimer = trackDataA[0] * 14;
						pausedFlag = true;
					}
				}
				else
				{
					--pitstopTimer;

					if (pitstopTimer < 0)
					{
						pitstopDone = true;
					}
				}

				if (pitstopDone)
				{
					if (slidePitstop(false))
					{
						pitstopTimer = 0;
						for (int i = 0; i < pitstopCars.length; i++)
						{
							pitstopCars[i].setAnimation(i == 0 ? 0 : 2, false);

							if (MainCanvas.selectedCar == 0 && i > 0)
							{
								pitstopCrew[i].visible = false;
							}
							else
							{
								pitstopCrew[i].visible = true;
							}
						}

						if(pitstopRuns < 1)
						{
							messageIndex = 7;
							messageLines = MenuScreen.wrapText(MainCanvas.menuStrings[29], viewWidth - 20, 2);
						}

						pitstopCount = 4;
						pitstopDone = true;
						pitstopState = 5;
						return;
					}

					break;
				}

				for (int i = 0; i < pitstopCars.length; i++)
				{
					pitstopCars[i].animate();
				}

				return;
			}

			// State 3 animates the cars up to pitstopCount, with its tutorial shown once.
			case 3:
			{
				if (pitstopEntering)
				{
					if (slidePitstop(true) && pitstopRuns < 1)
					{
						pitstopRuns++;

						messageIndex = 7;
						messageLines = MenuScreen.wrapText(MainCanvas.menuStrings[30], viewWidth - 20, 2);
					}
				}
				else
				{
					for (int j = 0; j <= pitstopCount; j++)
					{
						pitstopCars[j].animate();
					}
				}

				if (pitstopDone && slidePitstop(false))
				{
					pausedFlag = false;
					pitstopState++;
				}

				pausedFlag = false;
				return;
			}

			// State 4 scores: each car within pitstopCount that shows its target animation adds 50
			// money and gets the success crew animation.
			case 4:
			{
				if (pitstopEntering)
				{
					slidePitstop(true);
				}

				if (pitstopDone && slidePitstop(false))
				{
					for (int i = 0; i < pitstopCars.length; i++)
					{
						if (pitstopCars[i].animIndex == pitstopTargets[i]
								&& i <= pitstopCount)
						{
							pickupCounts[2] += 50;
							pitstopCrew[i].setAnimation(i % 2 != 0 ? 9 : 7, false);
						}
						else
						{
							pitstopCrew[i].setAnimation(i % 2 != 0 ? 10 : 8, false);
						}

						pitstopCrew[i].animate();
					}

					pitstopCrew[0].setAnimation(6, false);
					pitstopCrew[0].animate();

					pitstopTimer = 0;
					pitstopState++;
					return;
				}

				break;
			}

			// State 5 sets the work time after sliding in. For car 0 it is the sum of each crew
			// member's script length minus 9, halved; for other cars it is the longest one plus
			// 50. 15 ticks are added in both cases.
			case 5:
			{
				if (pitstopEntering)
				{
					if (slidePitstop(true))
					{
						pitstopX = MainCanvas.screenWidth;
						pitstopTimer = 0;

						for (int i = 0; i < 5; i++)
						{
							if (MainCanvas.selectedCar == 0)
							{
								pitstopTimer += (pitstopCrew[i].currentScript.length - 9) / 2;
							}
							else
							{
								int step;

								if ((step = (pitstopCrew[i].currentScript.length - 9) / 2) > pitstopTimer)
								{
									pitstopTimer = step;
								}
							}
						}
						pitstopTimer += 15;

						if (MainCanvas.selectedCar != 0)
						{
							pitstopTimer += 50;
						}

						pitstopTotal = pitstopTimer;
					}
				}
				else if (!pitstopDone)
				{
					--pitstopTimer;
					boolean atWorkPos;

					if (pitstopTimer <= 0)
					{
						pitstopDone = true;
					}
					else if (pitstopTimer < 15)
					{
						// In the last 15 ticks the car plays animation 3.
						if(pitstopLeadCar.animIndex != 3)
						{
							pitstopLeadCar.setAnimation(3, false);
						}
					}
					else
					{
						for (int i = 0; i < 5; i++)
						{
							// For car 0 the crew members work one after another, each shown once
							// the previous one finishes.
							if (MainCanvas.selectedCar == 0)
							{
								// Crew members work one after another.
								if (pitstopCrew[i].visible)
								{
									pitstopCrew[i].animate();

									if (pitstopCrew[i].animIndex == -1 && (i + 1) < 5)
									{
										pitstopCrew[i].visible = false;
										pitstopCrew[i + 1].visible = true;
									}
								}
							}
							else
							{
								// Other cars' crew walk 25 pixels to their work spot one pixel per
								// tick, animate there, and walk back home once done.
								int shift = (pitstopCrew[i].forcedDirection == 3 ? 25 : -25);

								atWorkPos = (pitstopCrew[i].animIndex == -1 || pitstopCrew[i].x == (pitstopCrew[i].homeX + shift));

								if (!atWorkPos)
								{
									if (pitstopCrew[i].forcedDirection == 3)
									{
										++pitstopCrew[i].x;

										if (pitstopCrew[i].x > (pitstopCrew[i].homeX + shift))
										{
											pitstopCrew[i].x = (pitstopCrew[i].homeX + shift);
										}
									}
									else
									{
										--pitstopCrew[i].x;

										if (pitstopCrew[i].x < (pitstopCrew[i].homeX + shift))
										{
											pitstopCrew[i].x = (pitstopCrew[i].homeX + shift);
										}
									}
								}
								else
								{
									pitstopCrew[i].animate();
								}

								if (pitstopCrew[i].animIndex == -1 && pitstopCrew[i].x != pitstopCrew[i].homeX)
								{
									if(pitstopCrew[i].forcedDirection == 3)
									{
										--pitstopCrew[i].x;

										if(pitstopCrew[i].x < pitstopCrew[i].homeX)
										{
											pitstopCrew[i].x = pitstopCrew[i].homeX;
										}
									}
									else
									{
										++pitstopCrew[i].x;

										if(pitstopCrew[i].x > pitstopCrew[i].homeX)
										{
											pitstopCrew[i].x = pitstopCrew[i].homeX;
										}
									}
								}
							}
						}
					}

					Enemy.updateAll(rivals, false);
				}

				// When done, the car is set up to drive out and state 6 begins.
				if (pitstopDone && slidePitstop(false))
				{
					pitstopLeadCar.dx = -5;
					pitstopLeadCar.y = horizonY + 38;
					pitstopLeadCar.setAnimation(0, false);
					pitstopState++;
				}

				pitstopLeadCar.animate();

				return;
			}

			// State 6 drives the car off the left edge, then finishPitstop restores the race.
			case 6:
			{
				if (pitstopEntering)
				{
					slidePitstop(true);
					return;
				}

				if (!pitstopDone)
				{
					pitstopLeadCar.animate();

					if ((pitstopLeadCar.x + pitstopLeadCar.getBoundRight()) < 0)
					{
						pitstopDone = true;
						finishPitstop();
					}
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Releases pitstop sprites and images, refuels the car when it exists, and leaves the pitstop
	 * off.
	 */
	private final void resetPitstop()
	{
		GMIDlet.imageCache[24] = null;
		GMIDlet.imageCache[25] = null;
		GMIDlet.imageCache[26] = null;

		if (pitstopLeadCar != null)
		{
			pitstopLeadCar.release();
		}

		if (pitstopCrew != null && pitstopCars != null)
		{
			for (int i = 0; i < pitstopCars.length; ++i)
			{
				pitstopCrew[i].release();
				pitstopCars[i].animIndex = -1;
				pitstopCars[i].release();
			}
		}

		hudVisible = true;
		pausedFlag = false;
		pitstopActive = false;
		pitstopState = -1;
		pitstopCount = 0;

		if(playerCar != null)
			playerCar.fuel = 100;
	}

	// Restores the car after the pitstop and sends it back onto the track.
	private final void finishPitstop()
	{
		// Drops the pit images so they reload on the next stop.
		GMIDlet.imageCache[24] = null;
		GMIDlet.imageCache[25] = null;
		GMIDlet.imageCache[26] = null;

		pitstopLeadCar.release();

		for (int i = 0; i < pitstopCars.length; ++i)
		{
			pitstopCrew[i].release();
			pitstopCars[i].animIndex = -1;
			pitstopCars[i].release();
		}

		hudVisible = true;
		pausedFlag = false;
		pitstopActive = false;
		pitstopState = -1;
		pitstopCount = 0;
		// Fuel and every wheel are restored, and the one-third speed cut is undone when it was
		// applied.
		playerCar.fuel = 100;

		for(int i=0;i<4;i++)
		{
			carDamage[i]=100;
		}

		playerCar.setSkin(playerCar.mode);

		if (boostSpeed != defaultTopSpeed)
		{
			boostSpeed = defaultTopSpeed;
			topSpeed = scaledStat(0, 0, false);
			targetSpeed = topSpeed;
		}

		// The car rejoins a road width to the left, 50 positions further along, with a 21-tick
		// boost.
		playerCar.x -= visionRange;

		playerCar.tile += 50;
		playerCar.subTilePos = playerCar.tile << 4;

		Enemy.visibleCount = 0;
		playerCar.animate();

		markerSprite.animIndex = -1;
		shifted = false;

		// Rows are rebuilt now so the first race frame matches the new position.
		updateTrack();
		startBoost();
		boostFrames = 21;
	}

	/**
	 * Draws the current pitstop state; most states draw their sprites only after the panel has
	 * slid in, then draw the panel.
	 */
	private final void paintPitstop()
	{
		int baseX, barHeight;

		switch (pitstopState)
		{
			case 1:
				if (!pitstopEntering)
				{
					pitstopCrew[4].paint(0, 0);
					pitstopLeadCar.paint(0, 0);
					return;
				}

				drawPitstopBackground();
				return;

			case 2:
				if (!pitstopEntering)
				{
					for (int i = 0; i < 5; ++i)
					{
						pitstopCars[i].paint(0, 0);
					}
				}

				drawPitstopBackground();

				if (!pitstopEntering && !pitstopDone)
				{
					// Time bar, 16.16 fixed point.
					baseX = ((pitstopTimer << 16) / (trackDataA[0] * 14) * (MainCanvas.screenWidth - 10)) >> 16;

					// The bar fills in proportion to the time left, in 16.16 fixed point: 70 of
					// 140 ticks across a 230-pixel bar gives 115 pixels.
					barHeight = MainCanvas.screenHeight - GMIDlet.getImageHeight(41) - pitstopY[0] - 10;
					GMIDlet.g.setColor(11867136);

					GMIDlet.g.drawRect(5, 5, MainCanvas.screenWidth - 10, barHeight);

					GMIDlet.g.setColor(16767744);
					GMIDlet.g.fillRect(6, 6, baseX - 1, barHeight - 1);
					return;
				}
				break;

			case 3:
				if (!pitstopEntering)
				{
					// Arrows above and below mark the car at pitstopCount, each slot 36 pixels
					// wide.
					baseX = (180 < MainCanvas.screenWidth ? (MainCanvas.screenWidth - 180) / 2 : 0)
							+ (36 - GMIDlet.getImageWidth(31)) / 2;

					for (int i = 0; i <= pitstopCount; ++i)
					{
						pitstopCars[i].paint(0, 0);
					}

					GMIDlet.drawTileImage(31, baseX + (pitstopCount * 36), MainCanvas.centerY - 25 - GMIDlet.getImageHeight(31)/2, 1, 2, 0, 0);
					GMIDlet.drawTileImage(31, baseX + (pitstopCount * 36), MainCanvas.centerY + 25, 1, 2, 0, 1);
				}

				drawPitstopBackground();
				return;

			case 4:
				if (!pitstopEntering)
				{
					int mda = GMIDlet.getImageHeight(42) / 2;

					for (int i = 0; i < pitstopCars.length; i++)
					{
						Sprite spx = pitstopCars[i];
						int m = spx.animIndex;

						// Each car is drawn at its target frame 36 pixels up. Cars in play also
						// show image 42, frame 0 when matched and 1 otherwise, and their current
						// animation 36 pixels down.
						spx.selectFrame(pitstopTargets[i], 0);
						spx.paint(0, -36);

						if (i <= pitstopCount)
						{
							GMIDlet.drawTileImage(42, spx.x - mda, MainCanvas.centerY - mda, 8, 1, m == pitstopTargets[i] ? 0 : 1, 0);
							spx.setAnimation(m, false);
							spx.animate();
							spx.paint(0, 36);
						}
					}
				}

				drawPitstopBackground();
				return;

			case 5:
			{
				if (!pitstopEntering)
				{
					for (int i = 0; i < 5; i++)
					{
						if (i == 0 && pitstopCrew[0].visible)
						{
							GMIDlet.g.setColor(0);
							GMIDlet.g.fillRect(pitstopCrew[0].x, pitstopCrew[0].y - 6, viewWidth - pitstopCrew[0].x, 3);
						}
						pitstopCrew[i].paint(0, 0);
					}
				}

				pitstopLeadCar.paint(0, 0);

				if (!pitstopEntering && !pitstopDone)
				{
					// 14 ticks per second.
					int elapsed = pitstopTotal - pitstopTimer;

					// The display shows seconds and hundredths: 35 elapsed ticks give 2 seconds
					// and 7 * 100 / 14 = 50, shown as 02:50.
					String s = ((elapsed / 14) < 10 ? "0" : "") + elapsed / 14;
					int secs = (elapsed % 14) * 100 / 14;
					String s1 = (secs < 10 ? "0" : "") + secs;
					String pCarName = MainCanvas.menuStrings[14 + playerCar.typeIndex];
					TextRenderer.drawString(1, pCarName + ": " + s + ":" + s1,
							MainCanvas.centerX - TextRenderer.getWidth(1, pCarName + ": 00:00") / 2,
							15, 20);
					return;
				}

				drawPitstopBackground();
				return;
			}

			case 6:
				if (!pitstopEntering)
				{
					pitstopLeadCar.paint(0, 0);
					return;
				}

				drawPitstopBackground();
				break;

			default:
				break;
		}
	}

	private final void drawPitstopBackground()
	{
		int ty;
		int bh;

		GMIDlet.g.setColor(2162690);

		// Three-pixel bands from the panel edge to the bottom, mirrored at the top, raise the red
		// channel by 5 per band and wrap at 256.
		for (ty = pitstopY[0]; ty < MainCanvas.screenHeight + 3; ty += 3)
		{
			bh = 3;

			GMIDlet.g.setColor(GMIDlet.g.getRedComponent() + 5 & 0xff, 0, 0);

			GMIDlet.g.fillRect(0, MainCanvas.screenHeight - ty - bh, MainCanvas.screenWidth, bh);
			GMIDlet.g.fillRect(0, ty, MainCanvas.screenWidth, bh);
		}

		bh = pitstopY[0] + GMIDlet.getImageHeight(41);

		drawRoadLine(bh);

		// The lower road line is left out while a message box covers it.
		if (messageLines == null)
		{
			drawRoadLine(MainCanvas.screenHeight - pitstopY[0]);
		}
	}

	/**
	 * Moves the panel 9 pixels per call. Sliding in ends at centerY + 70 and sliding out below
	 * centerY; each end flips the flags so the next state starts by sliding in.
	 */
	private static boolean slidePitstop(final boolean enter)
	{
		if (enter)
		{
			if ((pitstopY[0] += 9) >= MainCanvas.centerY + 70)
			{
				pitstopEntering = false;
				return true;
			}
		}
		else
		{
			if ((pitstopY[0] -= 9) < MainCanvas.centerY)
			{
				pitstopDone = false;
				pitstopEntering = true;
				return true;
			}
		}

		return false;
	}

	private static String showMessage(int srcMessage, int persistence, int x, int y)
	{
		// Message 7 is shown only for car 0; other cars keep the current message.
		if (srcMessage == 7 && MainCanvas.selectedCar != 0)
		{
			return message;
		}

		// A new message replaces the current one only when the current persistence is at least the
		// new one. Example: one shown with persistence 4 gives way to persistence 3, but one with
		// 1 stays.
		if (message == null || messageParams[4] >= persistence)
		{
			messageParams[2] = 0;
			// The default lifetime is 30 ticks; kind 0 lasts 100, and kinds 1 and 2 last 42.
			messageParams[3] = 30;
			messageParams[4] = persistence;

			messageParams[0] = x;
			messageParams[1] = y - 34;

			messageParams[5] = srcMessage;

			switch (srcMessage)
			{
				case 0:
					message = MainCanvas.menuStrings[6];
					messageParams[3] = 100;
					break;

				case 1:
					message = MainCanvas.menuStrings[9];
					messageParams[3] = 42;
					break;

				case 2:
					message = MainCanvas.menuStrings[10];
					messageParams[3] = 42;
					break;

				case 3:
					message = MainCanvas.menuStrings[8] + " +1";
					break;

				// Outside career mode, kinds 4 to 6 still reset the timing but leave the text as
				// it was.
				case 4:
					if(MainCanvas.careerMode)
						message = MainCanvas.menuStrings[7] + " +1";
					break;

				case 5:
					if(MainCanvas.careerMode)
						message = MainCanvas.menuStrings[11] + ": +" + 100;
					break;

				case 6:
					if(MainCanvas.careerMode)
						message = MainCanvas.menuStrings[11] + ": +" + 50;
					break;

				case 7:
					message = MainCanvas.menuStrings[5];
					break;

				case 8:
					message = MainCanvas.menuStrings[22];
					break;

				case 9:
					message = MainCanvas.menuStrings[58];
					break;

				case 10:
					// The pitstop time is shown as whole seconds and hundredths, at 14 ticks a
					// second.
					String strTime = pitstopTotal / 14 + ":" + (pitstopTotal % 14) * 100 / 14;
					message = MainCanvas.menuStrings[61] + " " + strTime;
					break;

				case 11:
					message = MainCanvas.menuStrings[63];
					break;

				default:
					break;
			}
		}
		return message;
	}

	public static final int randomBetween(int low, int high)
	{
		if (high == low)
		{
			return high;
		}

		// Bounds given in the wrong order are swapped.
		if (low > high)
		{
			low ^= high;
			high ^= low;
			low ^= high;
		}

		// The result runs from low up to high - 1: 3 and 7 give 3 to 6.
		return low + Math.abs(MainCanvas.random.nextInt() % (high - low));
	}

	// Signed distance on the looped track, wrapping around the lap end.
	public static final int tileDistance(int start, int end, int pivot)
	{
		// Example: with segmentCount 1000 and pivot 73, start 10 and end 990 give 1000 - 990 + 10
		// = 20, and the reverse gives -20.
		int dist;

		if (start >= 0 && end > segmentCount - pivot && start < pivot)
		{
			dist = segmentCount - end + start;
		}
		else if (end >= 0 && start > segmentCount - pivot && end < pivot)
		{
			dist = -(segmentCount - start + end);
		}
		else
		{
			dist = start - end;
		}
		return dist;
	}

	/**
	 * Turns the car one step and returns the steering base (1 to 3) that tick adds animation
	 * offsets to.
	 */
	private static int steerCar(int offset, int skew, boolean left)
	{
		boolean downhill;
		int rotation, wantedDirection, sp;

		sp = playerCar.animIndex % 4;

		// On shape-0 segments steering is halved below speed 40. Elsewhere the base is 3 at top
		// speed or on frame 3 (which also adds 2 to the step), 2 above speed 40, and 1 otherwise.
		if (segmentIds[playerCar.pathIndex] == 0)
		{
			if (playerCar.speed < 40)
			{
				skew /= 2;
			}
			rotation = 1;
		}
		else
		{
			downhill = sp == 3;

			if (playerCar.speed >= topSpeed && !downhill)
			{
				rotation = 3;
			}
			else if (downhill)
			{
				rotation = 3;
				skew += 2;
			}
			else if (playerCar.speed > 40)
			{
				rotation = 2;
			}
			else
			{
				rotation = 1;
			}
		}

		wantedDirection = left ? 3 : 1;

		// When the car faces the other way and is not on its straight frame, the move is queued
		// until tick sees the straight frame.
		if (playerCar.computeDirection() != wantedDirection && sp != 0)
		{
			queuedHeading = playerCar.animIndex;
			queuedSteer = (left ? -1 : 1) * skew;
		}
		else
		{
			playerCar.moveBy((left ? -1 : 1) * skew, 0);
		}

		return rotation;
	}

	// Orders cars by lap and track position, leader first.
	private void sortRivals()
	{
		int length;
		int[] sort = new int[length = cars.length];
		int tmp, n;

		for (n = 0; n < length; ++n)
		{
			Enemy car = cars[n];

			// Key is lap << 16 plus position, so any later lap wins: lap 1 at position 50 (65586)
			// sorts ahead of lap 0 at 900. The player uses trackPos, and positions must stay below
			// 65536.
			sort[n] = (car == playerCar ? trackPos : car.tile) | car.lap << 16;
		}

		boolean swapped;

		// Bubble sort, largest key first; each pass shortens the range by one and the sort stops
		// after a pass without swaps.
		do
		{
			swapped = false;
			length--;

			for (n = 0; n < length; n++)
			{
				if (sort[n] < sort[n + 1])
				{
					Enemy car = cars[n];
					cars[n] = cars[n + 1];
					cars[n + 1] = car;

					tmp = sort[n];
					sort[n] = sort[n + 1];
					sort[n + 1] = tmp;
					swapped = true;
				}
			}
		}
		while (swapped);
	}

	private static final void drawRoadLine(int y)
	{
		int loopStart = GMIDlet.getImageWidth(41);
		// Tiles image 41 across the view at y.
		for (int x = 0; x < viewWidth; x += loopStart)
		{
			GMIDlet.drawImage(41, x, y, 36);
		}
	}

	/**
	 * Starts a 42-tick boost toward boostSpeed with four times the current acceleration.
	 */
	private final void startBoost()
	{
		targetSpeed = boostSpeed;
		boosting = true;
		boostFrames = 42;
		accel <<= 2;
	}
}
