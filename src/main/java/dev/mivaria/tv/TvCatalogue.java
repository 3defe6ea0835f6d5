/*
 * Hosts the household's TV catalogue web page inside a WebView and bridges it to native code. The
 * constructor locks the view to one origin and path, sets two session cookies one after the other,
 * and only then loads the app at its start route; load failures go to the listener. Page requests
 * arrive as JavaScript prompts whose messages are checked, parsed and posted to the listener on
 * the UI thread. back, localServer and openTitle send results back by evaluating script. The
 * closed flag, set by close, turns every pending callback into a no-op once the view is destroyed.
 */
package dev.mivaria.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

final class TvCatalogue extends WebView {
  /**
   * Receives page actions with the "mivaria:" prefix stripped, and user-facing failure text.
   */
  interface Listener {
    void message(String action, JSONObject data);

    void failed(String message);
  }

  private final String origin;

  final String initialRoute;

  /**
   * Set only by close; every asynchronous callback checks it, so nothing reaches the listener or
   * the destroyed view afterwards.
   */
  private boolean closed;

  /**
   * Nonce of the one LAN probe in flight, or null; a second probe request is refused until
   * localServer consumes this one.
   */
  private String probing;

  @SuppressLint("SetJavaScriptEnabled")

  TvCatalogue(
      Context context,
      Household household,
      String startRoute,
      Listener listener) {
    super(context);
    origin = household.origin;
    initialRoute = startRoute;
    setBackgroundColor(0xFF0B0C10);
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(
        WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setUseWideViewPort(true);
    setFocusableInTouchMode(true);
    setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(
              WebView view,
              WebResourceRequest request) {
            // Only top-level navigations away from the app page are blocked; subframe loads go
            // through.
            return request.isForMainFrame()
                && !ours(request.getUrl().toString());
          }

          @Override
          public boolean shouldOverrideUrlLoading(
              WebView view,
              String url) {
            // This older overload has no frame information, so any URL outside the app page is
            // blocked.
            return !ours(url);
          }

          @Override
          public void onPageFinished(
              WebView view,
              String url) {
            // Both the reported URL and the current URL must be the app page, so the version is
            // never handed to a page that has navigated elsewhere.
            if (closed || !ours(url) || !ours(getUrl())) {
              return;
            }
            String version = installedVersion(getContext());
            if (!version.isEmpty()) {
              // JSONObject.quote turns the version into a string literal, so quotes inside it
              // cannot end the assignment early.
              evaluateJavascript(
                  "window.mivariaTVVersion="
                      + JSONObject.quote(version)
                      + ";window.dispatchEvent"
                      + "(new Event('mivaria-tv-version'))",
                  null);
            }
          }

          @Override
          public void onReceivedError(
              WebView view,
              WebResourceRequest request,
              WebResourceError error) {
            if (!request.isForMainFrame() || closed) {
              return;
            }
            listener.failed(
                "Couldn’t load the catalogue. "
                    + "Check the TV’s connection and try again.");
          }

          @Override
          public void onReceivedHttpError(
              WebView view,
              WebResourceRequest request,
              WebResourceResponse response) {
            if (!request.isForMainFrame() || closed) {
              return;
            }
            listener.failed(
                "Your household couldn’t open the TV catalogue.");
          }
        });
    setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onJsPrompt(
              WebView view,
              String url,
              String message,
              String value,
              JsPromptResult result) {
            // The prompt is cancelled unless the view is open, both URLs are the app page, a
            // payload of at most 64000 characters is present and the message is one of the six
            // known actions. Cancelling makes prompt() return null in the page.
            if (closed
                || !ours(url)
                || !ours(getUrl())
                || value == null
                || value.length() > 64000
                || (!"mivaria:check-update".equals(message)
                    && !"mivaria:install-update".equals(message)
                    && !"mivaria:play".equals(message)
                    && !"mivaria:profiles".equals(message)
                    && !"mivaria:available".equals(message)
                    && !"mivaria:probe-lan".equals(message))) {
              result.cancel();
              return true;
            }
            try {
              JSONObject data = new JSONObject(value);
              if ("mivaria:probe-lan".equals(message)) {
                String nonce = data.optString("nonce");
                // The nonce must be exactly 32 lowercase hex characters, and a probe that arrives
                // while another is pending is cancelled rather than queued.
                if (probing != null
                    || !nonce.matches("[0-9a-f]{32}")) {
                  result.cancel();
                  return true;
                }
                probing = nonce;
              }
              // Confirming with an empty string answers the prompt at once; the listener runs
              // later through post, after a fresh closed check.
              result.confirm("");
              post(
                  () -> {
                    if (!closed) {
                      listener.message(
                          message.substring("mivaria:".length()),
                          data);
                    }
                  });
            } catch (JSONException ignored) {
              // Malformed JSON cancels the prompt and delivers no message.
              result.cancel();
            }
            return true;
          }
        });
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(this, false);
    // The second cookie is written only after the first callback fires, and the page loads only if
    // both writes reported success.
    cookies.setCookie(
        origin,
        "mivaria_tv="
            + household.token
            + "; Path=/; Secure; HttpOnly; SameSite=Strict",
        first -> {
          if (closed) {
            return;
          }
          cookies.setCookie(
              origin,
              household.cookie
                  + "; Path=/; Secure; "
                  + "HttpOnly; SameSite=Strict",
              second -> {
                if (closed) {
                  return;
                }
                if (first && second) {
                  // The start route goes after '#', so the path stays /tv/app, which ours requires
                  // before it accepts any prompt.
                  loadUrl(origin + "/tv/app#" + initialRoute);
                } else {
                  listener.failed(
                      "Couldn’t open the selected profile. "
                          + "Choose it again.");
                }
              });
        });
  }

  /**
   * Reads this app's versionName from the package manager; a failed lookup and a null name both
   * give "".
   */
  static String installedVersion(Context context) {
    try {
      String version =
          context
              .getPackageManager()
              .getPackageInfo(
                  context.getPackageName(),
                  0)
              .versionName;
      return version == null ? "" : version;
    } catch (PackageManager.NameNotFoundException ignored) {
      return "";
    }
  }

  /**
   * Compares the scheme plus encoded authority (host and any port) exactly with the household
   * origin, and the path with /tv/app, ignoring query and fragment. For example origin +
   * "/tv/app#/home" passes, while origin + "/tv/app/" fails.
   */
  private boolean ours(String url) {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    String base =
        uri.getScheme() + "://" + uri.getEncodedAuthority();
    return base.equals(origin) && "/tv/app".equals(uri.getPath());
  }

  /**
   * The page handles back first, and when its hook returns true nothing more happens. Otherwise
   * WebView history is popped, and with no history left the exit runnable runs.
   */
  void back(Runnable exit) {
    evaluateJavascript(
        "typeof window.mivariaTVBack === 'function' && "
            + "window.mivariaTVBack()",
        result -> {
          if (closed || "true".equals(result)) {
            return;
          }
          if (canGoBack()) {
            goBack();
          } else {
            exit.run();
          }
        });
  }

  /**
   * Acts only for the nonce stored by the pending probe-lan prompt. A matching nonce clears the
   * slot even when the page has since left the app path, so a new probe can start.
   */
  void localServer(String nonce, String path) {
    if (closed || !nonce.equals(probing)) {
      return;
    }
    probing = null;
    if (!ours(getUrl())) {
      return;
    }
    evaluateJavascript(
        "typeof window.mivariaLocalServer === 'function' && "
            + "window.mivariaLocalServer("
            + JSONObject.quote(nonce)
            + ","
            + JSONObject.quote(path)
            + ")",
        null);
  }

  /**
   * Changes only the hash route to /title/kind/id, so the page stays on /tv/app and the bridge
   * keeps accepting its prompts.
   */
  void openTitle(String kind, String id) {
    evaluateJavascript(
        "location.hash="
            + JSONObject.quote(
                "/title/" + kind + "/" + id),
        null);
  }

  /**
   * closed is set first so callbacks already queued see it. The chrome client is removed and the
   * client replaced with a default one before destroy, so none of the overridden handlers runs
   * afterwards.
   */
  void close() {
    closed = true;
    stopLoading();
    setWebChromeClient(null);
    setWebViewClient(new WebViewClient());
    destroy();
  }
}
