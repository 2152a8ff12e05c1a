/*
 * Stand-in for the SOAP library's envelope (ksoap2-android's SoapSerializationEnvelope, which the
 * app's WebServiceClient calls). SoapSerializationEnvelope(VER11) is a SOAP 1.1 envelope;
 * dotNet selects the .NET (ASMX) style; setOutputSoapObject(obj) sets the request body; getResponse() gives the reply's result.
 * It writes the request as SOAP 1.1 XML and parses the reply into SoapObject / SoapPrimitive objects;
 * the transport HttpTransportSE moves the bytes (write/read below are for it, not for the app).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    /** .NET style: the body element declares its namespace as the default one, so its properties share it. */
    public boolean dotNet;

    private Object body;
    private Object result;
    private String fault;

    public SoapSerializationEnvelope(int version) {
        // This stub accepts only VER11 and throws on any other version, while ksoap2's envelope
        // also accepts SOAP 1.0 and 1.2.
        if (version != VER11) {
            throw new IllegalArgumentException("only SOAP 1.1 (110) is supported, not " + version);
        }
    }

    /** Sets the request body (a SoapObject). */
    public void setOutputSoapObject(Object body) {
        this.body = body;
    }

    /** The reply's result: a SoapObject when the result element has child elements, else a SoapPrimitive; a SOAP Fault throws. */
    public Object getResponse() throws IOException {
        if (fault != null) {
            // A fault is thrown here as a plain IOException carrying only the faultstring text,
            // whereas ksoap2 throws a SoapFault, an IOException subclass that also keeps the fault
            // code and detail.
            throw new IOException(fault);
        }
        return result;
    }

    /** Writes the request envelope (for the transport). */
    public void write(OutputStream out) throws IOException {
        SoapObject request = (SoapObject) body;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
        sb.append("<v:Header /><v:Body>");
        String tag = dotNet ? request.name() : "n0:" + request.name();
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.propertyName(i);
            Object value = request.getProperty(i);
            sb.append('<').append(name);
            if (value == null) {
                sb.append(" i:nil=\"true\" />");
                continue;
            }
            sb.append(" i:type=\"d:").append(xsdType(value)).append("\">")
                    .append(escape(value.toString())).append("</").append(name).append('>');
        }
        sb.append("</").append(tag).append("></v:Body></v:Envelope>");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Parses the reply envelope (for the transport). */
    public void read(InputStream in) throws IOException {
        result = null;
        fault = null;
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // not every parser knows the feature; a SOAP reply has no DOCTYPE anyway
            }
            doc = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException("unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element envelope = doc.getDocumentElement();
        if (!ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new IOException("not a SOAP 1.1 envelope: " + envelope.getTagName());
        }
        Element soapBody = null;
        for (Element e : children(envelope)) {
            if (ENV.equals(e.getNamespaceURI()) && "Body".equals(e.getLocalName())) {
                soapBody = e;
            }
        }
        if (soapBody == null || children(soapBody).isEmpty()) {
            throw new IOException("SOAP reply without a body element");
        }
        Element reply = children(soapBody).get(0);
        if (ENV.equals(reply.getNamespaceURI()) && "Fault".equals(reply.getLocalName())) {
            String text = "SOAP Fault";
            for (Element e : children(reply)) {
                if ("faultstring".equals(e.getLocalName())) {
                    text = e.getTextContent();
                }
            }
            fault = text;
            return;
        }
        List<Element> parts = children(reply);
        // Only the first child of the reply element is kept, so a reply with several result
        // elements loses the rest; ksoap2's getResponse returns a Vector of all of them when there
        // is more than one.
        result = parts.isEmpty() ? null : value(parts.get(0));
    }

    // an element with child elements is a SoapObject of its children; one with text is a SoapPrimitive; an empty one an empty SoapObject
    private static Object value(Element element) {
        String type = element.getAttributeNS(XSI, "type");
        String typeName = type.isEmpty() ? "anyType" : type.substring(type.indexOf(':') + 1);
        List<Element> kids = children(element);
        if (kids.isEmpty()) {
            String text = element.getTextContent();
            return text.trim().isEmpty() ? new SoapObject(XSD, typeName) : new SoapPrimitive(text);
        }
        SoapObject object = new SoapObject(XSD, typeName);
        for (Element kid : kids) {
            object.addProperty(kid.getLocalName(), value(kid));
        }
        return object;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String xsdType(Object value) {
        if (value instanceof String) return "string";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        throw new IllegalArgumentException("cannot write a property of type " + value.getClass().getName());
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
