/*
 * Copies the animator's current float into the ConnectButton's glow, progress or pulse field,
 * chosen by mode, and redraws it on every frame.
 */
package adblock

import android.animation.ValueAnimator
import kotlin.math.cos

class BeadUpdateListener(internal val bead: ConnectButton, private val mode: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> {
                bead.glow = animation.animatedValue as Float
                bead.invalidate()
            }
            1 -> {
                bead.progress = animation.animatedValue as Float
                bead.invalidate()
            }
            else -> {
                val p = animation.animatedValue as Float
                // The raised cosine turns a linear p into a smooth swell, so pulse is 0 at p=0, 1
                // at p=0.5 and 0 again at p=1.
                val phase = 0.5 - cos(2.0 * Math.PI * p) * 0.5
                bead.pulse = phase.toFloat()
                bead.invalidate()
            }
        }
    }
}
