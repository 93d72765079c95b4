/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: once registered on
 * an envelope, byte arrays in the request are written as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
