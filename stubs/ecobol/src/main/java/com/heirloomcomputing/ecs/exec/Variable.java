/*
 * Stand-in for the COBOL runtime (com.heirloomcomputing.ecs), which no package registry serves.
 * Only the members that the server and its COBOL programs call; see README "Stand-ins".
 */
package com.heirloomcomputing.ecs.exec;

import com.heirloomcomputing.ecs.api.IDatatype;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A data item over a slice of a program's own storage: writes go through to that storage.
 */
public class Variable implements IDatatype {

    private final byte[] storage;
    private final int offset;
    private final int length;

    public Variable(byte[] storage) {
        this(storage, 0, storage.length);
    }

    public Variable(byte[] storage, int offset, int length) {
        this.storage = storage;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public byte[] toByteArray() {
        return Arrays.copyOfRange(storage, offset, offset + length);
    }

    @Override
    public void fromByteArray(byte[] bytes) {
        System.arraycopy(bytes, 0, storage, offset, Math.min(bytes.length, length));
    }

    @Override
    public String toText() {
        return new String(storage, offset, length, StandardCharsets.ISO_8859_1);
    }

    public byte[] getBytes() {
        return toByteArray();
    }
}
