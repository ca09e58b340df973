/*
 * Stand-in for the packed-decimal library name.benjaminjwhite.zdecimal, which no package registry
 * serves. Only the members that the server calls; see README "Stand-ins".
 */
package name.benjaminjwhite.zdecimal;

/**
 * A packed-decimal number does not fit in a long.
 */
public class FixedPointDivideException extends Exception {

    private static final long serialVersionUID = 1L;

    public FixedPointDivideException(String message) {
        super(message);
    }
}
