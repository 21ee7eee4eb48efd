package adblock;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Holds one of two unrelated shapes: three byte arrays, or a regex Matcher with its input.
 * getGroups and getRange only work on the Matcher shape.
 */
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
        v.Intrinsics.e(charSequence, "input");
        this.matcher = matcher;
        this.input = charSequence;
    }

    /**
     * The groups view is built on first use and the same object is returned afterwards.
     */
    public List getGroups() {
        if (this.groups == null) {
            this.groups = new z.d_2(this);
        }
        z.d_2 groupValues = (z.d_2) this.groups;
        v.Intrinsics.b(groupValues);
        return groupValues;
    }

    public w.c_2 getRange() {
        Matcher matcher = (Matcher) this.matcher;
        return I.b_2.C(matcher.start(), matcher.end());
    }
}
