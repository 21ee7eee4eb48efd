/*
 * Immutable record of a host, an onRecord flag and four strings, with equality, hashing and
 * printing over all six fields.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

public final class Site {

	public final String host;
	public final boolean onRecord;
	public final String says;
	public final String sentence;

	public final String lastRead;

	public final String seen;

	public Site(final String host, final boolean onRecord, final String says, final String sentence, final String lastRead, final String seen) {
		// A null for host or any of the four string fields throws here. That is what lets hashCode
		// call hashCode on each of them without null checks.
		Intrinsics.checkNotNullParameter(host, "host");
		Intrinsics.checkNotNullParameter(says, "says");
		Intrinsics.checkNotNullParameter(sentence, "sentence");
		Intrinsics.checkNotNullParameter(lastRead, "lastRead");
		Intrinsics.checkNotNullParameter(seen, "seen");
		this.host = host;
		this.onRecord = onRecord;
		this.says = says;
		this.sentence = sentence;
		this.lastRead = lastRead;
		this.seen = seen;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Site)) {
			return false;
		}
		final Site that = (Site) o;
		if (!Intrinsics.areEqual(this.host, that.host)) {
			return false;
		}
		if (this.onRecord != that.onRecord) {
			return false;
		}
		if (!Intrinsics.areEqual(this.says, that.says)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.sentence, that.sentence)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.lastRead, that.lastRead)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.seen, that.seen)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// The hash is built in field order. Host and onRecord are combined inline with multiplier
		// 31. says, sentence and lastRead are folded in through HashUtil.combineHash with 31, and
		// seen's hash is added last.
		final int result = this.host.hashCode() * 31;
		final int withRecord = (Boolean.hashCode(this.onRecord) + result) * 31;
		return this.seen.hashCode() + HashUtil.combineHash(this.lastRead, HashUtil.combineHash(this.sentence, HashUtil.combineHash(this.says, withRecord, 31), 31), 31);
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder("Site(host=");
		sb.append(this.host);
		sb.append(", onRecord=");
		sb.append(this.onRecord);
		sb.append(", says=");
		sb.append(this.says);
		sb.append(", sentence=");
		sb.append(this.sentence);
		sb.append(", lastRead=");
		sb.append(this.lastRead);
		sb.append(", seen=");
		sb.append(this.seen);
		sb.append(')');
		return sb.toString();
	}
}
