/*
 * Flattens JSON sections into one list adapter where each section title becomes a disabled heading
 * row followed by one row per card, showing its title, optional year and poster. Posters come from
 * a shared in-memory cache or are fetched on the supplied executor, downscaled, cached and posted
 * back to the row on the UI thread. Each poster view is tagged with the path it should show, and
 * both the background task and the UI callback check that tag, so a recycled row never shows
 * another card's image.
 */
package dev.mivaria.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TitleList extends BaseAdapter {
    /**
     * card is null for headings; that null is what marks a row as a heading everywhere below.
     */
    static final class Item {
        final String label; final JSONObject card;
        Item(String label, JSONObject card) { this.label = label; this.card = card; }
    }

    private final List<Item> items = new ArrayList<>();
    private final Context context;
    private final Household household;
    private final ExecutorService io;
    private final LruCache<String, Bitmap> cache;

    /**
     * Builds items in order; a section missing its title or items, or a non-object entry, throws
     * JSONException, while a card without a title gets an empty label.
     */
    TitleList(Context context, Household household, JSONArray sections, ExecutorService io,
              LruCache<String, Bitmap> cache) throws JSONException {
        this.context = context; this.household = household; this.io = io; this.cache = cache;
        for (int si = 0; si < sections.length(); si++) {
            JSONObject section = sections.getJSONObject(si);
            items.add(new Item(section.getString("title"), null));
            JSONArray cards = section.getJSONArray("items");
            for (int ci = 0; ci < cards.length(); ci++) {
                JSONObject card = cards.getJSONObject(ci);
                items.add(new Item(card.optString("title"), card));
            }
        }
    }

    @Override public int getCount() { return items.size(); }
    @Override public Item getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean areAllItemsEnabled() { return false; }
    @Override public boolean isEnabled(int position) { return getItem(position).card != null; }
    /**
     * Two view types keep headings and cards from being recycled into each other, which the casts
     * of reused in getView depend on.
     */
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getItemViewType(int position) { return isEnabled(position) ? 1 : 0; }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View reused, ViewGroup parent) {
        Item item = getItem(position);
        if (item.card == null) {
            TextView heading = (TextView) reused;
            if (heading == null) {
                heading = new TextView(context); heading.setTextSize(15);
                heading.setTextColor(0xFFFF8B9E); heading.setPadding(dp(12), dp(12), 0, dp(4));
            }
            heading.setText(item.label);
            return heading;
        }
        LinearLayout row = (LinearLayout) reused;
        if (row == null) {
            row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(3), dp(12), dp(3));
            ImageView art = new ImageView(context); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(art, dp(38), dp(54));
            TextView text = new TextView(context); text.setTextSize(19);
            text.setTextColor(Color.WHITE); text.setPadding(dp(14), 0, 0, 0);
            row.addView(text);
        }
        // optString gives an empty string for a missing year, which drops the separator.
        String year = item.card.optString("year");
        ((TextView) row.getChildAt(1))
                .setText(item.label + (year.isEmpty() ? "" : "   ·   " + year));
        ImageView image = (ImageView) row.getChildAt(0);
        String path = item.card.optString("poster"); image.setTag(path);
        // The old bitmap is cleared first so a recycled row shows the placeholder colour until its
        // own poster arrives.
        image.setImageDrawable(null); image.setBackgroundColor(0xFF292A34);
        if (!path.isEmpty()) {
            Bitmap cached = cache.get(path);
            if (cached != null) image.setImageBitmap(cached);
            else io.execute(() -> {
                try {
                    // Checked before the network call so rows scrolled past since the request
                    // don't trigger a download.
                    if (!path.equals(image.getTag())) return;
                    Bitmap bitmap = load(path);
                    if (bitmap == null) return;
                    // Cached even if the row has moved on, so scrolling back finds it; the tag is
                    // checked again on the UI thread before showing it.
                    cache.put(path, bitmap);
                    image.post(() -> { if (path.equals(image.getTag()))
                        image.setImageBitmap(bitmap); });
                } catch (Exception ignored) {}
            });
        }
        return row;
    }

    // Posters on the household server go through its connection; others must be https.
    private Bitmap load(String url) throws Exception {
        HttpURLConnection conn;
        if (url.startsWith("/art/posters/")) conn = household.connection(url);
        else if (!url.startsWith("https://")) return null;
        else conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed by hand over at most three responses, and each Location, resolved
        // against the current URL so relative ones work, must be https or the load gives null.
        for (int redirects = 0; redirects < 3; redirects++) {
            conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(4000);
            conn.setReadTimeout(5000);
            HttpURLConnection nextConn;
            try {
                int status = conn.getResponseCode();
                if (status >= 300 && status < 400) {
                    URL next = new URL(conn.getURL(), conn.getHeaderField("Location"));
                    if (!"https".equals(next.getProtocol())) return null;
                    nextConn = (HttpURLConnection) next.openConnection();
                } else {
                    if (status != 200) return null;
                    // The body is read with a limit of 1200000 passed to Household.read before any
                    // decoding.
                    byte[] bytes = Household.read(conn.getInputStream(), 1200000);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads the image size without allocating pixels, so the
                    // sample size can be chosen first.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    int sample = 1;
                    // Doubles the power-of-two sample until the image fits 200×300: a 1000×1500
                    // poster goes 1→2→4→8, ending at 125×187.
                    while (options.outWidth / sample > 200 || options.outHeight / sample > 300)
                        sample *= 2;
                    options.inJustDecodeBounds = false; options.inSampleSize = sample;
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }
            } finally { conn.disconnect(); }
            // The previous connection has already been closed in finally before moving to the
            // redirect target.
            conn = nextConn;
        }
        // Reached only when all three responses were redirects.
        return null;
    }
}
