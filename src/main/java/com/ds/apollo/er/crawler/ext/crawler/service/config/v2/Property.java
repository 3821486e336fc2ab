/*
 * A key-value pair used in endpoint configurations. The no-argument constructor leaves both fields
 * null so the setters can fill it field by field.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

public class Property {
    private String key;
    private String value;

    public Property() {
    }

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
