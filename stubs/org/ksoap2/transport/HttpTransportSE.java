/*
 * Stand-in for the SOAP library's HTTP transport (ksoap2-android's HttpTransportSE, which the app's
 * WebServiceClient calls). HttpTransportSE(url); call(soapAction, envelope)
 * POSTs the envelope's request with the SOAPAction header and lets the envelope parse the reply.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** Sends the envelope's request to the url; the reply (or SOAP Fault) is left in the envelope. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            try (OutputStream out = connection.getOutputStream()) {
                envelope.write(out);
            }
            int status = connection.getResponseCode();
            // a SOAP Fault comes with status 500 and is read like any reply
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // Any other status gives a plain IOException here, where ksoap2 throws
                // HttpResponseException, which carries the status code.
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try (InputStream body = in) {
                envelope.read(body);
            }
        } finally {
            connection.disconnect();
        }
    }
}
