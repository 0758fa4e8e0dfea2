/*
 * Starts the game from its descriptor file and checks the start-up sequence, the sound question,
 * the main menu, and the More games link. The tests run in name order: the first starts the shared
 * game and ends on the main menu, which the second then uses. A watcher thread samples the game
 * state every 5 ms until the canvas has a current screen, keeping only changes, so the order of
 * the start-up states can be checked. Console output is captured during start-up, and any
 * "Exception" printed there fails the first test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Start-up from the loading screen to the main menu (issues #2, #4, #6), then the More games link (#9). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    @Test
    public void aStartUpShowsLoadingLogoTitleSoundQuestionThenTheMainMenu() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is redirected before start-up and restored in finally, even if starting
        // throws.
        System.setOut(new PrintStream(log, true));
        final Vector states = new Vector();
        Thread watcher = new Thread() {
            public void run() {
                while (GameHarness.canvas == null || GameHarness.canvas.currentScreen == null) {
                    Integer state = new Integer(MainCanvas.gameState);
                    // Recording only changes turns the samples into a list of successive distinct
                    // states.
                    if (states.isEmpty() || !states.lastElement().equals(state)) {
                        states.addElement(state);
                    }
                    GameHarness.sleep(5);
                }
            }
        };
        watcher.start();
        try {
            GameHarness.start("src/main/jad/RacingRustle.jad");
        } finally {
            System.setOut(out);
        }
        MainCanvas canvas = GameHarness.canvas;
        // loading bar, logo, title picture, in this order
        int loading = states.indexOf(new Integer(-3));
        // Each search starts from the previous find, so the states must appear in this order. A
        // missing state gives -1 and fails the check.
        int logo = states.indexOf(new Integer(-2), loading);
        int title = states.indexOf(new Integer(0), logo);
        assertTrue("states seen: " + states, loading >= 0 && logo > loading && title > logo);
        assertEquals(176, MainCanvas.screenWidth);

        // the sound question with Yes / No
        UiItem question = (UiItem) canvas.initialScreen.items.elementAt(0);
        assertEquals("Enable sound?", ((String[]) question.content)[0]);
        assertEquals("Yes", MainCanvas.strings[canvas.initialScreen.leftSoftKey.textIndices[0]]);
        assertEquals("No", MainCanvas.strings[canvas.initialScreen.rightSoftKey.textIndices[0]]);

        // The right soft key answers No, which must leave sound off with no music player.
        GameHarness.key(GameHarness.RSK);
        GameHarness.waitFor("the main menu", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas.currentScreen == GameHarness.canvas.mainMenuScreen;
            }
        });
        String[] labels = {"Play", "High Scores", "Settings", "More Games", "Help", "About", "Exit"};
        Vector items = canvas.mainMenuScreen.items;
        assertEquals(labels.length, items.size());
        for (int i = 0; i < labels.length; i++) {
            UiItem item = (UiItem) items.elementAt(i);
            // Main menu items hold their text either directly as a String or as an index into the
            // text table.
            String label = item.content instanceof String ? (String) item.content : MainCanvas.strings[item.textIndices[0]];
            assertEquals(labels[i], label);
        }
        // No keeps the game silent
        assertEquals(0, GMIDlet.getOption(GMIDlet.OPT_SOUND));
        assertNull(GMIDlet.musicPlayer);

        // the labels are drawn: the selected "Play" in the yellow highlight font, the others in white
        GameHarness.sleep(300);
        // Counts pixels of each colour in a 120-pixel band around the screen centre: more than 20
        // yellow for the selected item and more than 200 white for the rest.
        assertTrue("highlighted text drawn", GameHarness.countPixels(0, MainCanvas.centerY - 60, MainCanvas.screenWidth, 120, 0xFFD200) > 20);
        assertTrue("white text drawn", GameHarness.countPixels(0, MainCanvas.centerY - 60, MainCanvas.screenWidth, 120, 0xFFFFFF) > 200);

        String text = log.toString();
        assertFalse(text, text.indexOf("Exception") >= 0);
    }

    @Test
    public void bMoreGamesOpensThePublisherPageThenTheGameCloses() {
        final Vector requests = new Vector();
        // The listener collects the text of every message the emulator shows, which is where the
        // platform request shows up.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
        MainCanvas canvas = GameHarness.canvas;
        UiItem moreGames = (UiItem) canvas.mainMenuScreen.items.elementAt(3);
        assertEquals("More Games", moreGames.content);
        // The More Games question is screen type 6. Answering No returns to the main menu, and a
        // second visit answers Yes.
        GameHarness.open(moreGames, 6);
        GameHarness.press(GameHarness.RSK, 8);
        GameHarness.open(moreGames, 6);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitFor("the link and the end of the game", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // The game has closed once the current MIDlet is no longer the game's instance.
                return requests.size() > 0 && MIDletBridge.getCurrentMIDlet() != GMIDlet.instance;
            }
        });
        // The last message must end with the publisher page address.
        assertTrue(((String) requests.lastElement()).endsWith("http://www.publisher.example/"));
    }
}
