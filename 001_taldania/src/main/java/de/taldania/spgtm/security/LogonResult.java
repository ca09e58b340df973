/*
 * Outcome of a successful login: plain success, or a password change required first.
 */
package de.taldania.spgtm.security;

public enum LogonResult {

    SUCCESS, CHG_PWD
}
