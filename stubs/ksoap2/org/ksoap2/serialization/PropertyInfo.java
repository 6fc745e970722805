/*
 * Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (no registry reached here serves
 * ksoap2): one named request parameter. Written for this project.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    String namespace;
    Object type;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
