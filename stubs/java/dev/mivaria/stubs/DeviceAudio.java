/*
 * Stand-in for the TV's sound output. Robolectric's AudioTrack takes every byte at once, so a
 * stream would "play" as fast as it is read; this one plays it out in time: the playback head moves
 * with the TV's clock while the track plays, and waits while nothing more was written, as a real
 * output does when its buffer runs dry. Registered as a shadow in
 * src/test/resources/robolectric.properties.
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
  /** Frames played so far, and when they were last counted while playing (-1 while paused). */
  private long head, counted = -1;

  /** Plays on from the last count: as many frames as the time allows and were written. */
  private long advance() {
    long now = SystemClock.uptimeMillis();
    if (counted >= 0) {
      head = Math.min(super.getPlaybackHeadPosition(), head + (now - counted) * track.getSampleRate() / 1000);
      counted = now;
    }
    return head;
  }

  @Implementation
  @Override protected void play() {
    super.play();
    advance();
    if (counted < 0) counted = SystemClock.uptimeMillis();
  }

  @Implementation
  protected void native_pause() {
    advance();
    counted = -1;
  }

  @Implementation
  @Override protected void flush() {
    super.flush();
    head = 0;
    if (counted >= 0) counted = SystemClock.uptimeMillis();
  }

  @Implementation
  @Override protected int getPlaybackHeadPosition() {
    return (int) advance();
  }
}
