package com.torretix.products.gateway.admin;

import java.util.HashMap;

/**
 * Internally uses a HashMap keyed by int indexes and proxies some of HashMap's methods.
 */
public class NumberKeyedHashMap {
    private HashMap map = new HashMap();

    /**
     * Keys are boxed to Integer, so get(3) finds an entry put with 3.
     */
    public Object get(int index) {
        return map.get(new Integer(index));
    }

    public void put(int index, Object obj) {
        map.put(new Integer(index), obj);
    }

    public int size() {
        return map.size();
    }

}
