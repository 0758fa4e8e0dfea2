/*
 * Tests the demo version through a generated JAD that turns demo mode on with a chosen play time.
 * startDemo writes that JAD, registers a listener that collects the text of each emulator message,
 * and starts the game from the JAD. The tests run in name order on one game with six seconds of
 * time: the first checks that menus do not use up time, and the second lets the time run out in a
 * race. After that it uses the demo page's Buy and Exit keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The demo (trial) version: DemoMode on with a short DemoTime (issues #4, #9). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    private static MainCanvas canvas;
    /**
     * Filled by the listener that startDemo adds; tests wait here for the buy address.
     */
    static final Vector requests = new Vector();

    /** Writes the demo JAD with the given play time and starts the game behind it. */
    static MainCanvas startDemo(int seconds) throws IOException {
        // The JAD sets demo mode on, the play time in seconds, the text for the end of the demo
        // and the buy address.
        Writer jad = new FileWriter("target/test-demo.jad");
        jad.write("MIDlet-1: Racing Rustle,,GMIDlet\nMIDlet-Name: Racing Rustle\nMIDlet-Vendor: Brightleaf Media\n"
                + "MIDlet-Version: 1.0.0\nDemoMode: on\nDemoTime: " + seconds + "\n"
                + "DemoText: Demo over\nDemoUrl: http://www.publisher.example/buy\n");
        jad.close();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
        GameHarness.start("target/test-demo.jad");
        return GameHarness.canvas;
    }

    @BeforeClass
    public static void startGame() throws IOException {
        // Six seconds lets the demo expire within the waits below.
        canvas = startDemo(6);
    }

    @Test
    public void aWelcomeScreenFollowsTheSoundQuestionAndMenusDoNotUseTime() {
        assertTrue(canvas.demoMode);
        // Right soft answers the sound question and leads to the welcome screen (type 46).
        GameHarness.press(GameHarness.RSK, 46);
        assertTrue(MainCanvas.demoStarted);
        String[] welcome = (String[]) ((UiItem) canvas.currentScreen.items.elementAt(0)).content;
        assertEquals("Welcome!", welcome[0]);
        assertEquals("This is the demo version.", welcome[1]);
        // The timer still shows six seconds after 1.5 seconds in the menu, so menu time is not
        // counted.
        GameHarness.press(GameHarness.LSK, 8);
        assertEquals("0:06", canvas.demoTimer.formatTime());
        GameHarness.sleep(1500);
        assertEquals("0:06", canvas.demoTimer.formatTime());
        assertFalse(canvas.demoTimer.expired);
    }

    @Test
    public void bTimeCountsDownInARaceThenTheDemoPageOffersBuyAndExit() {
        GameHarness.open(canvas.playMenuButton, 0);
        GameHarness.choose(canvas.randomTrackButton);
        GameHarness.waitForRace();
        // Waits until time has gone down during play.
        GameHarness.waitFor("time to count down", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return canvas.demoTimer.secondsLeft < 6;
            }
        });
        // the pause menu shows the time left and stops it
        GameHarness.press(GameHarness.RSK, 9);
        String left = canvas.demoTimer.formatTime();
        GameHarness.sleep(1500);
        assertEquals(left, canvas.demoTimer.formatTime());
        GameHarness.choose(canvas.resumeButton);
        // the time left is drawn at the bottom left during play
        assertTrue(GameHarness.countPixels(0, MainCanvas.screenHeight - 34, 40, 12, 1872127) > 5);
        // The rest of the six seconds runs out in play.
        GameHarness.waitFor("the demo to expire", 8000, new GameHarness.Condition() {
            public boolean holds() {
                return canvas.demoTimer.expired;
            }
        });
        assertEquals("0:00", canvas.demoTimer.formatTime());
        // a new start of the demo goes on from the time left: it stays expired
        DemoTimer again = new DemoTimer(canvas, true);
        // cancel stops the new timer; only its expired flag is checked.
        again.cancel();
        assertTrue(again.expired);
        // the DEMO page: blue page, black bar at the bottom with Buy and Exit
        GameHarness.sleep(300);
        assertEquals(1992363, GameHarness.pixel(MainCanvas.centerX, MainCanvas.screenHeight - 25));
        assertTrue("Buy and Exit", GameHarness.countPixels(0, MainCanvas.screenHeight - 12, MainCanvas.screenWidth, 12, 0xFFFFFF) > 20);
        // Fire on the demo page is Buy, and the request it makes shows up in requests.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("the buy link", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return requests.size() > 0 && ((String) requests.lastElement()).endsWith("http://www.publisher.example/buy");
            }
        });
        assertTrue("Buy keeps the game open", MainCanvas.gameThread.isAlive());
        // Right soft is Exit, and a gameMode of -1 marks the game as closed.
        GameHarness.key(GameHarness.RSK);
        GameHarness.waitFor("the game to close", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.gameMode == -1;
            }
        });
    }
}
