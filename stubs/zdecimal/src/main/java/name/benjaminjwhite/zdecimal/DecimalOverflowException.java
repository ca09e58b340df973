/*
 * Stand-in for the packed-decimal library name.benjaminjwhite.zdecimal, which no package registry
 * serves. Only the members that the server calls; see README "Stand-ins".
 */
package name.benjaminjwhite.zdecimal;

/**
 * A number has more digits than the packed-decimal field holds.
 */
public class DecimalOverflowException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecimalOverflowException(String message) {
        super(message);
    }
}
