/*
 * Lets the user choose a pointer style (dot, ring or normal), one of eight swatch colors, an
 * opacity from the alpha seek bar and one of four preset sizes, and shows a live preview of the
 * result. onCreate looks up the views, restores the stored style from the "ap_preferences" file
 * and that style's own values from DotPreferences, then binds listeners. The selected swatch
 * index, the two seek bars and the checked radio button are the shared state that applyPreview,
 * saveSettings and onStyleChanged all read. Changes are saved on a swatch click, when a seek bar
 * is released, and on a style switch. After each save, a refresh broadcast is sent if
 * FloatingButtonService reports its button as shown.
 */
package com.lornevan.tcg.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevan.tcg.R;
import com.lornevan.tcg.ap.service.FloatingButtonService;
import com.lornevan.tcg.widget.DotPreviewView;
import com.lornevan.tcg.widget.NormalMousePreviewView;
import com.lornevan.tcg.widget.RingDotPreviewView;

import app.command.DotPreferences;

public class ActivityShapeSettings extends BaseActivity {
    /**
     * Sizes offered by the size seek bar, whose progress 0..3 indexes this array. restoreState
     * sets the bar's max to 3 to match the four entries, and stored sizes are snapped to the
     * nearest entry by nearestSizeIndex.
     */
    public static final float[] sizePresets = new float[] { 10f, 15f, 20f, 25f };

    private RadioGroup styleGroup;
    private RadioButton normalRadio;
    private RadioButton dotRadio;
    private RadioButton ringRadio;
    private NormalMousePreviewView normalPreview;
    private DotPreviewView dotPreview;
    private RingDotPreviewView ringPreview;
    private SeekBar sizeSeekBar;
    private ViewGroup sizeTickContainer;

    private SeekBar alphaSeekBar;
    private View blackSwatch;
    private View redSwatch;
    private View orangeSwatch;
    private View yellowSwatch;
    private View greenSwatch;
    private View cyanSwatch;
    private View blueSwatch;
    private View purpleSwatch;

    /**
     * Order must match the swatch views listed in refreshSwatches, because selectedIndex indexes
     * both. nearestSwatchIndex ignores the alpha byte of these values.
     */
    private final int[] swatchColors = new int[] {
            Color.parseColor("#000000"), Color.parseColor("#FF0000"),
            Color.parseColor("#FF7F00"), Color.parseColor("#FFFF00"),
            Color.parseColor("#00FF00"), Color.parseColor("#00FFFF"),
            Color.parseColor("#0000FF"), Color.parseColor("#8B00FF")
    };

