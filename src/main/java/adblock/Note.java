/*
 * Immutable value pairing a long at with a text string, with equality, hashing and printing over
 * both fields.
 */
package adblock;

import kotlin.jvm.internal.Intrinsics;

public final class Note {

	public final long at;
	public final String text;

	public Note(final long at, final String text) {
		this.at = at;
		this.text = text;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Note)) {
			return false;
		}
		final Note that = (Note) o;
		if (this.at != that.at) {
			return false;
		}
		if (!Intrinsics.areEqual(this.text, that.text)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Combines text's hash with 31 times at's hash, so notes that are equal by equals hash
		// alike.
		return this.text.hashCode() + Long.hashCode(this.at) * 31;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder("Note(at=");
		sb.append(this.at);
		sb.append(", text=");
		sb.append(this.text);
		sb.append(')');
		return sb.toString();
	}
}
