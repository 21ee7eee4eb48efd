/*
 * Draws a round connect control: a bitmap mark that can spin, brighten and pulse, with a progress
 * arc around it. setState is the entry point. It cancels all running animators and starts new
 * ones, passing this view to their listeners. onDraw renders from state and the rotation, glow,
 * progress and pulse fields. When system animations are off, setState jumps straight to the end
 * values. Press feedback scales the whole view separately in onTouchEvent.
 */
package adblock;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import app.evvatro.vpn.MainActivity;
import app.evvatro.vpn.R;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectButton extends View {
    /**
     * Decoded once from psi_mark; logoBounds is its full source rectangle for drawBitmap. logoRect
     * and arcBounds are refilled on every draw rather than allocated.
     */
    public final Bitmap logo;
    public final Rect logoBounds;
    public final RectF logoRect;
    public final RectF arcBounds;
    public final Paint logoPaint;
    public final Paint ringPaint;
    // Private, so Kotlin callers' beadView.state = … goes through setState and its animations.
    private VpnState state;

    /**
     * rotation is in degrees and may pass 360. setState reduces it modulo 360 where it needs an
     * angle within one turn.
     */
    public float rotation;
    public float spinSpeed;
    /**
     * glow and progress run from 0 to 1. glow sets the logo alpha and progress sets the arc sweep.
     * pulse sets the ring alpha and, in ON, the logo scale.
     */
    public float glow;
    public float progress;
    public float pulse;
    public boolean held;

    public ValueAnimator spinAnimator;
    public ValueAnimator fadeAnimator;
    public ValueAnimator progressAnimator;
    public ValueAnimator pulseAnimator;

    public ConnectButton(MainActivity context) {
        super(context, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(-2498845);
        this.ringPaint = paint;
        Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), R.drawable.psi_mark);
        this.logo = decodeResource;
        this.logoBounds = new Rect(0, 0, decodeResource.getWidth(), decodeResource.getHeight());
        this.logoRect = new RectF();
        this.arcBounds = new RectF();
        this.logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.state = VpnState.OFF;
    }

    public final VpnState getState() {
        return this.state;
    }

    public final boolean getHeld() {
        return this.held;
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Cancels every animator, including the endlessly repeating ones, so none keeps running
        // after the view leaves the window.
        ValueAnimator valueAnimator = this.spinAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        ValueAnimator valueAnimator2 = this.fadeAnimator;
        if (valueAnimator2 != null) {
            valueAnimator2.cancel();
        }
        ValueAnimator valueAnimator3 = this.progressAnimator;
        if (valueAnimator3 != null) {
            valueAnimator3.cancel();
        }
        ValueAnimator valueAnimator4 = this.pulseAnimator;
        if (valueAnimator4 != null) {
            valueAnimator4.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // The logo radius is 86% of half the shorter side. For example, a 200 × 300 view gives min
        // 200 and radius 86, centred at (100, 150).
        float min = Math.min(getWidth(), getHeight());
        float f = (min / 2.0f) * 0.86f;
        float width = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        // Only in ON does the logo swell, with scale 1 + pulse × 0.012 × progress; pulse 1 and
        // full progress give 1.012. Alpha runs from 170 at glow 0 to 255 at glow 1.
        float f2 = this.state == VpnState.ON ? 1.0f + (this.pulse * 0.012f * this.progress) : 1.0f;
        this.logoRect.set(width - (f2 * f), height - (f2 * f), width + (f2 * f), height + (f2 * f));
        this.logoPaint.setAlpha((int) (170 + (85 * this.glow)));
        // The rotation is undone by restore, so the arc is drawn unrotated.
        canvas.save();
        canvas.rotate(this.rotation, width, height);
        canvas.drawBitmap(this.logo, this.logoBounds, this.logoRect, this.logoPaint);
        canvas.restore();
        // The arc is skipped while progress is near zero. Its stroke is 1.8% of min. Its alpha is
        // 110 + 110 × pulse, clamped to 0..255, so pulse 1 gives 220.
        if (this.progress > 0.002f) {
            this.ringPaint.setStrokeWidth(0.018f * min);
            this.ringPaint.setAlpha(kotlin.ranges.RangesKt.coerceIn((int) ((this.pulse * 110) + 110), 0, 255));
            // The arc sits 1.5 strokes outside the logo radius. With min 200, stroke 3.6 and
            // radius 86, that is 91.4. It starts at the top (-90°) and sweeps clockwise by
            // progress × 360°.
            float strokeWidth = f + (this.ringPaint.getStrokeWidth() * 1.5f);
            this.arcBounds.set(width - strokeWidth, height - strokeWidth, width + strokeWidth, height + strokeWidth);
            canvas.drawArc(this.arcBounds, -90.0f, this.progress * 360.0f, false, this.ringPaint);
        }
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Pressing shrinks the view to 94% in 110 ms, and release or cancel springs it back with
        // overshoot. This is skipped when animations are off. Returning super's result leaves
        // click handling to View.
        if (ValueAnimator.areAnimatorsEnabled()) {
            int actionMasked = event.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                animate().scaleX(0.94f).scaleY(0.94f).setDuration(110L).setInterpolator(new DecelerateInterpolator()).start();
            } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                animate().scaleX(1.0f).scaleY(1.0f).setDuration(420L).setInterpolator(new OvershootInterpolator(2.2f)).start();
            }
        }
        return super.onTouchEvent(event);
    }

    public final void setHeld(boolean z) {
        this.held = z;
    }

    public final void setState(VpnState value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Setting the same state again does nothing, so running animations are not restarted.
        if (this.state == value) {
            return;
        }
        this.state = value;
        // Target values: glow goes to 1 for CONNECTING or ON, and progress goes to 1 only for ON.
        // Both go to 0 otherwise.
        float f = (value == VpnState.CONNECTING || value == VpnState.ON) ? 1.0f : 0.0f;
        float f2 = value == VpnState.ON ? 1.0f : 0.0f;
        ValueAnimator valueAnimator = this.spinAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        ValueAnimator valueAnimator2 = this.fadeAnimator;
        if (valueAnimator2 != null) {
            valueAnimator2.cancel();
        }
        ValueAnimator valueAnimator3 = this.progressAnimator;
        if (valueAnimator3 != null) {
            valueAnimator3.cancel();
        }
        ValueAnimator valueAnimator4 = this.pulseAnimator;
        if (valueAnimator4 != null) {
            valueAnimator4.cancel();
        }
        // pulseAnimator is cleared because only ON creates a new one.
        this.pulseAnimator = null;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            this.rotation = 0.0f;
            this.glow = f;
            this.progress = f2;
            this.pulse = 1.0f;
        } else {
            ValueAnimator valueAnimator5 = null;
            // CONNECTING and ON each run a one-second linear ticker that repeats forever. Each is
            // seeded with the start time, this view and the current rotation; ON also gets the
            // current spinSpeed.
            if (value == VpnState.CONNECTING) {
                float f3 = this.rotation;
                ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
                ofFloat.setDuration(1000L);
                ofFloat.setRepeatCount(ValueAnimator.INFINITE);
                ofFloat.setInterpolator(new LinearInterpolator());
                ofFloat.addUpdateListener(new WaveAnimationListener(SystemClock.uptimeMillis(), this, f3));
                valueAnimator5 = ofFloat;
            } else if (value == VpnState.ON) {
                float f4 = this.rotation % 360.0f;
                float f5 = this.spinSpeed;
                ValueAnimator ofFloat2 = ValueAnimator.ofFloat(0.0f, 1.0f);
                ofFloat2.setDuration(1000L);
                ofFloat2.setRepeatCount(ValueAnimator.INFINITE);
                ofFloat2.setInterpolator(new LinearInterpolator());
                ofFloat2.addUpdateListener(new RotationUpdater(SystemClock.uptimeMillis(), this, f4, f5));
                valueAnimator5 = ofFloat2;
            } else {
                // Other states turn the mark forward to the next whole turn. f8 is the remaining
                // angle, plus a full turn when under 60°. Rotation 100 gives 260°, 330 gives 390°,
                // and -90 gives 90°. An exact whole turn starts no spin animator.
                float f6 = this.rotation;
                float f7 = f6 % 360.0f;
                if (f7 != 0.0f) {
                    float f8 = 360.0f - ((f7 + 360.0f) % 360.0f);
                    if (f8 < 60.0f) {
                        f8 += 360.0f;
                    }
                    // The duration grows with the angle but is capped at 2200 ms. f9 scales the
                    // old spinSpeed by duration over angle, then spinSpeed is zeroed.
                    long min = Math.min(2200L, (long) ((f8 * 1.5f) / 0.13846155f));
                    float f9 = this.spinSpeed * min / f8;
                    this.spinSpeed = 0.0f;
                    ValueAnimator ofFloat3 = ValueAnimator.ofFloat(0.0f, 1.0f);
                    ofFloat3.setDuration(min);
                    ofFloat3.setInterpolator(new LinearInterpolator());
                    ofFloat3.addUpdateListener(new FadeUpdater(this, f6, f8, f9));
                    valueAnimator5 = ofFloat3;
                }
            }
            this.spinAnimator = valueAnimator5;
            if (valueAnimator5 != null) {
                valueAnimator5.start();
            }
            // Glow fades over 520 ms from its current value. Progress takes 1100 ms when rising
            // and 420 ms when falling, decelerating.
            ValueAnimator ofFloat4 = ValueAnimator.ofFloat(this.glow, f);
            ofFloat4.setDuration(520L);
            ofFloat4.addUpdateListener(new BeadUpdateListener(this, 0));
            ofFloat4.start();
            this.fadeAnimator = ofFloat4;
            ValueAnimator ofFloat5 = ValueAnimator.ofFloat(this.progress, f2);
            ofFloat5.setDuration(f2 > this.progress ? 1100L : 420L);
            ofFloat5.setInterpolator(new DecelerateInterpolator(1.4f));
            ofFloat5.addUpdateListener(new BeadUpdateListener(this, 1));
            ofFloat5.start();
            this.progressAnimator = ofFloat5;
            // The 5200 ms pulse cycle repeats forever and runs only in ON.
            if (value == VpnState.ON) {
                ValueAnimator ofFloat6 = ValueAnimator.ofFloat(0.0f, 1.0f);
                ofFloat6.setDuration(5200L);
                ofFloat6.setRepeatCount(ValueAnimator.INFINITE);
                ofFloat6.setInterpolator(new LinearInterpolator());
                ofFloat6.addUpdateListener(new BeadUpdateListener(this, 2));
                ofFloat6.start();
                this.pulseAnimator = ofFloat6;
            }
        }
        // Redraws at once, so the new state shows even when no animator started.
        invalidate();
    }
}
