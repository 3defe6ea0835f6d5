/*
 * Builds the TV's native menu screens in code, on a dark theme with a configurable accent. show
 * replaces the activity's content with a header and a scrolling body. It must run before button,
 * field, actions, profileGrid or pictures, which all add to the body it creates. Profile and
 * picture choices are laid out as rows of focusable tiles, with the number per row taken from the
 * screen width. Avatars are cut from a 4×4 portrait atlas read once from assets, with a coloured
 * initial as the fallback when a portrait is unknown or the assets fail to load.
 */
package dev.mivaria.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TvMenus {
  private static final int BG = 0xFF0B0C10;
  private static final int PANEL = 0xFF191A22;
  private static final int LINE = 0xFF373842;
  private static final int TEXT = 0xFFF6F6F7;
  private static final int MUTED = 0xFFB8B8C4;
  /**
   * Used for the logo tint and for initial avatars; brand resets it on each call, while focus
   * rings and primary buttons keep their fixed red.
   */
  private int accent = 0xFFFB4251;

  private final Activity context;

  /**
   * heading, message and body are replaced on every show call; heading is null when the screen has
   * no title.
   */
  TextView heading;
  TextView message;
  LinearLayout body;
  private ImageView mark;
  private TextView brandName;

  // Avatar atlas metadata, loaded lazily from assets once.
  private Bitmap atlas;
  /**
   * portraits holds atlas keys in file order, so a key's index is also its atlas cell;
   * portraitNames holds the matching display name at the same index.
   */
  private final ArrayList<String> portraits = new ArrayList<>();
  private final ArrayList<String> portraitNames = new ArrayList<>();

  TvMenus(Activity context) {
    this.context = context;
  }

  /**
   * Converts density-independent pixels to pixels with rounding; for example 27 at density 2.0
   * becomes 54.
   */
  private int dp(float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private GradientDrawable shape(int color, int radiusDp, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    // A stroke colour of 0 means no outline, so fully transparent black can never be drawn as a
    // stroke.
    if (stroke != 0) {
      drawable.setStroke(dp(1), stroke);
    }
    return drawable;
  }

  /**
   * StateListDrawable picks the first entry that matches, so a view that is both focused and
   * pressed shows the focus ring. The empty state set comes last and matches everything else.
   */
  private StateListDrawable surface(int color) {
    StateListDrawable states = new StateListDrawable();
    GradientDrawable focused = shape(0xFF33343F, 10, 0);
    focused.setStroke(dp(3), 0xFFFB4251);
    states.addState(new int[] {android.R.attr.state_focused}, focused);
    states.addState(
        new int[] {android.R.attr.state_pressed},
        shape(0xFF44454E, 10, 0xFFFFFFFF));
    states.addState(new int[] {}, shape(color, 10, LINE));
    return states;
  }

  private LinearLayout.LayoutParams spaced(int width, int height, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.topMargin = dp(topDp);
    return params;
  }

  TextView text(String value, int sizeSp, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(bold ? TEXT : MUTED);
    if (bold) {
      view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * Only a #RRGGBB accent is accepted; anything else, including a null config, restores the
   * default. It uses mark and brandName, so show must have run first.
   */
  void brand(JSONObject config) {
    accent = 0xFFFB4251;
    if (config != null && config.optString("accent").matches("#[0-9a-fA-F]{6}")) {
      accent = Color.parseColor(config.optString("accent"));
    }
    brandName.setText(config == null ? "Mivaria" : config.optString("name", "Mivaria"));
    mark.setColorFilter(accent);
  }

  void show(String title, JSONObject config, String subtitle, boolean framed) {
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(40), dp(20), dp(40), dp(16));
    root.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xFF20212A, BG, BG}));

    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    mark = new ImageView(context);
    mark.setImageResource(R.drawable.mivaria);
    header.addView(mark, dp(27), dp(27));
    brandName = text("", 21, true);
    brandName.setPadding(dp(8), 0, 0, 0);
    header.addView(brandName, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // subtitle must be non-null; an empty one just leaves the label out.
    if (!subtitle.isEmpty()) {
      header.addView(text("TV · " + subtitle, 13, false));
    }
    brand(config);
    root.addView(header);

    ScrollView scroll = new ScrollView(context);
    // In framed mode the scroll view fills its viewport, so holder can centre the card vertically.
    scroll.setFillViewport(framed);
    scroll.setVerticalScrollBarEnabled(false);
    // Zero height with weight 1 gives the scroll view all the space left below the header.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    if (framed) {
      LinearLayout holder = new LinearLayout(context);
      holder.setGravity(Gravity.CENTER);
      holder.setPadding(dp(2), dp(12), dp(2), dp(8));
      scroll.addView(holder);
      body.setBackground(shape(PANEL, 16, LINE));
      body.setPadding(dp(26), dp(22), dp(26), dp(22));
      // The card is at most 670dp wide and otherwise the screen width less 88dp; a 960dp screen
      // gives 670 and a 700dp screen gives 612.
      int width =
          Math.min(
              670,
              context.getResources().getConfiguration().screenWidthDp - 88);
      holder.addView(body, new LinearLayout.LayoutParams(dp(width), WRAP_CONTENT));
    } else {
      body.setPadding(dp(2), dp(22), dp(2), dp(8));
      scroll.addView(body);
    }
    heading = null;
    if (!title.isEmpty()) {
      heading = text(title, 34, true);
      heading.setLetterSpacing(-0.035f);
      body.addView(heading);
    }
    // The message line is always present but hidden, and its polite live region makes
    // accessibility services announce text set on it later.
    message = text("", 17, false);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(message, spaced(MATCH_PARENT, WRAP_CONTENT, 8));
    message.setVisibility(View.GONE);
    context.setContentView(root);
  }

  Button button(LinearLayout parent, String title, Runnable action) {
    Button button = new Button(context);
    button.setAllCaps(false);
    button.setText(title);
    button.setTextColor(TEXT);
    button.setTextSize(16);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setLetterSpacing(0);
    button.setMinHeight(dp(44));
    button.setMinimumHeight(dp(44));
    button.setMinWidth(0);
    button.setPadding(dp(18), dp(6), dp(18), dp(6));
    button.setBackgroundTintList(null);
    button.setStateListAnimator(null);
    button.setBackground(surface(PANEL));
    button.setOnClickListener(view -> action.run());
    // Buttons added straight to the body get 12dp above them and those inside a row get none.
    // Every button after the first in a horizontal row also gets a 10dp start margin.
    LinearLayout.LayoutParams params = spaced(WRAP_CONTENT, WRAP_CONTENT, parent == body ? 12 : 0);
    if (parent.getOrientation() == LinearLayout.HORIZONTAL && parent.getChildCount() > 0) {
      params.setMarginStart(dp(10));
    }
    parent.addView(button, params);
    return button;
  }

  /**
   * Replaces the standard surface with a solid red fill. When focused it shows a red ring, a dark
   * gap and a lighter inner fill, built from layer insets of 3dp and 5dp. The text turns dark to
   * stand out on the fill.
   */
  void primary(Button button) {
    LayerDrawable actionBase =
        new LayerDrawable(
            new Drawable[] {
              shape(0xFFFB4251, 10, 0),
              shape(BG, 8, 0),
              shape(0xFFFF7B85, 6, 0)
            });
    actionBase.setLayerInset(1, dp(3), dp(3), dp(3), dp(3));
    actionBase.setLayerInset(2, dp(5), dp(5), dp(5), dp(5));
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] {android.R.attr.state_focused}, actionBase);
    states.addState(
        new int[] {android.R.attr.state_pressed},
        shape(0xFFFF7B85, 10, 0));
    states.addState(new int[] {}, shape(0xFFFB4251, 10, 0));
    button.setBackground(states);
    button.setTextColor(BG);
  }

  /**
   * The label becomes only a content description, not visible hint text.
   */
  EditText field(String label, int inputType) {
    EditText field = new EditText(context);
    field.setSingleLine(true);
    field.setInputType(inputType);
    field.setTextSize(18);
    field.setTextColor(TEXT);
    field.setContentDescription(label);
    field.setBackgroundTintList(null);
    field.setBackground(surface(BG));
    field.setPadding(dp(14), dp(9), dp(14), dp(9));
    body.addView(field, spaced(MATCH_PARENT, WRAP_CONTENT, 14));
    return field;
  }

  LinearLayout actions() {
    LinearLayout layout = new LinearLayout(context);
    body.addView(layout, spaced(MATCH_PARENT, WRAP_CONTENT, 14));
    return layout;
  }

  LinearLayout card() {
    LinearLayout card = new LinearLayout(context);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setBackground(shape(PANEL, 14, LINE));
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    return card;
  }

  /**
   * Opens both assets together; the JSON object maps each portrait key to its display name, read
   * in order. If either asset fails, atlas stays null and the next call tries again, clearing both
   * lists first.
   */
  private void loadPortraits() {
    if (atlas != null) {
      return;
    }
    try (InputStream webp = context.getAssets().open("profile-portraits.webp");
        InputStream metadata = context.getAssets().open("profile-portraits.json")) {
      JsonReader reader = new JsonReader(new InputStreamReader(metadata, "UTF-8"));
      portraits.clear();
      portraitNames.clear();
      reader.beginObject();
      while (reader.hasNext()) {
        portraits.add(reader.nextName());
        portraitNames.add(reader.nextString());
      }
      reader.endObject();
      // atlas is assigned last, so it becomes non-null only after the metadata has been read in
      // full.
      atlas = BitmapFactory.decodeStream(webp);
    } catch (IOException ignored) {
    }
  }

  View avatar(String name, String portrait) {
    loadPortraits();
    // Cells run across a 4-column grid: cell 5 is column 1 of row 1, and each cell is a quarter of
    // the atlas width and height.
    int cell = portraits.indexOf(portrait);
    if (atlas != null && cell >= 0) {
      int width = atlas.getWidth() / 4;
      int height = atlas.getHeight() / 4;
      ImageView image = new ImageView(context);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setImageBitmap(
          Bitmap.createBitmap(atlas, (cell % 4) * width, (cell / 4) * height, width, height));
      image.setBackground(shape(BG, 12, 0));
      image.setClipToOutline(true);
      return image;
    }
    // The fallback shows the first code point of the trimmed name in upper case, so a surrogate
    // pair is not split; a blank name shows "?".
    String trimmed = name.trim();
    TextView label =
        text(
            trimmed.isEmpty()
                ? "?"
                : trimmed
                    .substring(
                        0,
                        trimmed.offsetByCodePoints(0, 1))
                    .toUpperCase(Locale.ROOT),
            32,
            true);
    label.setGravity(Gravity.CENTER);
    // Each channel is 22 plus a third of the accent's; the default accent (251,66,81) gives
    // (105,44,49).
    int tint = Color.rgb(22 + Color.red(accent) / 3, 22 + Color.green(accent) / 3, 22 + Color.blue(accent) / 3);
    label.setBackground(shape(tint, 12, 0));
    return label;
  }

  // Adds a vertical grid container to the body, placed before `after` when
  // one is given, otherwise at the end.
  private LinearLayout grid(View after) {
    LinearLayout grid = new LinearLayout(context);
    grid.setOrientation(LinearLayout.VERTICAL);
    // indexOfChild returns -1 when after is not a child, and addView at -1 appends, so a missing
    // anchor places the grid last.
    int index = after == null ? -1 : body.indexOfChild(after);
    body.addView(grid, index, spaced(MATCH_PARENT, WRAP_CONTENT, 6));
    return grid;
  }

  /**
   * Tiles go into the last row, and a new row starts whenever index is a multiple of the per-row
   * count, so indices must run from 0 without gaps. For example a pane of 876dp with minDp 146
   * gives 6 per row, each 138dp wide plus an 8dp end margin.
   */
  private LinearLayout tile(LinearLayout grid, int index, int pane, int minDp) {
    int perRow = Math.max(1, pane / minDp);
    if (index % perRow == 0) {
      LinearLayout row = new LinearLayout(context);
      grid.addView(row, spaced(MATCH_PARENT, WRAP_CONTENT, 8));
    }
    LinearLayout row =
        (LinearLayout)
            grid.getChildAt(grid.getChildCount() - 1);
    LinearLayout tile = new LinearLayout(context);
    tile.setOrientation(LinearLayout.VERTICAL);
    tile.setGravity(Gravity.CENTER);
    tile.setBackground(surface(PANEL));
    tile.setFocusable(true);
    tile.setClickable(true);
    tile.setPadding(dp(7), dp(10), dp(7), dp(10));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(dp(pane / perRow - 8), MATCH_PARENT);
    params.setMarginEnd(dp(8));
    row.addView(tile, params);
    return tile;
  }

  private void caption(LinearLayout tile, String value, int sizeSp, boolean bold) {
    TextView label = text(value, sizeSp, bold);
    label.setGravity(Gravity.CENTER);
    label.setMaxLines(2);
    label.setEllipsize(TextUtils.TruncateAt.END);
    tile.addView(label, spaced(MATCH_PARENT, WRAP_CONTENT, 6));
  }

  interface Choose {
    void profile(JSONObject profile);
  }

  void profileGrid(
      JSONArray profiles,
      String active,
      String returnId,
      View after,
      Choose choose,
      Runnable add)
      throws JSONException {
    int pane = context.getResources().getConfiguration().screenWidthDp - 84;
    LinearLayout grid = grid(after);
    View focus = null;
    for (int index = 0; index < profiles.length(); index++) {
      JSONObject profile = profiles.getJSONObject(index);
      String name = profile.getString("name");
      String id = profile.getString("id");
      LinearLayout tile = tile(grid, index, pane, 146);
      tile.addView(avatar(name, profile.optString("avatar")), dp(64), dp(64));
      caption(tile, name, 17, true);
      // The id "main" gets its own caption, and matching active changes the caption to mark the
      // current profile.
      String label =
          id.equals("main") ? "Main profile" : "Family profile";
      if (id.equals(active)) {
        label =
            id.equals("main")
                ? "Main · Current"
                : "Current profile";
      }
      caption(tile, label, 13, false);
      tile.setContentDescription(name + ", " + label);
      tile.setOnClickListener(view -> choose.profile(profile));
      if (index == 0 || id.equals(returnId)) {
        focus = tile;
      }
    }
    LinearLayout more = tile(grid, profiles.length(), pane, 146);
    TextView plus = text("+", 32, true);
    plus.setGravity(Gravity.CENTER);
    plus.setBackground(shape(BG, 12, LINE));
    more.addView(plus, dp(64), dp(64));
    caption(more, "Add profile", 17, true);
    more.setContentDescription("Add profile");
    more.setOnClickListener(view -> add.run());
    if ("@pair".equals(returnId)) {
      after.requestFocus();
    } else if (!"@add".equals(returnId) && focus != null) {
      focus.requestFocus();
    } else {
      more.requestFocus();
    }
  }

  /**
   * An empty or unknown key returns "Use initials", the label of the initials option.
   */
  String pictureName(String portrait) {
    loadPortraits();
    int cell = portraits.indexOf(portrait);
    return cell < 0 ? "Use initials" : portraitNames.get(cell);
  }

  void pictures(
      String name,
      String current,
      View after,
      PictureChoice choose) {
    loadPortraits();
    int pane = context.getResources().getConfiguration().screenWidthDp - 84;
    LinearLayout grid = grid(after);
    View focus = null;
    // The loop runs one past the portrait count: index 0 is the empty key for initials and index i
    // maps to portrait i-1, so 15 portraits give 16 tiles.
    for (int index = 0; index <= portraits.size(); index++) {
      String portrait = index == 0 ? "" : portraits.get(index - 1);
      String label = pictureName(portrait);
      LinearLayout tile =
          tile(
              grid,
              index,
              pane,
              112);
      tile.addView(avatar(name, portrait), dp(48), dp(48));
      caption(tile, (portrait.equals(current) ? "✓  " : "") + label, 14, true);
      tile.setContentDescription(label + (portrait.equals(current) ? ", selected" : ""));
      tile.setOnClickListener(view -> choose.choose(portrait));
      // The current choice takes focus, falling back to the initials tile.
      if (index == 0 || portrait.equals(current)) {
        focus = tile;
      }
    }
    if (focus != null) {
      focus.requestFocus();
    }
  }

  interface PictureChoice {
    void choose(String avatar);
  }
}
