/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: writes the SOAP 1.1
 * request envelope and reads the response envelope. getResponse() gives the operation's result:
 * an element with child elements as a SoapObject, one with text as a SoapPrimitive, an empty one
 * as an empty SoapObject; a SOAP fault throws.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.Base64;

/**
 * Builds the SOAP 1.1 request as one string in writeRequest and turns a parsed response document
 * into bodyIn in readResponse, which getResponse then unwraps to the first child of the response
 * element; the transport calls them in that order.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Writes the properties in the operation's namespace, as an ASMX service expects. */
    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public Object getResponse() throws IOException {
        // A fault is held and thrown here as a plain IOException, whereas ksoap2 holds and throws
        // its own SoapFault, a subclass of IOException.
        if (bodyIn instanceof IOException) {
            throw (IOException) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    /** The whole request document. */
    public String writeRequest() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header /><v:Body>");
        writeElement(xml, request.getName(), request, dotNet ? request.getNamespace() : null);
        return xml.append("</v:Body></v:Envelope>").toString();
    }

    private void writeElement(StringBuilder xml, String name, Object value, String namespace) {
        xml.append('<').append(name);
        if (namespace != null) {
            xml.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        if (value == null) {
            xml.append(" i:nil=\"true\" />");
            return;
        }
        xml.append('>');
        if (value instanceof SoapObject) {
            for (PropertyInfo info : ((SoapObject) value).properties) {
                writeElement(xml, info.getName(), info.getValue(), null);
            }
        } else if (value instanceof byte[]) {
            if (!base64) {
                throw new RuntimeException("Cannot serialize: " + name);
            }
            xml.append(Base64.getEncoder().encodeToString((byte[]) value));
        } else {
            xml.append(escape(value.toString()));
        }
        xml.append("</").append(name).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads the Body of a response document: its fault, or its response element. */
    public void readResponse(Element envelope) {
        Element body = firstChild(envelope);
        while (body != null && !"Body".equals(body.getLocalName())) {
            body = nextSibling(body);
        }
        Element response = body == null ? null : firstChild(body);
        if (response != null && "Fault".equals(response.getLocalName())) {
            bodyIn = new IOException("SOAP fault: " + response.getTextContent().trim());
        } else {
            bodyIn = response == null ? null : read(response);
        }
    }

    private static Object read(Element element) {
        Element child = firstChild(element);
        String text = element.getTextContent();
        if (child == null && !text.isEmpty()) {
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), text);
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = nextSibling(child)) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static Element firstChild(Node node) {
        Node child = node.getFirstChild();
        return child == null || child instanceof Element ? (Element) child : nextSibling(child);
    }

    private static Element nextSibling(Node node) {
        Node next = node.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }
}
