/*
 * Stand-in for the ksoap2-android SOAP client, which no registry here serves: POSTs the request
 * envelope with its SOAPAction and any extra headers, and reads the response into the envelope.
 * The system property ksoap2.endpoint (for example http://127.0.0.1:8088) points every address at
 * that server, keeping the original host and path in the path: https://HOST/PATH is called as
 * http://127.0.0.1:8088/HOST/PATH. Without it the address is called as given.
 */
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private static final int TIMEOUT = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        String endpoint = System.getProperty("ksoap2.endpoint");
        this.url = endpoint == null ? url : endpoint + "/" + url.replaceFirst("^[a-z]+://", "");
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, Collections.emptyList());
    }

    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
        byte[] request = soapEnvelope.writeRequest().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        for (HeaderProperty header : headers) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }

        // A SOAP fault comes with status 500 and is read from the error stream; any other status
        // that is not 200 is an HTTP error.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            connection.disconnect();
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        try (InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            soapEnvelope.readResponse(document.getDocumentElement());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        } finally {
            connection.disconnect();
        }
    }
}
