/*
 * Checks the playback helpers directly, with no hosted activity. PlaybackMarkers reads recap,
 * intro and credits from JSON and decides skips and when the next episode is due. PlaybackTracks
 * picks audio and required caption tracks by ordinal, selection and language, and RemoteSeek turns
 * how long a key is held into a target and a speed level. ScrubBar formats times and
 * PlaybackBuffer picks buffer sizes; every time is in milliseconds.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that playback rests on: markers, tracks, seeking and buffers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
  private static final long HOUR = 3_600_000;

  private static PlaybackMarkers markers(String json) throws Exception {
    return PlaybackMarkers.from(new JSONObject(json));
  }

  @Test public void markersAreReadInMillisecondsAndCheckedAgainstTheLength() throws Exception {
    // Marker seconds are truncated to milliseconds, so 70.0004 s becomes 70000. A missing start,
    // or a negative one, reads as -1.
    PlaybackMarkers set = markers("{\"recap\":{\"end\":60},\"intro\":{\"start\":70.0004,\"end\":120},"
      + "\"credits\":{\"start\":3400,\"end\":3600}}");
    assertEquals(70000, set.introStart);
    assertEquals(-1, set.recapStart);
    assertEquals(-1, markers("{\"intro\":{\"start\":-5,\"end\":null}}").introStart);
    assertTrue(set.fits(HOUR));
    // Credits ending at 3600 s fit an hour but not a length 91 s longer. Credits with no end, an
    // intro ending before it starts, and a zero length all fail.
    assertFalse(set.fits(HOUR + 91_000));
    assertFalse(markers("{\"credits\":{\"start\":100}}").fits(HOUR));
    assertFalse(markers("{\"intro\":{\"start\":50,\"end\":40}}").fits(HOUR));
    assertFalse(set.fits(0));
  }

  @Test public void skipOffersTheRecapFirstAndNotInTheLastSecond() throws Exception {
    PlaybackMarkers set = markers("{\"recap\":{\"end\":60},\"intro\":{\"start\":70,\"end\":120}}");
    // From 0 the recap end is offered first. At 59.5 s, under a second before that end, nothing is
    // offered, and between recap and intro nothing is offered either; at the intro start, the skip
    // goes to the intro end.
    assertEquals(60_000, set.skipTo(0, HOUR));
    assertTrue(set.skippingRecap(0, HOUR));
    assertEquals(-1, set.skipTo(59_500, HOUR));
    assertEquals(-1, set.skipTo(65_000, HOUR));
    assertEquals(120_000, set.skipTo(70_000, HOUR));
    assertFalse(set.skippingRecap(70_000, HOUR));
    // Against a 100 s length the 120 s intro end does not fit, and no skip is offered at all, not
    // even the recap.
    assertEquals(-1, set.skipTo(0, 100_000));
  }

  @Test public void nextIsDueAtTheCreditsOrNearTheEnd() throws Exception {
    PlaybackMarkers set = markers("{\"credits\":{\"start\":3400,\"end\":3600}}");
    assertFalse(set.nextDue(3_399_000, HOUR));
    // The credits start makes the next episode due. Without markers it is due 120 s before the end
    // of an hour, and at 528 s of 600, 72 s before the end.
    assertTrue(set.nextDue(3_400_000, HOUR));
    assertFalse(PlaybackMarkers.NONE.nextDue(HOUR - 121_000, HOUR));
    assertTrue(PlaybackMarkers.NONE.nextDue(HOUR - 120_000, HOUR));
    assertTrue(PlaybackMarkers.NONE.nextDue(528_000, 600_000));
    assertFalse(PlaybackMarkers.NONE.nextDue(527_000, 600_000));
    assertTrue(markers("{\"credits\":{\"start\":100,\"end\":3600}}").nextDue(HOUR - 60_000, HOUR));
    // A zero length is never due.
    assertFalse(PlaybackMarkers.NONE.nextDue(0, 0));
  }

  private static PlaybackTracks.Track track(int ordinal, String language, boolean supported, boolean selected) {
    return new PlaybackTracks.Track(ordinal, language, supported, selected);
  }

  @Test public void audioPrefersTheOrdinalThenTheSelectedThenTheFirstInTheLanguage() {
    // Results are list indices. With ordinal 2 and fr, the fra track at index 1 wins; with eng,
    // the selected eng track at index 2 wins instead. With deu, ordinal 4 at index 3 is used,
    // while the unsupported ordinal 5 gives -1.
    List<PlaybackTracks.Track> tracks = List.of(track(1, "en", true, false), track(2, "fra", true, false),
      track(3, "eng", true, true), track(4, "und", true, false), track(5, "eng", false, false));
    assertEquals(1, PlaybackTracks.audio(tracks, 2, "fr"));
    assertEquals(2, PlaybackTracks.audio(tracks, 2, "eng"));
    assertEquals(3, PlaybackTracks.audio(tracks, 4, "deu"));
    assertEquals(-1, PlaybackTracks.audio(tracks, 5, "deu"));
    // A lone track with no language is taken, but und and empty labels never match eng.
    assertEquals(0, PlaybackTracks.audio(List.of(track(1, null, true, false)), 0, "eng"));
    assertEquals(-1, PlaybackTracks.audio(List.of(track(1, "und", true, false), track(2, "", true, false)), 0, "eng"));
  }

  @Test public void requiredCaptionsTakeTheLanguageOrOneUnlabeledTrack() {
    // The selected eng track at index 2 beats the earlier en-US track, and a lone en_GB track
    // matches eng at index 0.
    assertEquals(2, PlaybackTracks.requiredCaption(List.of(track(1, "en-US", true, false), track(2, "fr", true, false),
      track(3, "eng", true, true)), "eng", false));
    assertEquals(0, PlaybackTracks.requiredCaption(List.of(track(1, "en_GB", true, false)), "eng", false));
    // With the last flag true, one unlabeled track is accepted; with it false, it is not. und and
    // empty labels never count.
    assertEquals(1, PlaybackTracks.requiredCaption(List.of(track(1, "fr", true, false), track(2, null, true, false)), "eng", true));
    assertEquals(-1, PlaybackTracks.requiredCaption(List.of(track(1, null, true, false)), "eng", false));
    assertEquals(-1, PlaybackTracks.requiredCaption(List.of(track(1, "und", true, false), track(2, "", true, false)), "eng", true));
    // Matching ignores case and pairs two- and three-letter codes, but und never matches, not even
    // itself.
    assertTrue(PlaybackTracks.sameLanguage("EN", "eng"));
    assertFalse(PlaybackTracks.sameLanguage("und", "und"));
    assertFalse(PlaybackTracks.sameLanguage("xx", "eng"));
    assertTrue(PlaybackTracks.captionFailureBlocksPlayback(true, false));
    assertFalse(PlaybackTracks.captionFailureBlocksPlayback(true, true));
  }

  @Test public void heldKeysSpeedUpAndStopAtTheEnds() {
    // Worked case from 600 s going forward: a 200 ms tap moves 5 s, level 1 starts at 350 ms, and
    // at 1.35 s the target is 35 s ahead. Held for 60 s, it clamps to the end of the hour.
    RemoteSeek forward = new RemoteSeek(600_000, HOUR, 1);
    assertEquals(605_000, forward.target(200));
    assertEquals(0, forward.level(349));
    assertEquals(1, forward.level(350));
    assertEquals(635_000, forward.target(1_350));
    assertEquals(5, forward.level(4_350));
    assertEquals(HOUR, forward.target(60_000));
    // Going back from 3 s, a tap clamps at 0. A 600 s title reaches only level 3 after 60 s, while
    // an hour reaches level 5 by 4.35 s.
    assertEquals(0, new RemoteSeek(3_000, HOUR, -1).target(200));
    assertEquals(3, new RemoteSeek(0, 600_000, 1).level(60_000));
  }

  @Test public void timesAndBuffers() {
    // Times of an hour or more show as h:mm:ss, shorter ones as m:ss, and negative times clamp to
    // 0:00.
    assertEquals("1:02:05", ScrubBar.time(3_725_000));
    assertEquals("1:05", ScrubBar.time(65_000));
    assertEquals("0:00", ScrubBar.time(-5));
    // With both flags false, 128 gives a 24 MiB target and 192 a 3 s startup. With both flags
    // true, 512 gives a 1.25 s startup, and with only the first flag, 512 allows 60 s.
    assertEquals(24 * 1024 * 1024, PlaybackBuffer.select(false, false, 128).targetBytes());
    assertEquals(3_000, PlaybackBuffer.select(false, false, 192).startupMs());
    assertEquals(1_250, PlaybackBuffer.select(true, true, 512).startupMs());
    assertEquals(60_000, PlaybackBuffer.select(true, false, 512).maxMs());
  }
}
