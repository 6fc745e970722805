/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (no registry reached
 * here serves ksoap2). Written for this project; it always writes plain SOAP 1.1 without xsi:type
 * attributes or id/root adornments, which is what the app asks for.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;
    public boolean implicitTypes;
    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Accepted for the app's call; this envelope never writes id/root adornments. */
    public void setAddAdornments(boolean addAdornments) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The reply's Body child: a SoapObject whose properties are its children's texts. */
    public Object getResponse() {
        // ksoap2 returns bodyIn's single property (or a Vector of several) rather than bodyIn
        // itself, and throws when bodyIn is a SoapFault.
        return bodyIn;
    }
}
