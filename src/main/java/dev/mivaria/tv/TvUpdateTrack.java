/*
 * Chooses which update manifest and release channel the TV app follows. A pairing with one fixed
 * origin and a non-empty token selects PERSONAL, and any other pairing falls back to STABLE.
 */
package dev.mivaria.tv;

enum TvUpdateTrack {
  STABLE("tv", "stable"),
  PERSONAL("tv-preview", "dev");

  final String manifest;
  final String channel;

  TvUpdateTrack(String manifest, String channel) {
    this.manifest = manifest;
    this.channel = channel;
  }

  static TvUpdateTrack forPairing(String origin, String token) {
    return "https://pairing-origin.example".equals(origin)
            && token != null
            && !token.isEmpty()
        ? PERSONAL
        : STABLE;
  }
}
