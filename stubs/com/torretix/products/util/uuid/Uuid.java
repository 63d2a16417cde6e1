/*
 * STUB: stands in for the unique-id library the gateway was built with, which is not served
 * by any public registry. Ids have the form HEX:HEX:HEX (e.g. b9a7d888:101111e8bce:-74bd):
 * a 32-bit number, a time and a signed 16-bit count. New ones are made from java.rmi.server.UID,
 * with the first part written unsigned; an id that was read is written back as it was read.
 */
package com.torretix.products.util.uuid;

import java.rmi.server.UID;

public class Uuid {
    private String id;

    /**
     * Makes a new id, unique on this host.
     */
    public Uuid() {
        String[] parts = new UID().toString().split(":");
        id = Integer.toHexString(Integer.parseInt(parts[0], 16)) + ":" + parts[1] + ":" + parts[2];
    }

    private Uuid(String id) {
        String[] parts = id.split(":", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not an id: " + id);
        }
        long unique = Long.parseLong(parts[0], 16);
        if (unique < Integer.MIN_VALUE || unique > 0xffffffffL) {
            throw new IllegalArgumentException("Not an id: " + id);
        }
        Long.parseLong(parts[1], 16);
        Short.parseShort(parts[2], 16);
        this.id = id;
    }

    /**
     * Reads an id of the form above; anything else throws IllegalArgumentException.
     */
    public static Uuid fromString(String id) {
        return new Uuid(id);
    }

    public String toString() {
        return id;
    }

    public boolean equals(Object obj) {
        return obj instanceof Uuid && id.equals(((Uuid)obj).id);
    }

    public int hashCode() {
        return id.hashCode();
    }
}
