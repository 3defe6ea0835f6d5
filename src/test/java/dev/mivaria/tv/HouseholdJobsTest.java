package dev.mivaria.tv;

import static org.junit.Assert.assertTrue;

import dev.mivaria.stubs.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseholdJobsTest {
  @Test public void connectsAndPairs() throws Exception {
    TvHost tv = new TvHost().launch();
    System.out.println(tv.screen());
    System.out.println(tv.run("type home"));
    System.out.println(tv.run("click Get pairing code"));
    System.out.println(tv.waitFor("Scan", 3000));
    System.out.println(tv.run("approve"));
    System.out.println(tv.waitFor("Choose a profile", 6000));
    System.out.println(tv.waitFor("Robin", 3000));
    System.out.println(tv.run("click Robin, Family profile"));
    System.out.println(tv.waitFor("[page]", 3000));
  }
}
