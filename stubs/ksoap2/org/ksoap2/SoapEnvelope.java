/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope (no registry reached here serves ksoap2): a small
 * working SOAP 1.1 envelope with only the members the app calls. Written for this project.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The request, written into the Body. */
    public Object bodyOut;
    /** The single child of the reply's Body. */
    public Object bodyIn;

    /** Only SOAP 1.1 (VER11) is written, whatever the version. */
    public SoapEnvelope(int version) {
    }

    /** The request as a SOAP 1.1 envelope: each property a child element in the request's namespace. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
        SoapObject request = (SoapObject) bodyOut;
        sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"")
                .append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            sb.append("<n0:").append(name).append('>')
                    .append(escape(value == null ? "" : value.toString()))
                    .append("</n0:").append(name).append('>');
        }
        sb.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
