/*
 * Picks audio and caption tracks from a list of track descriptions by ordinal, language and
 * current selection, returning a position in the list rather than a track ordinal, or -1 when
 * nothing qualifies. Unsupported tracks are always skipped. Languages match through sameLanguage,
 * which treats blank and "und" tags as unknown and never equal to anything, so unlabeled tracks
 * are only chosen by the explicit fallbacks.
 */
package dev.mivaria.tv;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

final class PlaybackTracks {
    static final class Track {
        final int ordinal;
        final String language;
        final boolean supported;
        final boolean selected;

        Track(int ordinal, String language, boolean supported, boolean selected) {
            this.ordinal = ordinal;
            this.language = language;
            this.supported = supported;
            this.selected = selected;
        }
    }

    /**
     * After an exact case-insensitive match, only the part before the first '-' or '_' is compared
     * through its three-letter ISO code, so "en-US" and "en_GB" match; a code Locale has no
     * three-letter form for gives false.
     */
    static boolean sameLanguage(String left, String right) {
        if (left == null || right == null || left.trim().isEmpty() || right.trim().isEmpty()
                || left.equalsIgnoreCase("und") || right.equalsIgnoreCase("und")) return false;
        if (left.equalsIgnoreCase(right)) return true;
        try {
            return new Locale(left.split("[-_]")[0]).getISO3Language()
                    .equalsIgnoreCase(new Locale(right.split("[-_]")[0]).getISO3Language());
        } catch (MissingResourceException e) { return false; }
    }

    // Prefers the track at the requested index, then a selected track in the
    // requested language, then the first track in that language.
    static int audio(List<Track> tracks, int index, String language) {
        // byIndex and selected keep the last qualifying track seen, while byLanguage keeps the
        // first.
        int byIndex = -1, selected = -1, byLanguage = -1;
        for (int source = 0; source < tracks.size(); source++) {
            Track track = tracks.get(source);
            if (!track.supported) continue;
            boolean labeled = track.language != null && !track.language.trim().isEmpty()
                    && !track.language.equalsIgnoreCase("und");
            boolean languageMatch = sameLanguage(track.language, language);
            // Index 0 never matches an ordinal here, and a labeled track at the requested ordinal
            // is rejected unless its language matches.
            if (index > 0 && track.ordinal == index && (!labeled || languageMatch)) byIndex = source;
            if (languageMatch && track.selected) selected = source;
            if (languageMatch && byLanguage < 0) byLanguage = source;
        }
        if (byIndex >= 0) return byIndex;
        if (selected >= 0) return selected;
        if (byLanguage >= 0) return byLanguage;
        // With no match at all, index 0 still accepts a lone supported unlabeled track, such as a
        // file with one untagged audio stream.
        if (index == 0 && tracks.size() == 1 && tracks.get(0).supported
                && (tracks.get(0).language == null || tracks.get(0).language.trim().isEmpty()
                || tracks.get(0).language.equalsIgnoreCase("und"))) return 0;
        return -1;
    }

    /**
     * Returns the first selected track in the language as soon as it is seen, else the first track
     * in that language; only when none exists and singleUnlabeledSubtitle is set does an unlabeled
     * track qualify, and only if it is the single one, so two unlabeled tracks give -1.
     */
    static int requiredCaption(List<Track> tracks, String language, boolean singleUnlabeledSubtitle) {
        int fallback = -1; int unlabeled = 0; int unlabeledSource = -1;
        for (int source = 0; source < tracks.size(); source++) {
            Track track = tracks.get(source);
            if (!track.supported) continue;
            if (sameLanguage(track.language, language)) {
                if (track.selected) return source;
                if (fallback < 0) fallback = source;
            } else if (track.language == null || track.language.trim().isEmpty()
                    || track.language.equalsIgnoreCase("und")) {
                unlabeled++; unlabeledSource = source;
            }
        }
        if (fallback >= 0) return fallback;
        return singleUnlabeledSubtitle && unlabeled == 1 ? unlabeledSource : -1;
    }

    static boolean captionFailureBlocksPlayback(boolean required, boolean recovered) {
        return required && !recovered;
    }
}
