/*
 * Three alert levels, declared in the order NOTHING, START, WARN.
 */
package adblock;

public enum AlertLevel {
    NOTHING,
    START,
    WARN,
}
