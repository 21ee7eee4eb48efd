/*
 * Draws a grid of dots that per-point alpha shapes into a ring and summed sine waves ripple, and
 * recolours and dims it as the state changes. onSizeChanged lays out the grid and precomputes each
 * point's position, base alpha and wave phases. setState records which flags changed and when.
 * onDraw turns the current time and those change times into eased fades, buckets every point by
 * brightness and issues a few batched drawPoints calls. The view counts as animating while its
 * repeating animator exists, or while driven is set and system animations are on.
 */
package adblock;

import android.animation.ValueAnimator;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Arrays;

/**
 * Animated dot field. Points are bucketed by brightness and drawn in batches; the inner disc
 * takes an accent colour while ON, and the motion follows the connecting / ON / unavailable state.
 */
public final class WaveView extends View {

    /**
     * Brightness is quantised to eight levels, so each level costs one drawPoints call per colour;
     * a wave of 0.55 lands in bucket (int)(0.55·8) = 4.
     */
    private static final int BUCKETS = 8;
    /**
     * Points whose index leaves remainder 7 when divided by 61 skip the buckets and can appear
     * only as highlights.
     */
    private static final int HIGHLIGHT_EVERY = 61;

    /**
     * 9.5 density-independent pixels converted to pixels, e.g. 19 px at density 2; it sets the
     * grid pitch and is the base for every stroke width.
     */
    public final float spacing = getResources().getDisplayMetrics().density * 9.5f;

    /**
     * Per-point parallel arrays, sized to every grid cell but filled only at indices below
     * pointCount.
     */
    public float[] xs = new float[0], ys = new float[0];
    /**
     * rx and ry are offsets from the view centre in units of unit pixels; a0 is the base alpha
     * from the ring and its fades.
     */
    public float[] rx = new float[0], ry = new float[0], a0 = new float[0];
    /**
     * pA and pB are phases of two travelling waves, and pR is a radial phase for the standing
     * wave. dec = exp(−dist/3.4) sets how strongly that standing wave shows.
     */
    public float[] pA = new float[0], pB = new float[0], pR = new float[0], dec = new float[0];
    /**
     * True within 2.4 units of the centre (2.4² = 5.76); these points take the accent colour while
     * bright.
     */
    public boolean[] inner = new boolean[0];
    public int pointCount;
    /**
     * Interleaved x,y pairs per bucket, each sized 2·pointCount so one bucket can hold every
     * point; dimN and brightN count floats, as drawPoints expects.
     */
    public float[][] dimPts = new float[BUCKETS][0];
    public float[][] brightPts = new float[BUCKETS][0];
    public float[] highlightPts = new float[0];
    public final int[] dimN = new int[BUCKETS];
    public final int[] brightN = new int[BUCKETS];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixels per layout unit; it is read only in onSizeChanged, so it must be set before the view
     * is sized to affect the ring.
     */
    public float unit = 1f;
    /**
     * When true, onDraw treats the view as animating even without its own animator, as long as
     * system animations are on.
     */
    public boolean driven;

    /**
     * The flags below are derived from state in setState; their *Since times drive the fades in
     * onDraw.
     */
    // Private, so Kotlin callers' dialView.state = … goes through setState and its ramps.
    private VpnState state = VpnState.OFF;
    public boolean connecting, active, unavailable;
    public long connectingSince, activeSince, unavailableSince;
    /**
     * Direction of the standing wave. ON sets it true and CONNECTING sets it false; other states
     * leave it alone, so a fading wave keeps turning the same way.
     */
    public boolean flipped = true;

    /**
     * A repeating one-second animator used only to prompt frames; onDraw takes its time from
     * System.nanoTime, not from the animator's value.
     */
    public ValueAnimator anim;
    /**
     * Time of the previous onDraw; 0 means there is none yet, so the first delta is not sampled.
     */
    public long lastNanos;
    // Frame-time sampling; flags a device that can't keep up with the display's refresh rate.
    public long frameTimeNanos;
    public int frameSamples;
    public boolean performanceDegraded;
    public long frameIntervalNanos = 16_666_667L;

