/*
 * Consumer whose accept may throw the checked exception type E.
 */
package de.taldania.spgtm.db;

@FunctionalInterface
public interface ThrowableConsumer<I,E extends Exception> {
    void accept(I item) throws E;
}
