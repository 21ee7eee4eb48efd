package adblock;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.evvatro.vpn.MainActivity;
import kotlin.ranges.RangesKt;

/**
 * Draws two rings that grow from the inner radius out to the view's edge.
 * The second ring starts later, and each fades as it grows:
 * amp = 1 − phase, alpha 200·amp².
 */
public final class RingView extends View {

    /** Ring phase entry lag — ring i's clock reads (progress − STOP) / (1 − STOP). */
    public static final float[] STOPS = {0.00f, 0.22f};

    public final Paint paint;

    /**
     * Animation progress. -1 idles, ≥ 0 draws the rings.
     */
    public float progress = -1f;

    /**
     * The radius the rings start from.
     */
    public float inner;

    public ValueAnimator animator;

    public RingView(MainActivity ctx) {
        super(ctx);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        // The amplitude sets alpha at draw time, so one opaque colour serves every ring.
        p.setColor(0xFFD9DEE3);
        this.paint = p;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancel so the animator stops updating a detached view; resetting progress keeps a
        // reattached view blank until restarted.
        ValueAnimator a = animator;
        if (a != null) a.cancel();
        progress = -1f;
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Idle until an animation sets progress to zero or above, so nothing is drawn before the
        // first start.
        if (progress < 0f) return;
        float maxR = Math.min(getWidth(), getHeight()) / 2f;

        for (int ring = 0; ring < 2; ring++) {
            // Example: progress 0.61 on ring 1 gives raw (0.61 − 0.22) / 0.78 = 0.5, alpha 0.25 ·
            // 200 = 50, and radius inner + 0.75 · (maxR − inner).
            float raw = (progress - STOPS[ring]) / (1f - STOPS[ring]);
            // Ring 1 stays hidden until progress reaches 0.22, which gives the staggered second
            // ring.
            if (raw < 0f) continue;
            float ramp = RangesKt.coerceAtMost(raw, 1f);
            float amp = 1f - RangesKt.coerceAtMost(ramp, 1f);                             // 1→0 decay
            // The stroke thins as the ring grows and scales with the inner radius.
            paint.setStrokeWidth(inner * 0.035f * (1f - 0.6f * ramp));
            paint.setAlpha((int) (amp * amp * 200f));
            float outW = inner + (maxR - inner) * (1f - amp * amp);                       // inner radius → edge
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, outW, paint);
        }
    }

    public float getInner() {
        return inner;
    }

    public void setInner(float v) {
        inner = v;
    }
}
