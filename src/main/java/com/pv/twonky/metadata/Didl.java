/*
 * Converts between DIDL-Lite text and the key/value store of Metadata. parse reads the text with a
 * namespace-aware DOM parser and takes the first child element of the root as the object. It
 * stores the object's attributes, then each child element's text and attributes, by key and by
 * occurrence index. toXml goes the other way from a snapshot of the values, writing only the KEYS
 * elements and the res elements, each with the attributes stored under its key. Both directions
 * share sKeyByElement and the same key scheme, so a res element and its attributes round-trip
 * through the "Resource" keys.
 */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.ObjectType;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads and writes DIDL-Lite with the metadata keys: an element is keyed by its name with the
 * first letter upper case ("title" is "Title"), an attribute by element@attribute; the object's own
 * attributes are "Object@id" etc. A few elements have keys of their own (see KEYS).
 */
class Didl {

    /**
     * Namespace URIs bound to the dc and upnp prefixes that KEYS and toXml use.
     */
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";

    /** Elements with keys of their own, and the elements written by toXml: key, prefix:element. */
    private static final String[][] KEYS = {
        { Metadata.TITLE, "dc:title" },
        { MediaObjectMetadata.CREATOR, "dc:creator" },
        { MediaObjectMetadata.DATE, "dc:date" },
        { Metadata.UPNP_CLASS, "upnp:class" },
        { MediaObjectMetadata.ARTIST, "upnp:artist" },
        { MediaObjectMetadata.ALBUM, "upnp:album" },
        { MediaObjectMetadata.GENRE, "upnp:genre" },
        { MediaObjectMetadata.ALBUM_ART_URI, "upnp:albumArtURI" },
        { MediaItemMetadata.TRACK_NUMBER, "upnp:originalTrackNumber" },
    };
    private static final String RES = "res";
    private static final String OBJECT = "Object";

    /**
     * Maps a local element name to its key; elements not listed here get the capitalised name from
     * keyOf.
     */
    private static final Map<String, String> sKeyByElement = new HashMap<String, String>();

    static {
        // Drops the prefix, so "dc:title" is stored as "title" and maps to TITLE; parse looks
        // elements up by local name.
        for (String[] key : KEYS) {
            sKeyByElement.put(key[1].substring(key[1].indexOf(':') + 1), key[0]);
        }
        // res has no entry in KEYS, because toXml writes it separately, but parse must still file
        // its text under the resource URI key.
        sKeyByElement.put(RES, MediaResource.RESOURCE_URI);
    }

    private Didl() {
    }

    /**
     * Puts the values of the first item or container of the DIDL-Lite into the metadata.
     *
     * @throws IllegalArgumentException if the text is not DIDL-Lite with an object
     */
    static void parse(String didl, Metadata target) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for getLocalName to return element names without their prefix; without it
            // localName falls back to the qualified node name.
            factory.setNamespaceAware(true);
            try {
                // Makes the parser reject any document with a DOCTYPE declaration, where the
                // parser knows this feature.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // not supported by this parser; external entities are refused below
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Answers every external entity with empty text, so parsing reads no external
            // resource.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Parsed from UTF-8 bytes so the encoding is fixed; any failure here, including a null
            // text, becomes the IllegalArgumentException below.
            root = builder.parse(new ByteArrayInputStream(didl.getBytes("UTF-8"))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid DIDL-Lite: " + didl, e);
        }
        // Only the first item or container counts; further objects in the same DIDL-Lite are
        // ignored.
        Element object = firstChildElement(root);
        if (object == null) {
            throw new IllegalArgumentException("No object in DIDL-Lite: " + didl);
        }
        putAttributes(object, OBJECT, 0, target);
        // Counts each key's occurrences so repeated elements get successive indexes: two res
        // elements are stored at Resource index 0 and 1, and each one's protocolInfo at
        // Resource@protocolInfo with the same index.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (Node n = object.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                String key = keyOf(localName(e));
                Integer count = counts.get(key);
                int index = count == null ? 0 : count;
                counts.put(key, index + 1);
                // The text is trimmed; an element holding child elements stores their concatenated
                // text.
                target.setValue(key, index, e.getTextContent().trim());
                putAttributes(e, key, index, target);
            }
        }
    }

    /** DIDL-Lite of one object from the values of its metadata. */
    static String toXml(Map<String, List<String>> values, ObjectType type) {
        String clazz = first(values, Metadata.UPNP_CLASS);
        // A container class or a DIRECTORY type gives a container element; anything else,
        // including a missing class, gives an item.
        String tag = (clazz != null && clazz.startsWith("object.container")) || type == ObjectType.DIRECTORY ? "container" : "item";
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"").append(DC)
                .append("\" xmlns:upnp=\"").append(UPNP).append("\"><").append(tag);
        // Object@ keys become the object element's own attributes, such as id.
        appendAttributes(sb, values, OBJECT, 0);
        sb.append('>');
        // Elements come out in KEYS order, one per non-null value; keys not in KEYS are not
        // written.
        for (String[] key : KEYS) {
            List<String> list = values.get(key[0]);
            if (list != null) {
                for (String value : list) {
                    if (value != null) {
                        sb.append('<').append(key[1]).append('>').append(escape(value)).append("</").append(key[1]).append('>');
                    }
                }
            }
        }
        List<String> resources = values.get(MediaResource.RESOURCE_URI);
        if (resources != null) {
            // A null resource URI is skipped together with its attributes, since they share its
            // index.
            for (int i = 0; i < resources.size(); i++) {
                if (resources.get(i) != null) {
                    sb.append('<').append(RES);
                    appendAttributes(sb, values, MediaResource.RESOURCE_URI, i);
                    sb.append('>').append(escape(resources.get(i))).append("</").append(RES).append('>');
                }
            }
        }
        sb.append("</").append(tag).append("></DIDL-Lite>");
        return sb.toString();
    }

    private static String keyOf(String element) {
        String key = sKeyByElement.get(element);
        if (key == null) {
            key = (Character.toUpperCase(element.charAt(0)) + element.substring(1)).intern();
        }
        return key;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Namespace declarations are skipped, both prefixed (xmlns:dc) and default (xmlns), so they
     * never become keys.
     */
    private static void putAttributes(Element e, String key, int index, Metadata target) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (!"xmlns".equals(a.getPrefix()) && !"xmlns".equals(a.getName())) {
                target.setValue((key + "@" + localName(a)).intern(), index, a.getValue());
            }
        }
    }

    /** Writes the attributes key@name of the index, leaving out the values the SDK computes. */
    private static void appendAttributes(StringBuilder sb, Map<String, List<String>> values, String key, int index) {
        String prefix = key + "@";
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            String name = entry.getKey();
            // Keys with pv: after the @ are left out, and the index bound keeps a shorter
            // attribute list from throwing: with two resources but one protocolInfo value, the
            // second res gets no protocolInfo.
            if (name.startsWith(prefix) && !name.startsWith(prefix + "pv:") && index < entry.getValue().size()
                    && entry.getValue().get(index) != null) {
                sb.append(' ').append(name.substring(prefix.length())).append("=\"").append(escape(entry.getValue().get(index))).append('"');
            }
        }
    }

    private static String first(Map<String, List<String>> values, String key) {
        List<String> list = values.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static String escape(String s) {
        // & must be replaced first; otherwise the &lt; produced for "<" would turn into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
