import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The sound question and the Sound setting (issue #8), and the music players (issue #18). The game
 * runs here in MicroEmulator's own MIDlet class loader, as the README's start command runs it: only
 * that loader hands the game its music resources. So the game's classes are reached by reflection.
 */
public class SoundTest {
    /**
     * Both are reached by reflection: the classes the game runs on are loaded by the emulator, not
     * by the test's loader.
     */
    private Object canvas;
    private Class midlet;

    /**
     * "canvas.x" reads an instance field of the canvas, "GMIDlet.x" a static field of the MIDlet
     * class; only public fields are found.
     */
    private Object get(String field) throws Exception {
        Class owner = field.startsWith("GMIDlet.") ? midlet : canvas.getClass();
        String name = field.substring(field.indexOf('.') + 1);
        return owner.getField(name).get(field.startsWith("canvas.") ? canvas : null);
    }

    /**
     * Press, hold 100 ms, release, then give the game 300 ms to react.
     */
    private void key(int code) throws Exception {
        Method pressed = canvas.getClass().getMethod("keyPressed", new Class[] {int.class});
        Method released = canvas.getClass().getMethod("keyReleased", new Class[] {int.class});
        pressed.invoke(canvas, new Object[] {new Integer(code)});
        GameHarness.sleep(100);
        released.invoke(canvas, new Object[] {new Integer(code)});
        GameHarness.sleep(300);
    }

    private void waitForScreen(final String screen) {
        GameHarness.waitFor(screen, 40000, new GameHarness.Condition() {
            public boolean holds() {
                try {
                    // Screens are compared by identity; a reflection failure stops the wait with
                    // an error.
                    return canvas != null && get("canvas." + screen) != null && get("canvas.currentScreen") == get("canvas." + screen);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void yesPlaysTheMenuMusicTheSoundSettingStopsItAndANewTrackClosesTheOld() throws Exception {
        // Started from the game's descriptor, as the start command runs it.
        Headless.main(new String[] {"--propertiesjad", "src/main/jad/RacingRustle.jad", "GMIDlet"});
        GameHarness.waitFor("the MIDlet", 10000, new GameHarness.Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && Display.getDisplay(m).getCurrent() != null;
            }
        });
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        midlet = game.getClass();
        canvas = Display.getDisplay(game).getCurrent();
        waitForScreen("initialScreen");
        // No music before the sound question is answered.
        assertNull(get("GMIDlet.musicPlayer"));
        // The left soft key answers Yes.
        key(GameHarness.LSK);
        waitForScreen("mainMenuScreen");
        // the menu music /0.mid plays
        assertNotNull(get("GMIDlet.musicPlayer"));
        assertEquals(new Integer(0), get("GMIDlet.currentSoundId"));
        // Settings, Sound: Off stops it at once
        key(GameHarness.DOWN);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        key(GameHarness.FIRE);
        assertNull(get("GMIDlet.musicPlayer"));
        // Sound On again opens a new player.
        key(GameHarness.FIRE);
        assertNotNull(get("GMIDlet.musicPlayer"));
        // another track closes the player it replaces, whether it plays it or only loads it
        Player menu = (Player) get("GMIDlet.musicPlayer");
        midlet.getMethod("playSound", new Class[] {int.class}).invoke(null, new Object[] {new Integer(1)});
        assertEquals(Player.CLOSED, menu.getState());
        Player race = (Player) get("GMIDlet.musicPlayer");
        // Loading alone, without playing, must also close the previous player.
        midlet.getMethod("loadSound", new Class[] {int.class}).invoke(null, new Object[] {new Integer(0)});
        assertEquals(Player.CLOSED, race.getState());
    }
}
