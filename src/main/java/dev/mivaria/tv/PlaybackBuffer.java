/*
 * Picks one of four fixed buffer profiles from whether playback is on the LAN and how much memory
 * the device has.
 */
package dev.mivaria.tv;

/** Player buffer bounds, with smaller profiles for low-memory devices. */
record PlaybackBuffer(
  int minMs,
  int maxMs,
  int startupMs,
  int rebufferMs,
  int targetBytes
) {
  private static final int MIB = 1024 * 1024;
  private static final PlaybackBuffer HOME_LOW_MEMORY = new PlaybackBuffer(
    15_000,
    35_000,
    1_250,
    4_000,
    24 * MIB
  );
  private static final PlaybackBuffer HOME_STANDARD = new PlaybackBuffer(
    25_000,
    60_000,
    1_250,
    4_000,
    40 * MIB
  );
  private static final PlaybackBuffer LOW_MEMORY = new PlaybackBuffer(
    20_000,
    35_000,
    3_000,
    6_000,
    24 * MIB
  );
  private static final PlaybackBuffer STANDARD = new PlaybackBuffer(
    30_000,
    60_000,
    3_000,
    6_000,
    40 * MIB
  );

  static PlaybackBuffer select(
    boolean lan,
    boolean lowRamDevice,
    int memoryClassMb
  ) {
    // A device counts as low-memory when flagged or when its memory class is under 192 MB; for
    // example, 128 picks a 24 MiB profile, and LAN profiles start playback after 1.25 s instead of
    // 3 s.
    boolean lowMemory = lowRamDevice || memoryClassMb < 192;
    return lan ?
      (lowMemory ? HOME_LOW_MEMORY : HOME_STANDARD) :
      (lowMemory ? LOW_MEMORY : STANDARD);
  }
}
