package adblock;

import android.animation.ValueAnimator;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

/** Spins a ConnectButton up from its start angle over 700 ms, then keeps it turning at constant speed. */
public final class WaveAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final long startTime;
    public final ConnectButton target;
    public final float startValue;

    public WaveAnimationListener(long startTime, ConnectButton target, float startValue) {
        this.startTime = startTime;
        this.target = target;
        this.startValue = startValue;
    }



    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        Intrinsics.checkNotNullParameter(it, "it");
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // A start time in the future counts as zero elapsed.
        if (elapsed < 0) elapsed = 0;
        float acceleration = 0.13846155f;
        float decelerateStart = 700.0f;
        float t = elapsed;
        // accelerate up to full speed, then keep turning at that speed.
        float rotation = t < decelerateStart ? (acceleration * t * t) / (2.0f * decelerateStart) : (t - 350.0f) * acceleration;
        target.rotation = startValue + rotation;
        long j = elapsed >= 0 ? elapsed : 0L;
        float f = ((float) j) / 700L;
        if (f > 1.0f) f = 1.0f;
        // Speed ramps linearly to acceleration per millisecond at 700 ms, matching the slope of
        // rotation.
        target.spinSpeed = acceleration * f;
        target.invalidate();
    }
}
