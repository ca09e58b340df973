/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.api;

/**
 * A data item of a COBOL program, seen as the bytes of its storage.
 */
public interface IDatatype {

    /** A copy of the item's bytes. */
    byte[] toByteArray();

    /** Writes the bytes into the item's storage, at most its length. */
    void fromByteArray(byte[] bytes);

    /** The item's bytes as text, ISO-8859-1. */
    String toText();
}
