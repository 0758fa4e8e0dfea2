/*
 * Counts a trial allowance down only while gameMode is 5 and gameState is 1, and keeps the
 * milliseconds left as decimal text in record 1 of the "Cars2_demo" record store. The constructor
 * starts from canvas.demoTime seconds, takes the stored value instead when it can be read, runs
 * once, and then schedules itself every second on its own Timer. run() charges the wall-clock time
 * since the previous playing tick and refreshes the minute and second fields that formatTime
 * shows. pause() drops the reference time so a gap is not charged.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.RecordStore;

/**
 * The demo (trial) timer: counts the JAD's DemoTime (seconds) down while a race is played
 * and sets expired when no time is left. The time left is kept in the RecordStore Cars2_demo,
 * so a new start goes on from it.
 */
public class DemoTimer extends TimerTask {
    public boolean expired;
    public int minutesLeft, secondsLeft;
    private long millisLeft;
    private long lastRun;

    public DemoTimer(MainCanvas canvas, boolean paused) {
        millisLeft = canvas.demoTime * 1000L;
        try {
            RecordStore rs = RecordStore.openRecordStore("Cars2_demo", false);
            // If the store is absent or the record can't be parsed, the exception is swallowed and
            // the demoTime default stays.
            millisLeft = Long.parseLong(new String(rs.getRecord(1)));
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // The first call fills the display fields before the first scheduled tick; lastRun is
        // still 0, so nothing is charged.
        run();
        new Timer().schedule(this, 1000, 1000);
    }

    public synchronized void run() {
        long now = SysUtil.now();
        boolean playing = MainCanvas.gameMode == 5 && MainCanvas.gameState == 1;
        // A positive lastRun means the previous tick was also playing, so the first playing tick
        // only records the time.
        if (playing && lastRun > 0) {
            millisLeft = Math.max(millisLeft - (now - lastRun), 0);
            save();
        }
        lastRun = playing ? now : 0;
        if (millisLeft <= 0) {
            millisLeft = 0;
            expired = true;
        }
        // Rounds up: 1500 ms gives 2 s and shows 0:02, so 0:00 appears only when nothing is left.
        int seconds = (int) ((millisLeft + 999) / 1000);
        minutesLeft = seconds / 60;
        secondsLeft = seconds % 60;
    }

    public synchronized void pause() {
        lastRun = 0;
    }

    private void save() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Cars2_demo", true);
            byte[] data = Long.toString(millisLeft).getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public String formatTime() {
        // Pads seconds to two digits: 65 s gives "1:05".
        return minutesLeft + ":" + (secondsLeft < 10 ? "0" : "") + secondsLeft;
    }

    public String[] wrapText(String text, int width) {
        return MenuScreen.wrapText(text.replace('/', '|'), width, 2);
    }
}
