/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: an element with
 * named child properties, in order. A request is built from one; a response element with child
 * elements, or with none at all, is read back as one.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (info.getName().equals(name)) {
                return info.getValue();
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    /** "anyType{}" for an empty element, else "anyType{name=value; ...}". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("anyType{");
        for (PropertyInfo info : properties) {
            text.append(info.getName()).append('=').append(info.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
