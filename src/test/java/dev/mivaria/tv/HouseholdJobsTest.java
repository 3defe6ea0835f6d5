/*
 * Walks the household flows end to end on a TvHost against the stub HouseholdServer. The flows are
 * entering the address, pairing by code, choosing or unlocking a profile, adding a profile, and
 * disconnecting. Tests begin from Tv.start with no pairing, or from Tv.paired or Tv.watching.
 * Tv.restart starts the activity again, and the tests expect the stored pairing and profile to
 * carry over. Stub fields such as setupStage and tvProfileCreation decide which screens the
 * activity reaches.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import dev.mivaria.stubs.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect, pair, choose, unlock and add a profile, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class HouseholdJobsTest extends Tv {
  @Test public void connectsFromTheAddressTemplate() throws Exception {
    TvHost tv = Tv.start("");
    // Asking for a code while the name is empty shows the address error. Typing a name then fills
    // the address template, which the next request accepts.
    assertTrue(tv.run("click Get pairing code").contains("Enter the full household address shown on Join."));
    assertTrue(tv.run("type home").contains("http://mivaria.home.workers.dev"));
    String screen = tv.run("click Get pairing code");
    assertTrue(screen, screen.contains("Pair this TV"));
  }

  @Test public void pairsWhenTheCodeIsApprovedAndExpiresAfterTenMinutes() throws Exception {
    TvHost tv = Tv.start("");
    tv.run("type home");
    tv.run("click Get pairing code");
    String screen = tv.waitFor("Enter this code", 3000);
    // The pairing screen must show a QR image, the pairing page address, and a code of four
    // capitals and four digits separated by two spaces.
    assertTrue(screen, screen.contains("[image: Scan to open the TV pairing page]") && screen.contains("https://mivaria.home.workers.dev/tv\n")
      && java.util.regex.Pattern.compile("\\n\\s+[A-Z]{4}  [0-9]{4}\\n").matcher(screen).find());
    // Sleeping past ten minutes must bring the expiry message and an offer of a new code.
    tv.run("sleep 601000");
    screen = tv.waitFor("Code expired.", 6000);
    assertTrue(screen, screen.contains("Code expired.") && screen.contains("[Get a new code]"));
    tv.run("click Get a new code");
    tv.waitFor("Enter this code", 3000);
    // After approval the chooser lists the household name and its profiles, and the origin and a
    // non-empty token are stored.
    tv.run("approve");
    screen = tv.waitFor("Family profile", 8000);
    assertTrue(screen, screen.contains("Home Cinema") && screen.contains("[tile Robin, Family profile]"));
    assertEquals("https://mivaria.home.workers.dev", Tv.stored(tv).getString("origin", ""));
    assertFalse(Tv.stored(tv).getString("token", "").isEmpty());
  }

  @Test public void backLeavesPairingForSetup() throws Exception {
    TvHost tv = Tv.start("");
    tv.run("type home");
    tv.run("click Get pairing code");
    // Back from pairing returns to the connect screen.
    assertTrue(tv.run("press back").contains("Connect your household"));
  }

  @Test public void choosingAProfileOpensTheCatalogueAndNextStart() throws Exception {
    TvHost tv = Tv.watching("Robin, Family profile");
    assertTrue(tv.screen().contains("[page] https://mivaria.home.workers.dev/tv/app#/discover"));
    // Choosing a profile stores its id and an sr_session cookie. A restart then goes straight to
    // the catalogue.
    assertEquals("robin", Tv.stored(tv).getString("profile", ""));
    assertTrue(Tv.stored(tv).getString("cookie", "").startsWith("sr_session="));
    tv = Tv.restart(tv);
    assertTrue(tv.waitFor("[page]", 3000).contains("[page] https://mivaria.home.workers.dev/tv/app#/discover"));
  }

  @Test public void waitsWhileHouseholdSetupIsUnfinished() throws Exception {
    TvHost tv = Tv.paired();
    // An unfinished setup stage holds the TV on a waiting screen until Check again finds the setup
    // complete.
    tv.household.setupStage = "library";
    tv = Tv.restart(tv);
    String screen = tv.waitFor("Check again", 3000);
    assertTrue(screen, screen.contains("Finish household setup on a computer"));
    tv.household.setupStage = "complete";
    assertTrue(tv.run("click Check again").contains("Choose a profile"));
  }

  @Test public void mainAsksForItsPin() throws Exception {
    TvHost tv = Tv.paired();
    tv.run("click Main, Main profile");
    tv.run("type 1111");
    String screen = tv.run("click Unlock profile");
    // A wrong PIN keeps the field focused with all four digits selected, so the next typed PIN
    // replaces them.
    assertTrue(screen, screen.contains("That PIN isn’t right. Try again."));
    EditText pin = (EditText) tv.activity.getWindow().getDecorView().findFocus();
    assertEquals(4, pin.getSelectionEnd() - pin.getSelectionStart());
    tv.run("type 2468");
    tv.run("click Unlock profile");
    assertTrue(tv.waitFor("[page]", 3000).contains("[page]"));
    assertEquals("main", Tv.stored(tv).getString("profile", ""));
  }

  @Test public void addsAProfileWithAPicture() throws Exception {
    TvHost tv = Tv.paired();
    tv.run("click Add profile");
    // Submitting with no name is refused before any picture is chosen.
    assertTrue(tv.run("click Add profile").contains("Enter a profile name."));
    tv.run("type Jo");
    tv.run("click Change picture");
    assertTrue(tv.run("click Violet").contains("Violet"));
    tv.run("click Add profile");
    assertTrue(tv.waitFor("[page]", 3000).contains("[page]"));
    String id = Tv.stored(tv).getString("profile", "");
    // The new profile must exist on the household with the typed name and the lowercase picture
    // id, and it becomes the stored profile.
    assertTrue(tv.household.profiles().stream().anyMatch(p -> p.optString("id").equals(id)
      && p.optString("name").equals("Jo") && p.optString("avatar").equals("violet")));
  }

  @Test public void addingElsewhereWithoutTvProfileCreation() throws Exception {
    TvHost tv = Tv.paired();
    // With TV profile creation turned off, Add profile only points the viewer to adding one
    // elsewhere.
    tv.household.tvProfileCreation = false;
    tv = Tv.restart(tv);
    tv.waitFor("Family profile", 3000);
    String screen = tv.run("click Add profile");
    assertTrue(screen, screen.contains("Add a household profile") && screen.contains("[Return to profiles]"));
  }

  @Test public void disconnectWipesThePairing() throws Exception {
    TvHost tv = Tv.paired();
    tv.run("click Pair a different household");
    assertTrue(tv.run("click Disconnect").contains("Connect your household"));
    // Disconnect leaves no stored preference behind.
    assertTrue(Tv.stored(tv).getAll().isEmpty());
  }
}
