/*
 * Turns an optional JSON object of intro, recap and credits ranges, given in seconds, into
 * millisecond markers, with -1 for any bound that is absent, null, negative or not a number. Every
 * use first checks the whole set against the current duration through fits, so markers that don't
 * match the loaded media are ignored. skipTo offers a jump past the recap or intro, and nextDue
 * decides when the next item is due, falling back to a time-left rule when credit markers are
 * missing or rejected.
 */
package dev.mivaria.tv;

import org.json.JSONObject;

final class PlaybackMarkers {
    static final PlaybackMarkers NONE = new PlaybackMarkers(-1, -1, -1, -1, -1, -1);

    /**
     * All values are milliseconds; -1 means the bound is unknown, and a missing start is treated
     * as 0 wherever a start is used.
     */
    final long introStart, introEnd, recapStart, recapEnd, creditsStart, creditsEnd;

    PlaybackMarkers(long introStart, long introEnd, long recapStart, long recapEnd, long creditsStart, long creditsEnd) {
        this.introStart = introStart;
        this.introEnd = introEnd;
        this.recapStart = recapStart;
        this.recapEnd = recapEnd;
        this.creditsStart = creditsStart;
        this.creditsEnd = creditsEnd;
    }

    static PlaybackMarkers from(JSONObject markers) {
        if (markers == null) return NONE;
        JSONObject intro = markers.optJSONObject("intro");
        JSONObject recap = markers.optJSONObject("recap");
        JSONObject credits = markers.optJSONObject("credits");
        return new PlaybackMarkers(ms(intro, "start"), ms(intro, "end"),
                ms(recap, "start"), ms(recap, "end"),
                ms(credits, "start"), ms(credits, "end"));
    }

    private static long ms(JSONObject part, String name) {
        if (part == null || part.isNull(name)) return -1;
        double seconds = part.optDouble(name, Double.NaN);
        // Seconds are rounded to whole milliseconds, so 12.3456 becomes 12346.
        return Double.isNaN(seconds) || seconds < 0 ? -1 : Math.round(seconds * 1000);
    }

    static boolean fallbackNextDue(long position, long duration) {
        // The window is 12% of the duration capped at two minutes: a 10-minute item (600000 ms) is
        // due in its last 72 s, and an hour-long one in its last 120 s.
        return duration > 0 && duration - position <= Math.min(120_000, duration * 12 / 100);
    }

    // Rejects markers that don't plausibly match the given duration.
    boolean fits(long duration) {
        if (duration <= 0) return false;
        // Credits must end within 90 s of the duration and start in the second half, at least 5 s
        // before the end; intro and recap must end after their start and before the halfway point.
        if (creditsEnd >= 0 && Math.abs(creditsEnd - duration) > 90_000L) return false;
        if (creditsStart >= 0 && (creditsStart < duration / 2 || creditsStart >= duration - 5_000))
            return false;
        if (introEnd >= 0 && (introEnd <= Math.max(0, introStart) || introEnd >= duration / 2))
            return false;
        return recapEnd < 0 || (recapEnd > Math.max(0, recapStart) && recapEnd < duration / 2);
    }

    long skipTo(long position, long duration) {
        if (!fits(duration)) return -1;
        // The recap is checked before the intro, and the last second of each range offers no skip,
        // so a position just short of the end isn't jumped.
        if (recapEnd >= 0 && position >= Math.max(0, recapStart) && position < recapEnd - 1000)
            return recapEnd;
        if (introEnd >= 0 && position >= Math.max(0, introStart) && position < introEnd - 1000)
            return introEnd;
        return -1;
    }

    /**
     * True only when the skip that skipTo offers at this position is the recap end.
     */
    boolean skippingRecap(long position, long duration) {
        return recapEnd >= 0 && skipTo(position, duration) == recapEnd;
    }

    boolean nextDue(long position, long duration) {
        if (duration <= 0) return false;
        // A credits start is used only when it exists and the whole set fits; otherwise the
        // time-left rule of fallbackNextDue applies.
        if (creditsStart >= 0 && fits(duration)) return position >= creditsStart;
        return fallbackNextDue(position, duration);
    }
}
