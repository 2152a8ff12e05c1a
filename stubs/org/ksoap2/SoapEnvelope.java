/*
 * Stand-in for the SOAP library's envelope base (ksoap2-android's SoapEnvelope): the SOAP version
 * constant the app passes to SoapSerializationEnvelope, and the type HttpTransportSE.call takes.
 * write/read are for the transport, not for the app.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ksoap2's own envelope is concrete, with XmlSerializer and XmlPullParser instead of streams.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** Writes the request envelope. */
    public abstract void write(OutputStream out) throws IOException;

    /** Parses the reply envelope. */
    public abstract void read(InputStream in) throws IOException;
}
