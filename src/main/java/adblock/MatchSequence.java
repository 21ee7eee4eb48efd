/*
 * Wraps a regex Matcher and its input, exposing the current match's groups as a list and its span
 * as a range.
 */
package adblock;

import java.util.AbstractList;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class MatchSequence {
    public final Object matcher;
    public final Object input;
    public Object groups;

    public MatchSequence(byte[] bArr, byte[] bArr2, byte[] bArr3) {
        this.matcher = bArr;
        this.input = bArr2;
        this.groups = bArr3;
    }

    public MatchSequence(Matcher matcher, CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "input");
        this.matcher = matcher;
        this.input = charSequence;
    }

    public List getGroups() {
        if (this.groups == null) {
            // Built once and cached. The list reads the matcher live, returns "" for unmatched
            // groups and includes group 0, so a pattern with two groups gives size 3.
            this.groups = new AbstractList<String>() { public String get(int i) { String g = ((Matcher) matcher).group(i); return g != null ? g : ""; } public int size() { return ((Matcher) matcher).groupCount() + 1; } };
        }
        List groupValues = (List) this.groups;
        Intrinsics.checkNotNull(groupValues);
        return groupValues;
    }

    public IntRange getRange() {
        Matcher matcher = (Matcher) this.matcher;
        // end is exclusive, so an until range covers exactly the matched text.
        return RangesKt.until(matcher.start(), matcher.end());
    }
}
