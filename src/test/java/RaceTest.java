/*
 * Plays races in the running game, from the menus to the result. The tests check steering,
 * boosting, braking, leaving the road, fuel and the pit stop, pausing, interruptions, the cheat
 * and the police chase. They also test track bending, sprite drawing and animation queues
 * directly. One game is started for the class and the tests run in name order. After each test the
 * hook quits any race still running and requires the main menu. startRaceOnTrack unlocks
 * everything, steps to the chosen track and car, and waits for driving to begin. Direct writes to
 * race fields, as in nearTheFinish, produce states that would take long to drive into.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The race, from the countdown to the result (issue #7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * Set once in startGame and shared by all tests.
     */
    private static MainCanvas canvas;

    @BeforeClass
    public static void startGame() {
        GameHarness.startToMainMenu();
        canvas = GameHarness.canvas;
    }

    /** Every test ends back on the main menu. */
    @After
    public void backToMainMenu() {
        // Only a race that is still running (game state 1) is quit, through the pause screen (type
        // 9) and the quit question (type 15). Otherwise the test is assumed to be on its way back
        // already.
        if (MainCanvas.currentRace != null && MainCanvas.gameState == 1) {
            GameHarness.press(GameHarness.RSK, 9);
            GameHarness.open(canvas.quitRaceButton, 15);
            GameHarness.key(GameHarness.LSK);
        }
        GameHarness.waitForScreen(8);
        assertSame(canvas.mainMenuScreen, canvas.currentScreen);
    }

    private static RaceScreen race() {
        return MainCanvas.currentRace;
    }

    /** Opens the track list and picks a track (all tracks unlocked for the test). */
    private static void startRaceOnTrack(int track, int car) {
        // Unlocking every track and car before opening the list makes any requested track give an
        // OK key and any car reachable.
        canvas.maxTrackUnlocked = 12;
        MainCanvas.unlockedCars = 5;
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.open(canvas.trackButton, 20);
        // Each right key from track 0 advances the track by one, so track n takes n presses.
        for (int i = 0; i < track; i++) {
            GameHarness.key(GameHarness.RIGHT);
        }
        assertEquals(track, MainCanvas.currentTrack);
        GameHarness.press(GameHarness.LSK, 18);
        // Steps forward through the car list, wrapping round, until the requested car is selected.
        while (MainCanvas.selectedCar != car) {
            GameHarness.press(GameHarness.RIGHT, 18);
        }
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
    }

    /** Puts the player just before the finish line of the last lap. */
    private static void nearTheFinish() {
        RaceScreen race = race();
        // Both position fields move together, the fine one being 16 times the coarse one. For
        // example, 200 segments give trackPos 170 and trackPosFine 2720.
        race.trackPos = RaceScreen.segmentCount - 30;
        race.trackPosFine = race.trackPos << 4;
        // Setting the lap to the last one makes the next line crossing end the race.
        RaceScreen.playerCar.lap = RaceScreen.lapCount - 1;
    }

    private static void waitForSpeed(final int speed) {
        // Ten seconds is the limit for the car, which accelerates on its own, to reach the speed.
        GameHarness.waitFor("speed " + speed, 10000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.playerCar.speed >= speed;
            }
        });
    }

    @Test
    public void singleRaceCountsDownDrivesAndEndsWithTheResult() {
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.open(canvas.trackButton, 20);
        GameHarness.press(GameHarness.LSK, 18);
        GameHarness.key(GameHarness.LSK);
        // The countdown is recognised as a race that exists, is in game state 1, and has its dash
        // sprite at animation index 0.
        GameHarness.waitFor("the countdown", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return race() != null && MainCanvas.gameState == 1 && RaceScreen.dashSprite.animIndex == 0;
            }
        });
        // The car cannot be driven during the countdown.
        assertTrue(!race().drivable);
        GameHarness.waitForRace();
        Enemy car = RaceScreen.playerCar;
        assertEquals(6, RaceScreen.cars.length);
        // the car accelerates by itself
        waitForSpeed(RaceScreen.topSpeed / 2);
        // 6 steers right, 4 steers left
        int x = car.x;
        GameHarness.hold('6', 300);
        assertTrue("steered right", car.x > x);
        x = car.x;
        GameHarness.hold('4', 300);
        assertTrue("steered left", car.x < x);
        // 2 uses a boost
        int boosts = RaceScreen.pickupCounts[1];
        GameHarness.key('2');
        assertEquals(boosts - 1, RaceScreen.pickupCounts[1]);
        // 8 brakes
        waitForSpeed(RaceScreen.topSpeed * 3 / 4);
        int speed = car.speed;
        GameHarness.hold('8', 500);
        assertTrue("braked", car.speed < speed);
        // after its laps the race ends with the result
        nearTheFinish();
        // Crossing the last line leads to the result screen, type 45, and the race object is then
        // released.
        GameHarness.waitForScreen(45);
        GameHarness.waitFor("the race to be freed", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.currentRace == null;
            }
        });
        // The won flag must be true exactly when the player's car is the first entry of cars.
        assertEquals(RaceScreen.cars[0] == car, canvas.won);
        GameHarness.key(GameHarness.LSK);
    }

    @Test
    public void theRoadAheadBendsAlikeWhenItCrossesTheLapLine() throws Exception {
        startRaceOnTrack(0, 0);
        // Pausing stops the game loop, so only the reflective call below changes rowX.
        GameHarness.press(GameHarness.RSK, 9);
        RaceScreen race = race();
        // A curve of 1 and a slope of 0 on every segment make the road bend the same amount
        // everywhere.
        for (int k = 0; k < RaceScreen.segmentCount; k++) {
            RaceScreen.curveData[k] = 1;
            RaceScreen.slopeData[k] = 0;
        }
        Method updateTrack = RaceScreen.class.getDeclaredMethod("updateTrack", new Class[0]);
        updateTrack.setAccessible(true);
        // The second start is 20 segments from the end, so the rows it computes reach past the lap
        // line and wrap to the track's start.
        int[] starts = {0, RaceScreen.segmentCount - 20};
        int[][] rows = new int[2][];
        for (int n = 0; n < 2; n++) {
            race.trackPos = starts[n];
            // A fresh array for each run keeps the first run's rows from being overwritten by the
            // second.
            race.rowX = new int[RaceScreen.rowCount];
            updateTrack.invoke(race, new Object[0]);
            rows[n] = race.rowX;
        }
        assertArrayEquals("a steady curve bends each row alike", rows[0], rows[1]);
        GameHarness.open(canvas.quitRaceButton, 15);
        GameHarness.press(GameHarness.LSK, 8);
    }

    /** A 4x4 part, its top row red and the rest blue, as image 0 and fragment 0 of a sprite's frame. */
    @Test
    public void flippedTurnedAndScaledPartsDrawWhereTheyBelong() throws Exception {
        // A 4x4 blue image with a red top row shows which way each draw turned or mirrored it.
        final Image part = Image.createImage(4, 4);
        Graphics g = part.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 4, 4);
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 1);
        final Sprite turned = new Sprite();
        turned.frames = new byte[][] {{4, 0, 0, 4, 4, 0, 0, 0, 0}};
        turned.active = true;
        turned.forcedDirection = 3;
        final Sprite falling = new Sprite();
        falling.frames = new byte[][] {{3, 0, 0, 4, 4, 0, 0, 0, 0}};
        falling.active = true;
        falling.dy = 1;
        Image image = GameHarness.drawOffscreen(24, 16, new Runnable() {
            public void run() {
                // The game's static fragment and image tables are swapped for one fragment over
                // this image. The finally block restores them even if a paint throws.
                byte[] fragments = GMIDlet.fragmentData;
                Image[] images = GMIDlet.imageCache;
                byte[] variants = GMIDlet.imageColorVariantsCnt;
                GMIDlet.fragmentData = new byte[] {0, 0, 4, 4, 0};
                GMIDlet.imageCache = new Image[] {part};
                GMIDlet.imageColorVariantsCnt = new byte[1];
                try {
                    // facing left, a turning frame points its top left
                    turned.paint(8, 0);
                    // moving down, a vertical frame is mirrored about its anchor
                    falling.paint(12, 8);
                    // a flipped offset puts the fragment left of the origin
                    GMIDlet.g.translate(24, 0);
                    GMIDlet.drawFragment(0, 4, 8, GMIDlet.FLIP_OFFSET_HORIZONTAL);
                    GMIDlet.g.translate(-24, 0);
                    // scaled up, the parts leave no holes: first a full draw, then 2x2 blue to 4x4
                    Sprite.drawScaled(GMIDlet.g, part, 0, 0, 4, 4, 4, 4, 20, 0);
                    // Copies the 2x2 blue area starting at source row 2 onto 4x4 at (20, 4). Every
                    // destination pixel must be blue.
                    Sprite.drawScaled(GMIDlet.g, part, 0, 2, 2, 2, 4, 4, 20, 4);
                } finally {
                    GMIDlet.fragmentData = fragments;
                    GMIDlet.imageCache = images;
                    GMIDlet.imageColorVariantsCnt = variants;
                }
            }
        });
        // Red at column 4 and blue at column 7 on row 2 show the red top row turned into the left
        // column.
        assertEquals(0xFF0000, GameHarness.pixel(image, 4, 2));
        assertEquals(0x0000FF, GameHarness.pixel(image, 7, 2));
        // Red at (13, 7) and blue at (13, 4) show the part mirrored above its anchor row 8, with
        // its red row at the bottom.
        assertEquals(0xFF0000, GameHarness.pixel(image, 13, 7));
        assertEquals(0x0000FF, GameHarness.pixel(image, 13, 4));
        assertEquals(0xFF0000, GameHarness.pixel(image, 17, 8));
        assertEquals("every scaled pixel", 16, GameHarness.countPixels(image, 20, 4, 4, 4, 0x0000FF));
    }

    @Test
    public void aQueuedScriptThatEndsLeavesTheMainAnimationRunning() {
        Sprite car = new Sprite();
        car.frames = new byte[][] {{0, 0, 0, 4, 4}};
        // main: one step of 5 frames, repeated for ever; queued: one step of 2 frames, played once
        car.animations = new short[][] {
                {0, 0, 0, 0, 0, 0, Short.MAX_VALUE, 0, 0, 5, 1, 0},
                {0, 0, 0, 1, 0, 0, Short.MAX_VALUE, 0, 0, 2, 0, 0}};
        car.active = true;
        // Script 0 starts as the main animation, then script 1 is queued to play after it.
        car.setAnimation(0, false);
        car.setAnimation(1, true);
        // Six steps are enough for the two-frame queued script to finish, leaving main script 0
        // running at animation index 0.
        for (int i = 0; i < 6; i++) {
            car.animate();
        }
        assertSame(car.animations[0], car.currentScript);
        assertEquals(0, car.animIndex);
    }

    @Test
    public void leavingTheRoadSlowsTheCarAndDamagesItOnLaterTracks() {
        startRaceOnTrack(3, 0);
        waitForSpeed(RaceScreen.topSpeed);
        // Placing the car 20 past the camera base plus the vision range puts it off the road.
        RaceScreen.playerCar.x = RaceScreen.cameraBase + RaceScreen.visionRange + 20;
        GameHarness.waitFor("the skid marker", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.skidMode == 2;
            }
        });
        GameHarness.waitFor("the car to slow down", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.playerCar.speed < RaceScreen.topSpeed - 10;
            }
        });
        // 100 is a full wheel, as the pit stop restores, so a lower value on wheel 0 or 2 is
        // damage.
        assertTrue("wheels damaged", RaceScreen.carDamage[0] < 100 || RaceScreen.carDamage[2] < 100);
    }

    @Test
    public void randomRaceStartsAtOnceOnAnUnlockedTrack() {
        // With only track 0 open, a random race must start on track 0 with car 0.
        canvas.maxTrackUnlocked = 1;
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.choose(canvas.randomTrackButton);
        GameHarness.waitForRace();
        assertEquals(0, MainCanvas.currentTrack);
        assertEquals(0, MainCanvas.selectedCar);
    }

    @Test
    public void cheatEndsTheRaceAsAWin() {
        startRaceOnTrack(0, 1);
        // Up, up, down, down, left, right, left, right sets the cheat flag. The star key then ends
        // the race on the result screen as a win.
        int[] code = {GameHarness.UP, GameHarness.UP, GameHarness.DOWN, GameHarness.DOWN,
                GameHarness.LEFT, GameHarness.RIGHT, GameHarness.LEFT, GameHarness.RIGHT};
        for (int i = 0; i < code.length; i++) {
            GameHarness.key(code[i]);
        }
        assertTrue(canvas.cheatEnabled);
        GameHarness.press('*', 45);
        assertTrue("You Win", canvas.won);
        GameHarness.key(GameHarness.LSK);
    }

    @Test
    public void everyRoadAndBackgroundGroupLoadsAndDrives() {
        // Tracks 5, 6 and 10 each load a different road and background into image cache slots 11
        // and 12.
        int[] tracks = {5, 6, 10};
        for (int i = 0; i < tracks.length; i++) {
            startRaceOnTrack(tracks[i], 0);
            assertNotNull("road", GMIDlet.imageCache[11]);
            assertNotNull("background", GMIDlet.imageCache[12]);
            assertTrue("at least the visible depth", RaceScreen.segmentCount >= 147);
            int pos = race().trackPos;
            GameHarness.sleep(1500);
            assertTrue("drives along the track", race().trackPos != pos);
            // Called directly because the after hook runs only once, when the whole test ends.
            backToMainMenu();
        }
    }

    @Test
    public void fuelRunsOutAndThePitStopRefillsFuelAndWheels() {
        startRaceOnTrack(3, 1);
        waitForSpeed(RaceScreen.topSpeed);
        // Captured before the tank empties, because topSpeed itself is lowered.
        final int fullSpeed = RaceScreen.topSpeed;
        // Fuel 1 empties within seconds, and emptying wheel 1 lets the pit stop's wheel refill be
        // checked.
        RaceScreen.playerCar.fuel = 1;
        RaceScreen.carDamage[1] = 0;
        GameHarness.waitFor("the tank to run dry", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.playerCar.fuel == 0;
            }
        });
        // Integer division: a top speed of 100 drops to 100 - 33 = 67.
        assertEquals("an empty tank cuts top speed by a third", fullSpeed - fullSpeed / 3, RaceScreen.topSpeed);
        // at the end of the lap the pit prompt shows; fire drives into the pit
        race().trackPos = RaceScreen.segmentCount - 30;
        race().trackPosFine = race().trackPos << 4;
        GameHarness.waitFor("the pit prompt", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // The marker sprite's animation index is -1 exactly when no pit prompt is showing.
                return RaceScreen.markerSprite.animIndex != -1;
            }
        });
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the pit stop", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.pitstopActive;
            }
        });
        // the pit stop ends before it gives back the top speed, its last step
        GameHarness.waitFor("the pit stop to end with the top speed back", 20000, new GameHarness.Condition() {
            public boolean holds() {
                // The pit stop flag clears before top speed is restored, so the wait needs both to
                // hold.
                return !RaceScreen.pitstopActive && MainCanvas.gameState == 1 && RaceScreen.topSpeed == fullSpeed;
            }
        });
        assertEquals(100, RaceScreen.playerCar.fuel);
        for (int i = 0; i < 4; i++) {
            assertEquals(100, RaceScreen.carDamage[i]);
        }
    }

    @Test
    public void aPitPromptLeftUpAtTheEndOfARaceIsGoneInTheNextRace() {
        // An empty tank near the lap line raises the pit prompt, and the race is then retried with
        // the prompt still showing.
        startRaceOnTrack(3, 0);
        RaceScreen.playerCar.fuel = 0;
        race().trackPos = RaceScreen.segmentCount - 30;
        race().trackPosFine = race().trackPos << 4;
        GameHarness.waitFor("the pit prompt", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.markerSprite.animIndex != -1;
            }
        });
        GameHarness.press(GameHarness.RSK, 9);
        GameHarness.open(canvas.retryButton, 49);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
        // The marker sprite is static, so a new race must reset it to -1 or the old prompt would
        // still answer fire.
        assertEquals("fire has no pit prompt to answer", -1, RaceScreen.markerSprite.animIndex);
    }

    /** The phone hides the game (a call) and shows it again, as MicroEmulator does on minimize and restore. */
    @Test
    public void anInterruptionStopsTheRaceAndComesBackOnThePauseMenu() throws Exception {
        startRaceOnTrack(0, 0);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Pausing the MIDlet the way the platform does. The first sleep lets a frame already
        // running finish before the position is sampled.
        phone.pauseApp();
        GameHarness.sleep(300);
        int pos = race().trackPos;
        GameHarness.sleep(500);
        assertEquals("the race stands still while hidden", pos, race().trackPos);
        phone.startApp();
        // Restoring comes back on the pause screen, type 9, not straight into the race.
        GameHarness.waitForScreen(9);
        assertSame(canvas.pauseScreen, canvas.currentScreen);
        GameHarness.choose(canvas.resumeButton);
        GameHarness.waitFor("the race to go on", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.gameState == 1 && race().trackPos != pos;
            }
        });
    }

    @Test
    public void pauseMenuContinuesRetriesAndQuits() {
        startRaceOnTrack(0, 0);
        GameHarness.press(GameHarness.RSK, 9);
        assertSame(canvas.pauseScreen, canvas.currentScreen);
        int pos = race().trackPos;
        GameHarness.sleep(500);
        assertEquals("the race is frozen", pos, race().trackPos);
        GameHarness.choose(canvas.resumeButton);
        GameHarness.waitFor("the race to go on", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.gameState == 1;
            }
        });
        // settings and help from the pause menu come back to it
        GameHarness.press(GameHarness.RSK, 9);
        GameHarness.open(canvas.settingsButton, 3);
        // From settings or help reached through pause, the right soft key returns to the pause
        // screen, type 9.
        GameHarness.press(GameHarness.RSK, 9);
        GameHarness.open(canvas.helpMenuButton, 4);
        GameHarness.press(GameHarness.RSK, 9);
        // retry asks, then starts the race again
        RaceScreen first = race();
        // The retry question is screen type 49. Confirming it builds a new RaceScreen rather than
        // reusing the old one.
        GameHarness.open(canvas.retryButton, 49);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
        assertNotSame(first, race());
        // quit asks, then goes to the main menu
        GameHarness.press(GameHarness.RSK, 9);
        GameHarness.open(canvas.quitRaceButton, 15);
        GameHarness.press(GameHarness.LSK, 8);
        assertEquals(null, race());
    }

    @Test
    public void rammingRivalsBringsThePoliceAndSlowingDownGetsBusted() {
        startRaceOnTrack(1, 0);
        waitForSpeed(RaceScreen.topSpeed);
        final RaceScreen race = race();
        // keep a rival alongside the player and steer into it
        GameHarness.waitFor("the police chase", 10000, new GameHarness.Condition() {
            public boolean holds() {
                Enemy rival = RaceScreen.rivals[0];
                rival.tile = race.trackPos + 1;
                rival.subTilePos = rival.tile << 4;
                rival.lateralPos = RaceScreen.playerCar.lateralPos + 10;
                rival.targetPos = rival.lateralPos;
                RaceScreen.playerCar.speed = RaceScreen.topSpeed;
                GameHarness.hold('6', 70);
                return race.bustedTimer > 0;
            }
        });
        // Holding the brake key, pressed without release, slows the car until the busted screen,
        // type 21, appears.
        canvas.keyPressed('8');
        GameHarness.waitForScreen(21);
        canvas.keyReleased('8');
        assertEquals("Retry", MainCanvas.strings[canvas.currentScreen.leftSoftKey.textIndices[0]]);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
        // Retry must start the same track 1 again.
        assertEquals("retry races the same track", 1, MainCanvas.currentTrack);
    }
}
