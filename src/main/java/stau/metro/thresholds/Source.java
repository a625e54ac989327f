/*
 * Tells whether a limit came from catalog reference values or profile custom values.
 */
package stau.metro.thresholds;

public enum Source {
    REFERENCE, PROFILE
}
