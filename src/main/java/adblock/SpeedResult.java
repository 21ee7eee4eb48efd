/*
 * Holds one speed measurement: a delay in milliseconds, a rate in Mbit/s and an onward flag. It is
 * an immutable value with field-based equality.
 */
package adblock;

public final class SpeedResult {
    public final long delayMs;
    public final double mbit;
    public final boolean onward;

    /**
     * Arguments come in the order delayMs, mbit, onward.
     */
    public SpeedResult(long delayMs, double mbit, boolean onward) {
        this.delayMs = delayMs;
        this.mbit = mbit;
        this.onward = onward;
    }

    /** The rate in Mbit/s, as the speed text shows it. */
    public final double getRate() {
        return mbit;
    }

    /** The delay in milliseconds, as the speed text shows it. */
    public final long getTime() {
        return delayMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpeedResult)) {
            return false;
        }
        SpeedResult speedResult = (SpeedResult) obj;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0. This keeps equals
        // consistent with the Double.hashCode used in hashCode.
        if (this.delayMs != speedResult.delayMs || Double.compare(this.mbit, speedResult.mbit) != 0 || this.onward != speedResult.onward) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.onward) + ((Double.hashCode(this.mbit) + (Long.hashCode(this.delayMs) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // toString labels the class Figure.
        return "Figure(delayMs=" + this.delayMs + ", mbit=" + this.mbit + ", onward=" + this.onward + ")";
    }
}
