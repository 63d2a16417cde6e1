/*
 * STUB: stands in for the unique-id library the gateway was built with, which is not served
 * by any public registry. Ids have the form HEX:HEX:HEX (e.g. b9a7d888:101111e8bce:-74bd),
 * made from java.rmi.server.UID, which writes exactly that form.
 */
package com.torretix.products.util.uuid;

import java.rmi.server.UID;

public class Uuid {
    private int unique;
    private long time;
    private short count;

    /**
     * Makes a new id, unique on this host.
     */
    public Uuid() {
        this(new UID().toString());
    }

    private Uuid(String id) {
        String[] parts = id.split(":", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not an id: " + id);
        }
        unique = Integer.parseInt(parts[0], 16);
        time = Long.parseLong(parts[1], 16);
        count = Short.parseShort(parts[2], 16);
    }

    /**
     * Reads an id as toString() writes it; anything else throws IllegalArgumentException.
     */
    public static Uuid fromString(String id) {
        return new Uuid(id);
    }

    public String toString() {
        return Integer.toString(unique, 16) + ":" + Long.toString(time, 16) + ":" + Integer.toString(count, 16);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Uuid)) {
            return false;
        }
        Uuid other = (Uuid)obj;
        return unique == other.unique && time == other.time && count == other.count;
    }

    public int hashCode() {
        return unique ^ (int)time ^ (int)(time >>> 32) ^ count;
    }
}
