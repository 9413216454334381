package cu.lestebang.utiletecsalite.lite.speedIndicator;

import java.util.Locale;

/**
 * Network speed of the last sampling interval, in bytes per second, with a short text form of
 * each value for the notification (a number of at most three characters and its unit).
 */
final class Speed {
    final HumanSpeed total = new HumanSpeed();
    final HumanSpeed down = new HumanSpeed();
    final HumanSpeed up = new HumanSpeed();

    /**
     * timeTaken in milliseconds; downBytes and upBytes moved during it.
     */
    void calcSpeed(long timeTaken, long downBytes, long upBytes) {
        long downSpeed = 0;
        long upSpeed = 0;
        if (timeTaken > 0) {
            downSpeed = downBytes * 1000 / timeTaken;
            upSpeed = upBytes * 1000 / timeTaken;
        }
        down.setSpeed(downSpeed);
        up.setSpeed(upSpeed);
        total.setSpeed(downSpeed + upSpeed);
    }

    /**
     * "up", "down" or "total" (any other name gives the total).
     */
    HumanSpeed getHumanSpeed(String name) {
        switch (name) {
            case "up":
                return up;
            case "down":
                return down;
            default:
                return total;
        }
    }

    static final class HumanSpeed {
        String speedValue = "0";
        String speedUnit = "B/s";

        /**
         * 512 gives "512" "B/s", 1536 "1.5" "KB/s", 25000 "24" "KB/s", 3 * 1024 * 1024 "3.0" "MB/s".
         */
        private void setSpeed(long speed) {
            if (speed < 1000) {
                speedValue = String.valueOf(speed);
                speedUnit = "B/s";
            } else if (speed < 1000 * 1024) {
                speedValue = format(speed / 1024f);
                speedUnit = "KB/s";
            } else {
                speedValue = format(speed / (1024f * 1024f));
                speedUnit = "MB/s";
            }
        }

        private static String format(float value) {
            return value < 10 ? String.format(Locale.ENGLISH, "%.1f", value) : String.valueOf((int) value);
        }
    }
}
