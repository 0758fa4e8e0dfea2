import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
    private static MainCanvas canvas;

    @BeforeClass
    public static void startGame() {
        GameHarness.startToMainMenu();
        canvas = GameHarness.canvas;
    }

    /** Every test ends back on the main menu. */
    @After
    public void backToMainMenu() {
        if (MainCanvas.currentRace != null && MainCanvas.gameState == 1) {
            GameHarness.press(GameHarness.RSK, 9);
            GameHarness.open(canvas.enterNameButton, 15);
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
        canvas.maxTrackUnlocked = 12;
        MainCanvas.unlockedCars = 5;
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.open(canvas.trackButton, 20);
        for (int i = 0; i < track; i++) {
            GameHarness.key(GameHarness.RIGHT);
        }
        assertEquals(track, MainCanvas.currentTrack);
        GameHarness.press(GameHarness.LSK, 18);
        while (MainCanvas.selectedCar != car) {
            GameHarness.press(GameHarness.RIGHT, 18);
        }
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
    }

    /** Puts the player just before the finish line of the last lap. */
    private static void nearTheFinish() {
        RaceScreen race = race();
        race.trackPos = RaceScreen.segmentCount - 30;
        race.trackPosFine = race.trackPos << 4;
        RaceScreen.playerCar.lap = RaceScreen.lapCount - 1;
    }

    private static void waitForSpeed(final int speed) {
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
        GameHarness.waitFor("the countdown", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return race() != null && MainCanvas.gameState == 1 && RaceScreen.dashSprite.animIndex == 0;
            }
        });
        assertTrue(!race().finished);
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
        GameHarness.waitForScreen(45);
        GameHarness.waitFor("the race to be freed", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.currentRace == null;
            }
        });
        assertEquals(RaceScreen.cars[0] == car, canvas.won);
        GameHarness.key(GameHarness.LSK);
    }

    @Test
    public void leavingTheRoadSlowsTheCarAndDamagesItOnLaterTracks() {
        startRaceOnTrack(3, 0);
        waitForSpeed(RaceScreen.topSpeed);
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
        assertTrue("wheels damaged", RaceScreen.carDamage[0] < 100 || RaceScreen.carDamage[2] < 100);
    }

    @Test
    public void randomRaceStartsAtOnceOnAnUnlockedTrack() {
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
        int[] tracks = {5, 6, 10};
        for (int i = 0; i < tracks.length; i++) {
            startRaceOnTrack(tracks[i], 0);
            assertNotNull("road", GMIDlet.imageCache[11]);
            assertNotNull("background", GMIDlet.imageCache[12]);
            assertTrue("at least the visible depth", RaceScreen.segmentCount >= 147);
            int pos = race().trackPos;
            GameHarness.sleep(1500);
            assertTrue("drives along the track", race().trackPos != pos);
            backToMainMenu();
        }
    }

    @Test
    public void fuelRunsOutAndThePitStopRefillsFuelAndWheels() {
        startRaceOnTrack(3, 1);
        waitForSpeed(RaceScreen.topSpeed);
        int fullSpeed = RaceScreen.topSpeed;
        RaceScreen.playerCar.fuel = 1;
        RaceScreen.carDamage[1] = 0;
        GameHarness.waitFor("the tank to run dry", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.playerCar.fuel == 0;
            }
        });
        assertEquals("an empty tank cuts top speed by a third", fullSpeed - fullSpeed / 3, RaceScreen.topSpeed);
        // at the end of the lap the pit prompt shows; fire drives into the pit
        race().trackPos = RaceScreen.segmentCount - 30;
        race().trackPosFine = race().trackPos << 4;
        GameHarness.waitFor("the pit prompt", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.markerSprite.animIndex != -1;
            }
        });
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the pit stop", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return RaceScreen.pitstopActive;
            }
        });
        GameHarness.waitFor("the pit stop to end", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return !RaceScreen.pitstopActive && MainCanvas.gameState == 1;
            }
        });
        assertEquals(100, RaceScreen.playerCar.fuel);
        for (int i = 0; i < 4; i++) {
            assertEquals(100, RaceScreen.carDamage[i]);
        }
        assertEquals(fullSpeed, RaceScreen.topSpeed);
    }

    @Test
    public void aPitPromptLeftUpAtTheEndOfARaceIsGoneInTheNextRace() {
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
        assertEquals("fire has no pit prompt to answer", -1, RaceScreen.markerSprite.animIndex);
    }

    /** The phone hides the game (a call) and shows it again, as MicroEmulator does on minimize and restore. */
    @Test
    public void anInterruptionStopsTheRaceAndComesBackOnThePauseMenu() throws Exception {
        startRaceOnTrack(0, 0);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        phone.pauseApp();
        GameHarness.sleep(300);
        int pos = race().trackPos;
        GameHarness.sleep(500);
        assertEquals("the race stands still while hidden", pos, race().trackPos);
        phone.startApp();
        GameHarness.waitForScreen(9);
        assertSame(canvas.raceEndScreen, canvas.currentScreen);
        GameHarness.choose(canvas.startSoundButton);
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
        assertSame(canvas.raceEndScreen, canvas.currentScreen);
        int pos = race().trackPos;
        GameHarness.sleep(500);
        assertEquals("the race is frozen", pos, race().trackPos);
        GameHarness.choose(canvas.startSoundButton);
        GameHarness.waitFor("the race to go on", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.gameState == 1;
            }
        });
        // settings and help from the pause menu come back to it
        GameHarness.press(GameHarness.RSK, 9);
        GameHarness.open(canvas.settingsButton, 3);
        GameHarness.press(GameHarness.RSK, 9);
        GameHarness.open(canvas.helpMenuButton, 4);
        GameHarness.press(GameHarness.RSK, 9);
        // retry asks, then starts the race again
        RaceScreen first = race();
        GameHarness.open(canvas.retryButton, 49);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
        assertNotSame(first, race());
        // quit asks, then goes to the main menu
        GameHarness.press(GameHarness.RSK, 9);
        GameHarness.open(canvas.enterNameButton, 15);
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
        canvas.keyPressed('8');
        GameHarness.waitForScreen(21);
        canvas.keyReleased('8');
        assertEquals("Retry", MainCanvas.strings[canvas.currentScreen.leftSoftKey.textIndices[0]]);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
        assertEquals("retry races the same track", 1, MainCanvas.currentTrack);
    }
}
