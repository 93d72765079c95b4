/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: only the members
 * that the app calls. The SOAP envelope: its version and the request body to send.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public final int version;
    /** The request object written into the Body. */
    public Object bodyOut;
    /** The response object read from the Body. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
