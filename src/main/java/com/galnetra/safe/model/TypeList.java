package com.galnetra.safe.model;

/** A qualification category: Key is sent to the server, Value is the name shown. */
public class TypeList {

    private String key;
    private String value;

    /**
     * Both are kept exactly as received, with no trimming or checks.
     */
    public TypeList(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