    /**
     * Labels drawn under the size seek bar, one per preset; buildSizeTicks and positionTicks both
     * expect exactly four.
     */
    private final String[] sizeLabels = new String[] { "10dp", "15dp", "20dp", "25dp" };
    /**
     * Index into swatchColors of the chosen color. It is set from the stored color on restore or
     * style change, and by swatch clicks.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNoTitleContentView(R.layout.activity_shape_settings);

        LinearLayout back = findViewById(R.id.back);
        back.setOnClickListener(v -> backToSettings(v));

        // initViews must run first because every later step uses the fields it fills. restoreState
        // runs before bindListeners, so checking a radio button and setting seek-bar progress from
        // stored values fire no listener and save nothing.
        initViews();
        tintRadioButtons();
        restoreState();
        bindListeners();
        applySeekBarTint();
        // Called explicitly because restoring state fired no listener that would have drawn the
        // preview.
        applyPreview();
    }

    @Override
    protected void onLanguageChanged() {

    }

    /**
     * Besides looking up views, fills the help label with the three style names and builds the
     * size labels. Label positions depend on the seek bar's measured width, so positioning is
     * scheduled once now and again after every later layout change of the bar.
     */
    private void initViews() {
        styleGroup = findViewById(R.id.rgCursorStyle);
        normalRadio = findViewById(R.id.rbNormal);
        dotRadio = findViewById(R.id.rbDot);
        ringRadio = findViewById(R.id.rbRing);
        normalPreview = findViewById(R.id.previewNormal);
        dotPreview = findViewById(R.id.previewDot);
        ringPreview = findViewById(R.id.previewRing);

        sizeSeekBar = findViewById(R.id.sbSize);
        sizeTickContainer = findViewById(R.id.sizeTickContainer);
        TextView toast = findViewById(R.id.mouse_toast);
        String format = getString(R.string.text_mouse_toast, getString(R.string.text_dot), getString(R.string.text_ring_dot), getString(R.string.text_mouse_normal));
        toast.setText(format);

        buildSizeTicks();
        // Posting defers the first positioning until the seek bar has been laid out and has a
        // width.
        sizeSeekBar.post(() -> scheduleTickLayout());
        sizeSeekBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        alphaSeekBar = findViewById(R.id.sbAlpha);

        blackSwatch = findViewById(R.id.swatchBlack);
        redSwatch = findViewById(R.id.swatchRed);
        orangeSwatch = findViewById(R.id.swatchOrange);
        yellowSwatch = findViewById(R.id.swatchYellow);
        greenSwatch = findViewById(R.id.swatchGreen);
        cyanSwatch = findViewById(R.id.swatchCyan);
        blueSwatch = findViewById(R.id.swatchBlue);
        purpleSwatch = findViewById(R.id.swatchPurple);

    }

    /**
     * Creates one TextView per size label in the tick container. Returns early if the container is
     * missing or already holds four children, so repeated calls don't duplicate labels; any other
     * child count is cleared and rebuilt.
     */
    private void buildSizeTicks() {
        if (sizeTickContainer == null) {
            return;
        }

        if (sizeTickContainer.getChildCount() == 4) {
            return;
        }

        sizeTickContainer.removeAllViews();
        for (String text : sizeLabels) {
            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextColor(0xFF666666);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(flp);
            sizeTickContainer.addView(tv);
        }
    }

    /**
     * Runs when the user picks another style. Shows only the matching preview and loads that
     * style's own stored color, alpha and size into the controls, so each style keeps separate
     * values. It then records the style code (0 dot, 1 ring, 2 normal), redraws and broadcasts.
     * The progress changes made here are not from the user, so the seek listeners return without
     * saving.
     */
    private void onStyleChanged(RadioGroup group, int checkedId) {

        boolean isDot = (checkedId == R.id.rbDot);
        boolean isRing = (checkedId == R.id.rbRing);
        boolean isNormal = (checkedId == R.id.rbNormal);

        dotPreview.setVisibility(isDot ? View.VISIBLE : View.GONE);
        ringPreview.setVisibility(isRing ? View.VISIBLE : View.GONE);
        normalPreview.setVisibility(isNormal ? View.VISIBLE : View.GONE);

        if (isDot) {
            selectedIndex = nearestSwatchIndex(DotPreferences.getDotColor(this));
            // Stored alpha is a fraction; for example, 0.456 passes the clamp unchanged and
            // becomes progress round(45.6) = 46.
            alphaSeekBar.setProgress(Math.round(clamp01(DotPreferences.getDotAlpha(this)) * 100));
            sizeSeekBar.setProgress(nearestSizeIndex(DotPreferences.getDotSize(this)));
            getSharedPreferences("ap_preferences", Context.MODE_PRIVATE).edit()
                    .putInt("cursor_style", 0).apply();
        } else if (isRing) {
            selectedIndex = nearestSwatchIndex(DotPreferences.getRingColor(this));
            alphaSeekBar.setProgress(Math.round(clamp01(DotPreferences.getRingAlpha(this)) * 100));
            sizeSeekBar.setProgress(nearestSizeIndex(DotPreferences.getRingSize(this)));
            getSharedPreferences("ap_preferences", Context.MODE_PRIVATE).edit()
                    .putInt("cursor_style", 1).apply();
        } else {
            selectedIndex = nearestSwatchIndex(DotPreferences.getNormalColor(this));
            alphaSeekBar.setProgress(Math.round(clamp01(DotPreferences.getNormalAlpha(this)) * 100));
            sizeSeekBar.setProgress(nearestSizeIndex(DotPreferences.getNormalSize(this)));
            getSharedPreferences("ap_preferences", Context.MODE_PRIVATE).edit()
                    .putInt("cursor_style", 2).apply();
        }

        refreshSwatches();
        applyPreview();
        sendRefreshBroadcast();

    }

