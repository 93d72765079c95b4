/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: an extra HTTP
 * header sent with a call.
 */
package org.ksoap2;

public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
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
