/*
 * Runs the whole game on a single MIDP canvas. The main loop in run() is driven by gameMode: 1
 * reads app properties and starts the game thread, 2 loads resources and shows the logo and
 * splash, 3 is the menu loop, 4 loads a race and 5 runs it. paint() chooses what to draw from
 * gameState. Menus are MenuScreen objects built by createScreen(), and their buttons come back
 * through handleButton(). Key events arrive on the event thread and are either handed straight to
 * the active race or left in pendingKey for the game thread. Progress, options and high scores are
 * written to and read from a record store in one fixed field order, and most race data is shared
 * through static fields of RaceScreen, GMIDlet and Sprite.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas paints and takes input, and is also the Runnable that becomes the game thread;
 * startGame() runs it once in mode 1 on the caller's thread, and that pass starts a new Thread on
 * this same object.
 */
public final class MainCanvas extends Canvas implements Runnable {

	/**
	 * When true, openMoreGames() ends the MIDlet after the platform request, and the more-games
	 * screen shows the localized text instead of the fixed one.
	 */
	public boolean exitAfterLink = true;
	/**
	 * When true, the more-games screen gets a left soft key to follow the link; when false, the
	 * link address is written into the screen text instead.
	 */
	public boolean linkInline = true;
	/**
	 * Set by the result screens and read by paint() for type 45 screens, to choose the win or lose
	 * caption.
	 */
	public boolean won = false;
	/**
	 * On the opening and exit-confirm screens this key toggles between them; on other menus it is
	 * turned into -7; while the logo, splash or loading view is showing it ends the application.
	 */
	public int exitKeyCode = -8;
	/**
	 * Passed to the DemoTimer; the race loop only advances the demo timer while this is false.
	 */
	public boolean demoPaused = true;
	public boolean buyEnabled = true;
	/**
	 * Set once the player has answered the sound prompt in demo mode; the expired-demo view in
	 * paint() only appears after that.
	 */
	public static boolean demoStarted = false;
	public static int canvasWidth;
	public static String[] strings;
	public static GMIDlet midlet;
	public static RaceScreen currentRace;
	public final Display display;
	public UiItem trackButton;
	public UiItem exitButton;
	public UiItem newGameButton;
	public UiItem randomTrackButton;
	public UiItem careerContinueButton;
	public UiItem nextRaceButton;
	public UiItem quitButton;
	public UiItem raceOkButton;
	public UiItem exitMenuButton;
	public UiItem retryRaceButton;
	public UiItem helpMenuButton;
	public UiItem aboutButton;
	public UiItem highScoresButton;
	public UiItem quitRaceButton;
	public UiItem resumeButton;
	public UiItem confirmButton;
	public UiItem standingsButton;
	public UiItem playMenuButton;
	public UiItem introButton;
	public UiItem cupButton;
	public static UiItem restartButton;
	public static UiItem newCarOkButton;
	public UiItem retryButton;
	public UiItem resumeSoftKey;
	public UiItem settingsButton;
	/**
	 * Saved as a short with the rest of the progress; -1 is the value after a reset.
	 */
	public static int savedValue = -1;
	public UiItem speedUnitsToggle;
	/**
	 * Time at which the menu loop should start menu sound 0; Long.MAX_VALUE means no sound is due.
	 * waitForResume() sets it one second after the canvas becomes visible again.
	 */
	public long soundDeadline = Long.MAX_VALUE;
	public UiItem carButton;
	public UiItem raceStartButton;
	private UiItem rankButton;
	private UiItem visitLinkButton;
	private UiItem quitConfirmButton;
	private UiItem soundOption;
	private UiItem saveButton;
	private UiItem languageSelectButton;
	private UiItem languageSelector;
	/**
	 * Both stay -1 until readAppProperties() and loadGame() have run; loadStrings() treats a
	 * negative index as 0.
	 */
	public static int languageCount = -1;
	public static int languageIndex = -1;
	public static String[] languageCodes;
	public static String fontSuffix;
	public static Thread gameThread;
	/**
	 * Written by keyPressed() on the event thread and read then cleared by the game thread once
	 * per frame in modes 3 and 5, so at most one key per frame is handled and a newer press
	 * overwrites an older one.
	 */
	public int pendingKey;
	/**
	 * showNotify() and hideNotify() keep these timestamps; hideNotify() sets shownAt to 0, and
	 * waitForResume() polls until showNotify() sets it again.
	 */
	public long shownAt;
	public long hiddenAt;
	/**
	 * Held while paint() draws a screen whose flags include 0x10.
	 */
	private final Object paintLock = new Object();
	/**
	 * Object used for the timed waits that pace the menu loop and that poll for the canvas to be
	 * shown again.
	 */
	private final Object waitLock = new Object();
	/**
	 * Serialized career race state produced by RaceScreen.saveState(); it is stored with a short
	 * length prefix in the save record and replayed through RaceScreen.load() when a career race
	 * begins.
	 */
	private byte[] savedState;
	public UiItem clearRecordsMenuButton;
	public UiItem clearRecordsButton;
	public MenuScreen mainMenuScreen;
	public MenuScreen pauseScreen;
	public MenuScreen currentScreen;
	private MenuScreen languageScreen;
	/**
	 * Display state read by paint(): -2 logo, -3 loading text, 0 splash image, 1 race, 2 menus; -1
	 * is tested but never set by the code here.
	 */
	public static int gameState = -2;
	private MenuScreen pendingScreen;
	private MenuScreen secondaryScreen;
	public MenuScreen initialScreen;
	public MenuScreen playMenuScreen;
	public MenuScreen trackDetailScreen;
	public MenuScreen exitConfirmScreen;
	public MenuScreen welcomeScreen;
	public UiItem enableSoundButton;
	public UiItem disableSoundButton;
	public UiItem cancelButton;
	public static int currentTrack;
	private Image logoImage;
	public static Image bigDollarImage = null;
	/**
	 * Main loop mode; the loop in run() ends and the MIDlet is destroyed once this becomes -1.
	 */
	public static int gameMode = 1;
	public static String[] menuStrings;
	public static String[] trackNames;
	public static String[] mirrorNames;
	/**
	 * Indices into trackNames that the intro button shows one per press; longSequence is used
	 * instead once every career track has been completed.
	 */
	private static final byte[] shortSequence = {0, 1};
	private static final byte[] longSequence;
	/**
	 * Step counter for that intro sequence; it starts at 0 and is reset by resetProgress() and by
	 * the restart button.
	 */
	private static int tickCounter;
	/**
	 * Becomes 1 during startup loading; openLevelStream() returns null until then.
	 */
	public static int resourcesReady;
	public static Random random;
	public static long lastFrameTime;
	public static int trackCount;
	/**
	 * Per segment type byte tables; loadTrack() concatenates the entries of a track's segment
	 * types into RaceScreen.curveData and slopeData.
	 */
	public static byte[][] segmentCurves;
	public static byte[][] segmentSlopes;
	private int[] highScoreValues;
	private String[] highScoreNames;
	/**
	 * Default high score table: five names and matching scores in descending order, copied in by
	 * resetHighScores().
	 */
	private static final String[] defaultNames;
	private static final int[] defaultScores;
	public static int selectedCar;
	public MenuScreen carSelectScreen;
	public static String[] carNames;
	public static byte[] carStats;
	private int blinkCounter;
	/**
	 * Stored with progress and reset to 0; outside career mode a positive value lifts the lock
	 * overlay on the car select screen.
	 */
	public static short rewardPoints;
	/**
	 * Track unlock level: the track list locks any track index at or above it, and career progress
	 * raises it at tracks 3, 6, 9 and 12.
	 */
	public int maxTrackUnlocked = 1;
	/**
	 * Highest car index that may be chosen; starts at 2, so cars 0 to 2 are open after a reset.
	 */
	public static byte unlockedCars;
	public MenuScreen trackListPanel;
	private String lockedLabel;
	public static boolean careerMode;
	public static byte[] trackBackground;
	public static byte[] trackRoadType;
	public static byte[] trackSpriteIds;
	public static byte[] trackOffsets;
	public static byte[] damageAmounts;
	public static short fuelInterval;
	public static byte[] trackStartDirections;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static String moreGamesUrl;
	private UiItem moreGamesButton;
	private MenuScreen moreGamesScreen;
	public int tileWidth;
	public int roadTop;
	public long splashStartTime;
	public static int loadProgress;
	public static boolean loading;
	/**
	 * Colors for the four rows of the unfilled part of the loading bar, top row first.
	 */
	public static final int[] fadeColors;
	public boolean skipDelay = false;
	/**
	 * The static initializer sets 240 by 320, which the constructor then replaces with 176 by 208.
	 */
	public static int designWidth;
	public static int designHeight;
	/**
	 * Vector sprite data indexed as [variant][part][values], read from the resource /vo by
	 * loadSprites().
	 */
	public static short[][][] spriteFrames;
	/**
	 * Type 6 sprite parts that have no previous point yet; up to 16 slots, cleared through
	 * resetPendingLines().
	 */
	public static short[][] pendingLines;
	public static short pendingLineCount;
	/**
	 * Color that drawSpriteFrame() blends every part color toward, more strongly at larger scale
	 * divisors.
	 */
	public static int tintR;
	public static int tintG;
	public static int tintB;
	public static int messageDrift;
	public boolean exitConfirmShown;
	/**
	 * The eight-key arrow sequence below turns this on once entered in order; after that, the star
	 * key during a race ends it at once.
	 */
	public boolean cheatEnabled;
	private byte cheatIndex;
	private byte[] cheatSequence =
	{
		GMIDlet.KEY_UP_ARROW, GMIDlet.KEY_UP_ARROW, GMIDlet.KEY_DOWN_ARROW, GMIDlet.KEY_DOWN_ARROW, GMIDlet.KEY_LEFT_ARROW, GMIDlet.KEY_RIGHT_ARROW, GMIDlet.KEY_LEFT_ARROW, GMIDlet.KEY_RIGHT_ARROW
	};
	public boolean moreGamesAvailable;
	public String moreGamesName = "";
	public boolean demoMode;
	public String demoText = "";
	public String demoUrl = "";
	public int demoTime;
	/**
	 * Created only in demo mode by readAppProperties(); several paths test it for null before use.
	 */
	public DemoTimer demoTimer;
	/**
	 * When true, openLink() ends the MIDlet after the platform request or after it fails.
	 */
	public boolean exitOnPlatformRequest = false;

	static {
		byte[] scratchA = new byte[2];
		scratchA[0] = 6;
		scratchA[1] = 6;
		longSequence = new byte[]{53, 54, 55, 56, 56};
		byte[] scratchB = new byte[6];
		scratchB[0] = 6;
		scratchB[1] = 6;
		scratchB[2] = 7;
		scratchB[3] = 6;
		scratchB[4] = 6;
		scratchB[5] = 6;
		// Only one track is counted until loading finishes; run() then sets trackCount to 12.
		trackCount = 1;
		defaultNames = new String[]
		{
			"Ranger", "Green Venom", "Dirt Yellow", "Twilight", "Blu Lightining"
		};
		defaultScores = new int[]
		{
			8000, 5000, 3000, 2000, 1000
		};
		selectedCar = 0;
		unlockedCars = 2;
		screenWidth = 0;
		moreGamesUrl = null;
		loadProgress = 0;
		loading = false;
		fadeColors = new int[]
		{
			0, 0, 4210752, 8421504
		};
		int[] colors = new int[]
		{
			15022392, 15022392, 12981525, 11539476
		};
		designWidth = 240;
		designHeight = 320;
		tintR = 10;
		tintG = 10;
		tintB = 10;
	}

	/**
	 * Seeds the shared Random from the clock and runs resetProgress() so the RaceScreen arrays
	 * exist before any save is read; the session id gets the current time and may be replaced
	 * later by the saved one.
	 */
	public MainCanvas(GMIDlet midlet) {
		MainCanvas.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		random = new Random(SysUtil.now());
		resetProgress();
		designWidth = 176;
		designHeight = 208;
		UrlSigner.sessionId = SysUtil.now();
	}

