/*
 * Redraws views on each animation frame: kind 0 feeds a ring its animated progress, and any other
 * kind redraws a wave view.
 */
package adblock

import android.animation.ValueAnimator
import android.view.View

class ViewAnimationListener(val view: View, val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(va: ValueAnimator) {
        when (kind) {
            // On the last frame, progress is set to -1 instead of the final animated value.
            0 -> { val ring = view as RingView; ring.progress = (va.animatedValue as Float); if (va.animatedFraction >= 1f) ring.progress = -1f; ring.invalidate() }
            // Throttled waves skip frames that come sooner than 1.6 frame intervals
            else -> { val wave = view as WaveView; if (!wave.performanceDegraded || System.nanoTime() - wave.lastNanos >= wave.frameIntervalNanos * 16 / 10) wave.invalidate() }
        }
    }
}
