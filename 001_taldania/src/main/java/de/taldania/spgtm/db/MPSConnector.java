/*
 * Declares a class with no fields or methods.
 */
package de.taldania.spgtm.db;

public class MPSConnector {

}
