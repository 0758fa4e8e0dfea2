import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts the game in MicroEmulator (headless, in this JVM, one start per test class)
 * and plays it through the phone's keys, as the emulator's key events do.
 */
public final class GameHarness {
    /**
     * These are the negative key codes the emulator sends for the arrows, fire and the two soft
     * keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static MainCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with the given JAD's properties and waits for the sound question. */
    public static void start(String jad) {
        // The system class loader puts the MIDlet in the test's class loader, so the tests read
        // the same static fields as the game.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "GMIDlet"});
        waitFor("the MIDlet starts", 10000, new Condition() {
            public boolean holds() {
                return GMIDlet.instance != null && Display.getDisplay(GMIDlet.instance).getCurrent() != null;
            }
        });
        canvas = (MainCanvas) Display.getDisplay(GMIDlet.instance).getCurrent();
        // The start-up load may take up to 40 s before the sound question appears.
        waitFor("the sound question", 40000, new Condition() {
            public boolean holds() {
                return canvas.initialScreen != null && canvas.currentScreen == canvas.initialScreen;
            }
        });
    }

    /** Starts the full game (the shipped JAD) and answers the sound question with No. */
    public static void startToMainMenu() {
        start("src/main/jad/RacingRustle.jad");
        key(RSK);
        waitFor("the main menu", 5000, new Condition() {
            public boolean holds() {
                return canvas.currentScreen == canvas.mainMenuScreen;
            }
        });
    }

    /**
     * Polls every 20 ms and fails the test once the time is up.
     */
    public static void waitFor(String what, long millis, Condition c) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Presses and releases a key, then gives the game loop time to take it. */
    public static void key(int code) {
        canvas.keyPressed(code);
        // The key stays down long enough for the game loop to see it, and the pause after release
        // lets the loop act on it.
        sleep(100);
        canvas.keyReleased(code);
        sleep(150);
    }

    public static void hold(int code, long millis) {
        canvas.keyPressed(code);
        sleep(millis);
        canvas.keyReleased(code);
    }

    /** Moves the selection of the current list screen to the item and fires it. */
    public static void choose(UiItem item) {
        MenuScreen screen = canvas.currentScreen;
        assertTrue("item is on the screen", screen.items.contains(item));
        // At most one DOWN per item. If the item is never reached, fire still goes to whatever is
        // selected.
        for (int i = 0; i < screen.items.size() && screen.items.elementAt(screen.pageIndex) != item; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Fires the item of the current list screen and waits for the screen it leads to. */
    public static void open(UiItem item, int screenType) {
        choose(item);
        waitForScreen(screenType);
    }

    /** Presses a key and waits for the screen it leads to. */
    public static void press(int code, int screenType) {
        key(code);
        waitForScreen(screenType);
    }

    /** The saved game (RecordStore Cars2_op, record 1). */
    public static DataInputStream savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Cars2_op", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The saved game from the career track on: options, language and the high scores skipped. */
    public static DataInputStream savedProgress() throws Exception {
        DataInputStream saved = savedRecord();
        saved.skipBytes(2);
        for (int i = 0; i < 5; i++) {
            saved.readInt();
            saved.readUTF();
        }
        return saved;
    }

    public static void waitForScreen(final int type) {
        waitFor("screen type " + type, 10000, new Condition() {
            public boolean holds() {
                // gameState 1 is the race state in waitForRace, so a race in progress never counts
                // as the screen.
                return canvas.currentScreen != null && canvas.currentScreen.type == type && MainCanvas.gameState != 1;
            }
        });
    }

    /** Waits until the race view is shown and the car can be driven. */
    public static void waitForRace() {
        waitFor("the race to start", 30000, new Condition() {
            public boolean holds() {
                RaceScreen race = MainCanvas.currentRace;
                return race != null && MainCanvas.gameState == 1 && race.drivable;
            }
        });
    }

    /**
     * Runs the drawing with the game's Graphics (GMIDlet.g) on a new black image, while the phone
     * holds the game hidden so that its own paint does not take GMIDlet.g back, and gives the image.
     */
    public static Image drawOffscreen(int width, int height, Runnable drawing) throws Exception {
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Pausing the MIDlet and waiting 300 s… 300 ms stops its own paint from taking GMIDlet.g
        // back during the drawing.
        phone.pauseApp();
        sleep(300);
        Graphics screen = GMIDlet.g;
        Image image = Image.createImage(width, height);
        GMIDlet.g = image.getGraphics();
        // A new mutable image starts white and its Graphics draws in black by default, so this
        // fill gives the black background.
        GMIDlet.g.fillRect(0, 0, width, height);
        try {
            drawing.run();
        } finally {
            // The screen's Graphics is put back and the MIDlet resumed even if the drawing throws.
            GMIDlet.g = screen;
            phone.startApp();
        }
        return image;
    }

    /** The colour of a pixel of an image. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the result compares with plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** How many pixels of the content band show text (white or the yellow highlight). */
    public static int textPixels() {
        sleep(200);
        // The content band runs from roadTop down to 30 px above the bottom of the screen.
        int h = MainCanvas.screenHeight - 30 - canvas.roadTop;
        return countPixels(0, canvas.roadTop, MainCanvas.screenWidth, h, 0xFFFFFF)
                + countPixels(0, canvas.roadTop, MainCanvas.screenWidth, h, 0xFFD200);
    }

    /** How many pixels of the screen's rectangle have the colour. */
    public static int countPixels(int x0, int y0, int w, int h, int rgb) {
        return countPixels(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x0, y0, w, h, rgb);
    }

    /** How many pixels of the image's rectangle have the colour. */
    public static int countPixels(Image image, int x0, int y0, int w, int h, int rgb) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                if (pixel(image, x, y) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The colour of a pixel of the emulator's screen image. */
    public static int pixel(int x, int y) {
        return pixel(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y);
    }
}
