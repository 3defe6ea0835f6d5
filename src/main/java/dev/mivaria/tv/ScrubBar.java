/*
 * Custom view that draws the seek overlay: an optional dark gradient, a track with buffered and
 * played parts, a playhead dot, a time badge with direction chevrons and the remaining time on the
 * right. Callers push state through show, place, focused and shade, each of which invalidates so
 * the next onDraw uses it, and nothing is drawn until show supplies a positive duration. It starts
 * hidden and outside the accessibility tree; show is what makes it visible.
 */
package dev.mivaria.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

final class ScrubBar extends View {
    static final int ACCENT = 0xFFFF8196;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * State last passed to show; position is also read back through position().
     */
    private long position, buffered, duration;
    /**
     * trackFromBottom and endInset are pixels set by place; level drives how many chevrons appear
     * and direction which way they point.
     */
    private int direction, level, trackFromBottom, endInset;
    private boolean active, focused;
    private boolean shade = true;
    /**
     * Rebuilt in onSizeChanged to span the current height, from clear at the top to mostly opaque
     * black at the bottom.
     */
    private LinearGradient scrim;

    ScrubBar(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        label.setColor(Color.WHITE);
        label.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
    }

    void show(long position, long buffered, long duration,
              int direction, int level, boolean active) {
        this.position = position; this.buffered = buffered; this.duration = duration;
        this.direction = direction; this.level = level; this.active = active;
        setVisibility(VISIBLE);
        invalidate();
    }

    void place(int trackFromBottom, int endInset) {
        // Skips the redraw when the placement hasn't changed, so calling it on every layout pass
        // costs nothing.
        if (trackFromBottom == this.trackFromBottom && endInset == this.endInset) return;
        this.trackFromBottom = trackFromBottom; this.endInset = endInset;
        invalidate();
    }

    void focused(boolean value) { if (value != focused) { focused = value; invalidate(); } }

    void shade(boolean value) { if (value != shade) { shade = value; invalidate(); } }

    long position() { return position; }

    /**
     * A hidden bar never counts as active, even if the last show call said it was.
     */
    boolean active() { return active && getVisibility() == VISIBLE; }

    static String time(long millis) {
        // Negative input shows as 0:00, and hours appear only when needed: 3725000 ms gives
        // 1:02:05 and 65000 ms gives 1:05.
        long seconds = Math.max(0, millis) / 1000, hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private float px(float value) { return value * density; }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        scrim = new LinearGradient(0, 0, 0, height, 0x00000000, 0xD0000000,
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // Without a known duration the fractions below would divide by zero, and without a width
        // there is nothing to lay out.
        if (duration <= 0 || width == 0) return;
        if (shade) {
            paint.setShader(scrim); canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
        }
        // The track runs from 32 dp on the left to 20 dp before the remaining-time label, which
        // ends endInset plus 12 dp from the right edge; y is the track's centre line measured up
        // from the bottom.
        float left = px(32), right = width - endInset - px(12), y = height - trackFromBottom;
        boolean emphasized = active || focused;
        label.setTextSize(px(18));
        String rightLabel = "-" + time(duration - position);
        float rightX = right - label.measureText(rightLabel);
        float trackRight = rightX - px(20), trackHeight = px(emphasized ? 6 : 4);
        float span = trackRight - left;
        // Fractions are capped at 1 so a position past the duration stays on the track, and the
        // buffered end never trails the played end.
        float headX = left + Math.min(1f, (float) position / duration) * span;
        float bufferedX = left + span * Math.min(1f, (float) Math.max(position, buffered) / duration);
        // Painted back to front: the full track faint, the buffered part brighter, the played part
        // in the accent colour, each a rounded bar 6 dp tall when emphasised and 4 dp otherwise.
        paint.setColor(0x55FFFFFF);
        canvas.drawRoundRect(left, y - trackHeight / 2, trackRight, y + trackHeight / 2,
                trackHeight, trackHeight, paint);
        paint.setColor(0x99FFFFFF);
        canvas.drawRoundRect(left, y - trackHeight / 2, bufferedX, y + trackHeight / 2,
                trackHeight, trackHeight, paint);
        paint.setColor(ACCENT);
        canvas.drawRoundRect(left, y - trackHeight / 2, headX, y + trackHeight / 2,
                trackHeight, trackHeight, paint);
        // Focus adds a white 14 dp ring behind the accent dot, which is then drawn at 11 dp.
        if (focused) {
            paint.setColor(Color.WHITE); canvas.drawCircle(headX, y, px(14), paint);
            paint.setColor(ACCENT);
        }
        canvas.drawCircle(headX, y, px(emphasized ? 11 : 8), paint);
        label.setColor(0xCCFFFFFF); canvas.drawText(rightLabel, rightX, y + px(6), label);
        label.setColor(Color.WHITE); label.setTextSize(px(active ? 26 : 22));
        StringBuilder chevrons = new StringBuilder();
        // At most four chevrons appear whatever the level, and they sit on the side of the time
        // text that matches the seek direction.
        for (int i = 0; i < Math.min(level, 4); i++) chevrons.append(direction > 0 ? '»' : '«');
        String time = time(position);
        String badge = chevrons.length() == 0 ? time
                : (direction > 0 ? time + "  " + chevrons : chevrons + "  " + time);
        float badgeWidth = label.measureText(badge) + px(28), badgeHeight = px(active ? 46 : 40);
        // The badge is centred over the playhead but kept within the track, allowed to overhang
        // either end by 6 dp.
        float badgeX = Math.max(left - px(6), Math.min(headX - badgeWidth / 2,
                trackRight - badgeWidth + px(6)));
        float badgeY = y - px(22);
        paint.setColor(0xE6101117);
        canvas.drawRoundRect(badgeX, badgeY - badgeHeight, badgeX + badgeWidth, badgeY,
                px(8), px(8), paint);
        Paint.FontMetrics metrics = label.getFontMetrics();
        // Subtracting half of ascent plus descent from the badge's vertical centre places the
        // baseline so the glyphs appear centred.
        canvas.drawText(badge, badgeX + px(14), badgeY - badgeHeight / 2
                - (metrics.ascent + metrics.descent) / 2, label);
    }
}
