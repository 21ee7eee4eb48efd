package adblock;

import android.animation.ValueAnimator;
import android.os.SystemClock;

/**
 * Keeps a ConnectButton turning while ON. It takes over from the connecting spin without a jump:
 * it starts at the handed-over rotation and speed, speeds up as WaveAnimationListener does (full
 * speed after 700 ms from rest) and then turns at that speed for as long as the state holds. The
 * current speed is kept in spinSpeed, so the spin-down (FadeUpdater) can start from it.
 */
public final class RotationUpdater implements ValueAnimator.AnimatorUpdateListener {
    /** Full speed in degrees per millisecond, the same as the connecting spin. */
    static final float FULL_SPEED = 0.13846155f;
    /** Reaching full speed from rest takes this many milliseconds. */
    static final float RAMP_MS = 700.0f;

    public final long startTime;
    public final ConnectButton target;
    public final float startRotation;
    public final float startSpeed;

    public RotationUpdater(long startTime, ConnectButton target, float startRotation, float startSpeed) {
        this.startTime = startTime;
        this.target = target;
        this.startRotation = startRotation;
        this.startSpeed = startSpeed;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // A start time in the future counts as zero elapsed.
        double t = Math.max(0L, elapsed);
        double accel = FULL_SPEED / RAMP_MS;
        double v0 = Math.min(Math.max(startSpeed, 0.0f), FULL_SPEED);
        // Time left to reach full speed, then the distance covered: a ramp, then constant speed.
        double ramp = (FULL_SPEED - v0) / accel;
        double distance;
        double speed;
        if (t < ramp) {
            distance = v0 * t + accel * t * t / 2.0;
            speed = v0 + accel * t;
        } else {
            distance = v0 * ramp + accel * ramp * ramp / 2.0 + FULL_SPEED * (t - ramp);
            speed = FULL_SPEED;
        }
        // Folded into one turn, so a long ON period never loses float precision.
        target.rotation = (float) ((startRotation + distance) % 360.0);
        target.spinSpeed = (float) speed;
        target.invalidate();
    }
}
