/*
 * Drives the running game through its menu screens from the main menu and checks what each screen
 * lists, draws and changes. A class-wide setup starts the game once and keeps its canvas. All
 * tests share that one game and run in name order, so each must end back on the main menu, which
 * the per-test check asserts. The label helpers turn a screen's items into text, and back presses
 * the right soft key and waits for the screen type it is given. The exit test is named to run last
 * because it closes the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens: each is reached from the main menu as the code links them (issues #5, #8). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Set once in startGame and shared by every test, since the game is started only once per
     * class.
     */
    private static MainCanvas canvas;

    @BeforeClass
    public static void startGame() {
        GameHarness.startToMainMenu();
        canvas = GameHarness.canvas;
    }

    @Before
    public void atMainMenu() {
        // Precondition for every test: the previous test must have returned to the main menu, so
        // one test failing midway makes the later ones fail here too.
        assertSame(canvas.mainMenuScreen, canvas.currentScreen);
    }

    /**
     * Text comes from one of three places: plain String content, String[] lines joined by single
     * spaces (for example {"Racing", "Rustle"} gives "Racing Rustle"), or otherwise the canvas
     * text table.
     */
    private static String label(UiItem item) {
        if (item.content instanceof String) {
            return (String) item.content;
        }
        if (item.content instanceof String[]) {
            String[] lines = (String[]) item.content;
            String text = lines[0];
            for (int i = 1; i < lines.length; i++) {
                text += " " + lines[i];
            }
            return text;
        }
        // Indexing textIndices by the item's current index gives the chosen option's text, so a
        // switch item reads "km/h" before and "mph" after a right key.
        return MainCanvas.strings[item.textIndices[item.index]];
    }

    /**
     * Joins item labels with "/", so a three-item screen reads like "Career/Select track/Random".
     */
    private static String labels(MenuScreen screen) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < screen.items.size(); i++) {
            b.append(i > 0 ? "/" : "").append(label((UiItem) screen.items.elementAt(i)));
        }
        return b.toString();
    }

    private static void back(int screenType) {
        GameHarness.key(GameHarness.RSK);
        GameHarness.waitForScreen(screenType);
    }

    @Test
    public void aboutShowsThePublisherText() {
        // The publisher line is matched with indexOf because the about text is a joined run of
        // many lines. The pixel count shows it was actually painted, not only held in the item
        // list.
        GameHarness.open(canvas.aboutButton, 5);
        assertTrue(labels(canvas.currentScreen).indexOf("Racing Rustle Published by Brightleaf Media") >= 0);
        assertTrue("the text is drawn", GameHarness.textPixels() > 300);
        back(8);
    }

    @Test
    public void carSelectChangesCarsAndLocksTheLockedOnes() {
        GameHarness.choose(canvas.playMenuButton);
        GameHarness.open(canvas.trackButton, 20);
        // Left soft key from the track list opens car select, screen type 18.
        GameHarness.press(GameHarness.LSK, 18);
        assertEquals(0, MainCanvas.selectedCar);
        assertSame(canvas.raceOkButton, canvas.currentScreen.leftSoftKey);
        // key does not wait for a screen, so the first right moves to car 1 unchecked. The press
        // then steps on to car 2.
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT, 18);
        assertEquals(2, MainCanvas.selectedCar);
        assertSame("cars 0-2 are open", canvas.raceOkButton, canvas.currentScreen.leftSoftKey);
        GameHarness.press(GameHarness.RIGHT, 18);
        assertEquals(3, MainCanvas.selectedCar);
        assertNull("a locked car has no OK", canvas.currentScreen.leftSoftKey);
        // Trace from car 3: left to 2, then 1, then 0, and the last left wraps to 5, so there are
        // six cars numbered 0 to 5.
        GameHarness.press(GameHarness.LEFT, 18);
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT, 18);
        assertEquals("left from car 0 wraps to car 5", 5, MainCanvas.selectedCar);
        GameHarness.press(GameHarness.RIGHT, 18);
        back(8);
    }

    @Test
    public void clearRecordsAsksThenResetsProgress() throws Exception {
        // Progress is raised above its reset values first, so the reset can be seen.
        canvas.maxTrackUnlocked = 6;
        MainCanvas.unlockedCars = 4;
        MainCanvas.currentTrack = 5;
        GameHarness.open(canvas.settingsButton, 3);
        GameHarness.open(canvas.clearRecordsMenuButton, 16);
        assertTrue(labels(canvas.currentScreen).endsWith(MainCanvas.strings[67]));
        // Confirming with the left soft key resets progress and returns to settings, screen type
        // 3.
        GameHarness.press(GameHarness.LSK, 3);
        assertEquals(1, canvas.maxTrackUnlocked);
        assertEquals(2, MainCanvas.unlockedCars);
        assertEquals(0, MainCanvas.currentTrack);
        back(8);
        // The record is read after returning to the main menu. Its first three bytes are 0, 1 and
        // 2, the same values as the reset current track, highest unlocked track and unlocked car
        // count.
        DataInputStream saved = GameHarness.savedProgress();
        assertEquals(0, saved.readByte());
        assertEquals(1, saved.readByte());
        assertEquals(2, saved.readByte());
    }

    @Test
    public void helpListOpensItsThreePages() {
        GameHarness.open(canvas.helpMenuButton, 4);
        assertEquals("Controls/High Scores/The Pit Stop", labels(canvas.currentScreen));
        String[] titles = {"Controls:", "High Scores:", "The Pit Stop:"};
        for (int i = 0; i < 3; i++) {
            GameHarness.choose((UiItem) canvas.currentScreen.items.elementAt(i));
            // The three help pages are screen types 36, 37 and 38, in list order.
            GameHarness.waitForScreen(36 + i);
            assertTrue(labels(canvas.currentScreen).startsWith(titles[i]));
            assertTrue("the text is drawn", GameHarness.textPixels() > 100);
            if (i == 0) {
                // the long Controls page scrolls with down and back with up
                MenuScreen page = canvas.currentScreen;
                // A down key lowers scrollOffset, which moves the text up. An up key must restore
                // the exact starting offset.
                int top = page.scrollOffset;
                GameHarness.key(GameHarness.DOWN);
                assertTrue(page.scrollOffset < top);
                GameHarness.key(GameHarness.UP);
                assertEquals(top, page.scrollOffset);
            }
            // Returns to the help list each time, so the next item can be chosen from it.
            back(4);
        }
        back(8);
    }

    @Test
    public void highScoresShowTheDefaultTable() {
        GameHarness.open(canvas.highScoresButton, 2);
        assertTrue("the table is drawn", GameHarness.textPixels() > 300);
        String[] rows = {"1: Ranger 8000", "2: Green Venom 5000", "3: Dirt Yellow 3000", "4: Twilight 2000", "5: Blu Lightining 1000"};
        assertEquals(5, canvas.currentScreen.items.size());
        for (int i = 0; i < 5; i++) {
            // Each row holds three columns whose plain concatenation, with no separator added,
            // must equal the whole row text.
            String[] cols = (String[]) ((UiItem) canvas.currentScreen.items.elementAt(i)).content;
            assertEquals(rows[i], cols[0] + cols[1] + cols[2]);
        }
        back(8);
    }

    @Test
    public void playMenuOffersCareerSelectTrackRandom() {
        GameHarness.open(canvas.playMenuButton, 0);
        assertEquals("Career/Select track/Random", labels(canvas.currentScreen));
        back(8);
    }

    @Test
    public void settingsSwitchSoundAndUnitsAndBackSavesThem() throws Exception {
        GameHarness.open(canvas.settingsButton, 3);
        MenuScreen settings = canvas.currentScreen;
        assertEquals("Off/Clear records/km/h", labels(settings));
        assertTrue("the settings are drawn", GameHarness.textPixels() > 200);
        // The units switch is the third item, so two down keys reach it and right flips it from
        // km/h to mph, setting the speedometer option to 1.
        UiItem units = (UiItem) settings.items.elementAt(2);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.RIGHT);
        assertEquals("mph", label(units));
        assertEquals(1, GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER));
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.UP);
        // Back on Sound, each fire toggles it: off to on (1), then on to off (0).
        GameHarness.key(GameHarness.FIRE);
        assertEquals(1, GMIDlet.getOption(GMIDlet.OPT_SOUND));
        GameHarness.key(GameHarness.FIRE);
        assertEquals(0, GMIDlet.getOption(GMIDlet.OPT_SOUND));
        back(8);
        byte options = GameHarness.savedRecord().readByte();
        // The mask keeps only the sound and speedometer bits of the saved options byte. Sound
        // ended off and units ended on mph, so only the speedometer bit may remain.
        assertEquals(GMIDlet.OPT_SPEEDOMETER, options & (GMIDlet.OPT_SPEEDOMETER | GMIDlet.OPT_SOUND));
        GameHarness.open(canvas.settingsButton, 3);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        // Left switches units back to km/h, restoring the default for later tests.
        GameHarness.key(GameHarness.LEFT);
        assertEquals(0, GMIDlet.getOption(GMIDlet.OPT_SPEEDOMETER));
        back(8);
    }

    @Test
    public void trackListBrowsesTheTwelveTracksAndLocksTheLockedOnes() {
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.open(canvas.trackButton, 20);
        assertEquals(0, MainCanvas.currentTrack);
        assertSame(canvas.carButton, canvas.currentScreen.leftSoftKey);
        // Keeps track 0's segment array, so that a different array after moving shows the next
        // track's outline was loaded.
        byte[] firstPath = RaceScreen.segmentIds;
        // Track 1 is locked because the records test, which runs earlier by name, left the highest
        // unlocked track at 1.
        GameHarness.key(GameHarness.RIGHT);
        assertEquals(1, MainCanvas.currentTrack);
        assertNull("a locked track has no OK", canvas.currentScreen.leftSoftKey);
        assertEquals("Locked", MainCanvas.strings[37]);
        assertTrue("the track's outline is loaded", RaceScreen.segmentIds != firstPath);
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.LEFT);
        // Left reaches track 0, then wraps to track 11, so the list holds twelve tracks numbered 0
        // to 11.
        assertEquals("left from track 1 wraps to the 12th track", 11, MainCanvas.currentTrack);
        GameHarness.key(GameHarness.RIGHT);
        assertSame(canvas.carButton, canvas.currentScreen.leftSoftKey);
        // Back first to the play menu (screen type 0), then to the main menu.
        back(0);
        back(8);
    }

    /** Item forms the menus may hold: a label beside a picture, lines from the text table, a value under its title. */
    @Test
    public void itemsDrawTheFormsTheyMeasure() throws Exception {
        // A label beside a picture (image 8 is used for the height check), a two-line item from
        // text entries 0 and 1, and an "On" value with text entry 21 as its title.
        final UiItem labelled = new UiItem(4, -1, new Object[] {"Car", new byte[] {8, 20}});
        final UiItem lines = new UiItem(8, new int[] {0, 1}, null);
        final UiItem titled = new UiItem(0, -1, new UiItem(1, -1, "On"));
        titled.extraTextIndex = 21;
        assertTrue("as high as its picture", labelled.getHeight() >= GMIDlet.getImageHeight(8));
        // A one-element array lets the anonymous Runnable hand the final translation back out.
        final int[] translateY = new int[1];
        Image image = GameHarness.drawOffscreen(MainCanvas.screenWidth, 80, new Runnable() {
            public void run() {
                labelled.paint(GMIDlet.g, 20);
                GMIDlet.g.translate(0, 20);
                lines.paint(GMIDlet.g, 20);
                GMIDlet.g.translate(0, 30);
                titled.paint(GMIDlet.g, 20);
                translateY[0] = GMIDlet.g.getTranslateY();
            }
        });
        // The picture is expected directly right of the label's width in font 2, so the sampled
        // pixel lies 8 past that width at row 8.
        int pictureX = TextRenderer.stringWidth(2, "Car");
        assertEquals("the picture right of its label", 0xE0A020, GameHarness.pixel(image, pictureX + 8, 8));
        // The test itself translates by 20 and then 30, so a total of exactly 50 shows that
        // painting the titled item undoes any translation it makes for its title line.
        assertEquals("the title's line is given back", 50, translateY[0]);
        // The lines item was painted in the band from y 20 to 50, so some white pixels must appear
        // there.
        assertTrue("the lines are drawn", GameHarness.countPixels(image, 0, 20, MainCanvas.screenWidth, 30, 0xFFFFFF) > 0);
    }

    @Test
    public void zExitAsksNoGoesBackYesCloses() {
        GameHarness.open(canvas.exitMenuButton, 14);
        assertEquals(MainCanvas.strings[56], labels(canvas.currentScreen));
        // The right soft key answers No and returns to the main menu.
        back(8);
        // The right soft key on the main menu opens the same exit question, screen type 14, where
        // the left soft key answers Yes.
        GameHarness.press(GameHarness.RSK, 14);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitFor("the game to close", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // Closing means game mode -1 and the game thread has finished.
                return MainCanvas.gameMode == -1 && !MainCanvas.gameThread.isAlive();
            }
        });
    }
}
