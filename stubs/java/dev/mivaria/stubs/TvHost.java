/*
 * Stand-in for the Android TV that hosts the app: a small Robolectric launcher that starts
 * TvActivity as the TV would, and plays the remote, the screen, the catalogue's web page and the
 * device. It reads commands on stdin (see HELP) and prints what the screen shows after each. The
 * household stand-in runs in the same JVM, so its console (approve, send, set) is here too.
 * Started by stubs/start; the tests drive the app through the same commands.
 */
package dev.mivaria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import dev.mivaria.tv.TvActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs under Robolectric as the single JUnit test session, which launches the app carrying the
 * release certificate, reads commands from stdin and prints the screen after each one. run hands
 * each command to the remote, page, household or installer helpers. pass then runs 300 ms of
 * looper time at real-time pace, and screen turns the view tree and the shown dialogs into text.
 * Key presses, page prompts and installer results go straight to the activity, the WebView's
 * clients and the session's receiver, with no system input or installer in between.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class TvHost {
  static final String HELP = String.join("\n",
    "type TEXT            type into the focused field (at its cursor)",
    "erase N              delete N characters before the cursor",
    "press KEY [N]        press and release a key: up down left right ok back ff rw play pause playpause",
    "hold KEY MS          hold a key for MS milliseconds, then release it",
    "click LABEL          click the view whose text or description is LABEL",
    "page ACTION JSON     the catalogue page prompts mivaria:ACTION with JSON (play, profiles, ...)",
    "page-loaded          the catalogue page finished loading",
    "page-failed          the catalogue page failed to load",
    "page-back true|false the page's Back hook answers",
    "approve [CODE]       approve the pairing code (the one on screen when none is given)",
    "send TYPE ID [NONCE] queue an open-title command for the TV (movie or series)",
    "set KEY VALUE        household: setupStage, locked, admin, tvProfileCreation, mainPin, release,",
    "                     homeServer (on, off, moved), libraryOnline",
    "allow-installs       in Settings, allow the app to install unknown apps, then return to it",
    "install ok|fail|confirm  the package installer reports the last session's result",
    "stop | resume        the TV leaves the app or returns to it",
    "wait MS              let MS milliseconds pass",
    "sleep MS             the TV sleeps MS milliseconds (its clock jumps at once)",
    "screenshot FILE      save the screen as a PNG",
    "log                  what the household stand-in received",
    "help | quit");

  public TvActivity activity;
  public ActivityController<TvActivity> controller;
  public HouseholdServer household;
  private CharSequence lastToast;
  private int toasts;

  /** Starts the household stand-ins and the app as the TV's launcher does. */
  public TvHost launch() throws Exception {
    household = HouseholdServer.get();
    installSignature();
    controller = Robolectric.buildActivity(TvActivity.class).setup();
    activity = controller.get();
    return this;
  }

  /** The installed app carries the release key's certificate, as a release build would. */
  private void installSignature() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(Http.STUBS + "release.p12")) { keys.load(in, "changeit".toCharArray()); }
    android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    info.signatures = new Signature[] { new Signature(keys.getCertificate("release").getEncoded()) };
  }

  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(TvHost.class).wasSuccessful() ? 0 : 1);
  }

  @Test public void session() throws Exception {
    launch();
    System.out.println("Mivaria TV stand-in. Commands: help\n" + screen());
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null;) {
      if (line.isBlank()) continue;
      if (line.trim().equals("quit")) break;
      try { System.out.println(run(line)); }
      catch (Exception e) { System.out.println("! " + e); }
    }
    controller.pause().stop().destroy();
  }

  /** Runs one command, lets the app settle, and returns what the screen then shows. */
  public String run(String line) throws Exception {
    String[] words = line.trim().split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    String result = "";
    switch (words[0]) {
      case "type" -> { EditText field = (EditText) focus(); field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), rest); }
      case "erase" -> { EditText field = (EditText) focus(); int end = field.getSelectionEnd(); field.getText().delete(Math.max(0, end - Integer.parseInt(rest)), end); }
      case "press" -> { String[] key = rest.split(" "); for (int i = 0; i < (key.length > 1 ? Integer.parseInt(key[1]) : 1); i++) press(key(key[0]), 0); }
      case "hold" -> { String[] key = rest.split(" "); press(key(key[0]), Long.parseLong(key[1])); }
      case "click" -> { View view = find(activity.getWindow().getDecorView(), rest); if (view == null) view = findInDialog(rest); if (view == null) return "! nothing labelled " + rest; view.performClick(); }
      case "page" -> result = prompt(rest.split(" ", 2)[0], rest.contains(" ") ? rest.split(" ", 2)[1] : "{}");
      case "page-loaded" -> { WebView page = page(); shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl()); }
      case "page-failed" -> { WebView page = page(); shadowOf(page).getWebViewClient().onReceivedError(page, request(page.getUrl()), null); }
      case "page-back" -> { WebView page = page(); ValueCallback<String> back = shadowOf(page).getLastEvaluatedJavascriptCallback(); if (back != null) back.onReceiveValue(rest); }
      case "approve" -> {
        if (rest.isEmpty()) waitFor("Enter this code", 5000);
        result = household.approve(rest.isEmpty() ? shownCode() : rest) ? "approved" : "! no such code waiting";
      }
      case "send" -> { String[] command = rest.split(" "); household.queueCommand(command[0], command[1], command.length > 2 ? command[2] : ""); }
      case "set" -> set(rest.split(" ", 2)[0], rest.split(" ", 2)[1]);
      case "allow-installs" -> {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().stop().restart().start().resume();
      }
      case "install" -> install(rest);
      case "stop" -> controller.pause().stop();
      case "resume" -> controller.restart().start().resume();
      case "wait" -> pass(Long.parseLong(rest));
      case "sleep" -> ShadowLooper.idleMainLooper(Long.parseLong(rest), java.util.concurrent.TimeUnit.MILLISECONDS);
      case "screenshot" -> result = screenshot(rest);
      case "log" -> { return String.join("\n", household.log); }
      case "help" -> { return HELP; }
      default -> { return "! unknown command; try help"; }
    }
    pass(300);
    return (result.isEmpty() ? "" : result + "\n") + screen();
  }

  // The remote.

  private static int key(String name) {
    return switch (name) {
      case "up" -> KeyEvent.KEYCODE_DPAD_UP;
      case "down" -> KeyEvent.KEYCODE_DPAD_DOWN;
      case "left" -> KeyEvent.KEYCODE_DPAD_LEFT;
      case "right" -> KeyEvent.KEYCODE_DPAD_RIGHT;
      case "ok" -> KeyEvent.KEYCODE_DPAD_CENTER;
      case "back" -> KeyEvent.KEYCODE_BACK;
      case "ff" -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
      case "rw" -> KeyEvent.KEYCODE_MEDIA_REWIND;
      case "play" -> KeyEvent.KEYCODE_MEDIA_PLAY;
      case "pause" -> KeyEvent.KEYCODE_MEDIA_PAUSE;
      case "playpause" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
      default -> throw new IllegalArgumentException("unknown key " + name);
    };
  }

  /** A key press as the TV's input system delivers it; D-pad moves focus when nothing takes it. */
  private void press(int code, long holdMs) {
    long down = SystemClock.uptimeMillis();
    boolean taken = activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
    // A held key sends one down event and one up event with nothing between them, whereas a key
    // held on Android repeats its down event with a rising repeat count.
    if (holdMs > 0) pass(holdMs);
    taken |= activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    View focus = focus();
    int direction = switch (code) {
      case KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP;
      case KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN;
      case KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT;
      case KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT;
      default -> 0;
    };
    // Focus moves only after the key is released and both events went unhandled, whereas Android's
    // view root moves D-pad focus as soon as an unhandled down event arrives.
    if (!taken && direction != 0 && focus != null) {
      View next = focus.focusSearch(direction);
      if (next != null) next.requestFocus(direction);
    }
  }

  private View focus() { return activity.getWindow().getDecorView().findFocus(); }

  /**
   * Lets time pass on the TV: the app's timers run, and the TV's clock runs no faster than real
   * time, which its network and media loading take.
   */
  public void pass(long ms) {
    for (long passed = 0; passed < ms; passed += 10) {
      long step = System.nanoTime();
      ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
      // The player's own threads keep pace with the TV's clock.
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
        try { shadowOf(looper).idle(); } catch (RuntimeException quit) { }
      }
      long left = 10 - (System.nanoTime() - step) / 1_000_000;
      try { Thread.sleep(Math.max(1, left)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Lets time pass until the screen shows text, or timeoutMs has gone both on the TV's clock and in
   * real time, which the household's network answers take.
   */
  public String waitFor(String text, long timeoutMs) {
    long start = System.currentTimeMillis();
    for (long passed = 0; !screen().contains(text) && (passed < timeoutMs || System.currentTimeMillis() - start < timeoutMs); passed += 100) pass(100);
    return screen();
  }

  // The catalogue page.

  /** The catalogue's WebView, the page this host stands in for. */
  public WebView page() {
    WebView page = find(activity.getWindow().getDecorView(), WebView.class);
    if (page == null) throw new IllegalStateException("no catalogue on screen");
    return page;
  }

  /** The page calls prompt("mivaria:" + action, json); returns whether the app took it. */
  public String prompt(String action, String json) {
    WebView page = page();
    boolean[] answered = new boolean[2];
    JsPromptResult result = new JsPromptResult(done -> {
      answered[0] = true;
      answered[1] = ((JsPromptResult) done).getResult();
    });
    shadowOf(page).getWebChromeClient().onJsPrompt(page, page.getUrl(), "mivaria:" + action, json, result);
    return answered[1] ? "page: prompt taken" : "page: prompt refused";
  }

  private static android.webkit.WebResourceRequest request(String url) {
    return new android.webkit.WebResourceRequest() {
      @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  // The household's console and the device.

  private String shownCode() {
    for (String line : screen().split("\n")) {
      String text = line.replaceFirst("^\\s*[*]?\\s*", "");
      if (text.matches("[A-Z]{4}  [0-9]{4}")) return text;
    }
    return household.lastCode();
  }

  private void set(String key, String value) {
    switch (key) {
      case "setupStage" -> household.setupStage = value;
      case "locked" -> household.locked = Boolean.parseBoolean(value);
      case "admin" -> household.admin = Boolean.parseBoolean(value);
      case "tvProfileCreation" -> household.tvProfileCreation = Boolean.parseBoolean(value);
      case "mainPin" -> household.mainPin = value;
      case "release" -> household.release = value.equals("none") ? "" : value;
      case "homeServer" -> household.homeServer = value;
      case "libraryOnline" -> household.libraryOnline = Boolean.parseBoolean(value);
      default -> throw new IllegalArgumentException("unknown setting " + key);
    }
  }

  /**
   * The installer finishes the last committed session and, as Android does, fills the status into
   * the app's PendingIntent: ok, fail, or confirm (it asks for the viewer's confirmation first).
   */
  private void install(String outcome) throws Exception {
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    IntentSender receiver = null;
    int id = 0;
    // The app may still be downloading or writing the session: give it up to 15 seconds to commit.
    for (long start = System.currentTimeMillis(); receiver == null && System.currentTimeMillis() - start < 15000; pass(100)) {
      List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
      if (sessions.isEmpty()) continue;
      id = sessions.get(sessions.size() - 1).getSessionId();
      Map<Integer, PackageInstaller.Session> open = ReflectionHelpers.getField(shadowOf(installer), "sessions");
      if (open.get(id) != null) receiver = ReflectionHelpers.getField(Shadow.extract(open.get(id)), "statusReceiver");
    }
    if (receiver == null) throw new IllegalStateException("no committed installer session; " + screen());
    // The status intent carries only the session id, the status and, for confirm, a bare
    // confirmation intent, whereas Android's installer also fills in the package name and a status
    // message.
    Intent status = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS,
      switch (outcome) {
        case "ok" -> PackageInstaller.STATUS_SUCCESS;
        case "confirm" -> PackageInstaller.STATUS_PENDING_USER_ACTION;
        default -> PackageInstaller.STATUS_FAILURE;
      });
    if (outcome.equals("confirm")) status.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    receiver.sendIntent(activity, 0, status, null, null);
  }

  // The screen.

  /** What a viewer sees: texts, fields, buttons (* marks focus), dialogs, toasts, page and player. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    describe(activity.getWindow().getDecorView(), out, "");
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (!dialog.isShowing()) continue;
      out.append("[dialog]\n");
      describe(dialog.getWindow().getDecorView(), out, "  ");
    }
    CharSequence toast = ShadowToast.getTextOfLatestToast();
    if (toast != null && ShadowToast.shownToastCount() != toasts) {
      toasts = ShadowToast.shownToastCount();
      lastToast = toast;
    }
    if (lastToast != null) out.append("[toast] ").append(lastToast).append('\n');
    return out.toString();
  }

  private void describe(View view, StringBuilder out, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    String focus = view.isFocused() ? "* " : "  ";
    if (view instanceof WebView page) {
      out.append(indent).append(focus).append("[page] ").append(page.getUrl()).append('\n');
      String script = shadowOf(page).getLastEvaluatedJavascript();
      if (script != null) out.append(indent).append("  [script] ").append(script).append('\n');
      return;
    }
    if (view instanceof PlayerView playerView && playerView.getPlayer() != null) {
      Player player = playerView.getPlayer();
      String[] states = { "", "idle", "buffering", "ready", "ended" };
      out.append(indent).append(focus).append("[player] ").append(states[player.getPlaybackState()])
        .append(player.isPlaying() ? " playing " : " paused ").append(player.getCurrentPosition() / 1000)
        .append("s of ").append(Math.max(0, player.getDuration()) / 1000).append("s, texts ")
        .append(player.getCurrentTracks().isTypeSelected(androidx.media3.common.C.TRACK_TYPE_TEXT) ? "on" : "off").append('\n');
    }
    if (view.getClass().getSimpleName().equals("ScrubBar")) {
      out.append(indent).append("  [seek bar]\n");
    }
    if (view instanceof EditText field) {
      out.append(indent).append(focus).append("[field ").append(field.getContentDescription()).append("] ")
        .append(field.getText()).append(field.isFocused() ? "  (cursor at " + field.getSelectionStart() + ")" : "").append('\n');
    } else if (view instanceof Button button) {
      out.append(indent).append(focus).append('[').append(button.getText()).append(button.isEnabled() ? "]" : "] (disabled)").append('\n');
    } else if (view instanceof TextView text && text.length() > 0 && !(view.getParent() instanceof ViewGroup parent && parent.isFocusable())) {
      out.append(indent).append(focus).append(text.getText()).append('\n');
    } else if (view instanceof ImageView image && image.getContentDescription() != null) {
      out.append(indent).append("[image: ").append(image.getContentDescription()).append("]\n");
    } else if (view.isFocusable() && view.getContentDescription() != null && !(view instanceof PlayerView)) {
      out.append(indent).append(focus).append("[tile ").append(view.getContentDescription()).append("]\n");
      return;
    }
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, indent);
    }
  }

  private static View find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if ((view instanceof TextView text && label.contentEquals(text.getText()) && (view.isClickable() || view instanceof Button))
      || (label.contentEquals(String.valueOf(view.getContentDescription())) && view.isClickable())) return view;
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static View findInDialog(String label) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (!dialog.isShowing()) continue;
      View found = find(dialog.getWindow().getDecorView(), label);
      if (found != null) return found;
      if (dialog instanceof AlertDialog alert) {
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
          Button button = alert.getButton(which);
          if (button != null && label.contentEquals(button.getText())) return button;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return (T) view;
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private String screenshot(String file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap image = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(image));
    try (FileOutputStream out = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
    return "saved " + file;
  }
}
