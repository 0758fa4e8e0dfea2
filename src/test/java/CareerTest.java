/*
 * Plays the full game's career in the emulator and checks the standings, unlocks, the cup, the
 * saved record and loading after a restart. Instead of driving, finishRace edits the running race
 * state so that the player finishes first or last at once. All tests share one game started for
 * the class, and each returns to the main menu so the next can begin there. The tests run in name
 * order, so the test that overwrites the record store with unreadable data runs last. Static
 * fields such as unlockedCars carry over between tests, so tests that depend on them set them
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career, standings, progress, saved games and high scores (issue #8). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Set once for the class and shared by every test.
     */
    private static MainCanvas canvas;

    @BeforeClass
    public static void startGame() {
        GameHarness.startToMainMenu();
        canvas = GameHarness.canvas;
    }

    /** From the main menu: Play, Career, the track intro of a new career (first track). */
    private static void openCareer() throws Exception {
        // Clearing the saved career snapshot makes the career start fresh at the first track
        // instead of resuming.
        Field state = MainCanvas.class.getDeclaredField("savedState");
        state.setAccessible(true);
        state.set(canvas, null);
        // Type 8 is the screen that backToMainMenu also ends on.
        GameHarness.waitForScreen(8);
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.open(canvas.newGameButton, 19);
        assertTrue(MainCanvas.careerMode);
    }

    /** From the track intro: races and ends the race first (win) or last (lose) as career track n. */
    private static void finishRace(boolean win, int track) {
        // Left soft starts the race from the track intro.
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitForRace();
        MainCanvas.currentTrack = track;
        // Rivals left at lap 0 stay behind the player, while rivals that have run every lap count
        // as finished ahead, so the player ends last.
        for (int i = 0; i < RaceScreen.rivals.length; i++) {
            RaceScreen.rivals[i].lap = win ? 0 : RaceScreen.lapCount;
        }
        // The player is put 30 segments before the end on the last lap, so the race ends at once;
        // the fine position is the coarse one times 16 and is set with it so the two agree.
        MainCanvas.currentRace.trackPos = RaceScreen.segmentCount - 30;
        MainCanvas.currentRace.trackPosFine = MainCanvas.currentRace.trackPos << 4;
        RaceScreen.playerCar.lap = RaceScreen.lapCount - 1;
        // Type 45 is reached once the race ends, and won must then match the forced result.
        GameHarness.waitForScreen(45);
        assertEquals(win, canvas.won);
    }

    private static String[] standingsRow(int i) {
        // Rows start at item 2, and each row's content holds the car's name and its points as
        // strings.
        return (String[]) ((UiItem) canvas.currentScreen.items.elementAt(2 + i)).content;
    }

    /** Starts the game's start-up load on a new canvas, as a restart of the phone does. */
    private static MainCanvas restart() throws Exception {
        // Reflection reaches the private loadGame; it runs on a new canvas, but it also writes
        // static fields such as currentTrack and unlockedCars, which the tests read afterwards.
        MainCanvas fresh = new MainCanvas(GMIDlet.instance);
        Method load = MainCanvas.class.getDeclaredMethod("loadGame", new Class[0]);
        load.setAccessible(true);
        load.invoke(fresh, new Object[0]);
        return fresh;
    }

    private static void backToMainMenu() {
        // Right soft twice: first to screen 0, then to screen 8.
        GameHarness.press(GameHarness.RSK, 0);
        GameHarness.press(GameHarness.RSK, 8);
    }

    @Test
    public void aCareerWinShowsTheStandingsAndNextSavesTheNextTrack() throws Exception {
        openCareer();
        assertEquals(0, MainCanvas.currentTrack);
        finishRace(true, 0);
        // Left soft on the race result leads to the standings (type 35).
        GameHarness.press(GameHarness.LSK, 35);
        // 6 cars sorted by points; the winner got 1000
        assertEquals("Red Roadster", standingsRow(0)[0]);
        assertEquals("1000", standingsRow(0)[1]);
        for (int i = 1; i < 6; i++) {
            assertTrue(Integer.parseInt(standingsRow(i - 1)[1]) >= Integer.parseInt(standingsRow(i)[1]));
        }
        RaceScreen.pickupCounts[2] = 4000;
        GameHarness.press(GameHarness.LSK, 19);
        assertEquals(1, MainCanvas.currentTrack);
        // Record layout: two bytes skipped, then five pairs of an int score and a UTF name, then
        // the career track byte.
        DataInputStream saved = GameHarness.savedRecord();
        saved.skipBytes(2);
        int[] scores = new int[5];
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            scores[i] = saved.readInt();
            names[i] = saved.readUTF();
        }
        // The saved career track is the next one, index 1.
        assertEquals(1, saved.readByte());
        // the career money beats the third row and is inserted there
        assertEquals(5000, scores[1]);
        assertEquals(4000, scores[2]);
        assertEquals("", names[2]);
        assertEquals(3000, scores[3]);
        backToMainMenu();
    }

    @Test
    public void aLostCareerRaceOffersRetryOrTheStandings() throws Exception {
        openCareer();
        finishRace(false, 0);
        // A lost race leads to screen 28, where left soft retries; right soft goes on to the
        // standings, where left soft is the next race.
        GameHarness.press(GameHarness.LSK, 28);
        assertSame(canvas.retryRaceButton, canvas.currentScreen.leftSoftKey);
        GameHarness.press(GameHarness.RSK, 35);
        assertSame(canvas.nextRaceButton, canvas.currentScreen.leftSoftKey);
        GameHarness.press(GameHarness.LSK, 19);
        backToMainMenu();
    }

    @Test
    public void aTrackThatUnlocksACarShowsTheNewCarAfterTheStandings() throws Exception {
        // unlockedCars is static and kept between tests, so it is set here before the career
        // starts.
        MainCanvas.unlockedCars = 2;
        openCareer();
        finishRace(true, 0);
        GameHarness.press(GameHarness.LSK, 35);
        GameHarness.press(GameHarness.LSK, 19);
        finishRace(true, 1);
        GameHarness.press(GameHarness.LSK, 35);
        // After the second track's standings, left soft leads to the unlock screen (type 30).
        GameHarness.press(GameHarness.LSK, 30);
        String[] label = (String[]) ((UiItem) canvas.currentScreen.items.elementAt(0)).content;
        // The label is wrapped, so its lines are joined with a space whether it takes one line or
        // two.
        assertEquals("Dirt Yellow unlocked!", label[0] + (label.length > 1 ? " " + label[1] : ""));
        GameHarness.press(GameHarness.LSK, 19);
        assertEquals(2, MainCanvas.currentTrack);
        backToMainMenu();
        // the new car can now be taken in car select
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.open(canvas.trackButton, 20);
        GameHarness.press(GameHarness.LSK, 18);
        // Right steps through the cars until car 3 is selected.
        while (MainCanvas.selectedCar != 3) {
            GameHarness.press(GameHarness.RIGHT, 18);
        }
        // A race OK key on the left shows that the car can be raced.
        assertSame(canvas.raceOkButton, canvas.currentScreen.leftSoftKey);
        GameHarness.press(GameHarness.RSK, 8);
    }

    @Test
    public void afterTheTwelfthTrackTheCupThenANewCareer() throws Exception {
        openCareer();
        // Track index 11 is the twelfth and last career track.
        finishRace(true, 11);
        GameHarness.press(GameHarness.LSK, 35);
        // The standings load image 30 for the cup and offer the cup key on the left.
        assertNotNull("the cup", GMIDlet.imageCache[30]);
        assertSame(canvas.cupButton, canvas.currentScreen.leftSoftKey);
        GameHarness.press(GameHarness.LSK, 40);
        GameHarness.press(GameHarness.LSK, 29);
        // currentTrack is one past the last index here; the next intro starts over at 0 and saves
        // 0 as the progress.
        assertEquals(12, MainCanvas.currentTrack);
        GameHarness.press(GameHarness.LSK, 19);
        assertEquals("a new career starts at track 1", 0, MainCanvas.currentTrack);
        assertEquals(0, GameHarness.savedProgress().readByte());
        backToMainMenu();
    }

    @Test
    public void everyThirdTrackOpensTracksAndOneMoreCar() throws Exception {
        // Starts with one open track and two cars, so that the unlocks after the third track show.
        canvas.maxTrackUnlocked = 1;
        MainCanvas.unlockedCars = 2;
        openCareer();
        finishRace(true, 2);
        GameHarness.press(GameHarness.LSK, 35);
        GameHarness.press(GameHarness.LSK, 19);
        assertEquals(3, MainCanvas.currentTrack);
        assertEquals(3, canvas.maxTrackUnlocked);
        assertEquals(3, MainCanvas.unlockedCars);
        backToMainMenu();
        // the single-race track list now opens tracks 1-3
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.open(canvas.trackButton, 20);
        // After two steps right the left key still opens car select; a third step reaches a locked
        // track, which has no left soft key.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.RIGHT);
        assertSame(canvas.carButton, canvas.currentScreen.leftSoftKey);
        GameHarness.key(GameHarness.RIGHT);
        assertNull(canvas.currentScreen.leftSoftKey);
        GameHarness.key(GameHarness.LEFT);
        backToMainMenu();
    }

    @Test
    public void savedProgressSurvivesARestart() throws Exception {
        openCareer();
        finishRace(true, 4);
        GameHarness.press(GameHarness.LSK, 35);
        // The points are copied before going on, while they still hold this race's standings.
        int[] points = (int[]) RaceScreen.carScores.clone();
        GameHarness.press(GameHarness.LSK, 19);
        backToMainMenu();
        // Read from the running game before the restart, to compare with what loadGame restores.
        byte options = GMIDlet.optionsFlags;
        int tracks = canvas.maxTrackUnlocked;
        int cars = MainCanvas.unlockedCars;

        MainCanvas fresh = restart();
        // Track index 4 was won, so the saved progress points to index 5.
        assertEquals(5, MainCanvas.currentTrack);
        assertEquals(tracks, fresh.maxTrackUnlocked);
        assertEquals(cars, MainCanvas.unlockedCars);
        assertEquals(options, GMIDlet.optionsFlags);
        // the career snapshot gives back the points (as Career does when it starts the race)
        Field state = MainCanvas.class.getDeclaredField("savedState");
        state.setAccessible(true);
        // RaceScreen.load reads the snapshot bytes and refills carScores.
        RaceScreen.load(new DataInputStream(new ByteArrayInputStream((byte[]) state.get(fresh))));
        for (int i = 0; i < 6; i++) {
            assertEquals(points[i], RaceScreen.carScores[i]);
        }
    }

    @Test
    public void zAnUnreadableStoreGivesTheDefaults() throws Exception {
        // Record 1 is overwritten with three bytes that the load cannot use; the z prefix makes
        // this test run last.
        RecordStore rs = RecordStore.openRecordStore("Cars2_op", true);
        rs.setRecord(1, new byte[] {3, 0, 0}, 0, 3);
        rs.closeRecordStore();
        MainCanvas fresh = restart();
        // The defaults are the first track, one open track and two cars.
        assertEquals(0, MainCanvas.currentTrack);
        assertEquals(1, fresh.maxTrackUnlocked);
        assertEquals(2, MainCanvas.unlockedCars);
    }
}
