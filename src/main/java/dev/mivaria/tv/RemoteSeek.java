/*
 * Computes, for a fixed start position, duration and direction sign, how far a key held for a
 * given time moves the playhead and which speed level to show. Rates are milliseconds of media per
 * millisecond held.
 */
package dev.mivaria.tv;

// Seek distance and speed level for a held remote direction key.
final class RemoteSeek {
    static final long TAP_MS = 5 * 1000L;
    static final long HOLD_MS = 350;
    static final long STEP_MS = 1000;
    static final int FIRST_RATE = 30;
    static final int MIN_TOP_RATE = 120;
    static final long CROSS_MS = 8 * 1000L;
    static final long PREVIEW_MS = 33;

    private final long position;
    private final long duration;
    private final int direction;

    RemoteSeek(long position, long duration, int direction) {
        this.position = position;
        this.duration = duration;
        this.direction = direction;
    }

    int direction() { return direction; }

    /**
     * Clamped to [0, duration], so a long hold stops at the start or end rather than overshooting.
     */
    long target(long pressedMs) {
        return Math.max(0, Math.min(duration, position + direction * distance(pressedMs)));
    }

    // Level 0 is a tap; each further level doubles the rate until it reaches the top rate.
    int level(long pressedMs) {
        // For an hour-long item held 4350 ms, the rate doubles 30→60→120→240→480 over four steps
        // and the level reaches 5.
        if (pressedMs < HOLD_MS) return 0;
        long top = topRate();
        int level = 1;
        long rate = FIRST_RATE;
        for (long remaining = pressedMs - HOLD_MS; remaining >= STEP_MS && rate < top;
             remaining -= STEP_MS) {
            rate *= 2;
            level++;
        }
        return level;
    }

    /**
     * The top rate grows with length so that crossing the whole item at top speed takes about
     * CROSS_MS: an hour (3600000 ms) gives 450, and anything under 16 minutes keeps 120.
     */
    private long topRate() { return Math.max(MIN_TOP_RATE, duration / CROSS_MS); }

    /**
     * Any hold starts from the tap distance, then adds each held millisecond times the current
     * rate, doubling every STEP_MS until the top is reached, after which the rest is taken at the
     * top rate in one step; for an hour held 1350 ms, 5000 + 30 × 1000 = 35000 ms.
     */
    private long distance(long pressedMs) {
        if (pressedMs < HOLD_MS) return TAP_MS;
        long total = TAP_MS, rate = FIRST_RATE, top = topRate(), remaining = pressedMs - HOLD_MS;
        while (remaining > 0) {
            long step = rate >= top ? remaining : Math.min(remaining, STEP_MS);
            total += Math.min(rate, top) * step;
            remaining -= step;
            rate *= 2;
        }
        return total;
    }
}
