/*
 * Four levels a Check carries; Check compares them by identity.
 */
package adblock;

public enum CheckLevel { MAY, ASK, CLEAR, UNTESTED }
