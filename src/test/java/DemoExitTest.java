/*
 * Starts the demo with 300 seconds, goes through the welcome screen to the main menu and chooses
 * Exit. Confirming ends the demo time at once, so the demo page appears while the game keeps
 * running. The timer still shows the full time, because none of it ran down in the menus. Key 5 on
 * that page sends the buy request, which the shared message list records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the demo, Exit from the main menu shows the DEMO page instead of quitting (issue #9). */
public class DemoExitTest {

    @Test
    public void exitFromTheMainMenuShowsTheDemoPage() throws Exception {
        MainCanvas canvas = DemoTest.startDemo(300);
        GameHarness.press(GameHarness.LSK, 46);
        GameHarness.press(GameHarness.LSK, 8);
        GameHarness.open(canvas.exitMenuButton, 14);
        GameHarness.key(GameHarness.LSK);
        GameHarness.waitFor("the demo page", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas.demoTimer.expired;
            }
        });
        assertEquals("the game keeps running", 3, MainCanvas.gameMode);
        assertEquals("5:00", canvas.demoTimer.formatTime());
        GameHarness.sleep(300);
        // The same pixel check as in DemoTest, showing the demo page.
        assertEquals(1992363, GameHarness.pixel(MainCanvas.centerX, MainCanvas.screenHeight - 25));
        GameHarness.key('5');
        GameHarness.waitFor("the buy link", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return DemoTest.requests.size() > 0;
            }
        });
        assertTrue(((String) DemoTest.requests.lastElement()).endsWith("http://www.publisher.example/buy"));
    }
}
