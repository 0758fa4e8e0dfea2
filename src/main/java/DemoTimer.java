import java.util.Timer;
import java.util.TimerTask;

/**
 * The demo (trial) timer: counts the JAD's DemoTime (seconds) down while a race is played
 * and sets expired when no time is left.
 */
public class DemoTimer extends TimerTask {
    public boolean expired;
    public int minutesLeft, secondsLeft;
    private long millisLeft;
    private long lastRun;

    public DemoTimer(MainCanvas canvas, boolean paused) {
        millisLeft = canvas.demoTime * 1000L;
        run();
        new Timer().schedule(this, 1000, 1000);
    }

    public synchronized void run() {
        long now = SysUtil.now();
        boolean playing = MainCanvas.gameMode == 5 && MainCanvas.gameState == 1;
        if (playing && lastRun > 0) {
            millisLeft -= now - lastRun;
        }
        lastRun = playing ? now : 0;
        if (millisLeft <= 0) {
            millisLeft = 0;
            expired = true;
        }
        int seconds = (int) ((millisLeft + 999) / 1000);
        minutesLeft = seconds / 60;
        secondsLeft = seconds % 60;
    }

    public synchronized void pause() {
        lastRun = 0;
    }

    public String formatTime() {
        return minutesLeft + ":" + (secondsLeft < 10 ? "0" : "") + secondsLeft;
    }

    public String[] wrapText(String text, int width) {
        return MenuScreen.wrapText(text.replace('/', '|'), width, 2);
    }
}
