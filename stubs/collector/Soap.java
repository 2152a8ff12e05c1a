// Part of the stand-in for the collection company's back end (SOAP web service, Firebase tree,
// storage, Remote Config, auth accounts, push queue and operator console): reads SOAP 1.1 request
// bodies and writes ASMX-style replies.
package collector;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

final class Soap {

    static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** One call: the body element's local name and namespace, and its child elements' text by local name. */
    static final class Call {
        final String method;
        final String namespace;
        final Map<String, String> params = new LinkedHashMap<>();

        Call(String method, String namespace) {
            this.method = method;
            this.namespace = namespace;
        }
    }

    /** A reply element: either text or child elements (a complex result). */
    static final class El {
        final String name;
        final String text;
        final List<El> children = new ArrayList<>();

        El(String name, String text) {
            this.name = name;
            this.text = text;
        }

        /** Adds a text child and returns this element. */
        El add(String name, Object text) {
            children.add(new El(name, String.valueOf(text)));
            return this;
        }

        El add(El child) {
            children.add(child);
            return this;
        }
    }

    static Call parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = f.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // no console noise; fatal errors still throw
        Document doc = builder.parse(new ByteArrayInputStream(body));
        Element soapBody = firstChild(doc.getDocumentElement(), "Body");
        if (soapBody == null) throw new IllegalArgumentException("no soap:Body");
        Element op = firstChild(soapBody, null);
        if (op == null) throw new IllegalArgumentException("empty soap:Body");
        Call call = new Call(op.getLocalName(), op.getNamespaceURI());
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) call.params.put(n.getLocalName(), n.getTextContent());
        }
        return call;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    static String reply(String method, String namespace, El result) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NS)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
                .append("<soap:Body><").append(method).append("Response xmlns=\"").append(escape(namespace)).append("\">");
        write(result, b);
        return b.append("</").append(method).append("Response></soap:Body></soap:Envelope>").toString();
    }

    static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE_NS + "\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static void write(El e, StringBuilder b) {
        if (e.text == null && e.children.isEmpty()) {
            b.append('<').append(e.name).append("/>");
            return;
        }
        b.append('<').append(e.name).append('>');
        if (e.text != null) b.append(escape(e.text));
        for (El c : e.children) write(c, b);
        b.append("</").append(e.name).append('>');
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
