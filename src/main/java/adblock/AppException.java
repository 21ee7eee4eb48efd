/*
 * Checked exception type with no fields or message of its own.
 */
package adblock;

public final class AppException extends Exception {
}