    public WaveView(ContextWrapper context) {
        super(context);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setDriven(boolean driven) { this.driven = driven; }
    public void setUnit(float unit) { this.unit = unit; }
    public float getUnit() { return unit; }
    public VpnState getState() { return state; }
    public boolean getDriven() { return driven; }

    /**
     * Each since time resets only when its flag flips, so repeating a state restarts no fade.
     * Going from OFF to CONNECTING starts the breath. Going on to ON starts only the brightening
     * and turns the wave, since connecting stays true.
     */
    public void setState(VpnState newState) {
        state = newState;
        long now = System.nanoTime();
        boolean nowConnecting = newState == VpnState.CONNECTING || newState == VpnState.ON;
        if (connecting != nowConnecting) { connecting = nowConnecting; connectingSince = now; }
        if (nowConnecting) flipped = newState == VpnState.ON;
        boolean nowActive = newState == VpnState.ON;
        if (active != nowActive) { active = nowActive; activeSince = now; }
        boolean nowUnavailable = newState == VpnState.UNAVAILABLE;
        if (unavailable != nowUnavailable) { unavailable = nowUnavailable; unavailableSince = now; }
        invalidate();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Display display = getDisplay();
        if (display != null) {
            float hz = display.getRefreshRate();
            // Rates below 30 Hz are ignored and the previous budget is kept; 120 Hz gives
            // 8,333,333 ns.
            if (hz >= 30f) frameIntervalNanos = (long) (1_000_000_000d / hz);
        }
        setAnimating(getWindowVisibility() == View.VISIBLE);
    }
    @Override public void onDetachedFromWindow() { setAnimating(false); super.onDetachedFromWindow(); }
    @Override public void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        setAnimating(v == View.VISIBLE);
    }

    public void setAnimating(boolean want) {
        // Any existing animator is cancelled first, so repeated calls never leave two running.
        // With system animations off, none is started and onDraw shows the end states.
        if (anim != null) { anim.cancel(); anim = null; }
        if (want && ValueAnimator.areAnimatorsEnabled()) {
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(1000);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            // Skips frames while performanceDegraded holds, so a slow device is not driven harder.
            anim.addUpdateListener(new ViewAnimationListener(this, 1));
            anim.start();
        }
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) return;
        // A grid one cell wider than the view on each side, centred on the view.
        float width = w;
        // With width 1080 and spacing 19 there are 56 fitting columns and 58 in all. originX = 540
        // − 28.5·19 = −1.5, so the columns span −1.5 to 1081.5, symmetric about 540.
        int fitCols = (int) (width / this.spacing);
        int cols = fitCols + 2;
        float height = h;
        int fitRows = (int) (height / this.spacing);
        int rows = fitRows + 2;
        int maxPoints = cols * rows;

        xs = new float[maxPoints]; ys = new float[maxPoints];
        rx = new float[maxPoints]; ry = new float[maxPoints]; a0 = new float[maxPoints];
        pA = new float[maxPoints]; pB = new float[maxPoints];
        pR = new float[maxPoints]; dec = new float[maxPoints];
        inner = new boolean[maxPoints];

        float cx = width / 2f;
        float originX = cx - (fitCols + 1) / 2f * this.spacing;
        float cy = height / 2f;
        float originY = cy - (fitRows + 1) / 2f * this.spacing;

