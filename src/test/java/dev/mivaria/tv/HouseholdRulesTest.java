/*
 * Checks Household, TvMenus, TvUpdateTrack and the generated R class directly, without a hosted
 * flow, except for the address template test. Household is exercised against a loopback HttpServer
 * built by answering, which returns one fixed status, body and optional cookie for every path. The
 * message or cookie from each fetch can therefore be read straight off the status that was served.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dev.mivaria.stubs.TvHost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that connecting, pairing, choosing and adding profiles rest on. */
@RunWith(RobolectricTestRunner.class)
public class HouseholdRulesTest extends Tv {
  @Test public void originTakesOnlyAWorkersDevHousehold() throws Exception {
    // Surrounding spaces, upper case, an http scheme and a trailing slash all normalise to one
    // lowercase https origin.
    assertEquals("https://mivaria.home.workers.dev", Household.origin(" HTTP://Mivaria.Home.Workers.dev/ "));
    // Rejected addresses: an empty label, another domain, too many labels, a path, and a label
    // starting with a hyphen.
    for (String bad : new String[] { "http://mivaria..workers.dev", "https://mivaria.home.example.com",
      "https://a.b.c.workers.dev", "https://mivaria.home.workers.dev/tv", "https://-x.home.workers.dev" }) {
      assertEquals(bad, "Enter the full household address shown on Join.",
        assertThrows(IOException.class, () -> Household.origin(bad)).getMessage());
    }
  }

  @Test public void readStopsPastItsLimit() throws Exception {
    // A body exactly at the limit is allowed and one byte more fails, so the limit is inclusive.
    assertEquals(8192, Household.read(new ByteArrayInputStream(new byte[8192]), 8192).length);
    assertEquals("Response was too large.",
      assertThrows(IOException.class, () -> Household.read(new ByteArrayInputStream(new byte[8193]), 8192)).getMessage());
  }

  /** A household that answers every path with status and body, and the cookie when given. */
  private static Household answering(int status, String body, String cookie) throws IOException {
    // Port 0 picks a free loopback port on each call, so every answering server is separate from
    // the others.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // An empty body gives length 0, which HttpServer treats as a chunked response of unknown
      // length rather than a response with no body.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return new Household("http://127.0.0.1:" + server.getAddress().getPort(), "token", "", "");
  }

  private static String failure(Household household, String path) {
    return assertThrows(IOException.class, () -> household.fetch(path, Household.object())).getMessage();
  }

  @Test public void fetchTurnsStatusesIntoMessages() throws Exception {
    String error = "{\"error\":\"That PIN isn’t right.\"}";
    // A 401 gives the expired-session message. A 403 or 400 on the switch or create-profile path
    // passes the server's error text through, while a 403 on the account path gets a fixed access
    // message.
    assertEquals("Your TV session expired. Pair this TV again.", failure(answering(401, error, null), "/api/account/switch"));
    assertEquals("That PIN isn’t right.", failure(answering(403, error, null), "/api/account/switch"));
    assertEquals("That PIN isn’t right.", failure(answering(400, error, null), "/api/account/create-profile"));
    assertEquals("Access denied. Check the selected profile or Main PIN.", failure(answering(403, error, null), "/api/account"));
    // An error of 181 characters is too long to pass through, so the fixed access message replaces
    // it.
    String tooLong = "{\"error\":\"" + "x".repeat(181) + "\"}";
    assertEquals("Access denied. Check the selected profile or Main PIN.", failure(answering(403, tooLong, null), "/api/account/switch"));
    // A 410 on the poll path means the code expired, and a status with no message of its own, such
    // as 302, is named in a generic message. A protocol-relative path is rejected as an invalid
    // address.
    assertEquals("The pairing code expired. Request a new code.", failure(answering(410, "{}", null), "/api/tv/pair/poll"));
    assertEquals("The household could not complete this request (302).", failure(answering(302, "", null), "/api/account"));
    assertEquals("Invalid household address.", failure(answering(200, "{}", null), "//elsewhere.example/api"));
  }

  @Test public void fetchKeepsOnlyTheSessionCookie() throws Exception {
    // Only the sr_session pair is kept, stripped of its attributes. Any other cookie leaves the
    // cookie field empty.
    assertEquals("sr_session=abc", answering(200, "{}", "sr_session=abc; Path=/; HttpOnly").fetch("/api/account/switch", Household.object()).cookie);
    assertEquals("", answering(200, "{}", "other=abc; Path=/").fetch("/api/account/switch", Household.object()).cookie);
  }

  @Test public void theTemplateTakesANameTypedAtItsEnd() throws Exception {
    TvHost tv = start("");
    EditText field = (EditText) tv.activity.getWindow().getDecorView().findFocus();
    // Even with the cursor moved to the end, the first name goes into the template's name slot and
    // the cursor stays right after it: at 19 for home.
    field.setSelection(field.length());
    assertTrue(tv.run("type home").contains("http://mivaria.home.workers.dev  (cursor at 19)"));
    tv.run("type x");
    // Once the address holds a name, text typed at the end is simply appended.
    field.setSelection(field.length());
    assertTrue(tv.run("type y").contains("http://mivaria.homex.workers.devy"));
  }

  @Test public void picturesHaveNamesAndInitialsFallBack() {
    TvMenus menus = new TvMenus(Robolectric.setupActivity(Activity.class));
    // A known picture id maps to a display name, and an empty or unknown id falls back to
    // initials.
    assertEquals("Violet", menus.pictureName("violet"));
    assertEquals("Use initials", menus.pictureName(""));
    assertEquals("Use initials", menus.pictureName("unknown"));
    assertTrue(menus.avatar("Jo", "violet") instanceof ImageView);
    // The initials avatar trims spaces and upper-cases the first letter. A blank name shows a
    // question mark.
    assertEquals("É", ((TextView) menus.avatar("  émile", "unknown")).getText().toString());
    assertEquals("?", ((TextView) menus.avatar(" ", "")).getText().toString());
  }

  @Test public void theUpdateTrackFollowsThePairing() {
    // A token on an origin other than the household's selects the personal track. No token, or the
    // household origin, keeps the stable track.
    assertEquals(TvUpdateTrack.PERSONAL, TvUpdateTrack.forPairing("https://pairing-origin.example", "token"));
    assertEquals(TvUpdateTrack.STABLE, TvUpdateTrack.forPairing("https://pairing-origin.example", ""));
    assertEquals(TvUpdateTrack.STABLE, TvUpdateTrack.forPairing("https://mivaria.home.workers.dev", "token"));
  }

  @Test public void theCommittedIdsNameTheirResources() throws Exception {
    Activity activity = Robolectric.setupActivity(Activity.class);
    // Every generated id must resolve to a resource of the same type and entry name, with
    // underscores and dots treated as equal.
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (java.lang.reflect.Field field : type.getDeclaredFields()) {
        int id = field.getInt(null);
        assertEquals(type.getSimpleName(), activity.getResources().getResourceTypeName(id));
        assertEquals(field.getName().replace('_', '.'), activity.getResources().getResourceEntryName(id).replace('_', '.'));
      }
    }
  }
}
