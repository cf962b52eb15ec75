package unnamed;

import rv3D.Nullable;

/**
 * Convenience to track and log elapsed times.
 */
public class ElapsedTimer {
    protected long startTime = System.currentTimeMillis();

    private static boolean debugMode;

    private static final String[] messages;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        setDebugMode(false);
        char chunkLength = '\u0002';
        int position = -1;

        decoding:
        while (true) {
            position++;
            char[] chars = source.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            int end = chars.length;
            int seed = 104;
            int checkEnd = chars.length <= 1 ? 0 : 1;
            while (true) {
                if (checkEnd == 0) {
                    int mixKey = seed;
                    int target = index;
                    while (true) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 1;
                                break;
                            case 1:
                                mask = 43;
                                break;
                            case 2:
                                mask = 89;
                                break;
                            case 3:
                                mask = 100;
                                break;
                            case 4:
                                mask = 57;
                                break;
                            case 5:
                                mask = 119;
                                break;
                            default:
                                mask = 59;
                                break;
                        }
                        chars[target] = (char) (chars[target] ^ (mixKey ^ mask));
                        index++;
                        if (seed != 0) {
                            break;
                        }
                        mixKey = seed;
                        target = seed;
                    }
                    checkEnd = 1;
                    continue;
                }
                if (end <= index) {
                    String value = new String(chars).intern();
                    decoded[count++] = value;
                    if ((position += chunkLength) < sourceLength) {
                        chunkLength = source.charAt(position);
                        break;
                    }
                    messages = decoded;
                    break decoding;
                }
                checkEnd = 0;
            }
        }
    }

    public long checkpoint(@Nullable String message) {
        return this.checkpointIfSlow(message, 0);
    }

    public long checkpointIfSlow(@Nullable String message, long thresholdMs) {
        long now = System.currentTimeMillis();
        long elapsed = now - this.startTime;
        if (elapsed >= thresholdMs) {
            this.logElapsed(elapsed, message);
        }

        return now;
    }

    public long elapsed() {
        return System.currentTimeMillis() - this.startTime;
    }

    public long restart(@Nullable String message) {
        return this.restartIfSlow(message, 0);
    }

    public long restartIfSlow(@Nullable String message, long thresholdMs) {
        this.startTime = this.checkpointIfSlow(message, thresholdMs);
        return this.startTime;
    }

    protected void logElapsed(long elapsed, @Nullable String message) {
        if (message == null) {
            message = messages[1];
        }

        Log.logger.warn(message + messages[0] + Log.formatDuration(elapsed));
    }

    public static void setDebugMode(boolean debugMode) {
        ElapsedTimer.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isNotDebug() {
        return !isDebugMode();
    }
}
