/*
 * Holds one check as an immutable value of four strings and a CheckLevel. Equality compares the
 * strings with null-tolerant Intrinsics.areEqual and the level by identity, and the hash and text
 * form cover the same five fields.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

/** One check: a maxim, what it means, its level, the right it rests on and the evidence. */
public final class Check {
    public final String maxim, meaning, right, evidence;
    public final CheckLevel level;

    public Check(String maxim, String meaning, CheckLevel level, String right, String evidence) {
        this.maxim = maxim;
        this.meaning = meaning;
        this.level = level;
        this.right = right;
        this.evidence = evidence;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Check)) return false;
        Check other = (Check) o;
        if (!Intrinsics.areEqual(maxim, other.maxim)) return false;
        if (!Intrinsics.areEqual(meaning, other.meaning)) return false;
        if (level != other.level) return false;
        if (!Intrinsics.areEqual(right, other.right)) return false;
        if (!Intrinsics.areEqual(evidence, other.evidence)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order as ((((maxim·31 + meaning)·31 + level)·31 +
        // right)·31 + evidence). The enum's hashCode is identity-based, so results can differ
        // between runs, though they stay consistent with equals within one run.
        int result = maxim.hashCode() * 31;
        result = HashUtil.combineHash(meaning, result, 31);
        result = (level.hashCode() + result) * 31;
        result = HashUtil.combineHash(right, result, 31);
        return evidence.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Check(maxim=" + maxim + ", meaning=" + meaning + ", level=" + level + ", right=" + right + ", evidence=" + evidence + ")";
    }
}
