// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSKeyedUnarchiver): reads the XML
// property list that NSKeyedArchiver writes; data that is not such an archive throws.
package com.apple.cocoa.foundation;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a flat map from the first dict's key and value pairs, so keys are read as they appear,
 * with no CF$UID references resolved. Real NSKeyedUnarchiver resolves them and also reads the
 * binary property lists that NSKeyedArchiver writes by default.
 */
public class NSKeyedUnarchiver {
    private final Map<String, Object> values = new HashMap<>();

    public NSKeyedUnarchiver(NSData data) {
        Element dict;
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setErrorHandler(null);
            Element plist = db.parse(new ByteArrayInputStream(data.bytes)).getDocumentElement();
            dict = (Element) plist.getElementsByTagName("dict").item(0);
            if (!plist.getTagName().equals("plist") || dict == null) throw new IllegalArgumentException("no dict");
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a keyed archive: " + e);
        }
        String key = null;
        NodeList nodes = dict.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            String tag = n.getNodeName();
            String text = n.getTextContent().trim();
            if (tag.equals("key")) {
                key = text;
                continue;
            }
            Object v;
            switch (tag) {
                case "real": v = Float.valueOf(text); break;
                case "integer": v = Integer.valueOf(text); break;
                case "true": v = Boolean.TRUE; break;
                case "false": v = Boolean.FALSE; break;
                case "data": v = new NSData(Base64.getMimeDecoder().decode(text)); break;
                default: v = n.getTextContent();
            }
            values.put(key, v);
        }
    }

    public Object decodeObjectForKey(String key) {
        return values.get(key);
    }

    public float decodeFloatForKey(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : 0;
    }

    public int decodeIntForKey(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean decodeBoolForKey(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public void finishDecoding() {
    }
}