	/**
	 * Fixed panels come first, then state-specific content, then overlays; GMIDlet.g is set so
	 * every shared drawing helper paints into this frame's Graphics.
	 */
	public final void paint(Graphics g) {
		GMIDlet.g = g;
		// An expired demo replaces everything with a notice; in a race the race is flagged,
		// otherwise the strings are reloaded so the text exists.
		if (demoMode && demoTimer.expired && gameState > 0 && demoStarted) {
			GMIDlet.stopSound();
			if (currentRace != null) {
				currentRace.demoActive = true;
			} else {
				loadStrings(true);
			}
			int sw = ((Displayable) this).getWidth();
			int sh = ((Displayable) this).getHeight();
			int y = 0;
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
			GMIDlet.g.setColor(1992363);
			GMIDlet.g.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight() - 20);
			String demoText2 = demoUrl;
			if (demoText2.startsWith("http://")) {
				demoText2 = demoText2.substring(7);
			}
			String[] demoLines = demoTimer.wrapText(demoText + "/visit:/" + demoText2, sw);
			TextRenderer.drawText(0, "DEMO", sw / 2, y + 5, 0x11);
			for (int i = 0; i < demoLines.length; i++) {
				// The second wrapped line becomes the countdown while time is left and keeps the
				// wrapped text once both minutes and seconds reach zero.
				if (i == 1) {
					if (demoTimer.minutesLeft != 0 || demoTimer.secondsLeft != 0) {
						TextRenderer.drawText(2, "Demo time left " + demoTimer.formatTime() + ".", sw / 2, y + (30 + (i * 10)), 0x11);
					} else {
						TextRenderer.drawText(2, demoLines[i], sw / 2, y + (30 + (i * 10)), 0x11);
					}
				} else {
					TextRenderer.drawText(2, demoLines[i], sw / 2, y + (30 + (i * 10)), 0x11);
				}
			}
			TextRenderer.drawText(2, "Exit", sw - 1, sh + y, 0x28);
			if (buyEnabled) {
				TextRenderer.drawText(2, "Buy", 1, sh + y, 0x24);
			}
			return;
		}
		// Screen size and center are read once on the first normal paint and cached in statics;
		// the shift halves them, so a width of 176 gives centerX 88.
		if (screenWidth == 0) {
			screenWidth = ((Displayable) this).getWidth();
			screenHeight = ((Displayable) this).getHeight();
			centerX = screenWidth >> 1;
			centerY = screenHeight >> 1;
		}
		// The translation is reset to zero so all later coordinates are absolute, whatever offset
		// an earlier draw left behind.
		GMIDlet.g.translate(-GMIDlet.g.getTranslateX(), -GMIDlet.g.getTranslateY());
		GMIDlet.g.setClip(0, 0, screenWidth, screenHeight);
		if (gameState == 1) {
			currentRace.paintRace();
		} else if (gameState == -2) {
			if (logoImage != null) {
				GMIDlet.g.setColor(255, 255, 255);
				GMIDlet.g.fillRect(0, 0, screenWidth, screenHeight);
				GMIDlet.drawImage(logoImage, centerX, centerY, 3);
			}
		} else if (gameState == -3) {
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
			GMIDlet.g.setColor(1992363);
			GMIDlet.g.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
			GMIDlet.g.setColor(255, 255, 255);
			// HCENTER with BASELINE puts the caption's baseline at the screen center.
			GMIDlet.g.drawString("LOADING", centerX, centerY, 1 | 0x40);
			drawLoadingBar(canvasWidth / 2, centerY + 20);
		} else if (gameState == 0 && GMIDlet.imageCache != null && GMIDlet.imageCache[1] != null) {
			GMIDlet.g.setColor(7149849);
			GMIDlet.g.fillRect(0, 0, screenWidth, screenHeight);
			GMIDlet.drawImage(1, centerX, centerY, 3);
		} else if (gameState != -1 && currentScreen != null) {
			GMIDlet.g.setColor(0);
			GMIDlet.g.fillRect(0, 0, screenWidth, screenHeight);
			GMIDlet.g.setColor(1992363);
			// Menus draw a colored band from roadTop down to 30 pixels above the bottom and tile
			// image 41 along both edges, stepping by its width.
			GMIDlet.g.fillRect(0, roadTop, screenWidth, screenHeight - 30 - roadTop);
			for (int tileX = 0; tileX < screenWidth; tileX += tileWidth) {
				GMIDlet.drawImage(41, tileX, screenHeight - 30, 0x24);
				GMIDlet.drawImage(41, tileX, roadTop, 0x24);
			}
			if (currentScreen.type != 18 && currentScreen.type != 30) {
				// Flag 0x100 marks the track screens (types 19 and 20 use 0x11a), which show the
				// track name, a preview image and the track outline.
				if ((currentScreen.flags & 0x100) != 0) {
					// Twelve names indexed by currentTrack, matching the twelve tracks counted
					// after loading.
					String label = new String[]
					{
						"Circuit1", "Highway Escape", "Steal The Desire", "Circuit2", "Highway Escape2", "Steal The Desire2", "Circuit3", "Highway Escape3", "Steal The Desire3", "Circuit4", "Highway Escape4", "Steal The Desire4"
					}[currentTrack];
					int imgW = GMIDlet.getImageWidth(10);
					int imgH = GMIDlet.getImageHeight(10);
					int imgX = centerX - (imgW >> 1) + 2;
					int imgY = currentScreen.contentY;
					TextRenderer.drawText(2, label, centerX, imgY, 0x11);
					imgY += 12;
					GMIDlet.drawImage(10, imgX, imgY, 0x14);
					// The track list (type 20) locks a track when its index is at or above
					// maxTrackUnlocked, while the race preview (type 19) locks only above it; with
					// maxTrackUnlocked 3, track 3 shows the padlock on the list but not on the
					// preview.
					if (currentScreen.type == 20) {
						if (currentTrack >= maxTrackUnlocked && !careerMode) {
							GMIDlet.drawImage(8, centerX, (imgY + (imgH >> 1)) - (GMIDlet.getImageHeight(8) >> 1) + 3, 0x11);
						}
					} else if (currentTrack > maxTrackUnlocked && !careerMode) {
						GMIDlet.drawImage(8, centerX, (imgY + (imgH >> 1)) - (GMIDlet.getImageHeight(8) >> 1) + 3, 0x11);
					}
					imgY += imgH;
					// Height left between the preview image and the lower road edge, in which the
					// outline is centered.
					int trackStripH = (screenHeight - 30) - GMIDlet.getImageHeight(41) - imgY;
					// The X shift puts the middle of the path's horizontal bounds on the screen
					// center; with bounds x from -20 to 40 it draws from centerX - 10.
					int textX = centerX - (RaceScreen.bounds[0] + RaceScreen.bounds[2]) / 2;
					// The vertical gap centers the path height inside the strip and is clamped at
					// zero when the path is taller; adding imgY minus the top bound then puts the
					// path's top at that offset below the image.
					int textY = (trackStripH - (RaceScreen.bounds[3] - RaceScreen.bounds[1])) / 2;
					if (textY < 0) {
						textY = 0;
					}
					textY = (imgY - RaceScreen.bounds[1]) + textY;
					// track outline is drawn twice, offset by one pixel, to make it thicker
					for (int i = 0; i < 2; i++) {
						RaceScreen.drawPath((textX - 1) + i, textY, 16767744, i == 0);
						RaceScreen.drawPath(textX, (textY - 1) + i, 16767744, false);
					}
					// The left and right arrows only appear on the track list, and only while
					// MenuScreen.arrowFrame is under 5, which makes them blink.
					if (currentScreen == trackListPanel && MenuScreen.arrowFrame < 5) {
						int arrW = GMIDlet.getImageWidth(31);
						int xOff = arrW >> 1;
						int xOffDouble = arrW * 2;
						GMIDlet.drawTileImage(31, xOffDouble, (imgY + (trackStripH >> 1)) - xOff, 2, 1, 0, 0);
						GMIDlet.drawTileImage(31, screenWidth - xOffDouble, (imgY + (trackStripH >> 1)) - xOff, 2, 1, 1, 0);
					}
				} else if (currentScreen.type == 45) {
					if (won) {
						TextRenderer.drawText(1, "You Win", centerX, centerY, 1 | 0x40);
						TextRenderer.drawText(2, "Share On Facebook", centerX, centerY + 40, 1 | 0x40);
					} else {
						TextRenderer.drawText(1, "You Loose", centerX, centerY, 1 | 0x40);
					}
				} else if (currentScreen.type == 35 && GMIDlet.imageCache[30] != null) {
					GMIDlet.drawImage(30, ((screenWidth - GMIDlet.getImageWidth(30)) / 2) + 10, currentScreen.contentY + 30, 0x14);
				}
			} else {
				// Car screens (types 18 and 30) place the car from its sprite bounds and the
				// screen scroll, then let it slide in and settle.
				int dy = (((-Sprite.spriteTypes[selectedCar].getBoundTop()) + Sprite.spriteTypes[selectedCar].getBoundBottom()) + currentScreen.scrollOffset) - 10;
				int oldCar = 0;
				// The new-car screen swaps selectedCar for the unlocked car while drawing; the
				// else branch below puts it back.
				if (currentScreen.type == 30) {
					oldCar = selectedCar;
					selectedCar = RaceScreen.newCarIndex;
				}
				TextRenderer.drawText(0, carNames[selectedCar], centerX, screenHeight - 30, 0x11);
				Sprite.spriteTypes[selectedCar].paint(0, dy);
				// When the sliding car reaches the center it stops and moves to animation 1; when
				// that finishes (index -1) it moves to animation 2.
				if (Sprite.spriteTypes[selectedCar].x <= centerX) {
					if (Sprite.spriteTypes[selectedCar].animIndex == 0) {
						Sprite.spriteTypes[selectedCar].dx = 0;
						Sprite.spriteTypes[selectedCar].setAnimation(1, false);
					} else {
						if (Sprite.spriteTypes[selectedCar].animIndex == -1) {
							Sprite.spriteTypes[selectedCar].setAnimation(2, false);
						}
					}
				}
				Sprite.spriteTypes[selectedCar].animate();
				if (currentScreen == carSelectScreen) {
					Sprite s2 = Sprite.spriteTypes[selectedCar];
					if (s2.animIndex == -1 || s2.animIndex == 2) {
						if (MenuScreen.arrowFrame < 5) {
							int arrW = GMIDlet.getImageWidth(31);
							GMIDlet.drawTileImage(31, 30, (screenHeight - 15) - arrW, 2, 1, 0, 0);
							GMIDlet.drawTileImage(31, (screenWidth - 30) - arrW, (screenHeight - 15) - arrW, 2, 1, 1, 0);
						}
					}
					// A padlock is drawn on cars above unlockedCars, unless this is not career
					// mode and reward points are above zero.
					if (!(selectedCar <= unlockedCars || (!careerMode && rewardPoints > 0))) {
						GMIDlet.drawImage(8, centerX, dy, 0x21);
					}
					// The stat block is 151 pixels wide (a 101-pixel bar and a 50-pixel value box)
					// and is centered horizontally.
					int marginX = (screenWidth - 151) >> 1;
					int statY = (dy + (TextRenderer.getLineHeight(2) + 3)) + 0;
					blinkCounter++;
					String speedUnit = strings[77];
					// A nonzero speedometer option selects strings[76], which drawStatRow() takes
					// as the sign to convert the top speed to miles.
					if (GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER) != 0) {
						speedUnit = strings[76];
					}
					// Each drawStatRow() call returns the Y for the next row, so the speed row is
					// drawn first and the second stat row goes below it.
					statY = drawStatRow(marginX, drawStatRow(marginX, statY, 2, 0, speedUnit), 3, 1, "s");
					TextRenderer.drawText(2, menuStrings[4], marginX, statY, 0x24);
					int c = 0;
					// One icon per active ability is taken from the six-frame strip image 23 and
					// packed from the left with a 2-pixel gap, so gaps in the flags leave no
					// holes.
					for (int i = 0; i < 6; i++) {
						if (RaceScreen.activeAbilities[i]) {
							GMIDlet.drawTileImage(23, marginX + ((GMIDlet.getImageWidth(23) / 6) + 2) * c, statY, 6, 1, i, 0);
							c++;
						}
					}
				} else {
					selectedCar = oldCar;
				}
			}
			// Screens with flag 0x10 are painted while holding paintLock.
			if ((currentScreen.flags & 0x10) != 0) {
				synchronized (paintLock) {
					currentScreen.paint(GMIDlet.g);
				}
			} else {
				currentScreen.paint(GMIDlet.g);
			}
		}
		GMIDlet.g.translate(-GMIDlet.g.getTranslateX(), -GMIDlet.g.getTranslateY());
		// The loading bar is drawn over everything while a race loads (mode 4) or while the
		// loading flag is set; during startup loading it sits 10 pixels above the bottom.
		if (gameMode == 4 || loading) {
			drawLoadingBar(canvasWidth / 2, gameMode != 2 ? centerY : screenHeight - 10);
		}
		// In demo mode the remaining time is drawn small at the lower left, 34 pixels above the
		// bottom edge.
		if (demoMode && demoTimer != null) {
			g.setColor(1872127);
			g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
			g.setClip(0, 0, screenWidth, screenHeight);
			if (gameMode != 5) {
				if (demoTimer != null) {
					g.drawString("" + demoTimer.formatTime(), 5, screenHeight - 34, 20);
				}
			} else if (demoTimer != null) {
				g.drawString("" + demoTimer.formatTime(), 5, screenHeight - 34, 20);
			}
		}
	}

	/**
	 * Draws one labeled stat bar plus a value box and returns the Y where the next row starts,
	 * which is the bar height plus one text line plus 10 pixels.
	 */
	private static int drawStatRow(int x, int y, int labelIndex, int kind, String suffix) {
		GMIDlet.g.setColor(69923);
		GMIDlet.g.fillRect(x, y, 101, 5);
		GMIDlet.g.fillRect(101 + x, y - 7, 50, 12);
		GMIDlet.g.setColor(7557433);
		GMIDlet.g.drawRect(x, y, 101, 5);
		GMIDlet.g.drawRect(101 + x, y - 7, 50, 12);
		int baseStat = RaceScreen.scaledStat(kind, selectedCar, true);
		int statVal = baseStat;
		String statDisplay = " ";
		if (kind == 0) {
			int rawStat = RaceScreen.scaledStat(kind, selectedCar, false);
			// Top speed is the raw stat plus 15 percent, times the car's speed factor, divided by
			// 10; raw 100 with factor 10 shows 115.
			statVal = (rawStat + ((rawStat * 15) / 100)) * Enemy.speedFactors[selectedCar] / 10;
			// speed shown in miles instead of kilometres
			if (suffix.equals(strings[76])) {
				// Converting with 1000/1609 turns 115 km/h into 71 mph.
				statVal = (statVal * 1000) / 1609;
			}
		} else {
			if (kind == 1) {
				// The second stat is scaled to 84 percent and shown with one decimal: a base of 50
				// gives 42, shown as "4.2 s".
				int scaled = (baseStat * 84) / 100;
				statDisplay = ".".concat(String.valueOf(scaled % 10)).concat(" ");
				statVal = scaled / 10;
			}
		}
		GMIDlet.g.setColor(16571140);
		// The filled part of the bar is baseStat pixels wide, since 16 times the value shifted
		// right by 4 is the value itself.
		GMIDlet.g.fillRect(x + 1, y + 1, 16 * baseStat >> 4, 4);
		TextRenderer.drawText(2, menuStrings[labelIndex], x, y, 0x24);
		TextRenderer.drawText(2, suffix != null ? statVal + statDisplay + suffix : Integer.toString(statVal), x + 101 + 25, y - 7, 0x11);
		return (y + 5) + (TextRenderer.getLineHeight(2) + 5);
	}

	/**
	 * Records the canvas width used to center the loading bar, then runs the mode 1 step on the
	 * calling thread, which starts the real game thread and returns.
	 */
	public final void startGame() {
		canvasWidth = ((Displayable) this).getWidth();
		((Displayable) this).getHeight();
		run();
	}

	public final void showNotify() {
		shownAt = SysUtil.now();
	}

	/**
	 * Clearing shownAt makes waitForResume() block until the canvas is shown again; sound stops,
	 * and both the demo timer and the race are told to pause.
	 */
	public final void hideNotify() {
		hiddenAt = SysUtil.now();
		shownAt = 0;
		soundDeadline = Long.MAX_VALUE;
		GMIDlet.stopSound();
		if (demoTimer != null) {
			demoTimer.pause();
		}
		if (currentRace != null) {
			currentRace.onHide();
		}
	}

	/**
	 * Reads the single save record in the order saveGame() writes it and returns true when no
	 * record could be read.
	 */
	private final boolean loadGame() {
		boolean noSavedData = true;
		RecordStore rs = null;
		DataInputStream in = null;
		try {
			try {
				// The store is opened without creating it, so on a first run the open throws and
				// the store is deleted again.
				rs = RecordStore.openRecordStore("Cars2_op", false);
				in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				noSavedData = false;
			} finally {
				if (rs != null) {
					try {
						// The store can be closed before parsing because the record bytes are
						// already copied into the memory stream.
						rs.closeRecordStore();
					} catch (Exception e) {
					}
				}
				// a record store that cannot be read is discarded
				if (noSavedData) {
					try {
						RecordStore.deleteRecordStore("Cars2_op");
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
		// High scores are set to their defaults before parsing, so a record that fails partway
		// leaves a full table.
		resetHighScores();
		try {
			int i;
			// When no record was read the stream is null, the first read fails, and the catch
			// below restores defaults.
			GMIDlet.optionsFlags = in.readByte();
			languageIndex = in.readByte();
			for (i = 0; i < 5; i++) {
				highScoreValues[i] = in.readInt();
				highScoreNames[i] = in.readUTF();
			}
			currentTrack = in.readByte();
			maxTrackUnlocked = in.readByte();
			unlockedCars = in.readByte();
			rewardPoints = in.readShort();
			savedValue = in.readShort();
			RaceScreen.pitstopRuns = in.readByte();
			RaceScreen.savedFlags = new byte[2];
			in.read(RaceScreen.savedFlags);
			for (i = 0; i < 6; i++) {
				RaceScreen.allCars[i] = in.readBoolean();
			}
			// activeAbilities points to the same array as allCars, so later changes to either are
			// seen by both, and car 0's ability is always on after a load.
			RaceScreen.activeAbilities = RaceScreen.allCars;
			RaceScreen.activeAbilities[0] = true;
			// A length of 0 means no career snapshot was saved.
			short savedLen = in.readShort();
			if (savedLen > 0) {
				savedState = new byte[savedLen];
				in.readFully(savedState);
			}
			UrlSigner.sessionId = in.readLong();
			UrlSigner.clientSeq = in.readInt();
			UrlSigner.clientNonce = in.readInt();
		} catch (Exception e) {
			resetHighScores();
			languageIndex = -1;
			maxTrackUnlocked = 1;
			resetProgress();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return noSavedData;
	}

	/**
	 * Shows the loading screen, builds the whole save record in memory, and writes it as record 1,
	 * adding it when the store is empty and replacing it otherwise. Field order: options byte,
	 * language byte, five score and name pairs, current track, unlocked track level, unlocked
	 * cars, two shorts, pit stop runs, two flag bytes, six ability booleans, length-prefixed
	 * snapshot, then the session and client values.
	 */
	private void saveGame() {
		MenuScreen prevScreen = currentScreen;
		setScreen(createScreen(22, null));
		loading = true;
		repaintNow();
		try {
			RecordStore rs;
			ByteArrayOutputStream buffer;
			DataOutputStream out;
			buffer = new ByteArrayOutputStream(150);
			out = new DataOutputStream(buffer);
			// The four advanceLoading(20) steps take the loading bar to 80 percent.
			advanceLoading(20);
			out.writeByte(GMIDlet.optionsFlags);
			out.writeByte(languageIndex);
			int i;
			for (i = 0; i < 5; i++) {
				out.writeInt(highScoreValues[i]);
				out.writeUTF(highScoreNames[i]);
			}
			advanceLoading(20);
			out.writeByte(currentTrack);
			out.writeByte(maxTrackUnlocked);
			out.writeByte(unlockedCars);
			out.writeShort(rewardPoints);
			out.writeShort(savedValue);
			out.writeByte(RaceScreen.pitstopRuns);
			out.write(RaceScreen.savedFlags);
			// Car 0's ability is forced on before writing, as loadGame() also does after reading.
			RaceScreen.allCars[0] = true;
			for (i = 0; i < 6; i++) {
				out.writeBoolean(RaceScreen.allCars[i]);
			}
			RaceScreen.activeAbilities = RaceScreen.allCars;
			if (savedState != null) {
				out.writeShort(savedState.length);
				out.write(savedState);
			} else {
				out.writeShort(0);
			}
			out.writeLong(UrlSigner.sessionId);
			out.writeInt(UrlSigner.clientSeq);
			out.writeInt(UrlSigner.clientNonce);
			advanceLoading(20);
			buffer.close();
			out.close();
			byte[] dat = buffer.toByteArray();
			rs = null;
			try {
				rs = RecordStore.openRecordStore("Cars2_op", true);
				if (rs.getNumRecords() == 0) {
					rs.addRecord(dat, 0, dat.length);
				} else {
					rs.setRecord(1, dat, 0, dat.length);
				}
				advanceLoading(20);
			} catch (Exception e2) {
				// a store that could not be written is closed and removed
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
					RecordStore.deleteRecordStore("Cars2_op");
				} catch (RecordStoreException e4) {
				}
				rs = null;
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (RecordStoreException e3) {
				}
			}
		} catch (IOException e5) {
		}
		loading = false;
		// The previous screen comes back whether or not the write succeeded.
		setScreen(prevScreen);
	}

	/**
	 * Career only: moves to the next track, snapshots the race state for the next race, records
	 * the career score as a high score, and saves when called from the standings screen.
	 */
	private void advanceProgress() {
		if (careerMode) {
			currentTrack++;
			// Reaching track 3, 6, 9 or 12 raises the unlock level to that track and opens one
			// more car, up to 6; finishing track index 2 gives currentTrack 3, maxTrackUnlocked 3,
			// and unlockedCars going from 2 to 3.
			switch (currentTrack) {
				case 3:
				case 6:
				case 9:
				case 12:
					maxTrackUnlocked = currentTrack;
					if (unlockedCars < 6) {
						unlockedCars = (byte) (unlockedCars + 1);
					}
					break;
			}
			// No snapshot is taken once the track number passes the last track.
			if (currentTrack <= trackCount) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				try {
					RaceScreen.saveState(out);
					savedState = bos.toByteArray();
				} catch (IOException e1) {
				} finally {
					try {
						out.close();
					} catch (IOException e2) {
					}
				}
			}
			insertHighScore(RaceScreen.pickupCounts[2]);
			if (currentScreen.type == 35) {
				saveGame();
			}
		}
	}

	/**
	 * Puts the sentinel 32001 back in the previous-point slot of every queued polyline part, so
	 * the next drawSpriteFrame() starts those lines fresh instead of joining them to old
	 * positions.
	 */
	public static final void resetPendingLines() {
		for (int i = 0; i < pendingLineCount; i++) {
			short[] line = pendingLines[i];
			line[5] = 32001;
		}
		pendingLineCount = 0;
	}

	/**
	 * Draws one vector sprite variant at (x, y), dividing every stored coordinate by scale (0 is
	 * treated as 1) and blending colors toward the tint; parts are drawn in stored order, so later
	 * parts cover earlier ones.
	 */
	public static final void drawSpriteFrame(Graphics g, int frameIndex, int x, int y, int scale, int lightX, int lightY) {
		short[][] frames = spriteFrames[frameIndex];
		int numParts = frames.length;
		int lod = scale;
		if (scale == 0) {
			lod = 1;
		}
		int currentKey = -1;
		int outColor = 4210752;
		// Tint weight is scale / 4 and the part color keeps 170 minus that, over a divisor of 160,
		// so the result can pass 255 and is clamped. At scale 8 a component of 200 becomes
		// (200*168 + 10*2)/160 = 210.
		int opacity = lod >> 2;
		int invOpacity = 170 - opacity;
		for (int i = 0; i < numParts; i++) {
			short[] part = frames[i];
			// The 24-bit color is rebuilt from the high short in part[2] and the low short in
			// part[1]; setColor is only called when the color differs from the previous part.
			int tint = (part[2] << 16) + (part[1] & 65535);
			if (currentKey != tint) {
				int r = (tint & 0xFF0000) >> 16;
				int gr = (tint & 65280) >> 8;
				int b = tint & 255;
				r = ((r * invOpacity) + (tintR * opacity)) / 160;
				if (r > 255) {
					r = 255;
				}
				gr = ((gr * invOpacity) + (tintG * opacity)) / 160;
				if (gr > 255) {
					gr = 255;
				}
				b = ((b * invOpacity) + (tintB * opacity)) / 160;
				if (b > 255) {
					b = 255;
				}
				outColor = ((r << 16) & 16711680) | ((gr << 8) & 65280) | (b & 255);
				g.setColor(outColor);
				currentKey = tint;
			}
			short partType = part[0];
			switch (partType) {
				case 1:
				case 4: {
					int px = part[3] / lod;
					int py = part[4] / lod;
					// Width and height are the negated differences, forced to at least 1; a corner
					// at x 10 with the far edge at 30 gives a width of 20.
					int rw = px - part[5] / lod;
					int rh = py - part[6] / lod;
					if (rw > -1) {
						rw = -1;
					}
					if (rh > -1) {
						rh = -1;
					}
					if (partType == 1) {
						g.fillRect(x + px, y + py, -rw, -rh);
					} else {
						g.drawRect(x + px, y + py, -rw, -rh);
					}
					break;
				}
				case 2:
					g.drawLine(x + part[3] / lod, y + part[4] / lod, x + part[5] / lod, y + part[6] / lod);
					break;
				case 3:
					g.fillTriangle(x + part[3] / lod, y + part[4] / lod, x + part[5] / lod, y + part[6] / lod, x + part[7] / lod, y + part[8] / lod);
					break;
				// Type 5 fills a rectangle, then adds a half-brightness side face: a triangle
				// toward the light point, clipped to a strip a quarter of the depth wide on the
				// side of the rectangle away from the light point's X.
				case 5: {
					int rx = part[3] / lod;
					int ry = part[4] / lod;
					int rw = part[5] / lod;
					int rh = part[6] / lod;
					int rd = part[7] / lod;
					g.fillRect(x + rx, y + ry, rw, rh);
					// shadow side is drawn at half brightness towards the light point
					g.setColor((((outColor >> 16) & 255) * 128) / 255, (((outColor >> 8) & 255) * 128) / 255, (((outColor >> 0) & 255) * 128) / 255);
					int side = x + rx + (rw >> 1) - lightX;
					// The current clip is saved here and restored after the side face, so the
					// parts that follow are not cut off.
					int vcx = g.getClipX();
					int vcy = g.getClipY();
					int vcw = g.getClipWidth();
					int vch = g.getClipHeight();
					if (side < 0) {
						g.setClip(x + rx + rw, y + ry, rd >> 2, rh);
						g.fillTriangle(x + rx + rw, y + ry, x + rx + rw, y + ry + rh, lightX, lightY);
					} else {
						g.setClip(x + rx - (rd >> 2), y + ry, rd >> 2, rh);
						g.fillTriangle(x + rx, y + ry, x + rx, y + ry + rh, lightX, lightY);
					}
					g.setClip(vcx, vcy, vcw, vch);
					break;
				}
				// Type 6 joins the same point across calls: slots 5 and 6 keep the last screen
				// position, a line runs from there to the new position, and a part still holding
				// the sentinel is queued in pendingLines instead.
				case 6: {
					int lx = part[3] / lod;
					int ly = part[4] / lod;
					short prevX = part[5];
					if (prevX == 32001) {
						pendingLines[pendingLineCount] = part;
						pendingLineCount = (short) (pendingLineCount + 1);
					} else {
						g.drawLine(x + lx, y + ly, prevX, part[6]);
					}
					part[5] = (short) (x + lx);
					part[6] = (short) (y + ly);
					break;
				}
				// Type 7 is a quad filled as two triangles that share the diagonal from point 1 to
				// point 3.
				case 7: {
					int x1 = part[3] / lod;
					int y1 = part[4] / lod;
					int x2 = part[5] / lod;
					int y2 = part[6] / lod;
					int x3 = part[7] / lod;
					int y3 = part[8] / lod;
					int x4 = part[9] / lod;
					int y4 = part[10] / lod;
					g.fillTriangle(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
					g.fillTriangle(x + x1, y + y1, x + x3, y + y3, x + x4, y + y4);
					break;
				}
			}
		}
	}

	/**
	 * The /vo format is a short variant count; each variant has a part count and a scale, and each
	 * part has a type byte, an int color, a short origin, a value count and that many shorts. Each
	 * part is stored as [type, color low, color high, values...] with points already moved by the
	 * origin and multiplied by the scale; any read error leaves the data loaded so far.
	 */
	private void loadSprites() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/vo"));
			short numVariants = in.readShort();
			pendingLines = new short[16][];
			spriteFrames = new short[numVariants][][];
			for (int v = 0; v < numVariants; v++) {
				short numParts = in.readShort();
				spriteFrames[v] = new short[numParts][];
				short frameScale = in.readShort();
				for (int p = 0; p < numParts; p++) {
					short partType = in.readByte();
					int tint = in.readInt();
					short frameX = in.readShort();
					short frameY = in.readShort();
					short numValues = in.readShort();
					short[] rawPts = new short[numValues];
					for (int k = 0; k < numValues; k++) {
						rawPts[k] = in.readShort();
					}
					int extraFields = 0;
					if (partType == 6) {
						extraFields = 2;
					}
					short[] data = new short[numValues + 3 + extraFields];
					data[0] = partType;
					data[1] = (short) (tint & 65535);
					data[2] = (short) (tint >> 16);
					// For types 5 and 6 only the first pair is a position; the other values are
					// sizes and are scaled without the origin.
					switch (partType) {
						case 5:
						case 6:
							for (int k = 0; k < 1; k++) {
								data[(k * 2) + 3] = (short) ((rawPts[k * 2] + frameX) * frameScale);
								data[((k * 2) + 3) + 1] = (short) ((rawPts[(k * 2) + 1] + frameY) * frameScale);
							}
							for (int k = 2; k < numValues; k++) {
								data[k + 3] = (short) (rawPts[k] * frameScale);
							}
							// Type 6 gets two extra slots, and the first holds the sentinel 32001;
							// with two values that slot is index 5, the previous-point slot
							// drawSpriteFrame() checks.
							if (partType == 6) {
								data[numValues + 3] = 32001;
							}
							break;
						default: {
							int numPoints = numValues / 2;
							for (int k = 0; k < numPoints; k++) {
								data[(k * 2) + 3] = (short) ((rawPts[k * 2] + frameX) * frameScale);
								data[((k * 2) + 3) + 1] = (short) ((rawPts[(k * 2) + 1] + frameY) * frameScale);
							}
							break;
						}
					}
					// For type 8 index 7 takes the fifth raw value unscaled, overwriting the
					// converted point value there.
					if (partType == 8 && numValues > 4) {
						data[7] = rawPts[4];
					}
					spriteFrames[v][p] = data;
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the mode state machine until gameMode is -1 and then destroys the MIDlet;
	 * splashStartTime is reset at the start of each call.
	 */
	public final void run() {
		long nextFrame = 0;
		SysUtil.tick();
		splashStartTime = SysUtil.now();
		while (gameMode != -1) {
			switch (gameMode) {
				// Mode 1 runs on the thread that called startGame(): it reads the app properties,
				// stops if the demo has already expired, and hands control to a new game thread
				// that enters at mode 2.
				case 1:
					SysUtil.tick();
					readAppProperties();
					if (demoMode && demoTimer.expired) {
						return;
					}
					gameMode = 2;
					gameThread = new Thread(this);
					gameThread.start();
					return;
				// Mode 2 loads everything in a fixed order (save data, text fragments, the image
				// package /l, game tables, sprite types, vector sprites, strings, the main
				// screens), moving the loading bar at each step, and then times the logo and
				// splash.
				case 2: {
					if (bigDollarImage == null) {
						try {
							bigDollarImage = Image.createImage("/bigDollar.png");
						} catch (Exception e) {
							SysUtil.out.println("EXCEPTION :: in loading bigDollar.png image file" + e);
						}
					}
					SysUtil.tick();
					resourcesReady = 1;
					boolean chooseLanguage = true;
					try {
						RaceScreen.randomizeOffsets(((Displayable) this).getWidth(), ((Displayable) this).getHeight());
						// The loading view (-3) shows until the logo loop below switches to the
						// logo state.
						gameState = -3;
						try {
							logoImage = Image.createImage("/logo.png");
						} catch (Exception e) {
							SysUtil.out.println("Exception in loading logo.png");
						}
						repaintNow();
						loadGame();
						advanceLoading(7);
						// The language chooser is only offered when no language was saved and more
						// than one is configured.
						chooseLanguage = languageIndex < 0 && languageCount > 1;
						advanceLoading(7);
						try {
							if (languageIndex < 0) {
								languageIndex = 0;
							}
							String cd = languageCodes[languageIndex];
							if ("BP;CZ;EL;PL;PT;RU;SN".indexOf(cd.toUpperCase()) != -1) {
								new StringBuffer().append("sp__").append(cd).toString();
							}
						} catch (Exception e3) {
						}
						advanceLoading(7);
						MenuScreen.canvas = this;
						DataInputStream fragmentsIn = new DataInputStream(getClass().getResourceAsStream("/fr"));
						GMIDlet.readFragments(fragmentsIn);
						fragmentsIn.close();
						advanceLoading(7);
						// The image package starts with an image set id and a cache size, then the
						// static images; each adds part of 14 percent to the bar.
						DataInputStream in6 = new DataInputStream(getClass().getResourceAsStream("/l"));
						byte imageSetId = in6.readByte();
						short cacheSize = in6.readByte();
						GMIDlet.initImageCache(cacheSize, imageSetId);
						advanceLoading(7);
						int imageIndex = 0;
						while (imageIndex < GMIDlet.staticImageCount) {
							GMIDlet.readDiffImage(in6, imageIndex++, -1, false);
							advanceLoading((14 * imageIndex) / GMIDlet.staticImageCount);
						}
						tileWidth = GMIDlet.getImageWidth(41);
						// roadTop is 54 minus the tile width, so the upper road edge ends 54
						// pixels from the top.
						roadTop = 54 - tileWidth;
						trackCount = 12;
						in6.readByte();
						in6.readByte();
						byte markerType = -1;
						byte sparkType = -1;
						carStats = new byte[in6.readShort()];
						in6.readFully(carStats);
						in6.readShort();
						short graphicsCount = in6.readShort();
						segmentCurves = new byte[graphicsCount][];
						for (int i = 0; i < graphicsCount; i++) {
							segmentCurves[i] = new byte[in6.readShort()];
							in6.readFully(segmentCurves[i]);
						}
						in6.readShort();
						short maskCount = in6.readShort();
						segmentSlopes = new byte[maskCount][];
						for (int i = 0; i < maskCount; i++) {
							segmentSlopes[i] = new byte[in6.readShort()];
							in6.readFully(segmentSlopes[i]);
						}
						trackBackground = new byte[in6.readShort()];
						in6.readFully(trackBackground);
						// The first thirteen background and road type entries are replaced by
						// fixed values after reading, whatever the file held.
						trackBackground[0] = (byte) 0;
						trackBackground[1] = (byte) 0;
						trackBackground[2] = (byte) 2;
						trackBackground[3] = (byte) 2;
						trackBackground[4] = (byte) 1;
						trackBackground[5] = (byte) 0;
						trackBackground[6] = (byte) 2;
						trackBackground[7] = (byte) 0;
						trackBackground[8] = (byte) 2;
						trackBackground[9] = (byte) 1;
						trackBackground[10] = (byte) 1;
						trackBackground[11] = (byte) 0;
						trackBackground[12] = (byte) 0;
						trackRoadType = new byte[in6.readShort()];
						in6.readFully(trackRoadType);
						trackRoadType[0] = (byte) 0;
						trackRoadType[1] = (byte) 0;
						trackRoadType[2] = (byte) 1;
						trackRoadType[3] = (byte) 1;
						trackRoadType[4] = (byte) 2;
						trackRoadType[5] = (byte) 0;
						trackRoadType[6] = (byte) 1;
						trackRoadType[7] = (byte) 0;
						trackRoadType[8] = (byte) 1;
						trackRoadType[9] = (byte) 2;
						trackRoadType[10] = (byte) 2;
						trackRoadType[11] = (byte) 0;
						trackRoadType[12] = (byte) 0;
						trackSpriteIds = new byte[in6.readShort()];
						in6.readFully(trackSpriteIds);
						Enemy.speedFactors = new byte[in6.readShort()];
						in6.readFully(Enemy.speedFactors);
						Enemy.baseValues = new byte[in6.readShort()];
						in6.readFully(Enemy.baseValues);
						Enemy.sightRanges = new byte[in6.readShort()];
						in6.readFully(Enemy.sightRanges);
						trackStartDirections = new byte[in6.readShort()];
						in6.readFully(trackStartDirections);
						trackOffsets = new byte[in6.readShort()];
						in6.readFully(trackOffsets);
						fuelInterval = in6.readShort();
						damageAmounts = new byte[in6.readShort()];
						in6.readFully(damageAmounts);
						byte enemyType = in6.readByte();
						byte playerType = in6.readByte();
						// A count of tagged entries follows; tag 0 gives the marker sprite type
						// and tag 1 the spark sprite type.
						short countdown = in6.readShort();
						while (--countdown >= 0) {
							byte type = in6.readByte();
							switch (type) {
								case 0:
									markerType = in6.readByte();
									break;
								case 1:
									sparkType = in6.readByte();
									break;
							}
						}
						advanceLoading(7);
						in6.close();
						DataInputStream spriteIn = new DataInputStream(getClass().getResourceAsStream("/spr"));
						short spriteCount = spriteIn.readShort();
						Sprite.allocate(spriteCount);
						for (int i = 0; i < spriteCount; i++) {
							Sprite spriteType = new Sprite();
							spriteType.readTypeData(spriteIn);
							spriteType.typeId = i;
							Sprite.spriteTypes[i] = spriteType;
							advanceLoading((14 * i) / spriteCount);
						}
						spriteIn.close();
						advanceLoading(7);
						// Shared race sprites are built from the loaded type templates: the
						// dashboard car, one pit stop car per slot, and the marker and spark
						// effects.
						RaceScreen.dashSprite = new Sprite(Sprite.spriteTypes[playerType]);
						RaceScreen.dashSprite.setSkin(-1);
						for (int i = 0; i < RaceScreen.pitstopCars.length; i++) {
							RaceScreen.pitstopCars[i] = new Sprite(Sprite.spriteTypes[enemyType]);
						}
						RaceScreen.markerSprite = new Sprite(Sprite.spriteTypes[markerType]);
						RaceScreen.markerSprite.setSkin(-1);
						RaceScreen.markerSprite.activate();
						RaceScreen.markerSprite.visible = false;
						RaceScreen.markerSprite.setAnimation(0, false);
						RaceScreen.markerSprite.animIndex = -1;
						RaceScreen.sparkSprite = new Sprite(Sprite.spriteTypes[sparkType]);
						RaceScreen.sparkSprite.setSkin(-1);
						RaceScreen.sparkSprite.activate();
						trackCount = 12;
						RaceScreen.setViewport(((Displayable) this).getWidth(), ((Displayable) this).getHeight());
						MenuScreen.canvas = this;
						loadSprites();
					} catch (IOException e4) {
					}
					advanceLoading(7);
					loadStrings(true);
					MenuScreen.showMessage(menuStrings[66], ((Displayable) this).getWidth(), 2);
					advanceLoading(7);
					((Displayable) this).getWidth();
					// The main menu must be built before the pause menu, because the pause menu
					// reuses the settings and help buttons that createScreen(8) creates.
					mainMenuScreen = createScreen(8, null);
					pauseScreen = createScreen(9, null);
					initialScreen = createScreen(7, null);
					exitConfirmScreen = createScreen(14, initialScreen);
					gameState = -2;
					splashStartTime = SysUtil.now();
					// The budget is 12000 ms: six seconds of logo (state -2), then six of splash
					// image (state 0). Each switch happens once more than 6000 ms have passed and
					// subtracts that time, so after two switches of about 6050 ms the budget is
					// below zero and the loop ends in menu state 2.
					long t = ((splashStartTime + 6000) + 6000) + 0;
					t -= splashStartTime;
					if (skipDelay) {
						t -= 0;
					}
					if (t <= 0 && !skipDelay && gameState != -1) {
						t = 0;
					}

					// Loop while the logo is drawn after loading
					while (t > 0) {
						try {
							SysUtil.tick();
							long t2 = SysUtil.now();
							t2 -= splashStartTime;
							if (gameState == -2 && t2 > 6000) {
								gameState = 0;
								splashStartTime = SysUtil.now();
								t -= t2;
								loading = true;
								logoImage = null;
								repaintNow();
							} else if (gameState == -1 && !skipDelay && t2 > 6000) {
								repaintNow();
								GMIDlet.imageCache[1] = null;
							} else {
								if (gameState == 0 && t2 > 6000) {
									GMIDlet.imageCache[1] = null;
									pendingKey = 0;
									advanceLoading(7);
									loading = false;
									gameState = 2;
									t -= t2;
									repaintNow();
								}
								repaintNow();
							}
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
					// Splash images 1 to 3 are dropped after the first screen is chosen, since
					// they are no longer drawn.
					if (chooseLanguage) {
						languageScreen = createScreen(10, initialScreen);
						setScreen(languageScreen);
					} else {
						setScreen(initialScreen);
					}
					GMIDlet.imageCache[2] = null;
					GMIDlet.imageCache[3] = null;
					GMIDlet.imageCache[1] = null;
					gameMode = 3;
					break;
				}
				// Mode 3 is the menu loop, aiming for one frame every 70 ms: it waits out hidden
				// periods, starts delayed sound, handles at most one pending key, repaints, and
				// waits for the rest of the frame, so a 20 ms frame waits 50 ms.
				case 3:
					while (gameMode == 3) {
						SysUtil.tick();
						waitForResume();
						long r2 = SysUtil.now();
						if (SysUtil.now() > soundDeadline) {
							soundDeadline = Long.MAX_VALUE;
							GMIDlet.playSound(0);
						}
						int key = pendingKey;
						pendingKey = 0;
						if (key != 0) {
							handleGameKey(key);
						}
						repaintNow();
						if (GMIDlet.soundFailed) {
							GMIDlet.playSound(0);
						}
						long elapsed = SysUtil.now() - r2;
						Thread.yield();
						if (elapsed < 70) {
							synchronized (waitLock) {
								try {
									waitLock.wait(70 - elapsed);
								} catch (InterruptedException e5) {
								}
							}
						}
					}
					break;
				// Mode 4 loads the race while sound is stopped, then moves to mode 5 with
				// soundReady set so the race loop counts its first five frames.
				case 4:
					SysUtil.tick();
					GMIDlet.stopSound();
					GMIDlet.pendingCount = 0;
					currentRace.loadRace();
					pendingKey = 0;
					GMIDlet.loadSound(1);
					gameMode = 5;
					GMIDlet.soundReady = true;
					GMIDlet.pendingCount = 0;
					break;
				// Mode 5 is the race loop. On the fifth frame after loading it checks once whether
				// the canvas was hidden; a resume from hiding, or the right soft key while the
				// race is not paused, opens the pause menu.
				case 5:
					while (gameMode == 5) {
						SysUtil.tick();
						boolean resumed = false;
						if (GMIDlet.soundReady) {
							GMIDlet.pendingCount++;
						}
						if (GMIDlet.pendingCount == 5) {
							resumed = waitForResume();
							GMIDlet.soundReady = false;
						}
						if (!demoPaused && demoMode) {
							demoTimer.run();
						}
						if (resumed || (pendingKey == GMIDlet.KEY_RIGHT_SOFT && !currentRace.pausedFlag)) {
							pendingKey = 0;
							gameMode = 3;
							currentRace.onHide();
							pauseScreen.layout();
							setScreen(pauseScreen);
							GMIDlet.stopSound();
							break;
						} else if (currentRace != null) {
							// tick() returns true when the race is over; the race is then disposed
							// and control goes back to the menu loop with menu sound.
							if (!currentRace.tick()) {
								if (GMIDlet.soundFailed) {
									if (!resumed) {
										GMIDlet.playLoadSound(1);
									}
								}
								if (currentRace != null) {
									GMIDlet.playLoadSound(1);
								}
							} else {
								if (currentRace != null) {
									currentRace.dispose();
								}
								currentRace = null;
								gameMode = 3;
								GMIDlet.stopSound();
								GMIDlet.playSound(0);
								break;
							}
						} else {
							gameMode = 3;
							GMIDlet.stopSound();
							break;
						}
					}
					break;
			}
		}
		((MIDlet) midlet).notifyDestroyed();
	}

	/**
	 * Returns true if the canvas was hidden since the last check, after polling every 100 ms until
	 * showNotify() marks it visible again; back on a menu outside a race, menu sound is scheduled
	 * one second after the canvas reappears.
	 */
	private boolean waitForResume() {
		if (hiddenAt > 0) {
			hiddenAt = 0;
			while (shownAt <= 0) {
				synchronized (waitLock) {
					try {
						waitLock.wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
			if (gameState == 2 && currentRace == null) {
				soundDeadline = shownAt + 1000;
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces image cache slot 10 with the numbered track preview image; if loading fails the
	 * slot stays null.
	 */
	private static void loadMirrorImage(int index) {
		try {
			GMIDlet.imageCache[10] = null;
			GMIDlet.imageCache[10] = Image.createImage("/Mirror" + index + ".png");
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a track's segment type list, concatenates the curve and slope bytes of each segment
	 * type into RaceScreen, and walks the segment path to get the outline bounds as minX, minY,
	 * maxX, maxY. The bounds start at zero, so the origin is always inside them, and afterwards
	 * segmentCount holds the total byte length, not the number of segments.
	 */
	public static void loadTrack(int trackId, DataInputStream in) {
		try {
			RaceScreen.startDirection = trackStartDirections[trackId];
			RaceScreen.segmentCount = in.readShort();
			RaceScreen.segmentIds = new byte[RaceScreen.segmentCount];
			in.readFully(RaceScreen.segmentIds, 0, RaceScreen.segmentCount);
			int totalLen = 0;
			for (int k = 0; k < RaceScreen.segmentIds.length; k++) {
				byte segId = RaceScreen.segmentIds[k];
				totalLen += segmentCurves[segId].length;
			}
			RaceScreen.segmentCount = totalLen;
			RaceScreen.curveData = new byte[totalLen];
			RaceScreen.slopeData = new byte[totalLen];
			RaceScreen.bounds = new int[4];
			int[] ends = new int[2];
			int distance = 0;
			int dir = RaceScreen.startDirection;
			int tileOffset = 0;
			for (int i = 0; i < RaceScreen.segmentIds.length; i++) {
				byte segType = RaceScreen.segmentIds[i];
				int segLen = segmentCurves[segType].length;
				SysUtil.copy(segmentCurves[segType], 0, RaceScreen.curveData, tileOffset, segLen);
				SysUtil.copy(segmentSlopes[segType], 0, RaceScreen.slopeData, tileOffset, segLen);
				// Straight pieces advance one to four steps by type; types 9 and 10 turn one
				// heading one way and 11 and 12 the other, each over one step.
				switch (segType) {
					case 0:
					case 4:
					case 8:
						distance = RaceScreen.stepLength;
						break;
					case 1:
						distance = 4 * RaceScreen.stepLength;
						break;
					case 2:
						distance = 3 * RaceScreen.stepLength;
						break;
					case 3:
						distance = 2 * RaceScreen.stepLength;
						break;
					case 5:
						distance = 4 * RaceScreen.stepLength;
						break;
					case 6:
						distance = 3 * RaceScreen.stepLength;
						break;
					case 7:
						distance = 2 * RaceScreen.stepLength;
						break;
					case 9:
					case 10:
						distance = RaceScreen.stepLength;
						dir--;
						break;
					case 11:
					case 12:
						distance = RaceScreen.stepLength;
						dir++;
						break;
				}
				// Headings wrap over eight directions, so a left turn from heading 0 gives 7.
				dir &= 7;
				RaceScreen.movePoint(dir, ends, distance);
				if (ends[0] > 0) {
					if (ends[0] > RaceScreen.bounds[2]) {
						RaceScreen.bounds[2] = ends[0];
					}
				} else if (ends[0] < RaceScreen.bounds[0]) {
					RaceScreen.bounds[0] = ends[0];
				}
				if (ends[1] > 0) {
					if (ends[1] > RaceScreen.bounds[3]) {
						RaceScreen.bounds[3] = ends[1];
					}
				} else if (ends[1] < RaceScreen.bounds[1]) {
					RaceScreen.bounds[1] = ends[1];
				}
				tileOffset += segLen;
			}
		} catch (Exception e) {
		}
	}

	private static String formatLong(long value) {
		return Long.toString(value);
	}

	/**
	 * Folds each key code to one sign: 1 to 5 and their negatives become negative, 21 and 22
	 * become positive, and everything else is left as it is.
	 */
	private static int normalizeKey(int key) {
		if (key == -1 || key == 1) {
			key = -1;
		}
		if (key == -2 || key == 2) {
			key = -2;
		}
		if (key == -3 || key == 3) {
			key = -3;
		}
		if (key == -4 || key == 4) {
			key = -4;
		}
		if (key == -5 || key == 5) {
			key = -5;
		}
		if (key == 21 || key == -21) {
			key = 21;
		}
		if (key == 22 || key == -22) {
			key = 22;
		}
		return key;
	}

	public final void keyPressed(int keyCode) {
		int key;
		if ((key = normalizeKey(keyCode)) == -10 || key == 10) {
			return;
		}
		// Once the demo has expired, fire (-5), left soft (-6) or key 5 (code 53) open the
		// purchase link when buying is enabled, and right soft (-7) or the exit key ends the
		// MIDlet; no other key does anything.
		if (demoMode && demoTimer.expired && gameState != -2 && gameState != 0 && gameState != -3 && gameState != -1) {
			// expired demo: soft keys exit, fire or the select keys open the purchase link
			if (key != -5 && key != -6 && Math.abs(key) != 53) {
				if (key == -7 || key == -exitKeyCode || key == exitKeyCode) {
					midlet.destroyApp(true);
					((MIDlet) midlet).notifyDestroyed();
				}
			} else if (buyEnabled) {
				openLink(demoUrl);
				return;
			}
			return;
		}
		// Outside the loading, logo and splash states, the exit key toggles the exit prompt on the
		// opening screens and acts as the right soft key elsewhere; during those states it ends
		// the application.
		if (gameState != -2 && gameState != 0 && gameState != -3 && gameState != -1) {
			if (currentScreen == initialScreen || currentScreen == exitConfirmScreen) {
				if (key == exitKeyCode) {
					exitConfirmShown = !exitConfirmShown;
					if (exitConfirmShown) {
						setScreen(exitConfirmScreen);
					} else {
						setScreen(initialScreen);
					}
				}
			} else if (key == exitKeyCode) {
				key = -7;
			}
		} else if (key == exitKeyCode) {
			midlet.destroyApp(true);
			((MIDlet) midlet).notifyDestroyed();
		}
		// The star key, with the cheat on and a race running, puts the selected car first and ends
		// the race as a win.
		if (key == KEY_STAR && cheatEnabled && currentRace != null) {
			RaceScreen.cars[0].typeIndex = (byte) selectedCar;
			currentRace.endRace(true);
		}
		// Menu keys and the pause soft key are left for the game thread; other race keys go
		// straight to the race on the event thread, along with the cheat check.
		if (gameState != 1 || (key == GMIDlet.KEY_RIGHT_SOFT && !currentRace.pausedFlag)) {
			pendingKey = key;
		} else {
			checkCheatCode(key);
			currentRace.pressKey(key);
		}
	}

	public final void keyReleased(int key) {
		if ((key = normalizeKey(key)) == -10 || key == 10) {
			return;
		}
		if (gameState == 1 && currentRace != null) {
			currentRace.releaseKey(key);
		}
	}

	/**
	 * Handles one queued menu key on the game thread; the first key also seeds the client sequence
	 * and nonce used when building links. The car select screen and the track list handle left and
	 * right (or 4 and 6) themselves, and every other key goes to the current screen.
	 */
	private synchronized void handleGameKey(int inputKey) {
		if (UrlSigner.clientSeq == 0) {
			UrlSigner.clientSeq = (int) SysUtil.now();
			UrlSigner.clientNonce = UrlSigner.nextRandom(32);
		}
		checkCheatCode(inputKey);
		if (currentScreen != null) {
			boolean repaintNeeded = false;
			if (currentScreen == carSelectScreen) {
				if (inputKey != GMIDlet.KEY_LEFT_ARROW && inputKey != GMIDlet.KEY_RIGHT_ARROW && inputKey != KEY_NUM4 && inputKey != KEY_NUM6) {
					if (inputKey != GMIDlet.KEY_LEFT_SOFT && inputKey != GMIDlet.KEY_RIGHT_SOFT && inputKey != GMIDlet.KEY_CENTER_SOFT) {
						if (inputKey == KEY_NUM5) {
							currentScreen.handleKey(GMIDlet.KEY_CENTER_SOFT);
						}
					} else {
						currentScreen.handleKey(inputKey);
					}
				} else {
					// Switching cars shows the loading screen while the old car's graphics are
					// released and the next car is prepared, then returns to the car screen.
					MenuScreen tmp = currentScreen;
					setScreen(createScreen(22, null));
					loading = true;
					repaintNow();
					Sprite.spriteTypes[selectedCar].release();
					advanceLoading(30);
					repaintNow();
					if (inputKey != GMIDlet.KEY_LEFT_ARROW && inputKey != KEY_NUM4) {
						// Cars wrap around six entries, so right from car 5 gives car 0 and left
						// from car 0 gives car 5.
						selectedCar++;
						if (selectedCar >= 6) {
							selectedCar = 0;
						}
					} else {
						selectedCar--;
						if (selectedCar < 0) {
							selectedCar = 5;
						}
					}
					// Car 0 shows every collected ability, while any other car shows only its own.
					if (selectedCar == 0) {
						RaceScreen.activeAbilities = RaceScreen.allCars;
					} else {
						RaceScreen.activeAbilities = new boolean[6];
						RaceScreen.activeAbilities[selectedCar] = true;
					}
					// The OK soft key only exists for unlocked cars, so a locked car cannot be
					// confirmed.
					if (selectedCar <= unlockedCars) {
						carSelectScreen.leftSoftKey = raceOkButton;
					} else {
						carSelectScreen.leftSoftKey = null;
					}
					Sprite s = Sprite.spriteTypes[selectedCar];
					s.mode = 0;
					s.instanceCount = 1;
					s.setSkin(s.mode);
					advanceLoading(30);
					repaintNow();
					Sprite.spriteTypes[selectedCar].dx = -15;
					Sprite.spriteTypes[selectedCar].setAnimation(0, false);
					Sprite.spriteTypes[selectedCar].animate();
					s.activate();
					s.visible = true;
					s.variantIndex = 0;
					// The new car starts at the right edge and moves left by 10 per step until
					// paint() stops it at the center.
					s.x = screenWidth;
					s.dx = -10;
					s.setAnimation(0, false);
					carSelectScreen.layout();
					repaintNeeded = true;
					loading = false;
					setScreen(tmp);
				}
			} else if (this.currentScreen == trackListPanel) {
				if (inputKey != GMIDlet.KEY_LEFT_ARROW && inputKey != GMIDlet.KEY_RIGHT_ARROW && inputKey != KEY_NUM4 && inputKey != KEY_NUM6) {
					if (inputKey == KEY_NUM5) {
						this.currentScreen.handleKey(GMIDlet.KEY_CENTER_SOFT);
					} else {
						this.currentScreen.handleKey(inputKey);
					}
				} else {
					if (inputKey != GMIDlet.KEY_LEFT_ARROW && inputKey != KEY_NUM4) {
						// Tracks wrap around trackCount the same way as cars.
						currentTrack++;
						if (currentTrack >= trackCount) {
							currentTrack = 0;
						}
					} else {
						currentTrack--;
						if (currentTrack < 0) {
							currentTrack = trackCount - 1;
						}
					}
					loadMirrorImage(trackBackground[currentTrack]);
					try {
						DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/trx"));
						RaceScreen.skipSegments(in, currentTrack);
						// Preview steps are 3 pixels, or 2 on screens shorter than 221 pixels, so
						// the outline fits.
						RaceScreen.stepLength = 3;
						if (screenHeight < 221) {
							RaceScreen.stepLength--;
						}
						loadTrack(trackSpriteIds[currentTrack], in);
						in.close();
					} catch (Exception ex) {
					}
					if (maxTrackUnlocked == 0) {
						if (currentTrack < maxTrackUnlocked && currentTrack != 0) {
							strings[37] = "";
							if (trackListPanel != null) {
								trackListPanel.leftSoftKey = carButton;
							}
						} else {
							strings[37] = lockedLabel;
							if (trackListPanel != null) {
								trackListPanel.leftSoftKey = null;
							}
						}
					} else if (currentTrack > (maxTrackUnlocked - 1)) {
						strings[37] = lockedLabel;
						if (trackListPanel != null) {
							trackListPanel.leftSoftKey = null;
						}
					} else {
						strings[37] = "";
						if (trackListPanel != null) {
							trackListPanel.leftSoftKey = carButton;
						}
					}
					if (trackListPanel != null) {
						trackListPanel.layout();
					}
					repaintNeeded = true;
				}
			} else {
				this.currentScreen.handleKey(inputKey);
			}
			if (repaintNeeded) {
				((Canvas) this).repaint();
			}
		}
	}

	/**
	 * Counts matching keys toward the eight-key sequence; a wrong key resets the count to 0, and
	 * once the sequence is complete the flag stays on and no more keys are counted.
	 */
	private final void checkCheatCode(int key) {
		if (cheatIndex < cheatSequence.length) {
			if (key == cheatSequence[cheatIndex]) {
				cheatIndex = (byte) (cheatIndex + 1);
				if (cheatIndex == cheatSequence.length) {
					cheatEnabled = true;
				}
			} else {
				cheatIndex = 0;
			}
		}
	}

	/**
	 * Dispatches a menu button by comparing it with the stored button objects, so a button only
	 * works if it is the same instance created in createScreen(). A second chain of checks runs
	 * after the first for settings, sound, language, intro and restart buttons.
	 */
	public final void handleButton(UiItem item, MenuScreen screen) {
		if (item == null) {
			return;
		}
		if (item == moreGamesButton) {
			if (moreGamesScreen == null) {
				moreGamesScreen = createScreen(6, mainMenuScreen);
			}
			setScreen(moreGamesScreen);
			return;
		}
		if (moreGamesScreen != null && screen == moreGamesScreen && item == moreGamesScreen.leftSoftKey) {
			openMoreGames(moreGamesUrl);
			return;
		}
		// Standings add 100 points times the place bonus to each car's total, using the current
		// order of RaceScreen.cars, and then show the standings screen.
		if (item == standingsButton) {
			for (int i = 0; i < RaceScreen.cars.length; i++) {
				RaceScreen.carScores[RaceScreen.cars[i].typeIndex] += RaceScreen.placePoints[i] * 100;
			}
			setScreen(createScreen(35, null));
		} else if (item == newCarOkButton) {
			if (screen.isExpanded()) {
				screen.setExpanded(false);
				return;
			}
			handleButton(nextRaceButton, currentScreen);
		} else if (item != trackButton && item != randomTrackButton && item != newGameButton && item != careerContinueButton && item != nextRaceButton) {
			if (item == carButton) {
				trackListPanel = null;
				RaceScreen.activeAbilities = RaceScreen.allCars;
				carSelectScreen = createScreen(18, mainMenuScreen);
				setScreen(carSelectScreen);
			} else {
				// Starting or retrying a race clears the car screen, replays the career snapshot
				// when in career mode, gives three of pickup slot 1, and continues through the
				// race start button.
				if (item == raceOkButton || item == retryRaceButton) {
					carSelectScreen = null;
					GMIDlet.stopSound();
					Sprite.spriteTypes[selectedCar].release();
					if (careerMode) {
						DataInputStream in = null;
						if (savedState != null) {
							in = new DataInputStream(new ByteArrayInputStream(savedState));
						}
						try {
							RaceScreen.load(in);
						} catch (Exception e2) {
						} finally {
							try {
								if (in != null) {
									in.close();
								}
							} catch (IOException e3) {
							}
						}
					}
					RaceScreen.pickupCounts[1] = 3;
					handleButton(raceStartButton, screen);
				} else if (item == raceStartButton) {
					currentRace = new RaceScreen(this);
					setScreen(createScreen(22, null));
					gameMode = 4;
				} else if (item == resumeButton || item == resumeSoftKey) {
					setScreen(null);
					gameMode = 5;
					if (GMIDlet.musicPlayer == null) {
						GMIDlet.playSound(1);
					} else {
						GMIDlet.playLoadSound(1);
					}
				} else if (item == aboutButton) {
					setScreen(createScreen(5, screen));
				} else if (item == helpMenuButton) {
					setScreen(createScreen(4, screen));
				} else if (screen.type == 4) {
					if (screen.pageIndex < 3) {
						setScreen(createScreen(36 + screen.pageIndex, screen));
					} else if (screen.pageIndex == 3) {
						setScreen(createScreen(51, screen));
					}
					if (screen.pageIndex == 4) {
						setScreen(createScreen(52, screen));
					}
				} else if (item == rankButton) {
					setScreen(createScreen(13, mainMenuScreen));
				} else if (item == visitLinkButton) {
					openLink(UrlSigner.buildQuery(highScoreValues[0], languageCodes[languageIndex]));
				} else if (item == highScoresButton) {
					MenuScreen scoreScreen = buildHighScoreScreen(-1);
					scoreScreen.rightSoftKey = new UiItem(3, 5, mainMenuScreen);
					setScreen(scoreScreen);
				} else if (item == exitMenuButton) {
					setScreen(createScreen(14, mainMenuScreen));
				} else {
					// In a started demo, Exit ends the demo time instead of leaving, so paint()
					// shows the expired demo notice.
					if (item == exitButton) {
						if (demoMode && demoStarted) {
							demoTimer.pause();
							demoTimer.expired = true;
						} else {
							midlet.exit();
						}
					} else if (item == quitButton) {
						midlet.exit();
					} else if (item == quitRaceButton) {
						setScreen(createScreen(15, pauseScreen));
					} else if (item == confirmButton) {
						setScreen(createScreen(47, welcomeScreen));
					}
				}
			}
		} else {
			// The next race button frees the unlocked car's graphics and moves the career forward
			// before the shared setup below.
			if (item == nextRaceButton) {
				Sprite s;
				if (RaceScreen.newCarIndex != -1 && (s = Sprite.spriteTypes[RaceScreen.newCarIndex]) != null) {
					s.release();
				}
				advanceProgress();
			}
			// Career mode is on for new game, continue and next race, and off for single track and
			// random track.
			careerMode = item == newGameButton || item == careerContinueButton || item == nextRaceButton;
			if (currentRace != null) {
				currentRace.dispose();
				currentRace = null;
			}
			// New game, track and random track start from track 0 with car 0 and fresh pickups;
			// new game also replays any saved career snapshot.
			if (item != careerContinueButton && item != nextRaceButton) {
				currentTrack = 0;
				selectedCar = 0;
				RaceScreen.activeAbilities = RaceScreen.allCars;
				RaceScreen.pickupCounts = new int[3];
				if (careerMode && savedState != null) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedState));
					try {
						RaceScreen.load(in);
					} catch (Exception e2) {
					} finally {
						try {
							in.close();
						} catch (IOException e3) {
						}
					}
				}
				RaceScreen.pickupCounts[1] = 3;
			}
			// A career that has passed the last track goes to the screen that offers a restart.
			if (careerMode && currentTrack >= trackCount) {
				setScreen(createScreen(29, mainMenuScreen));
				return;
			}
			if (item == randomTrackButton) {
				selectedCar = 0;
				// A random track is picked from the unlocked ones; with maxTrackUnlocked 3 this
				// gives 0, 1 or 2.
				currentTrack = maxTrackUnlocked > 0 ? Math.abs(random.nextInt() % maxTrackUnlocked) : 0;
				RaceScreen.pickupCounts = new int[3];
				RaceScreen.pickupCounts[1] = 3;
				RaceScreen.activeAbilities = RaceScreen.allCars;
				handleButton(raceOkButton, currentScreen);
				return;
			}
			if (item == trackButton) {
				setScreen(createScreen(20, screen));
			} else {
				setScreen(createScreen(19, screen));
			}
		}
		if (item == retryButton) {
			setScreen(createScreen(49, pauseScreen));
		} else if (item == quitConfirmButton) {
			if (currentRace != null) {
				currentRace.dispose();
				currentRace = null;
			}
			setScreen(mainMenuScreen);
			GMIDlet.stopSound();
			GMIDlet.playSound(0);
		} else if (item == settingsButton) {
			setScreen(createScreen(3, screen));
		} else if (item == clearRecordsMenuButton) {
			setScreen(createScreen(16, screen));
		} else if (item == clearRecordsButton) {
			// Clearing records resets progress in memory only and reopens the settings screen.
			resetProgress();
			handleButton(settingsButton, mainMenuScreen);
		} else if (item == enableSoundButton) {
			GMIDlet.afterSoundSelect = true;
			// Turning sound on from the prompt sets option 2 when sound was off and keeps a
			// nonzero setting; in demo mode the welcome screen comes next and the demo starts.
			if (GMIDlet.getOption(GMIDlet.OPT_SOUND) == 0) {
				GMIDlet.setOption(GMIDlet.OPT_SOUND, 2);
			} else {
				GMIDlet.setOption(GMIDlet.OPT_SOUND, GMIDlet.getOption(GMIDlet.OPT_SOUND));
			}
			if (demoMode) {
				welcomeScreen = createScreen(46, null);
				setScreen(welcomeScreen);
				demoStarted = true;
				return;
			}
			setScreen(mainMenuScreen);
		} else if (item == cancelButton) {
			setScreen(mainMenuScreen);
		} else if (item == disableSoundButton) {
			GMIDlet.afterSoundSelect = true;
			GMIDlet.setOption(GMIDlet.OPT_SOUND, 0);
			if (demoMode) {
				welcomeScreen = createScreen(46, null);
				setScreen(welcomeScreen);
				demoStarted = true;
				return;
			}
			setScreen(mainMenuScreen);
		} else if (item == soundOption) {
			GMIDlet.setOption(GMIDlet.OPT_SOUND, soundOption.index);
		} else if (item == speedUnitsToggle) {
			GMIDlet.setOption(GMIDlet.OPT_SPEEDOMETER, speedUnitsToggle.index);
		} else if (languageCount > 1 && item == languageSelector) {
			languageIndex = (byte) languageSelector.index;
			loadStrings(true);
			currentScreen.refresh();
		} else if (item == saveButton) {
			saveButton = null;
			if (languageSelector != null) {
				languageSelector.y = 0;
			}
			saveGame();
		} else if (screen.type == 10) {
			if (languageCodes.length > 1) {
				languageIndex = (byte) item.language;
				loadStrings(true);
				saveGame();
				mainMenuScreen.layout();
				if (initialScreen != null) {
					initialScreen.items.removeAllElements();
					initialScreen.addText(2, strings[53]);
				}
				setScreen(initialScreen);
				languageScreen = null;
			}
		} else {
			if (item == playMenuButton) {
				playMenuScreen = createScreen(0, mainMenuScreen);
				setScreen(playMenuScreen);
			} else if (item == introButton) {
				if (screen.isExpanded()) {
					screen.setExpanded(false);
					return;
				}
				boolean offerChoice = currentTrack >= trackCount;
				byte[] completedTracks = offerChoice ? longSequence : shortSequence;
				if (++tickCounter < completedTracks.length) {
					screen.items.removeAllElements();
					if (offerChoice && tickCounter == completedTracks.length - 1) {
						UiItem playerRow = screen.addText(1, menuStrings[14 + RaceScreen.cars[0].typeIndex]);
						playerRow.font = 1;
					} else {
						screen.addText(2, trackNames[completedTracks[tickCounter]]);
					}
					screen.layout();
				} else if (!offerChoice) {
					introButton = null;
					setScreen(createScreen(19, screen));
				} else {
					introButton = null;
					setScreen(createScreen(40, null));
				}
			} else if (item == restartButton) {
				restartButton = null;
				savedState = null;
				rewardPoints = 0;
				savedValue = -1;
				currentTrack = 0;
				tickCounter = 0;
				RaceScreen.carScores = new int[6];
				RaceScreen.pickupCounts = new int[3];
				RaceScreen.pickupCounts[1] = 3;
				RaceScreen.savedFlags = new byte[2];
				saveGame();
				handleButton(newGameButton, mainMenuScreen);
			} else if (item == cupButton) {
				GMIDlet.imageCache[30] = null;
				advanceProgress();
				setScreen(createScreen(40, null));
			}
		}
	}

	/**
	 * A non-null screen becomes current and is refreshed; showing the main menu or language screen
	 * ends the splash state, and any menu replaces the race state. A null screen resumes the
	 * current race.
	 */
	public final void setScreen(MenuScreen menu) {
		if (menu != null) {
			currentScreen = menu;
			if (gameState == 0 && (menu == mainMenuScreen || menu == languageScreen)) {
				gameState = 2;
			}
			if (gameState == 1) {
				gameState = 2;
			}
			currentScreen.refresh();
			if (menu != pendingScreen) {
				pendingScreen = null;
			} else if (menu != secondaryScreen) {
				secondaryScreen = null;
			}
			// Returning to the main menu frees the selected car's graphics and the preview images
			// in cache slots 27, 28 and 10.
			if (menu == mainMenuScreen) {
				Sprite.spriteTypes[selectedCar].release();
				GMIDlet.imageCache[27] = null;
				GMIDlet.imageCache[28] = null;
				GMIDlet.imageCache[10] = null;
				trackListPanel = null;
				blinkCounter = 0;
			}
		} else {
			MenuScreen.activeMenu = null;
			gameState = 1;
			currentRace.resume();
		}
	}

	/**
	 * Default progress: no snapshot, track 0, one unlocked track, cars 0 to 2 open, three of
	 * pickup slot 1, and only car 0's ability active. activeAbilities is set to the same array as
	 * allCars.
	 */
	private final void resetProgress() {
		savedState = null;
		RaceScreen.carScores = new int[6];
		RaceScreen.pickupCounts = new int[3];
		RaceScreen.pickupCounts[1] = 3;
		maxTrackUnlocked = 1;
		unlockedCars = 2;
		rewardPoints = 0;
		savedValue = -1;
		currentTrack = 0;
		tickCounter = 0;
		RaceScreen.pitstopRuns = 0;
		RaceScreen.allCars = new boolean[6];
		RaceScreen.activeAbilities = RaceScreen.allCars;
		RaceScreen.activeAbilities[0] = true;
		RaceScreen.savedFlags = new byte[2];
	}

	private final void resetHighScores() {
		highScoreValues = new int[5];
		highScoreNames = new String[5];
		SysUtil.copy(defaultNames, 0, highScoreNames, 0, 5);
		SysUtil.copy(defaultScores, 0, highScoreValues, 0, 5);
	}

	/**
	 * Inserts a score by swapping it down the table. Adding 4000 to 8000, 5000, 3000, 2000, 1000
	 * gives 8000, 5000, 4000, 3000, 2000: 1000 drops out and the lower names move down one place.
	 * The new entry gets an empty name, which the score screen shows as strings[15].
	 */
	private void insertHighScore(int newScore) {
		if (newScore > 0) {
			if (newScore > highScoreValues[4] || highScoreValues[4] == 0) {
				String tmpStr = "";
				for (int i = 0; i < 5; i++) {
					if (newScore > highScoreValues[i]) {
						int tmpScore = highScoreValues[i];
						highScoreValues[i] = newScore;
						newScore = tmpScore;
						String shiftedName = highScoreNames[i];
						highScoreNames[i] = tmpStr;
						tmpStr = shiftedName;
					}
				}
			}
		}
	}

	/**
	 * Builds the score list: an empty table shows one centered message, otherwise one row per
	 * nonzero score, with the row at highlightIndex in font 1 (-1 highlights none).
	 */
	private MenuScreen buildHighScoreScreen(int highlightIndex) {
		MenuScreen screen = new MenuScreen(screenWidth - 46, screenHeight, -1, -1);
		screen.type = 2;
		screen.flags = 522;
		if (highScoreValues[0] == 0) {
			screen.textX = screen.width >> 1;
			screen.anchor = 17;
			screen.addItem(1, 33, null);
		} else {
			screen.textX = 15;
			screen.anchor = 20;
			for (int i = 0; i < 5; i++) {
				if (highScoreValues[i] == 0) {
					break;
				}
				boolean a = true;
				String name = highScoreNames[i];
				if (name == null || !name.equals("")) {
					a = false;
				} else {
					name = strings[15];
				}
				UiItem entry = new UiItem(10, (i + 1) + ": ", (a || name != null) ? name : "", " " + formatLong(highScoreValues[i]), 5, 145);
				if (highlightIndex == i) {
					entry.font = 1;
				} else {
					entry.font = 0;
				}
				screen.addItem(entry);
			}
		}
		screen.menuY = (screen.height - screen.contentY - 30) - GMIDlet.getImageHeight(41);
		screen.layout();
		screen.listener = this;
		return screen;
	}

	/**
	 * Returns null until startup resources are ready or for a negative index; otherwise returns
	 * /lv positioned at the requested level.
	 */
	public static final DataInputStream openLevelStream(int index) throws IOException {
		DataInputStream in = null;
		if (resourcesReady != 1 || index < 0) {
			return null;
		}
		in = new DataInputStream(midlet.getClass().getResourceAsStream("/lv"));
		RaceScreen.skipSegments(in, index);
		return in;
	}

	/**
	 * Returns true when the font already loaded can be kept. Russian and Greek always set their
	 * own suffix and load it; another language keeps a suffix of three characters or fewer, such
	 * as the empty one, and after Russian or Greek it resets to the default font. The first call
	 * for "en" sets "" and loads; the next call keeps it.
	 */
	private static boolean selectFontSuffix(String code) {
		if (code.equals("ru")) {
			fontSuffix = "__ru";
			return false;
		}
		if (code.equals("el")) {
			fontSuffix = "__el";
			return false;
		}
		if (fontSuffix != null && fontSuffix.length() <= 3) {
			return true;
		}
		fontSuffix = "";
		return false;
	}

	/**
	 * A property counts as on when present and not spelled OFF, Off or off.
	 */
	private static boolean isPropertyOn(String propertyName) {
		boolean result = false;
		String propertyValue = ((MIDlet) midlet).getAppProperty(propertyName);
		if (propertyValue != null && !propertyValue.equals("OFF") && !propertyValue.equals("Off") && !propertyValue.equals("off") && propertyValue != "") {
			result = true;
		}
		return result;
	}

	/**
	 * More-games and demo settings come from app properties, and a missing or non-numeric DemoTime
	 * turns demo mode off. Languages are then fixed to English only.
	 */
	private final void readAppProperties() {
		try {
			moreGamesAvailable = isPropertyOn("EnableMoreGames");
			if (moreGamesAvailable) {
				moreGamesUrl = ((MIDlet) midlet).getAppProperty("More-Games");
				moreGamesName = ((MIDlet) midlet).getAppProperty("More-Games-Name");
			}
		} catch (Exception e) {
			moreGamesAvailable = false;
		}
		try {
			demoMode = isPropertyOn("DemoMode");
			if (demoMode) {
				demoText = ((MIDlet) midlet).getAppProperty("DemoText");
				demoTime = Integer.parseInt(((MIDlet) midlet).getAppProperty("DemoTime"));
				demoUrl = ((MIDlet) midlet).getAppProperty("DemoUrl");
				demoTimer = new DemoTimer(this, demoPaused);
			}
		} catch (Exception e) {
			demoMode = false;
		}
		languageCount = 1;
		languageCodes = new String[1];
		languageCodes[0] = "en";
	}

	/**
	 * Loads the font when needed, then three string tables from the language's text file; car
	 * names and the locked label are then set to fixed English text. If anything fails for a
	 * language other than 0, it falls back to language 0 once.
	 */
	private final synchronized void loadStrings(boolean font) {
		if (languageIndex < 0) {
			languageIndex = 0;
		}
		String lang = languageCodes[languageIndex];
		if (font && !selectFontSuffix(lang)) {
			try {
				TextRenderer.loadFont(new DataInputStream(getClass().getResourceAsStream("/font" + fontSuffix)));
			} catch (Exception e) {
			}
		}
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__" + lang + ".txt"));
			strings = null;
			strings = GMIDlet.readStrings(in);
			trackNames = mirrorNames = GMIDlet.readStrings(in);
			menuStrings = null;
			menuStrings = GMIDlet.readStrings(in);
			menuStrings[14] = null;
			menuStrings[15] = null;
			menuStrings[16] = null;
			menuStrings[17] = null;
			menuStrings[18] = null;
			menuStrings[19] = null;
			strings[37] = null;
			carNames = new String[6];
			menuStrings[14] = "Red Roadster";
			carNames[0] = "Red Roadster";
			menuStrings[15] = "Ranger";
			carNames[1] = "Ranger";
			menuStrings[16] = "Green Venom";
			carNames[2] = "Green Venom";
			menuStrings[17] = "Dirt Yellow";
			carNames[3] = "Dirt Yellow";
			menuStrings[18] = "Twilight";
			carNames[4] = "Twilight";
			menuStrings[19] = "Blu Lightining";
			carNames[5] = "Blu Lightining";
			strings[37] = "Locked";
			lockedLabel = "Locked";
			in.close();
			skipDelay = false;
			moreGamesScreen = null;
		} catch (Exception e) {
			if (languageIndex != 0) {
				languageIndex = 0;
				loadStrings(font);
			}
		}
	}

	/**
	 * Sorts the first six cars by total score, highest first, with a bubble sort whose passes get
	 * shorter by one, then fills the standings screen with a header and one row per car; on the
	 * last track the cup image is loaded for paint().
	 */
	private static void buildResultsScreen(MenuScreen screen) {
		int passes = 6;
		boolean swapped;
		do {
			swapped = false;
			passes--;
			for (int i = 0; i < passes; i++) {
				if (RaceScreen.carScores[RaceScreen.cars[i].typeIndex] < RaceScreen.carScores[RaceScreen.cars[i + 1].typeIndex]) {
					Enemy temp = RaceScreen.cars[i];
					RaceScreen.cars[i] = RaceScreen.cars[i + 1];
					RaceScreen.cars[i + 1] = temp;
					swapped = true;
				}
			}
		} while (swapped);
		if (currentTrack >= (trackCount - 1)) {
			try {
				GMIDlet.imageCache[30] = Image.createImage("/win_cup.png");
				Thread.yield();
			} catch (Exception e) {
			}
		}
		UiItem resultItem;
		(resultItem = screen.addItem(1, 40, null)).y = -7;
		resultItem.font = 1;
		screen.addItem(1, -1, "");
		for (int i = 0; i < RaceScreen.cars.length; i++) {
			UiItem carItem = new UiItem(7, carNames[RaceScreen.cars[i].typeIndex], Integer.toString(RaceScreen.carScores[RaceScreen.cars[i].typeIndex]), screenWidth - 46);
			carItem.font = 2;
			screen.addItem(carItem);
		}
	}

	/**
	 * Builds a menu of the given type, 46 pixels narrower than the canvas, with its list placed
	 * above the lower road edge; many types also store their buttons in fields that handleButton()
	 * compares against.
	 */
	public final MenuScreen createScreen(int screenType, MenuScreen prevScreen) {
		MenuScreen s = new MenuScreen(((Displayable) this).getWidth() - 46, ((Displayable) this).getHeight(), -1, -1);
		s.type = screenType;
		s.flags = 0;
		switch (screenType) {
			case 0:
				trackButton = new UiItem(0, 38);
				newGameButton = new UiItem(0, 16);
				randomTrackButton = new UiItem(0, 55);
				s.addItem(newGameButton);
				s.addItem(trackButton);
				s.addItem(randomTrackButton);
				s.rightSoftKey = new UiItem(3, 5, prevScreen);
				break;
			case 3: {
				// Settings hold sound, speed units, clear records (outside a race) and, when more
				// than one language exists, a language selector; the back key is the save button.
				s.flags = 17;
				int[] soundVals = new int[2];
				soundVals[0] = 25;
				soundVals[1] = 24;
				(soundOption = new UiItem(0, soundVals, null)).extraTextIndex = 21;
				int[] musicVals = new int[2];
				musicVals[0] = 77;
				musicVals[1] = 76;
				(speedUnitsToggle = new UiItem(0, musicVals, null)).extraTextIndex = 75;
				speedUnitsToggle.y = 7;
				clearRecordsMenuButton = new UiItem(0, 27);
				if (languageCount > 1 && currentRace == null) {
					int[] langVals = new int[languageCount];
					for (int i = 0; i < languageCount; i++) {
						langVals[i] = 18;
					}
					(languageSelector = new UiItem(0, langVals, null)).extraTextIndex = 17;
					languageSelector.index = languageIndex;
					s.addItem(languageSelector);
					soundOption.y = 7;
				}
				soundOption.index = GMIDlet.getOption(GMIDlet.OPT_SOUND);
				s.addItem(soundOption);
				if (currentRace == null) {
					s.addItem(clearRecordsMenuButton);
				}
				speedUnitsToggle.index = GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER);
				s.addItem(speedUnitsToggle);
				saveButton = new UiItem(3, 5, prevScreen);
				s.rightSoftKey = saveButton;
				break;
			}
			case 4:
				for (int i = 0; i < 5; i++) {
					UiItem helpItem = null;
					if (i == 0) {
						helpItem = new UiItem(0, -1, "Controls");
					} else if (i == 1) {
						helpItem = new UiItem(0, -1, "High Scores");
					} else if (i == 2) {
						helpItem = new UiItem(0, -1, "The Pit Stop");
					}
					if (helpItem != null) {
						s.addItem(helpItem);
					}
				}
				s.rightSoftKey = new UiItem(3, 5, prevScreen);
				break;
			case 5:
				s.flags = 11;
				s.anchor = 20;
				s.textX = 23;
				s.rightSoftKey = new UiItem(3, 5, prevScreen);
				s.addText(2, "About:");
				s.addText(2, " ");
				s.addText(2, "Racing Rustle Published by Brightleaf Media");
				s.addText(2, "Visit:");
				s.addText(2, "www.publisher.example ");
				s.addText(2, "CopyRight BRIGHTLEAF MEDIA (2011). ALL RIGHTS RESERVED Developed by Sample Studio Co.");
				s.addText(2, "Visit:");
				s.addText(2, "www.developer.example");
				break;
			case 6:
				s.flags = 10;
				if (exitAfterLink) {
					s.addText(2, strings[52]);
				} else {
					s.addText(2, "For more brand new Brightleaf Media games, visit your operator's portal! Would you like to check it out now?");
				}
				if (!linkInline) {
					s.addText(2, "|Visit: " + moreGamesUrl + "|for more Brightleaf Media products");
				} else {
					s.leftSoftKey = new UiItem(0, 0, mainMenuScreen);
				}
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
			case 7:
				s.flags = 2;
				s.addText(2, strings[53]);
				enableSoundButton = new UiItem(0, 0);
				disableSoundButton = new UiItem(0, 1);
				s.leftSoftKey = enableSoundButton;
				s.rightSoftKey = disableSoundButton;
				break;
			// The main menu creates the shared car and race start buttons that the track and pause
			// screens use later.
			case 8:
				playMenuButton = new UiItem(0, 29);
				helpMenuButton = new UiItem(0, 65);
				aboutButton = new UiItem(0, 14);
				exitMenuButton = new UiItem(0, 3);
				highScoresButton = new UiItem(0, 28);
				carButton = new UiItem(0, 4);
				raceStartButton = new UiItem(0, 4);
				rankButton = new UiItem(0, 9);
				s.addItem(playMenuButton);
				s.addItem(highScoresButton);
				settingsButton = new UiItem(0, 66);
				s.addItem(settingsButton);
				if (moreGamesAvailable) {
					moreGamesButton = new UiItem(0, -1);
					moreGamesButton.content = moreGamesName;
					s.addItem(moreGamesButton);
				}
				s.addItem(helpMenuButton);
				s.addItem(aboutButton);
				s.addItem(exitMenuButton);
				s.rightSoftKey = exitMenuButton;
				break;
			// The pause menu creates the race start, retry, continue and next race buttons used by
			// the result screens, and reuses the main menu's settings and help buttons.
			case 9:
				resumeButton = new UiItem(0, 20);
				retryRaceButton = new UiItem(0, 11);
				retryButton = new UiItem(0, 11);
				quitRaceButton = new UiItem(0, 12);
				resumeSoftKey = new UiItem(0, 5);
				careerContinueButton = new UiItem(0, 4);
				nextRaceButton = new UiItem(0, 4);
				new UiItem(0, 1);
				raceOkButton = new UiItem(0, 4);
				new UiItem(3, 6, mainMenuScreen);
				s.addItem(resumeButton);
				s.addItem(retryButton);
				s.addItem(settingsButton);
				s.addItem(helpMenuButton);
				s.addItem(quitRaceButton);
				s.rightSoftKey = resumeSoftKey;
				break;
			// Each language button image is read from /lp__ plus the code as a short length
			// followed by image bytes; a language whose image is missing is left out.
			case 10:
				languageIndex = 0;
				for (int i = 0; i < languageCodes.length; i++) {
					try {
						DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lp__" + languageCodes[i]));
						byte[] data = new byte[in.readShort()];
						in.readFully(data);
						in.close();
						UiItem langButton = s.addImageItem(0, Image.createImage(data, 0, data.length));
						langButton.language = (byte) i;
					} catch (Exception ex) {
					}
				}
				languageSelectButton = new UiItem(0, 2);
				s.leftSoftKey = languageSelectButton;
				break;
			case 13:
				s.flags = 10;
				s.addItem(2, 30, null);
				if (visitLinkButton == null) {
					visitLinkButton = new UiItem(0, 0);
				}
				s.leftSoftKey = visitLinkButton;
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
			case 14:
				s.flags = 10;
				s.addText(2, strings[56]);
				if (exitButton == null) {
					exitButton = new UiItem(0, 0);
				}
				s.leftSoftKey = exitButton;
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
			case 15:
				s.flags = 10;
				s.addText(2, strings[50]);
				if (quitConfirmButton == null) {
					quitConfirmButton = new UiItem(0, 0, mainMenuScreen);
				}
				s.leftSoftKey = quitConfirmButton;
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
			case 16:
				s.flags = 10;
				s.addText(2, " ");
				s.addText(2, strings[67]);
				clearRecordsButton = new UiItem(0, 0);
				s.leftSoftKey = clearRecordsButton;
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
			// Car screens show the loading screen while the car sprite and ability icons (image
			// 23) load. Type 18 is car select; type 30 shows a newly unlocked car with its own
			// description and an OK button.
			case 18:
			case 30: {
				s.flags = 26;
				setScreen(createScreen(22, null));
				loading = true;
				repaintNow();
				Sprite carSprite = Sprite.spriteTypes[screenType == 30 ? RaceScreen.newCarIndex : selectedCar];
				carSprite.mode = 0;
				advanceLoading(30);
				repaintNow();
				carSprite.instanceCount = 1;
				carSprite.setSkin(carSprite.mode);
				GMIDlet.imageCache[12] = null;
				advanceLoading(30);
				repaintNow();
				carSprite.activate();
				carSprite.visible = true;
				carSprite.variantIndex = 0;
				carSprite.x = screenWidth;
				carSprite.dx = -10;
				carSprite.setAnimation(0, false);
				int[] n = new int[1];
				n[0] = 23;
				loadImagesFor(n);
				advanceLoading(30);
				repaintNow();
				if (screenType == 18) {
					s.leftSoftKey = raceOkButton;
					s.rightSoftKey = new UiItem(3, 6, mainMenuScreen);
				} else {
					s.contentY -= carSprite.getBoundTop();
					int i = 23 + RaceScreen.newCarIndex - 1;
					s.addLabel(menuStrings[i], 2, s.width, 0);
					newCarOkButton = new UiItem(0, 4);
					s.leftSoftKey = newCarOkButton;
				}
				loading = false;
				break;
			}
			case 19:
			case 20:
				// Track screens use flags 0x11a (preview, 0x100, and locked painting, 0x10) and
				// load the preview image and outline for currentTrack. Type 20 is the browsable
				// track list; type 19 is the race preview with the OK button.
				s.flags = 0x11a;
				loadMirrorImage(trackBackground[currentTrack]);
				try {
					DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/trx"));
					RaceScreen.skipSegments(in, currentTrack);
					RaceScreen.stepLength = 3;
					if (screenHeight < 221) {
						RaceScreen.stepLength--;
					}
					loadTrack(trackSpriteIds[currentTrack], in);
					in.close();
				} catch (Exception e) {
				}
				if (prevScreen == trackDetailScreen) {
					trackDetailScreen = createScreen(41, playMenuScreen);
					s.rightSoftKey = new UiItem(3, 5, trackDetailScreen);
				} else if (currentTrack != 0 && prevScreen == playMenuScreen) {
					s.rightSoftKey = new UiItem(3, 5, prevScreen);
				} else {
					s.rightSoftKey = new UiItem(3, 6, playMenuScreen);
				}
				// On the list, a track above maxTrackUnlocked, or any track when nothing is
				// unlocked, gets the locked label and no left soft key.
				if (screenType == 20) {
					if (maxTrackUnlocked == 0 || currentTrack > maxTrackUnlocked) {
						strings[37] = lockedLabel;
						s.leftSoftKey = null;
					} else {
						strings[37] = "";
						s.leftSoftKey = carButton;
					}
					trackListPanel = s;
				} else {
					s.leftSoftKey = raceOkButton;
				}
				break;
			case 21:
			case 28:
				won = false;
				s.flags = 2;
				s.addText(2, menuStrings[21]);
				if (screenType == 28) {
					standingsButton = new UiItem(0, 1);
					s.rightSoftKey = standingsButton;
				} else {
					s.rightSoftKey = new UiItem(3, 6, mainMenuScreen);
				}
				s.leftSoftKey = retryRaceButton;
				break;
			// The loading screen restarts the bar at zero.
			case 22:
				s.flags = 2;
				loadProgress = 0;
				break;
			case 29:
				won = false;
				s.flags = 2;
				s.addText(2, menuStrings[20]);
				restartButton = new UiItem(0, 0);
				s.leftSoftKey = restartButton;
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
			// Standings unlock the new car when one was earned and lead to its screen; otherwise
			// the last track leads to the cup and earlier tracks to the next race.
			case 35:
				won = false;
				s.flags = 0x0A;
				s.anchor = 20;
				s.textX = 23;
				buildResultsScreen(s);
				if (RaceScreen.newCarIndex != -1) {
					unlockedCars = RaceScreen.newCarIndex;
					s.leftSoftKey = new UiItem(3, 4, createScreen(30, null));
				} else {
					if (currentTrack >= trackCount - 1) {
						cupButton = new UiItem(0, 4);
						s.leftSoftKey = cupButton;
					} else {
						s.leftSoftKey = nextRaceButton;
					}
				}
				break;
			case 36:
				s.flags = 11;
				s.anchor = 20;
				s.textX = 23;
				s.rightSoftKey = new UiItem(3, 5, prevScreen);
				s.addText(2, "Controls:");
				s.addText(2, " ");
				s.addText(2, "Game Play:Acceleration is automatic|Left/Right (4/6): steer|Down (8): slow down|Up (2): use a Speed Boost|RSK : Pause Menu , Menu Controls:Up (2): Scroll up|Down (8): Scroll down|Left (4): Scroll left|Right (6): Scroll right|RSK : return to the previous screen|Fire (5) or LSK: confirm");
				break;
			case 37:
				s.flags = 11;
				s.anchor = 20;
				s.textX = 23;
				s.rightSoftKey = new UiItem(3, 5, prevScreen);
				s.addText(2, "High Scores:");
				s.addText(2, " ");
				s.addText(2, "High score includes Reward Points earned from Speed pad, Demolition, Car tunning, Level upgrade and Stars.");
				break;
			case 38:
				s.flags = 11;
				s.anchor = 20;
				s.textX = 23;
				s.rightSoftKey = new UiItem(3, 5, prevScreen);
				s.addText(2, "The Pit Stop:");
				s.addText(2, " ");
				s.addText(2, "The player will automatically change tires, and fill the car up with gasoline in the pit stop.");
				break;
			case 40: {
				s.flags = 10;
				won = false;
				s.leftSoftKey = careerContinueButton;
				s.rightSoftKey = careerContinueButton;
				UiItem it = s.addItem(1, -1, "Share On Facebook");
				it.font = 1;
				break;
			}
			// The race result is a win when the first entry of RaceScreen.cars is the selected
			// car. In career mode a win leads to standings and a loss to the retry screen; outside
			// it both go back to the main menu.
			case 45:
				s.flags = 10;
				s.anchor = 20;
				s.textX = 23;
				if (careerMode) {
					if (RaceScreen.cars[0].typeIndex == selectedCar) {
						won = true;
						standingsButton = new UiItem(0, 4);
						s.leftSoftKey = standingsButton;
						s.rightSoftKey = standingsButton;
					} else {
						won = false;
						s.leftSoftKey = new UiItem(3, 4, createScreen(28, null));
					}
				} else if (RaceScreen.cars[0].typeIndex == selectedCar) {
					won = true;
					s.leftSoftKey = new UiItem(3, 4, mainMenuScreen);
					s.rightSoftKey = s.leftSoftKey;
				} else {
					won = false;
					s.leftSoftKey = new UiItem(3, 4, mainMenuScreen);
				}
				break;
			case 46:
				s.flags = 10;
				s.addText(2, "Welcome!|This is the demo version.|Time remaining in the demo can be viewed at the bottom of the screen during gameplay and in the pause menu.|Enjoy!");
				cancelButton = new UiItem(0, 4, null);
				s.leftSoftKey = cancelButton;
				confirmButton = new UiItem(0, 12);
				s.rightSoftKey = confirmButton;
				break;
			case 47:
				s.flags = 10;
				s.addText(2, strings[56]);
				if (quitButton == null) {
					quitButton = new UiItem(0, 0);
				}
				s.leftSoftKey = quitButton;
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
			case 48:
				s.flags = 2;
				s.addText(2, "Invalid user name.");
				s.rightSoftKey = new UiItem(3, 5, prevScreen);
				break;
			case 49:
				s.flags = 2;
				s.addText(2, menuStrings[21]);
				s.leftSoftKey = retryRaceButton;
				s.rightSoftKey = new UiItem(3, 1, prevScreen);
				break;
		}
		// The list Y leaves 30 pixels plus the road tile height free at the bottom.
		s.menuY = (s.height - s.contentY - 30) - GMIDlet.getImageHeight(41);
		s.listener = this;
		s.layout();
		return s;
	}

	/**
	 * Adds to the loading bar, clamping at 100 and clearing the loading flag there, and repaints
	 * at once. During startup loading it also switches from the logo to the splash image once six
	 * seconds have passed.
	 */
	public final void advanceLoading(int increment) {
		if (gameMode == 2) {
			long t2 = SysUtil.now() - splashStartTime;
			if (gameState == -2 && t2 > 6000) {
				gameState = 0;
				loading = false;
				logoImage = null;
			}
		}
		if (gameMode == 2 || gameMode == 4 || loading) {
			loadProgress += increment;
			if (loadProgress > 100) {
				loadProgress = 100;
				loading = false;
			}
			repaintNow();
		}
		SysUtil.flush();
	}

	public static void resetLoadProgress() {
		loadProgress = 0;
	}

	/**
	 * Draws a 100-pixel bar four rows tall centered on barX, with the filled part equal to
	 * loadProgress in pixels (35 percent gives 35 pixels); nothing is drawn on the splash image,
	 * and the caption is left out during startup.
	 */
	private static void drawLoadingBar(int barX, int barY) {
		if (gameState == 0) {
			return;
		}
		if (gameMode != 2) {
			TextRenderer.drawText(2, strings[31], barX, barY - 5, 33);
		}
		barX -= 50;
		int width = (100 * loadProgress) / 100;
		GMIDlet.g.setColor(0);
		GMIDlet.g.fillRect(barX - 1, barY - 1, 102, 6);
		for (int i = 0; i < 4; i++) {
			if (width > 1) {
				GMIDlet.g.setColor(2882559);
				GMIDlet.g.drawLine(barX, barY, (barX + width) - 1, barY);
			}
			if (width < 100) {
				GMIDlet.g.setColor(fadeColors[i]);
				GMIDlet.g.drawLine(barX + width, barY, (barX + 100) - 1, barY);
			}
			barY++;
		}
	}

	/**
	 * Asks the platform to open the URL; per MIDP, a true result means the MIDlet must exit before
	 * the request is handled, and it then exits if exitOnPlatformRequest is set, as it also does
	 * when the request throws.
	 */
	private final void openLink(String url) {
		if (url == null) {
			return;
		}
		GMIDlet.stopSound();
		try {
			if (((MIDlet) midlet).platformRequest(url) && exitOnPlatformRequest) {
				if (demoTimer != null) {
					demoTimer.pause();
				}
				((MIDlet) midlet).notifyDestroyed();
			}
		} catch (Exception e) {
			if (exitOnPlatformRequest) {
				if (demoTimer != null) {
					demoTimer.pause();
				}
				((MIDlet) midlet).notifyDestroyed();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Like openLink(), but ends the MIDlet after the request whenever exitAfterLink is set,
	 * whatever the request returned.
	 */
	private final void openMoreGames(String url) {
		if (url == null) {
			return;
		}
		GMIDlet.stopSound();
		try {
			if (((MIDlet) midlet).platformRequest(url) && exitAfterLink) {
				if (demoTimer != null) {
					demoTimer.pause();
				}
				((MIDlet) midlet).notifyDestroyed();
			}
		} catch (Exception e) {
			if (exitAfterLink) {
				if (demoTimer != null) {
					demoTimer.pause();
				}
				((MIDlet) midlet).notifyDestroyed();
			}
			e.printStackTrace();
		}
		if (exitAfterLink) {
			if (demoTimer != null) {
				demoTimer.pause();
			}
			((MIDlet) midlet).notifyDestroyed();
		}
	}

	/**
	 * Reads the image package again and decodes only the listed images, skipping every other entry
	 * by its type byte and short length.
	 */
	private void loadImagesFor(int[] indices) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/l"));
			in.readByte();
			in.readByte();
			for (int i = 0; i < GMIDlet.staticImageCount; i++) {
				if (containsInt(i, indices)) {
					GMIDlet.readDiffImage(in, i, -1, false);
				} else {
					in.readByte();
					in.skipBytes(in.readShort());
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	private static boolean containsInt(int value, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Paints synchronously: serviceRepaints() returns only after the pending paint has finished,
	 * so the game thread sees up-to-date loading progress on screen.
	 */
	public final void repaintNow() {
		((Canvas) this).repaint();
		((Canvas) this).serviceRepaints();
	}
}
