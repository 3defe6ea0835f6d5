package dev.mivaria.tv;

import android.content.SharedPreferences;

import dev.mivaria.stubs.HouseholdServer;
import dev.mivaria.stubs.TvHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

/**
 * Starts the app on the TV stand-in against the household stand-in, as the README's start does;
 * each test's TVs are closed after it, so no player of one test plays on into the next.
 */
abstract class Tv {
  private static final List<TvHost> started = new ArrayList<>();

  @After public void close() throws Exception {
    for (TvHost tv : started) if (!tv.activity.isDestroyed()) tv.controller.pause().stop().destroy();
    started.clear();
    // Progress that a closed TV still posts lands before the next test reads the library.
    List<String> log = HouseholdServer.get().log;
    for (int size = -1, rounds = 0; size != log.size() && rounds < 10; rounds++) {
      size = log.size();
      Thread.sleep(300);
    }
  }

  private static TvHost launch() throws Exception {
    TvHost tv = new TvHost().launch();
    started.add(tv);
    return tv;
  }

  static TvHost start(String release) throws Exception {
    HouseholdServer household = HouseholdServer.get();
    household.release = release;
    household.setupStage = "complete";
    household.tvProfileCreation = true;
    household.homeServer = "on";
    household.libraryOnline = true;
    return launch();
  }

  static TvHost paired() throws Exception {
    TvHost tv = start("");
    tv.run("type home");
    tv.run("click Get pairing code");
    tv.waitFor("Enter this code", 3000);
    tv.run("approve");
    tv.waitFor("Family profile", 8000);
    return tv;
  }

  static TvHost watching(String tile) throws Exception {
    TvHost tv = paired();
    tv.run("click " + tile);
    tv.waitFor("[page]", 3000);
    tv.run("page-loaded");
    return tv;
  }

  static SharedPreferences stored(TvHost tv) { return tv.activity.getSharedPreferences("household", 0); }

  /** The same TV started again, as after the viewer leaves the app and opens it later. */
  static TvHost restart(TvHost tv) throws Exception {
    tv.controller.pause().stop().destroy();
    return launch();
  }
}