    /**
     * Re-runs label positioning whenever the seek bar's bounds change, for example after a resize.
     */
    private void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        scheduleTickLayout();
    }

    private void scheduleTickLayout() {
        if (sizeSeekBar == null || sizeTickContainer == null) {
            return;
        }

        // Posting to the container lets positioning run after the container finishes its own
        // layout pass.
        sizeTickContainer.post(() -> positionTicks());
    }

    // Aligns the size labels under the seek bar's thumb positions for each step.
    private void positionTicks() {
        // Needs all four labels to exist; otherwise it returns, and a later layout change tries
        // again.
        if (sizeTickContainer.getChildCount() != 4) {
            return;
        }

        int width = sizeSeekBar.getWidth();
        // A width of zero means the bar has not been measured yet.
        if (width <= 0) {
            return;
        }

        int padStart = sizeSeekBar.getPaddingLeft();
        int padEnd = sizeSeekBar.getPaddingRight();
        float thumbW = sizeSeekBar.getThumb() != null ? Math.max(sizeSeekBar.getThumb().getIntrinsicWidth(), 0) : 0;
        // The thumb centre travels from padStart + thumbW/2 to width - padEnd - thumbW/2. Example:
        // width 400, padding 16 on each side and a 32-pixel thumb give startX 32, endX 368 and
        // span 336.
        float startX = padStart + thumbW / 2f;
        float endX = width - padEnd - thumbW / 2f;
        float span = endX - startX;
        if (span <= 0) {
            return;
        }

        // Measure the real thumb centers at the two inner steps, then restore the progress.
        int originalProgress = sizeSeekBar.getProgress();
        // setProgressCompat avoids animation, and jumpDrawablesToCurrentState settles the drawable
        // state, so the thumb bounds read next reflect step 1 right away.
        setProgressCompat(sizeSeekBar, 1);
        sizeSeekBar.jumpDrawablesToCurrentState();
        Rect bounds1 = sizeSeekBar.getThumb() != null ? sizeSeekBar.getThumb().getBounds() : null;
        // Without a thumb drawable, falls back to an evenly spaced position.
        float center1 = bounds1 != null ? bounds1.centerX() : startX + span / 3f;
        setProgressCompat(sizeSeekBar, 2);
        sizeSeekBar.jumpDrawablesToCurrentState();
        Rect bounds2 = sizeSeekBar.getThumb() != null ? sizeSeekBar.getThumb().getBounds() : null;
        float center2 = bounds2 != null ? bounds2.centerX() : startX + span * 2f / 3f;
        setProgressCompat(sizeSeekBar, originalProgress);
        sizeSeekBar.jumpDrawablesToCurrentState();

        float target1 = startX + span / 3f;
        float target2 = startX + span * 2f / 3f;
        // Averages the gap between the ideal evenly spaced positions and the measured thumb
        // centres, then shifts both inner labels by that one amount. With startX 32 and span 336,
        // the targets are 144 and 256. Measured centres of 140 and 250 give offset (4 + 6) / 2 =
        // 5, so the inner labels centre at 145 and 255.
        float offset = ((target1 - center1) + (target2 - center2)) * 0.5f;

        int[] seekBarLoc = new int[2];
        int[] containerLoc = new int[2];
        sizeSeekBar.getLocationOnScreen(seekBarLoc);
        sizeTickContainer.getLocationOnScreen(containerLoc);
        // Converts seek-bar x into container x through screen coordinates, since the two views can
        // start at different horizontal positions. Example: bar at screen x 24 and container at 16
        // gives +8.
        float deltaRaw = seekBarLoc[0] - containerLoc[0];
        float[] ticks = new float[] { startX + deltaRaw, center1 + offset + deltaRaw,
                center2 + offset + deltaRaw, endX + deltaRaw };

        for (int i = 0; i < 4; i++) {
            View tv = sizeTickContainer.getChildAt(i);
            if (tv == null) {
                continue;
            }

            final int index = i;
            // Each label is placed in its own post, after it is attached, so its text can be
            // measured.
            tv.post(() -> positionTick(tv, ticks, index));
        }
    }

    /**
     * Centres a label on ticks[index]. A TextView's width is taken from its measured text plus
     * horizontal padding, which works even before the view is measured; other views use getWidth.
     * The result is clamped to [0, container width - view width] so the edge labels stay inside.
     * Example: tick 40 and text width 30 give x = 25.
     */
    private void positionTick(View tv, float[] ticks, int index) {
        float tw;
        if (tv instanceof TextView) {
            CharSequence t = ((TextView) tv).getText();
            tw = ((TextView) tv).getPaint().measureText(t.toString()) + tv.getPaddingLeft() + tv.getPaddingRight();
        } else {
            tw = tv.getWidth();
        }

        float x = Math.round(ticks[index] - tw / 2f);
        float max = sizeTickContainer.getWidth() - tv.getWidth();
        x = x < 0 ? 0 : x;
        x = x > max ? max : x;
        tv.setX(x);
    }

    /**
     * The two-argument setProgress exists from API 24 (N); passing false turns off animation so
     * the thumb moves at once. Older versions use the plain call.
     */
    private void setProgressCompat(SeekBar sb, int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sb.setProgress(progress, false);
        } else {
            sb.setProgress(progress);
        }
    }

    /**
     * Redraws all eight swatches, giving the selected one a heavier border, and attaches their
     * click listeners. It is called from restoreState and onStyleChanged.
     */
    private void refreshSwatches() {
        View[] arr = new View[] { blackSwatch, redSwatch, orangeSwatch, yellowSwatch, greenSwatch, cyanSwatch,
                blueSwatch, purpleSwatch };
        for (int i = 0; i < arr.length; i++) {
            styleSwatch(arr[i], swatchColors[i], i == selectedIndex);
            final int local = i;
            arr[i].setOnClickListener((v) -> onSwatchSelected(local, arr, v));
        }

    }

    /**
     * Restyles every swatch so only the new choice has the thick border, then redraws the preview,
     * saves and broadcasts.
     */
    private void onSwatchSelected(int i, View[] allSwatches, View selected) {
        selectedIndex = i;
        for (int j = 0; j < allSwatches.length; j++) {
            styleSwatch(allSwatches[j], swatchColors[j], j == selectedIndex);
        }

        applyPreview();
        saveSettings();
        sendRefreshBroadcast();

    }

    /**
     * Builds a new rounded rectangle on each call. The selected swatch gets a 3dp opaque black
     * stroke; the others get a 1dp black stroke with 0x33 alpha.
     */
    private void styleSwatch(View target, int color, boolean selected) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(dpToPx(6));
        d.setStroke(dpToPx(selected ? 3 : 1), selected ? 0xFF000000 : 0x33000000);
        target.setBackground(d);
    }

    /**
     * Reads the three shared controls and clamps the size progress into 0..3 before indexing
     * sizePresets, then passes the values to whichever preview's radio button is checked. Example:
     * progress 2 and alpha 75 give size 20 and alpha 0.75. If no radio button is checked, nothing
     * is drawn.
     */
    private void applyPreview() {
        int color = swatchColors[selectedIndex];
        float alpha = alphaSeekBar.getProgress() / 100f;
        int index = sizeSeekBar.getProgress();
        index = index < 0 ? 0 : index;
        index = index > sizePresets.length - 1 ? sizePresets.length - 1 : index;
        float size = sizePresets[index];

        if (dotRadio.isChecked()) {
            dotPreview.setAppearance(color, clamp01(alpha), size);
        } else if (ringRadio.isChecked()) {
            ringPreview.setAppearance(color, clamp01(alpha), size);
        } else if (normalRadio.isChecked()) {
            normalPreview.setAppearance(color, clamp01(alpha), size);
        }

    }

    /**
     * While a bar is being dragged, user changes only update the preview. Saving and broadcasting
     * wait until the touch is released, so preferences are written once per gesture. Changes with
     * fromUser false are ignored.
     */
    private void bindListeners() {
        styleGroup.setOnCheckedChangeListener((group, checkedId) -> onStyleChanged(group, checkedId));
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                applyPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyPreview();
                saveSettings();
                sendRefreshBroadcast();
            }

        });

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                applyPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyPreview();
                saveSettings();
                sendRefreshBroadcast();
            }

        });

    }

    /**
     * Reads the style code, defaulting to 0 (dot) when absent; any value other than 0 or 1 is
     * treated as normal. It checks the matching radio button, shows only its preview, then loads
     * that style's stored values into the controls.
     */
    private void restoreState() {
        SharedPreferences pf = getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
        int style = pf.getInt("cursor_style", 0);
        if (style == 0) {
            dotRadio.setChecked(true);
            dotPreview.setVisibility(View.VISIBLE);
            ringPreview.setVisibility(View.GONE);
            normalPreview.setVisibility(View.GONE);
        } else if (style == 1) {
            ringRadio.setChecked(true);
            dotPreview.setVisibility(View.GONE);
            ringPreview.setVisibility(View.VISIBLE);
            normalPreview.setVisibility(View.GONE);
        } else {
            normalRadio.setChecked(true);
            dotPreview.setVisibility(View.GONE);
            ringPreview.setVisibility(View.GONE);
            normalPreview.setVisibility(View.VISIBLE);
        }

        // Gives the size bar exactly one step per preset before its progress is set from the
        // stored size.
        sizeSeekBar.setMax(3);
        if (style == 0) {
            selectedIndex = nearestSwatchIndex(DotPreferences.getDotColor(this));
            alphaSeekBar.setProgress(Math.round(clamp01(DotPreferences.getDotAlpha(this)) * 100));
            sizeSeekBar.setProgress(nearestSizeIndex(DotPreferences.getDotSize(this)));
        } else if (style == 1) {
            selectedIndex = nearestSwatchIndex(DotPreferences.getRingColor(this));
            alphaSeekBar.setProgress(Math.round(clamp01(DotPreferences.getRingAlpha(this)) * 100));
            sizeSeekBar.setProgress(nearestSizeIndex(DotPreferences.getRingSize(this)));
        } else {
            selectedIndex = nearestSwatchIndex(DotPreferences.getNormalColor(this));
            alphaSeekBar.setProgress(Math.round(clamp01(DotPreferences.getNormalAlpha(this)) * 100));
            sizeSeekBar.setProgress(nearestSizeIndex(DotPreferences.getNormalSize(this)));
        }

        refreshSwatches();
    }

    /**
     * Derives the style code from the radio buttons (normal 2, ring 1, otherwise dot 0) and writes
     * it. It then stores the color, the alpha as a fraction (progress 60 becomes 0.6) and the
     * preset size under that style only. Other styles' values are left as they were.
     */
    private void saveSettings() {
        boolean isDot = dotRadio.isChecked();
        boolean isRing = ringRadio.isChecked();
        boolean isNormal = normalRadio.isChecked();
        int style = isNormal ? 2 : isRing ? 1 : 0;
        int color = swatchColors[selectedIndex];
        int alpha = alphaSeekBar.getProgress();
        int index = sizeSeekBar.getProgress();
        index = index < 0 ? 0 : index;
        index = index > sizePresets.length - 1 ? sizePresets.length - 1 : index;
        float size = sizePresets[index];
        SharedPreferences pf = getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
        pf.edit().putInt("cursor_style", style).apply();
        if (isDot) {
            DotPreferences.setDotStyle(this, color, clamp01(alpha / 100f), size);
        } else if (isRing) {
            DotPreferences.setRingStyle(this, color, clamp01(alpha / 100f), size);
        } else {
            DotPreferences.setNormalStyle(this, color, clamp01(alpha / 100f), size);
        }

    }

    /**
     * Gives both bars the same look: a light track, with a dark filled part and thumb.
     */
    private void applySeekBarTint() {
        int activeColor = Color.parseColor("#1f6ca7");
        int inactiveColor = Color.parseColor("#a6c4de");
        sizeSeekBar.getProgressDrawable().setTint(inactiveColor);
        sizeSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(inactiveColor));
        sizeSeekBar.setProgressTintList(ColorStateList.valueOf(activeColor));
        sizeSeekBar.getThumb().setTint(activeColor);
        alphaSeekBar.getProgressDrawable().setTint(inactiveColor);
        alphaSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(inactiveColor));
        alphaSeekBar.setProgressTintList(ColorStateList.valueOf(activeColor));
        alphaSeekBar.getThumb().setTint(activeColor);
    }

    /**
     * Tints the radio circles with the same dark color used on the seek bars and sets their text
     * to black.
     */
    private void tintRadioButtons() {
        int color = Color.parseColor("#1f6ca7");
        ColorStateList dotTint = ColorStateList.valueOf(color);
        normalRadio.setButtonTintList(dotTint);
        dotRadio.setButtonTintList(dotTint);
        ringRadio.setButtonTintList(dotTint);
        normalRadio.setTextColor(Color.BLACK);
        dotRadio.setTextColor(Color.BLACK);
        ringRadio.setTextColor(Color.BLACK);
    }

    /**
     * Picks the swatch with the smallest squared RGB distance, ignoring alpha; a tie keeps the
     * earlier index because the comparison is strict. Example: 0xFFFE0101 is at distance 1 + 1 + 1
     * = 3 from red, so it returns 1. The largest possible distance, 3 × 255² = 195075, fits in an
     * int.
     */
    private int nearestSwatchIndex(int color) {
        int absColor = color & 0x00FFFFFF;
        int bestIndex = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < swatchColors.length; i++) {
            int swatch = swatchColors[i] & 0x00FFFFFF;
            int dr = ((swatch >> 16) & 0xFF) - ((absColor >> 16) & 0xFF);
            int dg = ((swatch >> 8) & 0xFF) - ((absColor >> 8) & 0xFF);
            int db = (swatch & 0xFF) - (absColor & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDist) {
                bestDist = distance;
                bestIndex = i;
            }

        }

        return bestIndex;
    }

    /**
     * Returns the preset closest by absolute difference, and a tie keeps the lower index; for
     * example, 17.5 is equally close to 15 and 20 and returns 1.
     */
    private int nearestSizeIndex(float px) {
        int idx = 0;
        float diff = Math.abs(sizePresets[0] - px);
        for (int i = 1; i < sizePresets.length; i++) {
            float d = Math.abs(sizePresets[i] - px);
            if (d < diff) {
                diff = d;
                idx = i;
            }

        }

        return idx;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to whole pixels; for example, 3dp at density 2.75 gives 8.25, which rounds to 8.
        return Math.round(dp * density);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing ActivitySetting in the task come forward and
     * finishes the activities above it, instead of stacking a new copy.
     */
    private void backToSettings(View v) {
        Intent intent = new Intent(ActivityShapeSettings.this, ActivitySetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sends only while the floating button service reports itself shown. setPackage limits
     * delivery to receivers in this app.
     */
    void sendRefreshBroadcast() {
        if (FloatingButtonService.isShown()) {
            Intent intent = new Intent("broadcast.action.refresh.mouse.img");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

    }
}
