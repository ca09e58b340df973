/*
 * Supported database kinds; initDB maps DB2 and Oracle to their own connectors and every other
 * value to PostgreSQL.
 */
package de.taldania.spgtm.admin;

public enum DBType {
    DB2, Oracle, PostgreSQL
}
