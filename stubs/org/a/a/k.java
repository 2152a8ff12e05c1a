/*
 * Stand-in for the SOAP library's primitive value (ksoap2-android's SoapPrimitive, here under the
 * obfuscated name org.a.a.k the app's WebServiceClient casts replies to). Holds the text of a
 * reply element that has no child elements; toString gives that text.
 */
package org.a.a;

public class k {

    private final String text;

    k(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
