package adblock;

import android.animation.ValueAnimator;

/**
 * Spins a ConnectButton down to rest on a whole turn when it leaves CONNECTING or ON. The animator
 * runs linearly from 0 to 1; the rotation follows start + distance · h(t), a cubic Hermite curve
 * with h(0) = 0, h(1) = 1, starting slope startSlope (the old speed rescaled by duration over
 * distance, so the spin goes on without a jump) and slope 0 at the end, so it settles softly.
 */
public final class FadeUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final ConnectButton target;
    public final float startRotation;
    public final float distance;
    public final float startSlope;

    public FadeUpdater(ConnectButton target, float startRotation, float distance, float startSlope) {
        this.target = target;
        this.startRotation = startRotation;
        this.distance = distance;
        this.startSlope = startSlope;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float t = animation.getAnimatedFraction();
        if (t >= 1.0f) {
            // start + distance is a whole number of turns, which is the same as no rotation.
            target.rotation = 0.0f;
        } else {
            float m = startSlope;
            // h(t) = m·t + (3 − 2m)·t² + (m − 2)·t³
            float h = t * (m + t * ((3.0f - 2.0f * m) + t * (m - 2.0f)));
            target.rotation = startRotation + distance * h;
        }
        target.invalidate();
    }
}
