/*
 * Predicate that SessionHandler's getFirstOf and getAll use to select sessions.
 */
package de.taldania.spgtm.server;

public interface SessionMatcher<S extends Session> {

	boolean match(S session);
}
