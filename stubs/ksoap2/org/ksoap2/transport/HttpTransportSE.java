/*
 * Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (no registry reached here serves
 * ksoap2): POSTs a SOAP 1.1 envelope over HTTP and parses the reply. Written for this project.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

    private final String url;
    /** Kept for the app's setting; this stand-in keeps no request or reply dumps. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Sends the envelope's request and puts the reply's Body child into envelope.bodyIn. A SOAP
     * fault throws with the fault's text; any other HTTP error throws with its status.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = envelope.toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            Element body = reply.length == 0 ? null : findBody(reply);
            Element child = body == null ? null : firstElement(body, null);
            if (child != null && "Fault".equals(child.getLocalName())) {
                Element faultString = firstElement(child, "faultstring");
                throw new IOException(faultString != null ? faultString.getTextContent() : child.getTextContent());
            }
            if (code >= 400) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            envelope.bodyIn = child == null ? null : toSoapObject(child);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static Element findBody(byte[] reply) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
        }
        return firstElement(doc.getDocumentElement(), "Body");
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Each child is kept only as its text, so nested elements flatten to one string, where
            // ksoap2 keeps them as nested SoapObjects or SoapPrimitives.
            if (n instanceof Element) object.addProperty(n.getLocalName(), n.getTextContent());
        }
        return object;
    }

    /** The first child element, of that local name when one is given. */
    private static Element firstElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }
}
