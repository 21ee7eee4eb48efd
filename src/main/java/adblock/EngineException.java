/*
 * Checked exception that carries only a message, with no cause.
 */
package adblock;

public final class EngineException extends Exception {
	public EngineException(final String s) {
		super(s);
	}
}
