/*
 * Stand-in for the TV's sound output. Robolectric's AudioTrack takes every byte at once, so a
 * stream would "play" as fast as it is read; this one plays it out in time: the playback head moves
 * with the TV's clock while the track plays, and never past what was written. Registered as a
 * shadow in src/test/resources/robolectric.properties.
 */
package dev.mivaria.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class DeviceAudio extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  /** Frames played before the current run, and when that run began (-1 while paused). */
  private long played, since = -1;

  private long frames() {
    return played + (since < 0 ? 0 : (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000);
  }

  @Implementation
  @Override protected void play() {
    super.play();
    if (since < 0) since = SystemClock.uptimeMillis();
  }

  @Implementation
  protected void native_pause() {
    played = frames();
    since = -1;
  }

  @Implementation
  @Override protected void flush() {
    super.flush();
    played = 0;
    if (since >= 0) since = SystemClock.uptimeMillis();
  }

  @Implementation
  @Override protected int getPlaybackHeadPosition() {
    return (int) Math.min(super.getPlaybackHeadPosition(), frames());
  }
}