        int n = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                float x = originX + col * this.spacing;
                float y = originY + row * this.spacing;
                double dx = (x - cx) / this.unit;
                double dy = (y - cy) / this.unit;
                double dist = Math.sqrt(dx * dx + dy * dy);
                // core is 0 out to 1.18 units and 1 from 1.73, leaving an empty centre with a soft
                // inner edge.
                double core = Easing.smoothstep((dist - 1.18) / 0.55);
                double ny = (h - y) / this.unit;
                double nyRimDist = ny - 0.55;
                double nyRimFade = Easing.smoothstep(nyRimDist / 0.4);
                double bottomFade = Easing.smoothstep((dy - 0.85) / 0.3);
                double hemiFade = dy - 2.3;
                double topFade = 1.0 - Easing.smoothstep(hemiFade / 0.45);
                // Points from 1.15 to 2.3 units below the centre, and points within 0.55 units of
                // the bottom edge, drop to 10% of core alpha; the fades ramp over 0.3, 0.45 and
                // 0.4 units.
                double topEdgeFade = Math.max(bottomFade * topFade, 1.0 - nyRimFade);
                double alpha = core * (1.0 - topEdgeFade * 0.9);
                // Cells with no alpha are dropped, so pointCount can be far below cols·rows and
                // the centre holds no points.
                if (alpha <= 0.0) continue;
                xs[n] = x; ys[n] = y; rx[n] = (float) dx; ry[n] = (float) dy;
                a0[n] = (float) alpha;
                pA[n] = (float) (dx * 1.1 + Math.PI * 12f);
                pB[n] = (float) (dx * 0.35 + dy * 0.8 + Math.PI * 12f);
                pR[n] = (float) (dist * 3.2);
                dec[n] = (float) Math.exp(-dist / 3.4);
                inner[n] = dx * dx + dy * dy < 5.76;
                n++;
            }
        }
        pointCount = n;
        dimPts = new float[BUCKETS][n * 2];
        brightPts = new float[BUCKETS][n * 2];
        // Sized for the indices below n that leave remainder 7, of which there are at most n/61 +
        // 1.
        highlightPts = new float[((n / HIGHLIGHT_EVERY) + 1) * 2];
    }

    @Override public void onDraw(Canvas canvas) {
        // Sample frame times while animating to detect a device that can't keep the display cadence.
        boolean isAnimating = anim != null || (driven && ValueAnimator.areAnimatorsEnabled());
        long now = System.nanoTime();
        if (isAnimating) {
            long dt = now - lastNanos;
            // Deltas of 250 ms or more are skipped, so pauses don't count as slow frames. Once
            // performanceDegraded is set, nothing here clears it and sampling stops.
            if (!performanceDegraded && lastNanos != 0L && dt < 250_000_000L) {
                frameTimeNanos += dt;
                frameSamples++;
                if (frameSamples >= 48) {
                    long averageNanos = frameTimeNanos / frameSamples;
                    // Every 48 samples, the mean is compared with 1.4 frame budgets, e.g.
                    // 23,333,333 ns at 60 Hz.
                    performanceDegraded = averageNanos > (frameIntervalNanos * 14L / 10L);
                    frameSamples = 0;
                    frameTimeNanos = 0L;
                }
            }
        }
        lastNanos = now;
        // nanoTime modulo one hour, in seconds, which keeps the double small; a still view uses
        // time 0 and so shows a frozen pattern.
        double time = isAnimating ? (now % 3_600_000_000_000L) / 1_000_000_000d : 0d;

        // Each fade eases over 1.6, 1.5 or 1.0 s from its since time, toward 1 when its flag is
        // set and toward 0 otherwise. 0.8 s after connecting starts, breath is smoothstep(0.5) =
        // 0.5.
        double breathRaw = isAnimating ? elapsedTime(connectingSince, now, 1.6, true) : 1.0;
        double breath = connecting ? breathRaw : 1.0 - breathRaw;
        double brightT = isAnimating ? elapsedTime(activeSince, now, 1.5, true) : 1.0;
        double bright = active ? brightT : 1.0 - brightT;
        double presence = isAnimating ? elapsedTime(unavailableSince, now, 1.0, true) : 1.0;
        presence = unavailable ? presence : 1.0 - presence;
        float offsetA = (float) SineTable.wrapPhase(time, 0.55);
        float offsetB = (float) SineTable.wrapPhase(time, -0.40);
        float offsetPeristalsis = (float) SineTable.wrapPhase(time, flipped ? -1.5 : 1.5);
        float breathE = (float) breath;
        boolean wantHighlights = bright > 0.01;
        Arrays.fill(dimN, 0, dimN.length, 0);
        Arrays.fill(brightN, 0, brightN.length, 0);
        int highlightCount = 0;

        for (int k = 0; k < pointCount; k++) {
            float radial = pR[k], decayF = dec[k];
            float sweepA = pA[k], sweepB = pB[k];
            // 325.9493 is 2048/2π, turning radians into a table index, and & 2047 wraps that
            // index. The two terms keep wave within 0.5 ± 0.5.
            float wave = 0.5f + 0.27f * SineTable.sine[(int) (325.9493f * (sweepA + offsetA)) & 2047];
            wave += 0.23f * SineTable.sine[(int) (325.9493f * (sweepB + offsetB)) & 2047];
            if (breathE > 0f) {
                // Points nearer the centre have a larger dec, so the standing wave dominates
                // there. At dist 1.7 and full breath, dec is about 0.61, giving 61% standing wave.
                float localBreath = decayF * breathE;
                float standing = 0.5f + 0.5f * SineTable.sine[(int) (325.9493f * (radial + offsetPeristalsis)) & 2047];
                wave = wave * (1f - localBreath) + standing * localBreath;
            }
            if (wave < 0f) wave = 0f; else if (wave > 1f) wave = 1f;
            wave *= a0[k];
            int b = k % HIGHLIGHT_EVERY;
            // These points are drawn only as highlights, and only when their alpha-scaled wave
            // exceeds 0.62; otherwise they are not drawn at all.
            if (b == 7) {
                if (wave > 0.62f) {
                    highlightPts[highlightCount++] = xs[k];
                    highlightPts[highlightCount++] = ys[k];
                }
            } else {
                int bi = (int) (wave * BUCKETS);
                if (bi >= BUCKETS) bi = BUCKETS - 1;
                // Inner points join the accent set only while bright exceeds 0.01; otherwise they
                // are drawn grey with the rest.
                if (wantHighlights && inner[k]) {
                    brightPts[bi][brightN[bi]++] = xs[k];
                    brightPts[bi][brightN[bi]++] = ys[k];
                } else {
                    dimPts[bi][dimN[bi]++] = xs[k];
                    dimPts[bi][dimN[bi]++] = ys[k];
                }
            }
        }

        // When fully unavailable (presence 1), every alpha is scaled to 40%.
        double dimBoost = 1.0 - presence * 0.6;
        // An opaque colour whose channels blend from the grey 0xAEB4C2 at bright 0 to 0xD9DEE3 at
        // bright 1; at bright 0 the inner points match the dim ones.
        int accentColor = (-0x1000000 | (mixChannel(bright, 16) | mixChannel(bright, 8) | mixChannel(bright, 0)));

        for (int b = 0; b < BUCKETS; b++) {
            float bt = (b + 1f) / BUCKETS;
            paint.setStrokeWidth((0.16f + 0.62f * bt) * spacing);
            // bt runs from 0.125 to 1, giving strokes from about 0.24 to 0.78 spacing and alphas
            // from about 93 to 255 at full dimBoost.
            int dimAlpha = (int) ((185 * bt + 70) * dimBoost);
            paint.setColor(0xFFAEB4C2); paint.setAlpha(dimAlpha);
            if (dimN[b] > 0) canvas.drawPoints(dimPts[b], 0, dimN[b], paint);
            // setColor also sets alpha from the colour's top byte, so setAlpha must come after it.
            paint.setColor(accentColor); paint.setAlpha(dimAlpha);
            if (brightN[b] > 0) canvas.drawPoints(brightPts[b], 0, brightN[b], paint);
        }

        // bloom halo on the brightest buckets only, shifted up and to the left.
        canvas.save();
        canvas.translate(-0.11f * spacing, -0.13f * spacing);
        paint.setColor(0xFFFFFFFF);
        // Buckets 5 to 7 are redrawn in white at about a third of their stroke width, with alpha
        // 150 scaled by dimBoost.
        for (int b = BUCKETS - 3; b < BUCKETS; b++) {
            paint.setStrokeWidth(((b + 1f) * 0.62f / BUCKETS + 0.16f) * spacing * 0.34f);
            paint.setAlpha((int) (150 * dimBoost));
            if (dimN[b] > 0) canvas.drawPoints(dimPts[b], 0, dimN[b], paint);
            if (brightN[b] > 0) canvas.drawPoints(brightPts[b], 0, brightN[b], paint);
        }
        canvas.restore();

        if (highlightCount > 0) {
            paint.setColor(0xFFFF5A5F);
            paint.setAlpha((int) (230 * dimBoost));
            paint.setStrokeWidth(spacing * 0.50f);
            canvas.drawPoints(highlightPts, 0, highlightCount, paint);
        }

    }

    /**
     * Returns smoothstep of the seconds since since over the fade length, so 0.75 s into a 1.5 s
     * fade gives 0.5; with animating false it returns 1, the finished state.
     */
    public static double elapsedTime(long since, long now, double seconds, boolean animating) {
        return animating ? Easing.smoothstep((now - since) / (seconds * 1_000_000_000d)) : 1.0;
    }
    /** One colour channel blended from the resting grey toward the accent by t. */
    public static final int mixChannel(double t, int shift) {
        // At t 0.5 and shift 16, the channel is 174 + 0.5·(217 − 174) = 195.5, which is truncated
        // to 195 and shifted back into place.
        int from = (0xFFAEB4C2 >> shift) & 0xFF, to = (0xFFD9DEE3 >> shift) & 0xFF;
        return ((int) (from + t * (to - from))) << shift;
    }
}
