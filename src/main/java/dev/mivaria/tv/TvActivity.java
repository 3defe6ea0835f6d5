/*
 * Runs a TV client for a household server: it pairs the TV with a short code, lets the viewer
 * pick, unlock or create a profile, hosts a web catalogue, and plays the chosen stream in
 * ExoPlayer with custom remote seeking, skip and next-episode buttons. Every screen change goes
 * through begin(), which bumps a generation counter; fetch() and the polling loops capture that
 * counter and drop late results, so a reply for a screen the viewer has left never touches the new
 * one. The screen string drives Back handling, update gating and what onStop/onResume do. Network
 * work runs on background executors and returns to the UI thread, while watch progress is first
 * kept in per-household preferences and then posted in order by a single writer thread, so unsent
 * entries can be resent later.
 */
package dev.mivaria.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import dev.mivaria.updates.AppUpdates;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TvActivity extends Activity {
  /**
   * Background step of fetch(); its exception is turned into a message for the user instead of
   * reaching the UI thread.
   */
  interface Work<T> { T run() throws Exception; }
  /**
   * UI-thread continuation of fetch(); any exception it throws becomes the generic "unreadable
   * response" message.
   */
  interface Done<T> { void accept(T value) throws Exception; }
  /**
   * Receives a ready-to-show message; fetch() uses say() when no other handler is given.
   */
  private interface Failure { void show(String message); }

  /**
   * All timers (pair polling, progress ticks, seek preview, receiver polling) are posted here, so
   * they run on the UI thread and can touch fields and views without locking.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Two threads for fetches, the LAN probe and marker loads; onDestroy stops it with shutdownNow,
   * interrupting work still running.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(2);
  /**
   * One thread so played notices and progress posts reach the server in the order they were
   * queued.
   */
  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  private SharedPreferences prefs;
  private Household house;
  private AppUpdates appUpdates;
  private TvUpdateTrack updateTrack;
  private TvMenus menus;
  private LinearLayout panel;
  private TvCatalogue catalogue;
  private NewProfile newProfile;
  /**
   * Incremented by begin() and onDestroy; async callbacks compare their captured copy with it and
   * give up when it has moved on.
   */
  private int generation = 0;
  /**
   * Name of the current screen as passed to begin() (or "playing" set by play()); onBackPressed,
   * onStop, onResume and the update gate branch on it.
   */
  private String screen = "";
  private JSONObject brand, profile, title;
  private String episode = "";
  /**
   * True while a profile switch or creation request is in flight; picker taps, Cancel and Back
   * ignore input until it is cleared.
   */
  private boolean choosingProfile;
  private String pickerFocus = "";

  /**
   * Draft for the add-profile flow, kept across rebuilds of the form and the picture chooser;
   * requestId is fixed per draft, so every retry of the same draft sends the same id.
   */
  private static final class NewProfile {
    final String requestId = UUID.randomUUID().toString();
    final Household session;
    final String namespace;
    String name = "", avatar = "";
    NewProfile(Household session, String namespace) { this.session = session; this.namespace = namespace; }
  }
  private ExoPlayer player;
  private PlayerView playerView;
  /**
   * Intro, recap and next-episode markers for the current episode; reset to NONE by loadMarkers
   * and replaced only when its reply still matches.
   */
  private PlaybackMarkers markers = PlaybackMarkers.NONE;
  private ScrubBar seekPreview;
  /**
   * quality is stored with each progress entry, receipt is sent once in the played notice, and
   * nextEpisode holds the following "season:episode" or is empty when there is none.
   */
  private String quality = "", receipt = "", nextEpisode = "";
  private Button nextButton, skipButton;
  private File subtitle;
  /**
   * Seconds value of the last queued progress write for this playback; -1 means nothing has been
   * written yet.
   */
  private long lastWrite = -1;
  /**
   * Non-null only while a seek key is held down; it turns the hold time into a target position.
   */
  private RemoteSeek remoteSeek;
  /**
   * seekKey and seekDevice identify the held key so only its release ends the seek; swallowUp
   * names a key whose press was consumed, so its repeats and release are eaten too.
   */
  private int seekKey = 0, seekDevice = 0, swallowUp = 0;
  /**
   * seekStart is the key's down time in uptime milliseconds; scrubTarget is at least 0 only while
   * a paused scrub waits to be committed.
   */
  private long seekStart = 0, scrubTarget = -1;
  private boolean resumeAfterScrub;
  /**
   * PEEK_MS is how long the bar stays visible after a seek; SCRUB_COMMIT_MS is the pause after
   * releasing a long hold before the scrub seeks.
   */
  static final long PEEK_MS = 2200, SCRUB_COMMIT_MS = 1100;
  /**
   * Repaints the preview about every 33 ms while a seek key is held; once the hold reaches 350 ms
   * it switches into a paused scrub, and beginScrub ignores the repeated calls that follow.
   */
  private final Runnable seekPreviewTick = new Runnable() {
    @Override public void run() {
      if (remoteSeek == null || seekPreview == null || player == null) return;
      long elapsed = SystemClock.uptimeMillis() - seekStart;
      if (elapsed >= RemoteSeek.HOLD_MS) beginScrub();
      showSeek(remoteSeek.target(elapsed), remoteSeek.direction(), remoteSeek.level(elapsed), scrubTarget >= 0);
      handler.postDelayed(this, RemoteSeek.PREVIEW_MS);
    }
  };
  /**
   * Kept as one field so the same instance can be removed from the handler before it runs.
   */
  private final Runnable commitScrub = this::commitScrub;
  /**
   * Hides the bar only when no seek or scrub is active and the player controls are hidden, because
   * in those cases the bar is still in use.
   */
  private final Runnable hideSeek = () -> {
    if (seekPreview != null && remoteSeek == null && scrubTarget < 0 && !controlsShown()) seekPreview.setVisibility(View.GONE);
  };
  /**
   * While the controller is fully visible, repaints the bar every 500 ms with the real position
   * and buffer; it stops rescheduling itself once the controls hide, and it moves focus off the
   * bare player view onto the play button.
   */
  private final Runnable controlsBar = new Runnable() {
    @Override public void run() {
      if (player == null || seekPreview == null || playerView == null) return;
      if (!controlsShown()) {
        if (remoteSeek == null && scrubTarget < 0) seekPreview.setVisibility(View.GONE);
        return;
      }
      if (getCurrentFocus() == playerView) focusPlayback();
      if (remoteSeek == null && scrubTarget < 0) {
        seekPreview.shade(false);
        seekPreview.show(player.getCurrentPosition(), player.getBufferedPosition(), player.getDuration(), 0, 0, false);
      }
      handler.postDelayed(this, 500);
    }
  };
  private boolean controlsShown() { return playerView != null && playerView.isControllerFullyVisible(); }
  /**
   * Fixed height assumed for the controller; half of it is the bar's offset and all of it is added
   * to the corner buttons' margin while the controls show.
   */
  private int controlsHeight() {
    return dp(60);
  }
  private int barEnd;
  private View seekFocus;
  private FrameLayout.LayoutParams corner;
  private void placeBar() {
    if (playerView == null || seekPreview == null) return;
    View basic = playerView.findViewById(androidx.media3.ui.R.id.exo_basic_controls);
    View bottom = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
    int measured = basic == null || basic.getWidth() <= 0 || bottom == null ? dp(150) : bottom.getWidth() - basic.getLeft();
    barEnd = Math.max(measured, barEnd); // never shrinks
    seekPreview.place(controlsHeight() / 2, barEnd);
    if (seekFocus == null) return;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) seekFocus.getLayoutParams();
    if (params != null && params.rightMargin != barEnd) {
      params.rightMargin = barEnd;
      seekFocus.setLayoutParams(params);
    }
  }
  private boolean barFocused() {
    return (seekFocus != null && seekFocus.hasFocus()) || (seekFocus != null && seekFocus.isFocused());
  }
  /**
   * Called on every controller visibility change: it restarts the repaint loop when the controls
   * appear, hides an idle bar when they go, and re-places the corner buttons, whose margin depends
   * on the controls.
   */
  private void controlsChanged() {
    handler.removeCallbacks(controlsBar);
    if (controlsShown()) handler.post(controlsBar);
    else if (seekPreview != null && remoteSeek == null && scrubTarget < 0) seekPreview.setVisibility(View.GONE);
    updateNextButton();
  }
  /**
   * Per-playback flags reset in play(): played becomes true once playback really starts, and
   * savePosition ignores everything before that unless the write is terminal.
   */
  private boolean wroteWatched = false, reported = false, played = false;
  /**
   * Queues progress every 15 seconds without forcing, so moves of less than 10 seconds since the
   * last write are skipped.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() { savePosition(false); handler.postDelayed(this, 15000); }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    menus = new TvMenus(this);
    prefs = getSharedPreferences("household", MODE_PRIVATE);
    house = Household.load(prefs);
    // Caption files from earlier runs are deleted at start-up; the current one is deleted by
    // leavePlayer.
    File[] stale = getCacheDir().listFiles((dir, name) -> name.startsWith("tv-caption-"));
    if (stale != null) for (File file : stale) file.delete();
    // Without a stored token the TV is unpaired and starts at setup; otherwise the picker opens
    // with auto-open, going straight to the catalogue if the stored profile is still the active
    // one.
    if (house.token.isEmpty()) setup();
    else profiles(true);
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Every screen starts here: it closes the catalogue (telling the server the receiver is
   * offline), bumps generation so pending callbacks are dropped, and rebuilds the chrome, so panel
   * always points at the new body.
   */
  private void begin(String screen, String heading) {
    closeCatalogue();
    generation++;
    this.screen = screen;
    menus.show(heading, brand, TvCatalogue.installedVersion(this),
      !heading.isEmpty() && !"profiles".equals(screen) && !"pictures".equals(screen) && !"pair".equals(screen));
    panel = menus.body;
  }
  /**
   * An empty message hides the message line entirely rather than leaving a blank gap.
   */
  private void say(String message) {
    menus.message.setText(message);
    menus.message.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
  }
  private Button button(LinearLayout parent, String label, Runnable action) { return menus.button(parent, label, action); }

  private <T> void fetch(Work<T> work, Done<T> done) { fetch(work, done, this::say); }
  /**
   * Runs work on the io pool and hands its value to done on the UI thread; both paths check the
   * captured generation and isDestroyed first, so a result that arrives after the screen changed
   * is dropped without a sound.
   */
  private <T> void fetch(Work<T> work, Done<T> done, Failure failed) {
    int expected = generation;
    io.execute(() -> {
      try {
        T value = work.run();
        runOnUiThread(() -> {
          if (expected != generation || isDestroyed()) return;
          // Exceptions from done are reported only as an unreadable response, whatever their
          // message.
          try { done.accept(value); } catch (Exception e) { failed.show("This household returned an unreadable response."); }
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (expected == generation && !isDestroyed()) {
            // An IOException's own message is shown only when it has one and contains no "://";
            // every other failure gets the generic reach-your-household text.
            String message = e instanceof IOException && e.getMessage() != null && !e.getMessage().contains("://")
              ? e.getMessage() : "Couldn’t reach your household. Try again.";
            failed.show(message);
          }
        });
      }
    });
  }

  /**
   * Pairing screen: the address field starts from a template with the cursor placed between its
   * two dots, so the viewer types only the household name.
   */
  private void setup() {
    begin("setup", "Connect your household");
    say("Type your household name between the dots, or enter the full address from Join.");
    EditText input = menus.field("Household address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setImeOptions(EditorInfo.IME_ACTION_GO);
    final String template = "http://mivaria..workers.dev";
    input.setText(template);
    input.requestFocus();
    input.setSelection(template.length() - ".workers.dev".length());
    // Typing at the very end of the untouched template would put the name after the suffix; this
    // watcher moves the appended text between the dots instead and leaves the cursor after it.
    input.addTextChangedListener(new TextWatcher() {
      private boolean appendedToTemplate;
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // True only for a pure insertion at the end of text that still equals the template;
        // deletions, replacements and edits elsewhere leave it false.
        appendedToTemplate = start == template.length() && count == 0 && after > 0 && template.contentEquals(s);
      }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
      @Override public void afterTextChanged(Editable s) {
        if (!appendedToTemplate) return;
        appendedToTemplate = false;
        String subdomain = s.subSequence(template.length(), s.length()).toString();
        s.replace(0, s.length(), "http://mivaria." + subdomain + ".workers.dev");
        input.setSelection("http://mivaria.".length() + subdomain.length());
      }
    });
    Runnable connect = () -> {
      try {
        // Household.origin turns the typed text into an origin or throws an IOException whose
        // message is shown, and pairing is not attempted.
        String origin = Household.origin(input.getText().toString());
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
        pair(new Household(origin, "", "", ""));
      } catch (IOException e) { say(e.getMessage()); }
    };
    button(panel, "Get pairing code", connect);
    button(panel, "Check for updates", this::checkNativeUpdates);
    // The keyboard's Go action runs the same connect step as the button.
    input.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_GO) return false;
      connect.run();
      return true;
    });
  }

  /**
   * Asks the server for a pairing code, then shows a QR code, the pairing page address and the
   * code split after its first four characters; the card is inserted above the Change household
   * button so that button stays last.
   */
  private void pair(Household household) {
    begin("pair", "Pair this TV");
    say("Requesting a code…");
    Button changeHousehold = button(panel, "Change household", this::setup);
    // A code shorter than four characters makes substring throw inside done, which fetch reports
    // as an unreadable response.
    fetch(() -> household.post("/api/tv/pair/start", Household.object()), started -> {
      String code = started.getString("code");
      String url = household.origin + "/tv";
      say("");
      LinearLayout card = menus.card();
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      cardParams.topMargin = dp(12);
      panel.addView(card, panel.indexOfChild(changeHousehold), cardParams);

      ImageView qrView = new ImageView(this);
      qrView.setContentDescription("Scan to open the TV pairing page");
      int qrSize = dp(146);
      qrView.setImageBitmap(PairingQr.bitmap(household.origin, qrSize));
      card.addView(qrView, qrSize, qrSize);

      LinearLayout instructions = new LinearLayout(this);
      instructions.setOrientation(LinearLayout.VERTICAL);
      instructions.setPadding(dp(22), 0, 0, 0);
      card.addView(instructions, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      instructions.addView(menus.text("Scan with your phone or open", 16, false));
      instructions.addView(menus.text(url, 18, true));
      TextView codeHint = menus.text("Enter this code in the Main profile", 16, false);
      codeHint.setPadding(0, dp(12), 0, 0);
      instructions.addView(codeHint);
      TextView codeText = menus.text(code.substring(0, 4) + "  " + code.substring(4), 34, true);
      codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
      instructions.addView(codeText);
      // The code is treated as valid for 600000 ms (ten minutes) of elapsed real time, which keeps
      // counting in deep sleep.
      long deadline = SystemClock.elapsedRealtime() + 600000;
      // Passing the current generation lets the poll loop end by itself once the viewer leaves
      // this screen.
      poll(household, started.getString("device"), generation, deadline);
    });
  }

  /**
   * Polls every 4 seconds until the server returns a token, the deadline passes or the screen
   * changes; network errors and pending replies simply schedule the next poll.
   */
  private void poll(Household household, String device, int expected, long deadline) {
    handler.postDelayed(() -> {
      if (expected != generation) return;
      if (SystemClock.elapsedRealtime() > deadline) {
        say("Code expired.");
        button(panel, "Get a new code", () -> pair(household)).requestFocus();
        return;
      }
      io.execute(() -> {
        try {
          JSONObject reply = household.post("/api/tv/pair/poll", Household.object("device", device));
          runOnUiThread(() -> {
            if (expected != generation) return;
            if (!reply.has("token")) poll(household, device, expected, deadline); // still pending
            else {
              // Clearing every preference drops any old profile and cookie before the new origin
              // and token are stored.
              prefs.edit().clear().putString("origin", household.origin).putString("token", reply.optString("token")).apply();
              house = Household.load(prefs);
              refreshUpdateTrack();
              profiles(false);
            }
          });
        } catch (Exception e) { runOnUiThread(() -> { if (expected == generation) poll(household, device, expected, deadline); }); }
      });
    }, 4000);
  }

  private void profiles(boolean autoOpen) { profiles(autoOpen, false); }
  /**
   * autoOpen opens the catalogue directly when the server's active profile equals the stored one;
   * addFlow skips the grid and goes straight to adding a profile, as the catalogue can ask.
   */
  private void profiles(boolean autoOpen, boolean addFlow) {
    choosingProfile = false;
    newProfile = null;
    begin("profiles", "Choose a profile");
    say("Opening household…");
    // Captured so callbacks keep talking to the household this request was made for, even if house
    // is replaced meanwhile.
    Household current = house;
    Button pairAnother = button(panel, "Pair a different household", () -> {
      if (!choosingProfile) { pickerFocus = "@pair"; confirmDisconnect(); }
    });
    button(panel, "Check for updates", this::checkNativeUpdates);
    fetch(() -> current.get("/api/account"), account -> {
      brand = account.optJSONObject("brand");
      menus.brand(brand);
      JSONObject setup = account.optJSONObject("householdSetup");
      JSONObject active = account.optJSONObject("active");
      // Until the server reports the setup stage as complete, the TV only offers a wait screen
      // with check-again and disconnect options.
      if (setup != null && !"complete".equals(setup.optString("stage"))) {
        begin("waiting", "Finish household setup on a computer");
        say("Open " + current.origin + " on your computer and choose Main. When setup is finished, check again here.");
        button(panel, "Check again", () -> profiles(autoOpen)).requestFocus();
        button(panel, "Pair a different household", this::confirmDisconnect);
        return;
      }
      say("");
      String activeId = active == null ? "" : active.optString("id");
      if (autoOpen && !activeId.isEmpty() && activeId.equals(current.profile)) {
        profile = active;
        // Progress left unsent from earlier sessions for this household and profile is resent
        // before browsing resumes.
        flushProgress(current);
        returnRoute = "/discover";
        showCatalogue();
        return;
      }
      // A remembered pickerFocus wins over the active profile, so returning from a sub-screen
      // refocuses the entry that opened it.
      String focus = pickerFocus.isEmpty() ? activeId : pickerFocus;
      pickerFocus = "";
      String namespace = account.optString("namespace");
      Runnable add = () -> {
        if (choosingProfile) return;
        pickerFocus = "@add";
        // Creating profiles on the TV needs the server's tvProfileCreation flag and a namespace;
        // without them the viewer is told to add the profile from another device.
        if (account.optBoolean("tvProfileCreation") && !namespace.isEmpty()) {
          // When the stored profile differs from the server's active one, the request uses a copy
          // of the session carrying the active id.
          Household profileSession = current.profile.equals(activeId)
            ? current : new Household(current.origin, current.token, current.cookie, activeId);
          newProfile = new NewProfile(profileSession, namespace);
          editNewProfile(false);
          return;
        }
        begin("add-elsewhere", "Add a household profile");
        say("This household needs an update to add profiles from the TV. You can also open " + current.origin + " on your phone or computer to add a member.");
        button(panel, "Return to profiles", () -> profiles(false)).requestFocus();
      };
      if (addFlow) { add.run(); return; }
      menus.profileGrid(account.getJSONArray("profiles"), activeId, focus, pairAnother, profile -> {
        if (choosingProfile) return;
        pickerFocus = profile.optString("id");
        // Only the profile with id "main" is guarded, and only when the account is locked and the
        // viewer is not an admin.
        if ("main".equals(pickerFocus) && account.optBoolean("locked") && !account.optBoolean("admin")) {
          askPin(profile);
        } else {
          select(profile, "");
        }
      }, add);
    }, failure -> {
      say(failure);
      button(panel, "Try again", () -> profiles(autoOpen, addFlow)).requestFocus();
    });
  }

  /**
   * Rebuilds the add-profile form from the draft each time, including after the picture chooser,
   * so name and picture survive the screen change; focusAvatar puts focus back on the picture
   * button.
   */
  private void editNewProfile(boolean focusAvatar) {
    NewProfile draft = newProfile;
    begin("add-profile", "Add a profile");
    say("Choose a name and picture. Next you’ll set up recommendations for this person.");
    TextView nameLabel = menus.text("Profile name", 16, true);
    nameLabel.setPadding(0, dp(14), 0, 0);
    panel.addView(nameLabel);
    EditText name = menus.field("Profile name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    // Names are capped at 30 characters while typing.
    name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
    name.setText(draft.name);
    name.setSelection(name.length());
    name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    LinearLayout avatarRow = menus.card();
    LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    avatarParams.topMargin = dp(12);
    View avatar = menus.avatar(draft.name, draft.avatar);
    avatarRow.addView(avatar, dp(52), dp(52));
    TextView avatarName = menus.text(draft.avatar.isEmpty() ? "Initials" : menus.pictureName(draft.avatar), 17, true);
    avatarName.setPadding(dp(12), 0, dp(8), 0);
    avatarRow.addView(avatarName, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    panel.addView(avatarRow, avatarParams);
    Button pictures = button(avatarRow, "Change picture", () -> {
      if (choosingProfile) return;
      // The typed name is saved into the draft first, because begin() throws this form away.
      draft.name = name.getText().toString();
      begin("pictures", "Choose a profile picture");
      Button back = button(panel, "Cancel", () -> editNewProfile(true));
      menus.pictures(draft.name, draft.avatar, back, selected -> {
        draft.avatar = selected;
        editNewProfile(true);
      });
    });
    LinearLayout actions = menus.actions();
    Button create = button(actions, "Add profile", () -> {
      if (choosingProfile) return;
      // Surrounding spaces are trimmed, so a name of only spaces is rejected as empty.
      draft.name = name.getText().toString().trim();
      if (draft.name.isEmpty()) { say("Enter a profile name."); name.requestFocus(); return; }
      ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(name.getWindowToken(), 0);
      // Every input is disabled and choosingProfile set until the request ends, so Back, Cancel
      // and a second press do nothing meanwhile.
      choosingProfile = true;
      say("Creating profile…");
      name.setEnabled(false);
      pictures.setEnabled(false);
      for (int i = 0; i < actions.getChildCount(); i++) actions.getChildAt(i).setEnabled(false);
      // The draft's session, namespace and fixed requestId are posted; the reply body's id and
      // cookie then open the new profile like a normal switch.
      fetch(() -> draft.session.fetch("/api/account/create-profile", Household.object(
        "name", draft.name, "avatar", draft.avatar, "namespace", draft.namespace, "requestId", draft.requestId)),
        reply -> openSelected(reply.body.getString("id"), reply), failure -> {
        choosingProfile = false;
        name.setEnabled(true);
        pictures.setEnabled(true);
        for (int i = 0; i < actions.getChildCount(); i++) actions.getChildAt(i).setEnabled(true);
        say(failure);
        name.requestFocus();
      });
    });
    menus.primary(create);
    button(actions, "Cancel", () -> { if (!choosingProfile) profiles(false); });
    // Only an initials avatar (a TextView) is kept live: it shows the first code point of the
    // trimmed name in upper case, or "?" when empty, so "émile" shows "É".
    if (avatar instanceof TextView) {
      name.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
          String typed = value.toString().trim();
          ((TextView)avatar).setText(typed.isEmpty() ? "?" :
            typed.substring(0, typed.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        }
        @Override public void afterTextChanged(Editable value) { }
      });
    }
    // Next on the keyboard hides it and moves focus to the picture button.
    name.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_NEXT) return false;
      ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
      pictures.requestFocus();
      return true;
    });
    if (focusAvatar) pictures.requestFocus();
    else name.requestFocus();
  }

  /**
   * A switch or creation counts only with both an id and a session cookie; they are stored, house
   * is reloaded, and the picker reopens with auto-open so it goes into the catalogue. The throw
   * here goes to fetch's failure path, which re-enables the screen.
   */
  private void openSelected(String id, Household.Reply reply) throws IOException {
    if (id.isEmpty() || reply.cookie.isEmpty()) throw new IOException("Choose the profile again.");
    prefs.edit().putString("profile", id).putString("cookie", reply.cookie).apply();
    house = Household.load(prefs);
    pickerFocus = id;
    profiles(true);
  }

  /**
   * Disconnecting wipes every stored preference, including token, profile and cookie, then
   * refreshes the update track for the unpaired state and returns to setup.
   */
  private void confirmDisconnect() {
    begin("disconnect", "Disconnect this TV?");
    say("You’ll need a pairing code to connect this TV to a household again.");
    LinearLayout actions = menus.actions();
    button(actions, "Keep household", () -> profiles(false)).requestFocus();
    button(actions, "Disconnect", () -> {
      prefs.edit().clear().apply();
      house = Household.load(prefs);
      refreshUpdateTrack();
      profile = null;
      brand = null;
      setup();
    });
  }

  private void askPin(JSONObject selected) {
    begin("pin", "Unlock " + selected.optString("name", "Main"));
    say("Enter the Main profile PIN.");
    EditText pin = menus.field("Main profile PIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    // The tag lets select()'s failure handler find this field again to refocus it and select the
    // wrong PIN.
    pin.setTag("profile-pin");
    pin.setImeOptions(EditorInfo.IME_ACTION_DONE);
    Runnable unlock = () -> {
      ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pin.getWindowToken(), 0);
      select(selected, pin.getText().toString());
    };
    LinearLayout actions = menus.actions();
    button(actions, "Unlock profile", unlock);
    button(actions, "Cancel", () -> { if (!choosingProfile) profiles(false); });
    pin.requestFocus();
    pin.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_DONE) return false;
      unlock.run();
      return true;
    });
  }

  /**
   * Posts the switch with the given PIN (empty when none was asked for); choosingProfile blocks a
   * second tap until the reply arrives.
   */
  private void select(JSONObject selected, String pin) {
    if (choosingProfile) return;
    choosingProfile = true;
    String id = selected.optString("id");
    Household current = house;
    say("Opening profile…");
    fetch(() -> current.fetch("/api/account/switch", Household.object("id", id, "pin", pin)), reply -> openSelected(id, reply),
      failure -> {
        choosingProfile = false;
        say(failure);
        if ("pin".equals(screen)) {
          EditText retry = panel.findViewWithTag("profile-pin");
          retry.requestFocus();
          retry.selectAll();
        }
      });
  }

  private void showCatalogue() { showCatalogue(returnRoute); }
  /**
   * Hosts the web catalogue at path and reacts to its messages; every reply to the page checks
   * that the catalogue is still the same one, since a newer screen may have replaced it.
   */
  private void showCatalogue(String path) {
    begin("catalogue", "");
    Household current = house;
    catalogue = new TvCatalogue(this, current, path, new TvCatalogue.Listener() {
      @Override public void message(String type, JSONObject value) {
        // "available" marks the page ready, which starts the remote-command polling loop when the
        // TV is in the foreground.
        if ("available".equals(type)) {
          available = true;
          handler.removeCallbacks(receive);
          if (foreground) { receiveCommand(); return; }
        } else if ("profiles".equals(type)) {
          profiles(false, value.optBoolean("add"));
        } else if ("check-update".equals(type)) {
          TvCatalogue expected = catalogue;
          appUpdates.checkNow((status, version) -> {
            if (expected != catalogue || isDestroyed()) return;
            expected.evaluateJavascript("window.dispatchEvent(new CustomEvent('mivaria-tv-update', {detail:" +
              Household.object("status", status, "version", version) + "}))", null);
          });
        } else if ("install-update".equals(type)) {
          appUpdates.installCheckedOffer(value.optString("version"));
        } else if ("probe-lan".equals(type)) {
          TvCatalogue expected = catalogue;
          String nonce = value.optString("nonce");
          io.execute(() -> {
            String home = probeLan(current);
            runOnUiThread(() -> {
              if (expected != catalogue || isDestroyed()) return;
              expected.localServer(nonce, home);
            });
          });
        } else {
          // Any other message is treated as a play request; it must carry an id of "tt" plus 5 to
          // 12 digits, a movie or series type, an episode that is empty or "season:episode", and a
          // non-empty key, or it is ignored.
          String id = value.optString("id"), kind = value.optString("type"), seasonEpisode = value.optString("episode");
          if (!id.matches("tt[0-9]{5,12}") || (!"movie".equals(kind) && !"series".equals(kind)) ||
            !seasonEpisode.matches("([0-9]{1,3}:[0-9]{1,4})?") || value.optString("key").isEmpty()) return;
          // Only automatic continuations keep the automatic-advance count; any other play resets
          // it to zero.
          if (!value.optBoolean("continuation")) automaticTransitions = 0;
          String next = value.optString("nextEpisode");
          // A next episode is kept only for a series episode when it differs from the current one
          // and both numbers start with a non-zero digit: "1:3" with next "1:4" keeps it, next
          // "1:3" or "0:1" leaves it empty.
          nextEpisode = "series".equals(kind) && !seasonEpisode.isEmpty() && !seasonEpisode.equals(next)
            && next.matches("[1-9][0-9]{0,2}:[1-9][0-9]{0,3}") ? next : "";
          episode = seasonEpisode;
          returnRoute = "/title/" + kind + "/" + id;
          loadMarkers(id, seasonEpisode);
          // A continuation within the same title reuses the loaded details and skips the title
          // fetch.
          boolean sameTitle = value.optBoolean("continuation") && title != null && id.equals(title.optString("id"));
          begin("opening", sameTitle ? title.optString("title") : "Opening title");
          say(sameTitle ? "Preparing season " + seasonEpisode.replace(":", " · episode ") + "…" : "Loading watch options…");
          button(panel, "Back to title", () -> showCatalogue());
          if (sameTitle) open(value);
          else fetch(() -> current.get("/api/title/" + id + "?type=" + kind), details -> {
            title = details;
            menus.heading.setText(details.optString("title"));
            open(value);
          });
        }
      }
      @Override public void failed(String message) {
        catalogueError(message);
      }
    });
    setContentView(catalogue);
    catalogue.requestFocus();
  }

  /**
   * Returns the home server's id when it is online, its trust data match the settings, and its
   * health endpoint answers 200 with that same id as "service"; any other outcome, including an
   * exception, yields an empty string.
   */
  private static String probeLan(Household household) {
    try {
      JSONObject settings = household.lanSettings();
      JSONObject trust = settings.optJSONObject("lanTrust");
      String id = trust.optString("id");
      String base = trust.optString("base");
      // The trusted id must be exactly 43 characters from letters, digits, "_" and "-", and both
      // id and base must match the top-level settings.
      if (!settings.optBoolean("online") || trust == null || !id.matches("[A-Za-z0-9_-]{43}") ||
        !id.equals(settings.optString("id")) || !base.equals(settings.optString("base"))) return "";
      HttpsURLConnection connection = new LanTls(base, trust.optString("ca")).health();
      try {
        if (connection.getResponseCode() != 200) return "";
        // At most 1024 bytes of the health body are read before parsing it as JSON.
        JSONObject identity = new JSONObject(new String(Household.read(connection.getInputStream(), 1024), StandardCharsets.UTF_8));
        return id.equals(identity.optString("service")) ? id : "";
      } finally {
        connection.disconnect();
      }
    } catch (Exception ignored) { return ""; }
  }
  /**
   * The dialog's action button is hidden until a result arrives; it appears only for "available"
   * (install) or "error" (check again), and checking again opens a fresh dialog.
   */
  private void checkNativeUpdates() {
    String installed = TvCatalogue.installedVersion(this);
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("TV app updates")
      .setMessage("Installed on this TV · " + installed + "\n\nChecking for updates…")
      .setPositiveButton("Check again", null)
      .setNegativeButton("Close", null)
      .create();
    dialog.show();
    Button action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    action.setVisibility(View.GONE);
    appUpdates.checkNow((status, version) -> {
      if (!dialog.isShowing() || isDestroyed()) return;
      String message;
      switch (status) {
        case "current" -> message = "Your TV app is up to date.";
        case "available" -> message = "Mivaria TV " + version + " is available.";
        case "incompatible" -> message = "Mivaria TV " + version + " requires a newer TV system.";
        default -> message = "Couldn’t check for updates. Check the TV’s internet connection and try again.";
      }
      dialog.setMessage("Installed on this TV · " + installed + "\n\n" + message);
      boolean installable = "available".equals(status);
      action.setText(installable ? "Update now" : "Try again");
      if (installable || "error".equals(status)) {
        action.setVisibility(View.VISIBLE);
        // Setting a listener on the button directly replaces the dialog's own handler, so this
        // code dismisses the dialog itself.
        action.setOnClickListener(ignored -> {
          dialog.dismiss();
          if (installable) appUpdates.installCheckedOffer(version);
          else checkNativeUpdates();
        });
        action.requestFocus();
      }
    });
  }
  /**
   * Fallback when the catalogue reports a failure, offering retry, the profile picker and an
   * update check.
   */
  private void catalogueError(String message) {
    begin("retry", "Catalogue unavailable");
    say(message);
    LinearLayout actions = menus.actions();
    button(actions, "Try again", this::showCatalogue).requestFocus();
    button(actions, "Choose a profile", () -> profiles(false));
    button(actions, "Check for updates", this::checkNativeUpdates);
  }

  /**
   * One thread so receiver polls and offline notices reach the server one at a time, in order.
   */
  private final ExecutorService receivers = Executors.newSingleThreadExecutor();
  private String returnRoute = "/discover";
  /**
   * Nonce of the last remote command opened; it is sent with each poll and reset to empty when the
   * server has no command.
   */
  private String ack = "";
  /**
   * True once the catalogue page reports ready and until it is closed; the receiver polls only
   * while it holds.
   */
  private boolean available;
  private final Runnable receive = this::receiveCommand;
  /**
   * Cancels the next poll and, if the receiver was live, tells the server in the background that
   * this TV is offline, ignoring failures.
   */
  private void offline() {
    handler.removeCallbacks(receive);
    if (!available) return;
    Household current = house;
    receivers.execute(() -> {
      try { current.post("/api/tv/receiver", Household.object("offline", true)); }
      catch (Exception ignored) { }
    });
  }
  private void closeCatalogue() {
    // offline() must run before available is cleared, or the server would never be told.
    offline();
    available = false;
    ack = "";
    TvCatalogue closing = catalogue;
    if (closing == null) return;
    catalogue = null;
    if (closing.getParent() instanceof ViewGroup) ((ViewGroup)closing.getParent()).removeView(closing);
    closing.close();
  }
  /**
   * Polls the server for a remote "open title" command while the catalogue is shown and the app is
   * in the foreground, then schedules the next poll 5 seconds later; a failed request counts as no
   * command.
   */
  private void receiveCommand() {
    if (!available || !foreground || catalogue == null) return;
    int expected = generation;
    Household current = house;
    String nonce = ack;
    receivers.execute(() -> {
      JSONObject reply = null, command = null;
      try { reply = current.post("/api/tv/receiver", Household.object("model", Build.MODEL, "ack", nonce)); }
      catch (Exception ignored) { }
      // The reply is checked against generation, foreground, availability and the catalogue, since
      // any of them may change during the request.
      if (reply != null) command = reply.optJSONObject("command");
      JSONObject accepted = command;
      runOnUiThread(() -> {
        if (expected != generation || !foreground || !available || catalogue == null) return;
        String id = accepted == null ? null : accepted.optString("id"), kind = accepted == null ? null : accepted.optString("type");
        String commandNonce = accepted == null ? null : accepted.optString("nonce");
        // A command is opened only when its nonce differs from ack and its id and type pass the
        // same checks as page play requests, so a command delivered twice opens only once.
        if (accepted == null) ack = "";
        else if (!commandNonce.equals(ack) && id != null && id.matches("tt[0-9]{5,12}") && ("movie".equals(kind) || "series".equals(kind))) {
          ack = commandNonce;
          catalogue.openTitle(kind, id);
        }
        // Any earlier scheduled poll is removed first, so only one loop runs.
        handler.removeCallbacks(receive);
        handler.postDelayed(receive, 5000);
      });
    });
  }

  /**
   * Fetches the library to find a resume point, asks the server to start playback, checks LAN
   * copies and downloads a sidecar caption, then passes the prepared source to play().
   */
  private void open(JSONObject value) {
    if (!value.optBoolean("continuation")) say("Opening stream…");
    Household current = house;
    String id = title.optString("id"), seasonEpisode = episode;
    JSONObject playback = profile.optJSONObject("prefs");
    boolean captions = playback == null || playback.optBoolean("captions", true);
    fetch(() -> {
      JSONObject library = current.get("/api/library");
      // Uses the same key format as resumeKey(), so positions saved by savePosition are found
      // here.
      String resumeKey = "resume:" + id + (seasonEpisode.isEmpty() ? "" : ":" + seasonEpisode);
      long resume = 0;
      for (int i = 0, length = library.getJSONArray("items").length(); i < length; i++) {
        JSONArray item = library.getJSONArray("items").getJSONArray(i);
        if (resumeKey.equals(item.optString(0))) {
          JSONObject progress = item.getJSONObject(1);
          double time = progress.optDouble("time", 0), duration = progress.optDouble("duration", 0);
          // Resumes only after more than 3 seconds and before 80 percent, rewinding 5 seconds:
          // time 600 of 2400 gives 595000 ms, while time 2000 of 2400 gives 0.
          if (time > 3 && duration > 0 && time < duration * WATCHED_FRACTION) resume = Math.max(0, (long)(time * 1000) - 5000);
        }
      }
      JSONObject source = current.post("/api/play/" + id + "/start", Household.object("episode", seasonEpisode,
        "key", value.getString("key"), "language", value.optString("audio", "eng"),
        "exactLanguage", value.optBoolean("exactLanguage"), "ownedOnly", value.optBoolean("owned")));
      // A "lan:" key must be answered by the home server with trust data; the asset name after the
      // prefix is stored for play() to check.
      if (value.optString("key").startsWith("lan:")) {
        if (!"Home server".equals(source.optString("origin")) || source.optJSONObject("lanTrust") == null) {
          throw new IOException("Update your home server to play LAN downloads on this TV.");
        }
        source.put("localAsset", value.optString("key").substring("lan:".length()));
      }
      // A restart request always begins at zero, whatever progress exists.
      source.put("resumeMillis", value.optBoolean("restart") ? 0 : resume);
      // True when the copy carries its own text tracks, which decides whether a failed sidecar
      // caption is fatal.
      boolean mainCaptions = !source.isNull("mkvText") || !source.isNull("embedded");
      // The sidecar is skipped when captions are off (the profile default unless the server
      // requires them) or there is no subtitle address.
      if (!source.optBoolean("captionsEnabled", captions || source.optBoolean("requireCaptions")) ||
        source.isNull("subtitle") || source.optString("subtitle").isEmpty()) return source;
      try {
        source.put("localCaption", current.captions(source.getString("subtitle"), getCacheDir(),
          source.optBoolean("requireCaptions") ? 12000 : 4000).getPath());
      } catch (IOException e) {
        // The download limit is 12000 when captions are required and 4000 otherwise; a failure
        // aborts only when PlaybackTracks says it blocks playback.
        if (!PlaybackTracks.captionFailureBlocksPlayback(source.optBoolean("requireCaptions"), mainCaptions)) {
          return source;
        }
        throw new IOException("Couldn’t load the required captions for this copy. Try another copy or audio language.");
      }
      return source;
    }, source -> play(source, value.optString("quality")));
  }

  /**
   * A missing ActivityManager is treated as a low-RAM device with memory class 0, so buffer sizes
   * lean small; seeks step 5 seconds either way.
   */
  private ExoPlayer buildPlayer(ExoPlayer.Builder builder, boolean lan) {
    ActivityManager manager = getSystemService(ActivityManager.class);
    PlaybackBuffer buffer = PlaybackBuffer.select(lan, manager == null || manager.isLowRamDevice(),
      manager == null ? 0 : manager.getMemoryClass());
    // Buffer durations and byte target come from PlaybackBuffer, and the byte limit is not
    // overridden by the time thresholds.
    return builder.setSeekBackIncrementMs(5000).setSeekForwardIncrementMs(5000)
      .setLoadControl(new DefaultLoadControl.Builder()
        .setBufferDurationsMs(buffer.minMs(), buffer.maxMs(), buffer.startupMs(), buffer.rebufferMs())
        .setPrioritizeTimeOverSizeThresholds(false)
        .setTargetBufferBytes(buffer.targetBytes()).build()).build();
  }

  /**
   * Builds the player and its UI for a prepared source; only https addresses with a host are
   * played.
   */
  private void play(JSONObject source, String chosenQuality) {
    Uri url = Uri.parse(source.optString("url"));
    if (!"https".equals(url.getScheme()) || url.getHost() == null) { say("This stream is unavailable."); return; }
    ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
    boolean lan = "Home server".equals(source.optString("origin"));
    // For home-server copies the verifier must confirm that the address serves the expected asset,
    // and all media reads go through LanMediaSource; any failure stops here before a player
    // exists.
    if (lan) {
      try {
        JSONObject trust = source.getJSONObject("lanTrust");
        LanTls verifier = new LanTls(trust.getString("base"), trust.getString("ca"));
        String asset = source.getString("localAsset"), asked = url.toString();
        if (!verifier.media(asked, asset)) throw new IOException();
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(this,
          () -> new LanMediaSource(verifier, asset, asked));
        builder.setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(data));
      } catch (Exception e) {
        say("Couldn’t verify the home server. Check that the TV is on your home network and the server is up to date.");
        return;
      }
    }
    // Per-playback state is reset before the player exists, so stale flags from the last episode
    // cannot block writes or notices.
    screen = "playing"; completedEpisode = false; quality = chosenQuality; lastWrite = -1;
    wroteWatched = false; reported = false; played = false; receipt = source.optString("receipt", "");
    ExoPlayer player = buildPlayer(builder, lan);
    this.player = player;
    playerView = (PlayerView)getLayoutInflater().inflate(R.layout.tv_playback, null);
    playerView.setPlayer(player);
    playerView.setShowSubtitleButton(true);
    playerView.setControllerAnimationEnabled(false);
    playerView.setKeepScreenOn(true);
    seekPreview = new ScrubBar(this);
    seekPreview.place(dp(30), dp(150));
    // Resetting barEnd lets the first placeBar() measure this controller afresh.
    barEnd = 0;
    playerView.addView(seekPreview, new FrameLayout.LayoutParams(MATCH_PARENT, dp(190), Gravity.BOTTOM));
    // Hide the stock progress bar and time labels.
    for (String id : new String[] { "exo_progress", "exo_time", "exo_position", "exo_duration" }) {
      // The stock views are looked up by name in this app's package, and a missing id is skipped.
      View hidden = playerView.findViewById(getResources().getIdentifier(id, "id", getPackageName()));
      if (hidden != null) hidden.setVisibility(View.GONE);
    }
    // A focusable stand-in for the bar, so D-pad focus can land on the playback position.
    View bottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
    if (bottomBar instanceof FrameLayout) {
      seekFocus = new View(this);
      seekFocus.setFocusable(true);
      seekFocus.setContentDescription("Playback position");
      seekFocus.setOnFocusChangeListener((ignored, focused) -> { if (seekPreview != null) seekPreview.focused(focused); });
      // An id, so the neighbours below can point focus at it.
      seekFocus.setId(View.generateViewId());
      ((FrameLayout) bottomBar).addView(seekFocus, new FrameLayout.LayoutParams(
        MATCH_PARENT, dp(48), Gravity.CENTER_VERTICAL | Gravity.START));
      for (int id : new int[] { androidx.media3.ui.R.id.exo_subtitle, androidx.media3.ui.R.id.exo_settings }) {
        View button = playerView.findViewById(id);
        if (button != null) button.setNextFocusUpId(androidx.media3.ui.R.id.exo_play_pause);
      }
      View subtitleButton = playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle);
      if (subtitleButton != null) subtitleButton.setNextFocusLeftId(seekFocus.getId());
      seekFocus.setNextFocusUpId(androidx.media3.ui.R.id.exo_play_pause);
      seekFocus.setNextFocusDownId(androidx.media3.ui.R.id.exo_subtitle);
      View play = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
      if (play != null) play.setNextFocusDownId(seekFocus.getId());
      // Both bars re-run placeBar on every layout, because their widths are known only after
      // layout.
      bottomBar.addOnLayoutChangeListener((ignored, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeBar());
      View leftButtons = playerView.findViewById(androidx.media3.ui.R.id.exo_basic_controls);
      if (leftButtons != null) leftButtons.addOnLayoutChangeListener(
        (ignored, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeBar());
    }
    playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)visibility -> controlsChanged());
    // Movies use the bare player view; episodes get a black frame with a bottom-right row for Next
    // and Skip, and only then does nextTick run.
    if (episode.isEmpty()) setContentView(playerView);
    else {
      FrameLayout playerBox = new FrameLayout(this);
      playerBox.setBackgroundColor(Color.BLACK);
      playerBox.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      LinearLayout buttons = new LinearLayout(this);
      corner = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
      corner.setMargins(0, 0, dp(48), dp(40));
      playerBox.addView(buttons, corner);
      // The Next button exists only when a next episode is known, and stays hidden until the
      // markers say it is due.
      if (!nextEpisode.isEmpty()) {
        nextButton = button(buttons, "Next episode · S" + nextEpisode.replace(":", " E"), () -> advanceEpisode(true));
        nextButton.setVisibility(View.GONE);
      }
      // Seeks to the marker's skip target when one applies at the current position.
      skipButton = button(buttons, "Skip intro", () -> {
        ExoPlayer current = this.player;
        if (current == null) return;
        long target = markers.skipTo(current.getCurrentPosition(), current.getDuration());
        if (target >= 0) current.seekTo(target);
        updateNextButton();
      });
      skipButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tv_skip_up, 0, 0, 0);
      skipButton.setCompoundDrawablePadding(dp(6));
      skipButton.setFocusable(true);
      skipButton.setVisibility(View.GONE);
      setContentView(playerBox);
      handler.post(nextTick);
    }
    playerView.requestFocus();

    JSONObject playback = profile.optJSONObject("prefs");
    String mode = source.optString("seriesSubtitle", "default");
    // A series subtitle mode of "off" wins over everything, including captions the server
    // requires.
    boolean off = "off".equals(mode);
    boolean forcedCaptions = !off && source.optBoolean("requireCaptions");
    boolean captionsEnabled = !off && source.optBoolean("captionsEnabled",
      forcedCaptions || playback == null || playback.optBoolean("captions", true));
    // A non-default series mode starts with text disabled and picks its track later through
    // requiredCaption, instead of letting the player choose.
    boolean hasSeriesRule = captionsEnabled && !"default".equals(mode);
    String captionLanguage = source.optString("captionLang", "eng");
    MediaItem.Builder item = new MediaItem.Builder().setUri(url);
    if (captionsEnabled && source.has("localCaption")) {
      subtitle = new File(source.optString("localCaption"));
      item.setSubtitleConfigurations(Collections.singletonList(
        new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subtitle))
          .setMimeType(MimeTypes.TEXT_VTT).setLanguage(captionLanguage).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
    }
    // Sets preferred audio and caption languages and keeps text disabled at first when captions
    // are off or a series rule applies.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
      .setPreferredAudioLanguage(source.optString("audio", "eng")).setPreferredTextLanguage(captionLanguage)
      .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsEnabled || hasSeriesRule).build());
    // The player is prepared without being asked to play; this listener starts it only after
    // checking that a usable audio track, and any required caption, is selected.
    player.addListener(new Player.Listener() {
      private boolean started, selectionRequested, settled;
      // Runs on every ready or track change; the first pass may request overrides, and later
      // passes wait until the 1.5-second settle delay has passed before judging the result.
      private void startWhenReady() {
        // Ignores events from a player that has been replaced, and does nothing once playback has
        // started.
        if (TvActivity.this.player != player || started || player.getPlaybackState() != Player.STATE_READY) return;
        ArrayList<PlaybackTracks.Track> audio = new ArrayList<>();
        ArrayList<PlaybackTracks.Track> text = new ArrayList<>();
        ArrayList<TrackSelectionOverride> audioOverrides = new ArrayList<>();
        ArrayList<TrackSelectionOverride> textOverrides = new ArrayList<>();
        // Collects audio and text tracks as 1-based ordinals, with a matching override at the same
        // index in a parallel list so the chosen index can be applied directly.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
          boolean audioGroup = group.getType() == C.TRACK_TYPE_AUDIO;
          if (!audioGroup && group.getType() != C.TRACK_TYPE_TEXT) continue;
          ArrayList<PlaybackTracks.Track> tracks = audioGroup ? audio : text;
          ArrayList<TrackSelectionOverride> overrides = audioGroup ? audioOverrides : textOverrides;
          for (int track = 0; track < group.length; track++) {
            tracks.add(new PlaybackTracks.Track(tracks.size() + 1,
              group.getTrackFormat(track).language, group.isTrackSupported(track), group.isTrackSelected(track)));
            overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), track));
          }
        }
        // audioUse below zero means no usable audio for the requested ordinal and language, which
        // ends playback with an error.
        int audioUse = PlaybackTracks.audio(audio, source.optInt("audioOrdinal", 0), source.optString("audio", "eng"));
        int caption = forcedCaptions || hasSeriesRule
          ? PlaybackTracks.requiredCaption(text, captionLanguage,
            !hasSeriesRule && (!source.isNull("mkvText") || !source.isNull("embedded")))
          : -1;
        if (audioUse < 0) {
          playbackError("This TV couldn’t decode the selected audio language for this copy. Try another quality.");
        }
        else if (forcedCaptions && caption < 0) playbackError("This copy needs " + captionLanguage + " captions, but the TV couldn’t use a matching track.");
        else {
          // Compares the chosen tracks with what the player already selected to decide whether a
          // switch is needed.
          boolean audioNeedsSwitch = !audio.get(audioUse).selected;
          boolean captionNeedsSwitch = caption >= 0 && !text.get(caption).selected;
          if (audioNeedsSwitch || captionNeedsSwitch) {
            if (!selectionRequested) {
              selectionRequested = true;
              TrackSelectionParameters.Builder switching =
                player.getTrackSelectionParameters().buildUpon();
              if (audioNeedsSwitch) switching.setOverrideForType(audioOverrides.get(audioUse));
              if (captionNeedsSwitch) {
                switching.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                  .setOverrideForType(textOverrides.get(caption));
              }
              // Applying the overrides fires onTracksChanged at once; with selectionRequested set
              // and settled still false, those calls do nothing until the delay ends.
              player.setTrackSelectionParameters(switching.build());
              // Give the new selection time to settle before judging it.
              handler.postDelayed(() -> { settled = true; startWhenReady(); }, 1500);
            }
            else if (settled) {
              // Without required captions, play with captions off; audio stays mandatory.
              if (!audioNeedsSwitch && !forcedCaptions) {
                started = true;
                TvActivity.this.player.setTrackSelectionParameters(TvActivity.this.player.getTrackSelectionParameters()
                  .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                player.play();
              } else playbackError(audioNeedsSwitch
                ? "This TV couldn’t select a compatible audio track for this copy."
                : "The required caption track couldn’t be selected on this TV.");
            }
          } else {
            // The chosen tracks are already selected, so playback starts without a switch.
            started = true;
            player.play();
          }
        }
      }
      @Override public void onTracksChanged(Tracks tracks) { startWhenReady(); }
      @Override public void onPlaybackStateChanged(int state) {
        if (TvActivity.this.player != player) return;
        if (state == Player.STATE_READY) startWhenReady();
        // At the end the viewer returns to the catalogue, or the next known episode is opened.
        if (state == Player.STATE_ENDED) {
          if (TvActivity.this.nextEpisode.isEmpty()) {
            TvActivity.this.leavePlayer();
            TvActivity.this.showCatalogue();
          } else advanceEpisode(false);
        }
      }
      @Override public void onIsPlayingChanged(boolean playing) {
        if (TvActivity.this.player != player) return;
        if (playing) TvActivity.this.played = true;
        updateNextButton();
        // The played notice is sent once per playback when a receipt exists; if it fails, reported
        // is cleared so the next start of playing retries it.
        if (playing && !reported && !receipt.isEmpty()) {
          reported = true;
          Household current = TvActivity.this.house;
          String path = "/api/play/" + TvActivity.this.title.optString("id") + "/played";
          JSONObject notice = Household.object("key", receipt, "episode", episode);
          writes.execute(() -> {
            try { current.post(path, notice); }
            catch (Exception e) { runOnUiThread(() -> { if (TvActivity.this.player == player) reported = false; }); }
          });
        } else if (!playing) savePosition(true);
      }
      // The error's code name is included in the message, which differs for home-server and remote
      // copies.
      @Override public void onPlayerError(PlaybackException error) {
        if (TvActivity.this.player != player) return;
        playbackError(lan
          ? "The TV couldn’t play the home server download (" + error.getErrorCodeName() + "). Check that both devices are on the home network."
          : "Playback stopped on this TV (" + error.getErrorCodeName() + "). Try another quality.");
      }
    });
    // Starts at the resume position chosen by open(), or 0.
    player.setMediaItem(item.build(), source.optLong("resumeMillis", 0));
    player.prepare();
    handler.postDelayed(tick, 15000);
  }

  /**
   * Loads markers for a "season:episode" selection; movies keep NONE, and a late reply is applied
   * only if the same episode and title (the last segment of returnRoute) are still current.
   */
  private void loadMarkers(String id, String selected) {
    markers = PlaybackMarkers.NONE;
    String[] parts = selected.split(":");
    if (parts.length != 2) return;
    Household current = house;
    String path = "/api/markers/" + id + "?season=" + parts[0] + "&episode=" + parts[1];
    io.execute(() -> {
      try {
        PlaybackMarkers result = PlaybackMarkers.from(current.get(path));
        runOnUiThread(() -> {
          String route = returnRoute;
          if (selected.equals(episode) && id.equals(route.substring(route.lastIndexOf('/') + 1))) markers = result;
        });
      } catch (Exception ignored) { }
    });
  }

  /**
   * Re-evaluates the corner buttons every second while a player and at least one corner button
   * exist.
   */
  private final Runnable nextTick = new Runnable() {
    @Override public void run() {
      if (player == null || (nextButton == null && skipButton == null)) return;
      updateNextButton();
      handler.postDelayed(this, 1000);
    }
  };
  private void updateNextButton() {
    if (player == null) return;
    long duration = player.getDuration(), position = player.getCurrentPosition();
    boolean controlsOpen = playerView.isControllerFullyVisible();
    // Skip and Next share one corner; scrubbing preview owns it.
    boolean peeking = remoteSeek != null || scrubTarget >= 0;
    // Raise the corner above the controls while they show.
    if (corner != null) {
      // The corner sits 40dp above the bottom, lifted by the controller height while the controls
      // are open.
      int above = controlsOpen ? controlsHeight() + dp(40) : dp(40);
      View box = skipButton != null ? (View)skipButton.getParent() : null;
      if (box != null && corner.bottomMargin != above) {
        corner.bottomMargin = above;
        box.setLayoutParams(corner);
      }
    }
    // Skip stays hidden while Next is showing.
    if (skipButton != null) {
      // Skip shows only when the markers give a target, no seek preview is showing, and Next is
      // not visible.
      long skipTarget = markers.skipTo(position, duration);
      boolean skippable = skipTarget >= 0 && !peeking && (nextButton == null || nextButton.getVisibility() != View.VISIBLE);
      if (skippable) {
        String label = markers.skippingRecap(position, duration) ? "Skip recap" : "Skip intro";
        if (!label.contentEquals(skipButton.getText())) skipButton.setText(label);
      }
      boolean wasFocused = skipButton.hasFocus();
      skipButton.setVisibility(skippable ? View.VISIBLE : View.GONE);
      // If a hidden button had focus, focus goes back to playback so it is not lost.
      if (!skippable && wasFocused) focusPlayback();
    }
    if (nextButton != null) {
      boolean due = markers.nextDue(position, duration) && !peeking;
      boolean was = nextButton.hasFocus();
      nextButton.setVisibility(due ? View.VISIBLE : View.GONE);
      if (!due && was) focusPlayback();
    }
    View corner = cornerButton();
    // With the controls hidden, a visible corner button takes focus so OK presses it.
    if (corner != null && !controlsOpen && !corner.hasFocus()) corner.requestFocus();
  }
  /**
   * Next wins over Skip; isShown also requires every ancestor to be visible.
   */
  private View cornerButton() {
    if (nextButton != null && nextButton.isShown()) return nextButton;
    if (skipButton != null && skipButton.isShown()) return skipButton;
    return null;
  }
  private void focusPlayback() {
    if (controlsShown()) {
      View play = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
      if (play != null && play.requestFocus()) return;
    }
    playerView.requestFocus();
  }
  /**
   * While the controller is open it is kept open only if the bar itself has focus; the bar is
   * shaded when drawn over video without controls.
   */
  private void showSeek(long target, int direction, int level, boolean queued) {
    if (seekPreview == null || player == null) return;
    // Keep the controller open only while the bar itself has focus.
    if (playerView != null && playerView.isControllerFullyVisible()) {
      if (barFocused()) playerView.showController();
      else playerView.hideController();
    }
    seekPreview.shade(!controlsShown());
    seekPreview.show(target, player.getBufferedPosition(), player.getDuration(), direction, level, queued);
  }
  /**
   * Runs once per scrub: it remembers whether playback was meant to run, pauses, and starts the
   * target at the current position.
   */
  private void beginScrub() {
    if (scrubTarget >= 0 || player == null) return;
    resumeAfterScrub = player.getPlayWhenReady();
    player.pause();
    scrubTarget = player.getCurrentPosition();
  }
  /**
   * Clears the pending target before seeking, resumes only if playback ran before the scrub, and
   * leaves the bar up for PEEK_MS.
   */
  private void commitScrub() {
    handler.removeCallbacks(commitScrub);
    long target = scrubTarget;
    if (target < 0 || player == null) return;
    scrubTarget = -1;
    if (player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) player.seekTo(target);
    if (resumeAfterScrub) player.play();
    showSeek(target, 0, 0, false);
    handler.removeCallbacks(hideSeek);
    handler.postDelayed(hideSeek, PEEK_MS);
  }
  /**
   * Drops the seek without moving; playback resumes only if a scrub had paused it.
   */
  private void abandonScrub() {
    boolean resume = scrubTarget >= 0 && resumeAfterScrub;
    cancelRemoteSeek();
    if (resume && player != null) player.play();
  }
  private void cancelRemoteSeek() {
    remoteSeek = null; scrubTarget = -1; seekKey = 0;
    handler.removeCallbacks(seekPreviewTick);
    handler.removeCallbacks(commitScrub);
    handler.removeCallbacks(hideSeek);
    if (seekPreview != null && !controlsShown()) seekPreview.setVisibility(View.GONE);
  }
  private int seekDirection(int key) {
    if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) return 1;
    if (key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) return -1;
    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
      // Arrows seek only where they are a seek gesture; when controls are visible, other
      // focused widgets keep ordinary D-pad behavior.
      View focus = getCurrentFocus();
      if (!playerView.isControllerFullyVisible() || focus == playerView ||
        (focus != null && (focus == seekFocus || focus.getId() == androidx.media3.ui.R.id.exo_progress))) {
        return key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
      }
    }
    return 0;
  }
  /**
   * Turns seek keys, play/pause and corner-button navigation into custom actions while a player
   * exists; everything else goes to the normal dispatch.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (player == null) return super.dispatchKeyEvent(event);
    int key = event.getKeyCode();
    // True only for events from the key and device that started the current seek.
    boolean remoteHeld = remoteSeek != null && seekKey == key && seekDevice == event.getDeviceId();
    // Swallow the release of any key whose press was handled here.
    if (event.getAction() == KeyEvent.ACTION_UP) {
      if (key == swallowUp) { swallowUp = 0; return true; }
      if (remoteHeld) {
        // Hold time runs from the key's down time to its release: 200 ms seeks at once and hides
        // the bar 2.2 s later, while 900 ms becomes a paused scrub committed 1.1 s after release.
        long held = Math.max(0, event.getEventTime() - seekStart);
        long target = remoteSeek.target(held);
        remoteSeek = null; seekKey = 0;
        handler.removeCallbacks(seekPreviewTick);
        // A cancelled release abandons the seek instead of committing it.
        if (event.isCanceled()) { abandonScrub(); return true; }
        // A short tap seeks at once; a long hold scrubs paused and commits after a pause.
        if (held >= RemoteSeek.HOLD_MS) beginScrub();
        // During a scrub another press can extend it before the commit delay ends, since a new
        // press starts from scrubTarget.
        if (scrubTarget >= 0) {
          scrubTarget = target;
          showSeek(target, 0, 0, true);
          handler.postDelayed(commitScrub, SCRUB_COMMIT_MS);
        } else {
          if (player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) player.seekTo(target);
          showSeek(target, 0, 0, false);
          handler.postDelayed(hideSeek, PEEK_MS);
        }
        return true;
      }
      return super.dispatchKeyEvent(event);
    }
    // Only presses go past this point; other actions are dispatched normally.
    if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
    // Any key press resets the count of automatic episode advances.
    automaticTransitions = 0;

    // Repeats of a swallowed key are eaten so the consumed action does not fire again.
    if (key == swallowUp && event.getRepeatCount() > 0) return true;
    // Auto-repeat of the held seek key is ignored; the tick follows the hold instead.
    if (remoteHeld) return true;

    int direction = seekDirection(key);
    if (direction != 0 && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) && player.getDuration() > 0) {
      // A seek key that is already repeating when first seen here is consumed without starting a
      // seek.
      if (event.getRepeatCount() > 0) return true;
      handler.removeCallbacks(seekPreviewTick);
      handler.removeCallbacks(commitScrub);
      handler.removeCallbacks(hideSeek);
      // A new press during a pending scrub starts from its target: with 60000 pending, the next
      // press builds on 60000, not on the paused position.
      long base = scrubTarget >= 0 ? scrubTarget : player.getCurrentPosition();
      remoteSeek = new RemoteSeek(base, player.getDuration(), direction);
      seekKey = key; seekDevice = event.getDeviceId(); seekStart = event.getDownTime();
      showSeek(remoteSeek.target(0), direction, 0, scrubTarget >= 0);
      // Event times use the uptime clock, so the first repaint lands 350 ms after the key went
      // down.
      handler.postAtTime(seekPreviewTick, seekStart + RemoteSeek.HOLD_MS);
      return true;
    }
    // Any other key during a seek ends it: Back abandons it, while OK and play keys commit it and
    // also resume playback.
    if (scrubTarget >= 0 || remoteSeek != null) {
      if (key == KeyEvent.KEYCODE_BACK) {
        abandonScrub();
        swallowUp = key;
        return true;
      }
      boolean activate = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
        || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        || key == KeyEvent.KEYCODE_MEDIA_PLAY;
      remoteSeek = null; seekKey = 0;
      handler.removeCallbacks(seekPreviewTick);
      if (scrubTarget >= 0) {
        resumeAfterScrub |= activate;
        commitScrub();
      }
      if (activate) {
        swallowUp = key;
        return true;
      }
    }
    // Play, pause and play/pause act on the player directly, ignore repeats, and eat the release.
    if (key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE
        || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
      if (event.getRepeatCount() == 0) {
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY || (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !player.getPlayWhenReady())) player.play();
        else player.pause();
      }
      swallowUp = key;
      return true;
    }

    // With a corner button on screen, Up or Down first opens the controls; Up from outside the bar
    // row then closes them and focuses the corner button.
    View corner = cornerButton();
    if (corner != null && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
      if (!controlsShown()) {
        playerView.showController();
        focusPlayback();
        swallowUp = key;
        return true;
      }
      // Up moves to the corner button unless focus is on the bar row.
      View focus = getCurrentFocus();
      boolean controlsFocused = focus != null && (focus == seekFocus
        || focus.getId() == androidx.media3.ui.R.id.exo_subtitle
        || focus.getId() == androidx.media3.ui.R.id.exo_settings);
      if (key == KeyEvent.KEYCODE_DPAD_UP && !controlsFocused) {
        playerView.hideController();
        corner.requestFocus();
        swallowUp = key;
        return true;
      }
    }
    // With the controls hidden, OK presses the corner button.
    if (corner != null && !controlsShown() && !corner.hasFocus()
        && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
      // Pressing OK while the controls are hidden clicks the corner button even when it lacks
      // focus.
      corner.requestFocus();
      corner.performClick();
      swallowUp = key;
      return true;
    }
    // Any other key hides a lingering seek preview when the controls are hidden.
    handler.removeCallbacks(hideSeek);
    if (seekPreview != null && !controlsShown()) seekPreview.setVisibility(View.GONE);
    return super.dispatchKeyEvent(event);
  }
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Drop any seek in progress when the window loses focus.
    if (!hasFocus) abandonScrub();
  }

  // Episodes advanced automatically since the last key press.
  private int automaticTransitions = 0;
  /**
   * Saves the episode as finished and leaves the player; after two automatic advances in a row the
   * next automatic one asks "still watching" unless the profile turned that off.
   */
  private void advanceEpisode(boolean manual) {
    if (player == null || nextEpisode.isEmpty()) return;
    String path = "/tv-next/series/" + title.optString("id") + "/" + episode;
    savePosition(true, true); // record the episode as finished
    leavePlayer();
    JSONObject prefs = profile.optJSONObject("prefs");
    // The count goes 0 to 1 to 2 through two autoplays; the third end of an episode shows the
    // prompt, and a manual advance resets it.
    if (!manual && automaticTransitions >= 2 && (prefs == null || prefs.optBoolean("stillWatching", true))) {
      begin("ready", "Are you still watching?");
      LinearLayout actions = menus.actions();
      button(actions, "Play next episode", () -> { automaticTransitions = 0; showCatalogue(path); }).requestFocus();
      button(actions, "Back to series", this::showCatalogue);
      return;
    }
    automaticTransitions = manual ? 0 : automaticTransitions + 1;
    showCatalogue(manual ? path : path + "?autoplay=1");
  }

  /**
   * Leaves the player and shows message under the title's name with a way back to it.
   */
  private void playbackError(String message) {
    leavePlayer();
    begin("ready", title.optString("title"));
    say(message);
    button(panel, "Back to title", this::showCatalogue).requestFocus();
  }

  private void savePosition(boolean force) { savePosition(force, false); }
  private boolean completedEpisode;
  /**
   * Queues a progress entry for the current title or episode; terminal writes mark it finished and
   * block any later write for this playback.
   */
  private void savePosition(boolean force, boolean terminal) {
    // Nothing is written before playback has started unless the write is terminal, and nothing at
    // all after a terminal write.
    if (player == null || (!played && !terminal) || completedEpisode || title == null) return;
    long total = player.getDuration() / 1000;
    // Terminal writes and an ended player store the full duration as the position.
    long seconds = terminal || player.getPlaybackState() == Player.STATE_ENDED ? total : player.getCurrentPosition() / 1000;
    if (total <= 0 || seconds < 1) return; // never persist a bogus startup position
    // Skips repeats of the same second and, unless forced, moves under 10 seconds: with lastWrite
    // 120, a tick at 125 is skipped and one at 131 is written.
    if (seconds == lastWrite || (!force && Math.abs(lastWrite - seconds) < 10)) return;
    completedEpisode = terminal;
    lastWrite = seconds;
    JSONObject movie = new JSONObject();
    for (String key : new String[] { "id", "type", "title", "poster", "year", "genres", "rating", "runtime" }) {
      try { if (title.has(key)) movie.put(key, title.get(key)); } catch (JSONException ignored) { }
    }
    long now = System.currentTimeMillis();
    String id = title.optString("id");
    queueProgress(resumeKey(id, episode), Household.object("updated", now, "movie", movie,
      "episode", episode, "time", seconds, "duration", total, "quality", quality));
    // Movies only: once 80 percent is reached, a separate watched entry is queued once per
    // playback.
    if (!wroteWatched && episode.isEmpty() && seconds >= total * WATCHED_FRACTION) {
      wroteWatched = true;
      queueProgress("watched:" + id, Household.object("updated", now, "movie", movie, "saved", true));
    }
  }

  private static final double WATCHED_FRACTION = 0.8;
  /**
   * Same key format open() searches for when choosing where to resume.
   */
  private static String resumeKey(String id, String episode) {
    return "resume:" + id + (episode.isEmpty() ? "" : ":" + episode);
  }
  // Progress is kept locally until the household accepts it, and resent on the next profile open.
  private SharedPreferences pending(Household current) {
    // One store per household and profile.
    return getSharedPreferences("progress." + Uri.encode(current.origin) + "." +
      Uri.encode(current.profile), MODE_PRIVATE);
  }
  /**
   * Stores the entry under its key first, replacing any older body for the same key, then queues
   * the post; if the post fails, the stored copy stays for flushProgress.
   */
  private void queueProgress(String key, JSONObject body) {
    Household current = house;
    SharedPreferences saved = pending(current);
    String preservedBody = Household.object("key", key, "value", body).toString();
    // Locks on the preferences object so the store, superseded check and removal in sendProgress
    // do not interleave.
    synchronized (saved) { saved.edit().putString(key, preservedBody).apply(); }
    writes.execute(() -> sendProgress(current, saved, key, preservedBody));
  }
  /**
   * Posts a stored entry unless a newer body has replaced it, and removes it afterwards only if it
   * is still the same body, so a newer write made during the post is kept.
   */
  private void sendProgress(Household current, SharedPreferences saved, String key, String body) {
    try {
      synchronized (saved) { if (!body.equals(saved.getString(key, ""))) return; } // superseded
      current.post("/api/library", new JSONObject(body));
      synchronized (saved) { if (body.equals(saved.getString(key, ""))) saved.edit().remove(key).apply(); }
    } catch (Exception ignored) { }
  }
  /**
   * Resends every stored entry for this household and profile on the writer thread; sendProgress
   * still skips any that are replaced in the meantime.
   */
  private void flushProgress(Household current) {
    SharedPreferences saved = pending(current);
    for (Map.Entry<String, ?> item : saved.getAll().entrySet()) {
      String key = item.getKey(), body = (String)item.getValue();
      writes.execute(() -> sendProgress(current, saved, key, body));
    }
  }

  /**
   * Clears seek and bar state even with no player, then saves the position before releasing the
   * player and deleting the caption file.
   */
  private void leavePlayer() {
    swallowUp = 0;
    cancelRemoteSeek();
    handler.removeCallbacks(controlsBar);
    seekPreview = null;
    seekFocus = null;
    if (player == null) return;
    savePosition(true);
    handler.removeCallbacks(tick);
    handler.removeCallbacks(nextTick);
    nextButton = null;
    skipButton = null;
    corner = null;
    ExoPlayer current = player;
    player = null;
    playerView.setPlayer(null);
    current.release();
    playerView = null;
    if (subtitle != null) { subtitle.delete(); subtitle = null; }
  }

  @Override public void onBackPressed() {
    // The catalogue handles Back itself and calls finish only when it has nothing to go back to.
    if ("catalogue".equals(screen) && catalogue != null) { catalogue.back(this::finish); return; }
    if ("playing".equals(screen) || "opening".equals(screen) || "ready".equals(screen)) {
      leavePlayer();
      showCatalogue();
    } else if ("pair".equals(screen)) setup();
    else if ("pictures".equals(screen)) editNewProfile(true);
    else if ("pin".equals(screen) || "add-profile".equals(screen) || "add-elsewhere".equals(screen) || "disconnect".equals(screen)) {
      if (!choosingProfile) profiles(false);
    } else super.onBackPressed();
  }

  /**
   * Builds a new AppUpdates only when the pairing yields a different track object; its gate blocks
   * update prompts during playback screens and once the track is replaced.
   */
  private void refreshUpdateTrack() {
    TvUpdateTrack next = TvUpdateTrack.forPairing(house.origin, house.token);
    if (next != updateTrack) {
      if (appUpdates != null) appUpdates.stop();
      updateTrack = next;
      appUpdates = new AppUpdates(this, next.manifest, next.channel,
        () -> updateTrack == next && !"playing".equals(screen) && !"opening".equals(screen) && !"ready".equals(screen));
    }
    if (foreground) appUpdates.resume();
  }

  private boolean foreground;
  /**
   * Resumes update checks and the receiver loop; a screen suspended by onStop goes back to the
   * catalogue.
   */
  @Override protected void onResume() {
    super.onResume();
    foreground = true;
    refreshUpdateTrack();
    if (available) {
      handler.removeCallbacks(receive);
      receiveCommand();
    }
    if ("suspended".equals(screen)) showCatalogue();
  }
  /**
   * Stops update checks and marks the receiver offline; it leaves the player and shows a blank
   * suspended screen when playing, opening, or on a next-episode catalogue that has not yet
   * reported ready.
   */
  @Override protected void onStop() {
    if (appUpdates != null) appUpdates.stop();
    super.onStop();
    foreground = false;
    offline();
    if (player == null && !"opening".equals(screen) &&
      (catalogue == null || available || !catalogue.initialRoute.startsWith("/tv-next/"))) return;
    leavePlayer();
    begin("suspended", "");
  }
  @Override protected void onDestroy() {
    // Bumping generation first makes every pending callback drop its result.
    generation++;
    closeCatalogue();
    leavePlayer();
    receivers.shutdown();
    handler.removeCallbacksAndMessages(null);
    // Fetches are interrupted, while the writer is only shut down, so queued progress posts can
    // still finish.
    io.shutdownNow();
    writes.shutdown();
    super.onDestroy();
  }
}
