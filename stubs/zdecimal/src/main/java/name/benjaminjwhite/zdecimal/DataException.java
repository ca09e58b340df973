/*
 * Stand-in for the packed-decimal library name.benjaminjwhite.zdecimal, which no package registry
 * serves. Only the members that the server calls; see README "Stand-ins".
 */
package name.benjaminjwhite.zdecimal;

/**
 * A packed-decimal field holds a digit or sign that is not valid.
 */
public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
