/*
 * Immutable totals holding three counts and a lastRead string, with value equality and hashing
 * over all four fields. It prints as Totals(...).
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

public final class SiteTotals {
	public final int sites;
	public final int honours;
	public final int declines;
	public final String lastRead;

	public SiteTotals(final int sites, final int honours, final int declines, final String lastRead) {
		this.sites = sites;
		this.honours = honours;
		this.declines = declines;
		this.lastRead = lastRead;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SiteTotals)) {
			return false;
		}
		final SiteTotals that = (SiteTotals) o;
		if (this.sites != that.sites) {
			return false;
		}
		if (this.honours != that.honours) {
			return false;
		}
		if (this.declines != that.declines) {
			return false;
		}
		if (!Intrinsics.areEqual(this.lastRead, that.lastRead)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		final int result = Integer.hashCode(this.sites);
		// The hash is ((sites*31 + honours)*31 + declines)*31 + the hash of lastRead. For example,
		// sites=1, honours=2 and declines=3 give ((31+2)*31+3)*31 = 31806, plus lastRead's hash.
		return this.lastRead.hashCode() + (Integer.hashCode(this.declines) + (Integer.hashCode(this.honours) + result * 31) * 31) * 31;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder("Totals(sites=");
		sb.append(this.sites);
		sb.append(", honours=");
		sb.append(this.honours);
		sb.append(", declines=");
		sb.append(this.declines);
		sb.append(", lastRead=");
		sb.append(this.lastRead);
		sb.append(')');
		return sb.toString();
	}
}
