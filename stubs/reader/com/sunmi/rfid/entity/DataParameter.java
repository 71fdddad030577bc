/*
 * Stand-in for the handheld's RFID reader (a device that cannot be had here): the values that
 * come with a reader callback, strings by key (tag_epc, tag_rssi).
 */
package com.sunmi.rfid.entity;

import java.util.HashMap;
import java.util.Map;

public class DataParameter {
    private final Map<String, String> values = new HashMap<>();

    public String getString(String key) {
        return values.get(key);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
