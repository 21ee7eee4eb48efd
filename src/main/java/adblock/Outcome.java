/*
 * Abstract base type with no members of its own, usable only by extending it.
 */
package adblock;

public abstract class Outcome {
}
