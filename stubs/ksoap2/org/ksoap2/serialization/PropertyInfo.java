/*
 * Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (no registry reached here serves
 * ksoap2): one named request parameter. Written for this project.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    /**
     * ksoap2 makes name and value public fields; here they are package-private, read only by
     * SoapObject.
     */
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    /** Accepted for the app's call; every property is written in its request's namespace. */
    public void setNamespace(String namespace) {
    }

    /** Accepted for the app's call; values are written as their plain text, without xsi:type. */
    public void setType(Object type) {
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
